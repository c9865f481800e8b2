package pt.bratevex.siges.model.rules;

import java.util.HashMap;
import java.util.Map;

import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.model.sql.SQLDataSet;
import pt.bratevex.dif.rules.IRulesManager;
import pt.bratevex.dif.rules.annotations.ContextParameter;
import pt.bratevex.dif.rules.annotations.RuleExecution;
import pt.bratevex.dif.rules.annotations.RuleGroup;
import pt.bratevex.dif.rules.exceptions.MissingContextException;
import pt.bratevex.dif.rules.exceptions.rules.RuleGroupException;
import pt.bratevex.dif.rules.objects.rules.AbstractRuleGroup;
import pt.bratevex.dif.rules.objects.rules.RuleResult;
import pt.bratevex.siges.model.ISIGESDirectory;
import pt.bratevex.utils.inspection.Named;

/**
 * Rules over the academic records (schema CSE): the curricular units with open classes in active plans, as the
 * FUC and RUC lists show them to the staff.
 */
@RuleGroup(name = "CSE", parentGroup = "NETPA")
public abstract class CSERules extends AbstractRuleGroup {

	private static IRulesManager ruleManager = DIFIoCRegistry.getRegistry().getImplementation(IRulesManager.class);

	public static CSERules getInstance(ISIGESDirectory siges) throws MissingContextException, RuleGroupException {
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("sigesdirectory", siges);
		return ruleManager.getRuleGroupInstance(CSERules.class, parameters);
	}

	@ContextParameter
	ISIGESDirectory sigesDirectory;

	public CSERules() {
		super();
	}

	/**
	 * The curricular units with open classes in active plans, one row per RUC key, with the RUC when it exists.
	 *
	 * @param instituicoes           comma-separated institution codes the user may see (blank: all)
	 * @param codeDepartamento       the units' department, or null / -1 for all
	 * @param codeCurso              a course whose plans hold the units, or null / -1 for all
	 * @param codeLectivo            the school year, or null / "-1" for all
	 * @param codePeriodo            the period, or null / "-1" for all
	 * @param filtroGraus            comma-separated course degrees (CD_GRAU1), or null for all
	 * @param comRegisto             only units that already have a RUC
	 * @param mostrarTodasExistentes add every existing RUC that matches the filters
	 * @param apenasComRegisto       only units that already have a RUC
	 */
	@RuleExecution(name = "getDisciplinasComTurmasAbertasPlanosAtivosRUC", description = "Disciplinas com turmas abertas em planos activos (RUC)")
	public RuleResult<SQLDataSet> getDisciplinasComTurmasAbertasPlanosAtivosRUC(@Named("instituicoes") String instituicoes,
			@Named("codeDepartamento") Long codeDepartamento, @Named("codeCurso") Long codeCurso, @Named("codeLectivo") String codeLectivo,
			@Named("codePeriodo") String codePeriodo, @Named("filtroGraus") String filtroGraus, @Named("comRegisto") boolean comRegisto,
			@Named("mostrarTodasExistentes") Boolean mostrarTodasExistentes, @Named("apenasComRegisto") boolean apenasComRegisto) {
		return UCListas.disciplinas(sigesDirectory, false, instituicoes, codeDepartamento, codeCurso, codeLectivo, codePeriodo, filtroGraus,
				comRegisto || apenasComRegisto, mostrarTodasExistentes);
	}

	/**
	 * As {@link #getDisciplinasComTurmasAbertasPlanosAtivosRUC}, for the FUCs.
	 */
	@RuleExecution(name = "getDisciplinasComTurmasAbertasPlanosAtivosFUC", description = "Disciplinas com turmas abertas em planos activos (FUC)")
	public RuleResult<SQLDataSet> getDisciplinasComTurmasAbertasPlanosAtivosFUC(@Named("instituicoes") String instituicoes,
			@Named("codeDepartamento") Long codeDepartamento, @Named("codeCurso") Long codeCurso, @Named("codeLectivo") String codeLectivo,
			@Named("codePeriodo") String codePeriodo, @Named("filtroGraus") String filtroGraus, @Named("comRegisto") boolean comRegisto,
			@Named("mostrarTodasExistentes") Boolean mostrarTodasExistentes, @Named("apenasComRegisto") boolean apenasComRegisto) {
		return UCListas.disciplinas(sigesDirectory, true, instituicoes, codeDepartamento, codeCurso, codeLectivo, codePeriodo, filtroGraus,
				comRegisto || apenasComRegisto, mostrarTodasExistentes);
	}
}
