/*
 * Base stage for institutional assessment report pages. It holds the injected context, users and
 * SIGES instance, plus the session-scoped report id. It lazily builds RAIRules and RAIFlow from
 * siges and loads the report for raiId through those rules. It also asks the rules whether the
 * current user may edit or validate the report. The current user is the injected docente or
 * funcionário, depending on the user's preferences.
 */
package pt.bratevex.siges.entities.rai.funcionario.relatorio;

import com.google.inject.Inject;

import java.util.Map;

import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.dem.annotations.parameter.Parameter;
import pt.bratevex.dif.dem.annotations.siges.InjectDocente;
import pt.bratevex.dif.dem.annotations.siges.InjectFuncionario;
import pt.bratevex.dif.dem.annotations.siges.InjectSIGES;
import pt.bratevex.dif.dem.annotations.stage.Context;
import pt.bratevex.dif.dem.annotations.stage.InjectMessages;
import pt.bratevex.dif.dem.interfaces.IStageInstance;
import pt.bratevex.dif.dem.objects.parameters.ParameterScope;
import pt.bratevex.dif.rules.IRulesManager;
import pt.bratevex.siges.model.ISIGESInstance;
import pt.bratevex.siges.model.data.fuc.Fuc;
import pt.bratevex.siges.model.data.rai.RelatorioAvaInst;
import pt.bratevex.siges.rai.rules.RAIFlow;
import pt.bratevex.siges.rai.rules.RAIRules;
import pt.bratevex.siges.users.DocenteUser;
import pt.bratevex.siges.users.FuncionarioUser;
import pt.bratevex.siges.users.IFuncionarioUser;
import pt.bratevex.siges.users.preferences.NetpaUserPreferences;
import pt.bratevex.siges.users.preferences.NetpaUserPreferencesException;
import pt.bratevex.utils.config.ConfigurationException;

@SuppressWarnings("serial")
public abstract class AbstractManutencaoRAI implements IStageInstance {

	@Context
	protected IDIFContext context;

	@InjectDocente
	protected DocenteUser docenteUser;

	protected Fuc fuc = null;

	@InjectFuncionario
	protected FuncionarioUser funcionarioUser;

	@InjectMessages
	protected Map<String, String> messages;

	protected RelatorioAvaInst rai;

	@Parameter(scope = ParameterScope.SESSION)
	protected Long raiId;

	@Inject
	protected IRulesManager rulesManager;

	@InjectSIGES
	protected ISIGESInstance siges;

	/**
	 * Caches the validation check for this instance; null means it has not been computed yet.
	 */
	Boolean canValidarRAI = null;

	private RAIFlow raiFlow;

	private RAIRules relatorioRules;

	/**
	 * Unlike validation, the edit check is recomputed on every call.
	 */
	public boolean getCanEditarRAI() throws NetpaUserPreferencesException, Exception {
		return getRelatorioRules().canEditarRAI(getFuncionarioUser(), getRAI());
	}

	public boolean getCanValidarRAI() throws NetpaUserPreferencesException, Exception {
		if (canValidarRAI == null) {
			canValidarRAI = getRelatorioRules().canValidarRAI(getFuncionarioUser(), getRAI()).isSuccess();
		}
		return canValidarRAI;
	}

	/**
	 * Returns docenteUser when the user's preferences mark the user as docente, otherwise
	 * funcionarioUser. It is final, so subclasses cannot change this choice.
	 */
	public final IFuncionarioUser getFuncionarioUser() throws NetpaUserPreferencesException, ConfigurationException {

		if (NetpaUserPreferences.getUserPreferences(context).isDocente()) {
			return docenteUser;
		}

		return funcionarioUser;
	}

	/**
	 * Loaded once per instance; a later change to raiId does not reload it.
	 */
	public RelatorioAvaInst getRAI() throws Exception {
		if (rai == null) {
			rai = getRelatorioRules().getRAI(raiId);	
		}
		return rai;
	}

	protected RAIFlow getRAIFlow() throws Exception {
		if (raiFlow == null) {
			raiFlow = RAIFlow.getInstance(siges);
		}

		return raiFlow;
	}

	protected RAIRules getRelatorioRules() throws Exception {
		if (relatorioRules == null) {
			relatorioRules = RAIRules.getInstance(siges);
		}

		return relatorioRules;
	}



}
