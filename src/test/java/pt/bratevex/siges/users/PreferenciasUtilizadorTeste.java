/*
 * Exposes as a stage what NetpaUserPreferences and GestaoAcessosRules answer for the signed-in
 * user. execute reads the preferences from the request context and picks the injected lecturer or
 * employee user. It then writes flags, identity and two action lists into the context as stage
 * results. The three parameters choose the year, unit and civil year that the access rules are
 * asked about.
 */
package pt.bratevex.siges.users;

import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.dem.annotations.entities.StageDefinition;
import pt.bratevex.dif.dem.annotations.parameter.Parameter;
import pt.bratevex.dif.dem.annotations.siges.InjectDocente;
import pt.bratevex.dif.dem.annotations.siges.InjectFuncionario;
import pt.bratevex.dif.dem.annotations.siges.InjectSIGES;
import pt.bratevex.dif.dem.annotations.stage.Context;
import pt.bratevex.dif.dem.annotations.stage.Execute;
import pt.bratevex.dif.dem.interfaces.IStageInstance;
import pt.bratevex.siges.model.ISIGESInstance;
import pt.bratevex.siges.model.rules.csd.AcessosAplicationId;
import pt.bratevex.siges.model.rules.csd.GestaoAcessosRules;
import pt.bratevex.siges.users.preferences.NetpaUserPreferences;

/**
 * Test stage (the host finds it under pt.bratevex.siges on the test classpath): answers the signed-in user's
 * preferences and the actions GestaoAcessosRules gives him, the way the applications' stages obtain them.
 */
@StageDefinition(name = "Preferências do utilizador (teste)", service = "rtchomeservice")
public class PreferenciasUtilizadorTeste implements IStageInstance {

	/**
	 * Both the preferences source and the place where every result is written.
	 */
	@Context
	protected IDIFContext context;

	@InjectSIGES
	protected ISIGESInstance siges;

	@InjectDocente
	protected DocenteUser docenteUser;

	@InjectFuncionario
	protected FuncionarioUser funcionarioUser;

	/**
	 * codeLectivo and codeDiscip choose the RUC actions, for example codeLectivo=202526 and
	 * codeDiscip=5001 for the regent of 5001.
	 */
	@Parameter
	protected String codeLectivo;

	@Parameter
	protected Long codeDiscip;

	/**
	 * Civil year checked against the user's teaching-function years for the RTC actions.
	 */
	@Parameter
	protected Long anoCivil;

	@Execute
	public void execute() throws Exception {
		NetpaUserPreferences preferences = NetpaUserPreferences.getUserPreferences(context);
		// A lecturer is answered through docenteUser and anyone else through funcionarioUser, so
		// the lines below work on either.
		IFuncionarioUser user = preferences.isDocente() ? docenteUser : funcionarioUser;
		context.addStageResult("docente", preferences.isDocente());
		context.addStageResult("funcionario", preferences.isFuncionario());
		context.addStageResult("instituicoes", preferences.getInstituicoesFuncionario());
		context.addStageResult("codeFuncionario", user.getCodeFuncionario());
		context.addStageResult("nome", user.getIndividuo().getNameCompleto());
		GestaoAcessosRules acessos = GestaoAcessosRules.getInstance(siges);
		// RUC actions for the chosen year and unit under the RUC application id.
		context.addStageResult("accoesRUC", acessos.getAccoes(codeLectivo, codeDiscip, user, AcessosAplicationId.RUC.getId(), null, null, "A"));
		// RTC actions depend on the civil year and the user only, not on the unit.
		context.addStageResult("accoesRTC", acessos.getAccoesTecnicoCientifico(anoCivil, user, AcessosAplicationId.RTC.getId(), "M"));
	}
}
