package pt.bratevex.siges.model.rules.csd;

import java.util.HashMap;
import java.util.Map;

import pt.bratevex.dif.controller.interfaces.IDIFContext;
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
import pt.bratevex.siges.model.rules.UCListas;
import pt.bratevex.utils.inspection.Named;

/**
 * Rules over the lecturers' data (CSD): the curricular units a lecturer is regent of (CSP.T_REGENCIA) that have open
 * classes in active plans, as the FUC and RUC lists show them to a lecturer.
 */
@RuleGroup(name = "CSD", parentGroup = "NETPA")
public abstract class CSDRules extends AbstractRuleGroup {

	private static IRulesManager ruleManager = DIFIoCRegistry.getRegistry().getImplementation(IRulesManager.class);

	/**
	 * The group for this directory. The request context is not kept: every rule takes the lecturer explicitly.
	 */
	public static CSDRules getInstance(ISIGESDirectory siges, IDIFContext context) throws MissingContextException, RuleGroupException {
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("sigesdirectory", siges);
		return ruleManager.getRuleGroupInstance(CSDRules.class, parameters);
	}

	@ContextParameter
	ISIGESDirectory sigesDirectory;

	public CSDRules() {
		super();
	}

	/**
	 * The units the lecturer is regent of in the year (and period), one row per RUC key, with the RUC when it exists.
	 *
	 * @param codeLectivo            the school year, or null / "-1" for all
	 * @param codeFuncionario        the lecturer (regent); null gives no rows
	 * @param codeDepartamento       the units' department, or null / -1 for all
	 * @param codeCurso              a course whose plans hold the units, or null / -1 for all
	 * @param codePeriodo            the period, or null / "-1" for all
	 * @param comRegisto             only units that already have a RUC
	 * @param mostrarTodasExistentes add the lecturer's existing RUCs that match the filters
	 * @param apenasComRegisto       only units that already have a RUC
	 */
	@RuleExecution(name = "getDisciplinasRegenciaDocentePlanosAtivosRUC", description = "Disciplinas de regência do docente em planos activos (RUC)")
	public RuleResult<SQLDataSet> getDisciplinasRegenciaDocentePlanosAtivosRUC(@Named("codeLectivo") String codeLectivo,
			@Named("codeFuncionario") Long codeFuncionario, @Named("codeDepartamento") Long codeDepartamento, @Named("codeCurso") Long codeCurso,
			@Named("codePeriodo") String codePeriodo, @Named("comRegisto") boolean comRegisto,
			@Named("mostrarTodasExistentes") Boolean mostrarTodasExistentes, @Named("apenasComRegisto") boolean apenasComRegisto) {
		return UCListas.regencias(sigesDirectory, false, codeLectivo, codeFuncionario, codeDepartamento, codeCurso, codePeriodo,
				comRegisto || apenasComRegisto, mostrarTodasExistentes);
	}

	/**
	 * As {@link #getDisciplinasRegenciaDocentePlanosAtivosRUC}, for the FUCs.
	 */
	@RuleExecution(name = "getDisciplinasRegenciaDocentePlanosAtivosFUC", description = "Disciplinas de regência do docente em planos activos (FUC)")
	public RuleResult<SQLDataSet> getDisciplinasRegenciaDocentePlanosAtivosFUC(@Named("codeLectivo") String codeLectivo,
			@Named("codeFuncionario") Long codeFuncionario, @Named("codeDepartamento") Long codeDepartamento, @Named("codeCurso") Long codeCurso,
			@Named("codePeriodo") String codePeriodo, @Named("comRegisto") boolean comRegisto,
			@Named("mostrarTodasExistentes") Boolean mostrarTodasExistentes, @Named("apenasComRegisto") boolean apenasComRegisto) {
		return UCListas.regencias(sigesDirectory, true, codeLectivo, codeFuncionario, codeDepartamento, codeCurso, codePeriodo,
				comRegisto || apenasComRegisto, mostrarTodasExistentes);
	}
}
