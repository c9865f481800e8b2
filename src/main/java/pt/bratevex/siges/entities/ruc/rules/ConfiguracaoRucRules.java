/*
 * Manages curricular unit report configurations as a rule group, where each configuration is
 * linked to a report template. Its rule executions create, copy, import, export or delete that
 * template together with the configuration record. Instances come from getInstance through the
 * rules manager, which fills sigesDirectory, and all data access goes through it. The static
 * modelosRuc cache is cleared after copy, import and insert, and after a successful delete. Survey
 * configuration lookups are memoised per instance, by configuration and period, in a map that
 * invalidateCache does not touch. exportarConfiguracao writes a JSON object that
 * importarConfiguracao reads back.
 */
package pt.bratevex.siges.entities.ruc.rules;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;

import pt.bratevex.dif.dem.managers.impl.model.DIFRepositoryFactory;
import pt.bratevex.dif.dem.managers.impl.model.data.ReportTemplate;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.model.dataset.ConditionOperator;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.dataset.Filter;
import pt.bratevex.dif.model.dataset.FilterSet;
import pt.bratevex.dif.model.dataset.FilterType;
import pt.bratevex.dif.model.dataset.JoinType;
import pt.bratevex.dif.model.dataset.Query;
import pt.bratevex.dif.model.dataset.SortMode;
import pt.bratevex.dif.reporting.engine.IReportTemplateContext;
import pt.bratevex.dif.reporting.engine.ReportTemplateManager;
import pt.bratevex.dif.rules.IRulesManager;
import pt.bratevex.dif.rules.annotations.ContextParameter;
import pt.bratevex.dif.rules.annotations.RuleEvaluation;
import pt.bratevex.dif.rules.annotations.RuleExecution;
import pt.bratevex.dif.rules.annotations.RuleGroup;
import pt.bratevex.dif.rules.exceptions.MissingContextException;
import pt.bratevex.dif.rules.exceptions.rules.RuleGroupException;
import pt.bratevex.dif.rules.objects.rules.AbstractRuleGroup;
import pt.bratevex.dif.rules.objects.rules.RuleResult;
import pt.bratevex.siges.model.IRUCServiceDirectory;
import pt.bratevex.siges.model.ISIGESDirectory;
import pt.bratevex.siges.model.SIGESFactory;
import pt.bratevex.siges.model.data.ruc.ConfiguracaoRuc;
import pt.bratevex.siges.model.data.ruc.Ruc;
import pt.bratevex.siges.model.data.ruc.SurveysConfiguracao;
import pt.bratevex.siges.model.data.siges.TableInstituic;
import pt.bratevex.utils.common.CollectionUtils;
import pt.bratevex.utils.inspection.Named;

@RuleGroup(
	name = "configuracaoRuc"
,	parentGroup = "NETPA.RUC"
)
public abstract class ConfiguracaoRucRules extends AbstractRuleGroup {
	
	/**
	 * Key of the exported report template inside the combined JSON; export writes it and import
	 * reads it.
	 */
	private static final String JSON_REPORT_TEMPLATE = "jsonReportTemplate";
	
	/**
	 * Key of the configuration fields inside the combined JSON, shared by export and import.
	 */
	private static final String JSON_RUC = "jsonRUC";
	
	/**
	 * Static cache shared by all instances; invalidateCache resets it to null while holding the
	 * class lock.
	 */
	private static Map<String, ConfiguracaoRuc> modelosRuc = null;
	
	/**
	 * Resolved once, when the class is initialised, from the IoC registry; getInstance depends on
	 * it.
	 */
	private static IRulesManager ruleManager = (IRulesManager) DIFIoCRegistry.getRegistry().getImplementation(IRulesManager.class);
	
	
	/**
	 * Filled from the "sigesdirectory" entry that getInstance passes to the rules manager.
	 */
	@ContextParameter
	ISIGESDirectory sigesDirectory;	
	
	/**
	 * Per-instance memo for getListaSurveysConfiguracaoRUC, keyed as configuration id, underscore,
	 * period code; nothing here removes its entries.
	 */
	private HashMap<String, List<SurveysConfiguracao>> mapSurveysConfiguracao = new HashMap<String, List<SurveysConfiguracao>>();
	
	public static ConfiguracaoRucRules getInstance(ISIGESDirectory siges) throws MissingContextException, RuleGroupException {
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("sigesdirectory", siges);
		return (ConfiguracaoRucRules) ruleManager.getRuleGroupInstance(ConfiguracaoRucRules.class, parameters);
	}
	
	private static IReportTemplateContext getReportCtx() {
		return ReportTemplateManager.getReportTemplateContext("RUCReport");
	}
	
	/**
	 * With lective code L and institution description D the name is "RUC-L-D"; with no institution
	 * it is just "RUC-L".
	 */
	private static String getReportName(ConfiguracaoRuc configuracao) {
		return "RUC-" + configuracao.getTableLectivo().getCodeLectivo() + (configuracao.getTableInstituic() == null ? "" : "-" + configuracao.getTableInstituic().getDescInstituic());
	}
	
	public static synchronized void invalidateCache() {
		ConfiguracaoRucRules.modelosRuc = null;
	}

	
	@RuleExecution(
		name = "copiarAreas",
		description = "Copia as &aacute;reas de uma configura&ccedil;&atilde;o para outra"
	)
	public RuleResult<ConfiguracaoRuc> copiarConfiguracao(@Named("configuracao")		ConfiguracaoRuc configuracao,
														  @Named("origemConfiguracaoId")	Long origemConfiguracaoId
														) {

		// Starts as a failure and is replaced or marked successful only on the success paths.
		RuleResult<ConfiguracaoRuc> result = new RuleResult<ConfiguracaoRuc>(false);
				
		try {

			// If the source configuration has no template, nothing is copied and a fresh empty
			// template is created through inserirConfiguracao instead.
			ConfiguracaoRuc origemConf = getRucService().getConfiguracaoRucDataSet().get(origemConfiguracaoId.toString());
			if (origemConf.getReportTemplateId() != null) {
				// The copy is stored under a name derived from the target configuration, not the
				// source.
				ReportTemplate reportTemplate = ReportTemplateManager.getInstance().copyReportTemplate(ConfiguracaoRucRules.getReportCtx(), ConfiguracaoRucRules.getReportName(configuracao), origemConf.getReportTemplateId());
				configuracao.setReportTemplateId(reportTemplate.getId());
			
				configuracao = getRucService().getConfiguracaoRucDataSet().update(configuracao);
				
				result.setResult(configuracao);
				result.setSuccess(true);
			} else {
				result = inserirConfiguracao(configuracao);
			}
			
		} catch (Exception e) {
			// Errors are not rethrown; the caller sees them through the result, and the cache
			// below is cleared either way.
			e.printStackTrace();
			result.setSuccess(false);
			result.setException(e);
		}		
		invalidateCache();
		
		return result;
	}
	
	@RuleExecution(
		name = "eliminarConfiguracao",
		description = "Elimina o registo da Configura&ccedil;&atilde;o RUC"
	)
	public RuleResult<Boolean> eliminarConfiguracao(@Named("configuracaoId") Long configuracaoId) throws Exception {

		RuleResult<Boolean> result = new RuleResult<Boolean>(false);

		// Each flag records whether a transaction was already open; this method commits or rolls
		// back only the ones it opened itself.
		boolean wasActive   = SIGESFactory.openTransaction(null);
		boolean wasDIFActive = DIFRepositoryFactory.openTransaction();
		// Set after the SIGES commit, so that a later failure in the DIF commit does not try to
		// roll back a transaction already committed.
		boolean sigesCommitted = false;

		try {
			
			ConfiguracaoRuc configuracaoRuc = getRucService().getConfiguracaoRucDataSet().get(configuracaoId.toString());
			
			// Survey configurations that reference this configuration are deleted before the
			// configuration row itself.
			Query<SurveysConfiguracao> surveyConfiguracaoQuery = sigesDirectory.getRUC().getSurveysConfiguracaoDataSet().query();
			surveyConfiguracaoQuery.addFilter(new Filter(SurveysConfiguracao.FK().configuracaoRuc().ID(), FilterType.EQUALS, configuracaoId.toString()));

			List<SurveysConfiguracao> listaSurveys = surveyConfiguracaoQuery.asList();
			
			for (SurveysConfiguracao surveyconf : listaSurveys) {
				getRucService().getSurveysConfiguracaoDataSet().delete(surveyconf.getId().toString());
			}
			
			// The template lives in the DIF repository, which is why a second transaction is
			// opened above.
			if (configuracaoRuc.getReportTemplateId() != null) {
				ReportTemplateManager.getInstance().deleteReportTemplate(configuracaoRuc.getReportTemplateId());
			}
			
			getRucService().getConfiguracaoRucDataSet().delete(configuracaoId.toString());

			if (!wasActive) {
				SIGESFactory.getSession(null).getTransaction().commit();
				sigesCommitted = true;
			}

			if (!wasDIFActive) {
				DIFRepositoryFactory.getSession().getTransaction().commit();
			}
			
			result = new RuleResult<Boolean>(true);

		} catch (Exception e) {
			if (!wasActive && !sigesCommitted) {
				SIGESFactory.getSession(null).getTransaction().rollback();
			}

			if (!wasDIFActive) {
				DIFRepositoryFactory.getSession().getTransaction().rollback();
			}
			// The exception propagates, so invalidateCache below is skipped on failure.
			throw e;
		}

		invalidateCache();

		return result;
	}
	
	@RuleExecution(
		name = "exportarConfiguracao",
		description = "Exporta as &aacute;reas de uma configura&ccedil;&atilde;o externa"
	)
	public RuleResult<JSONObject> exportarConfiguracao(@Named("configuracaoId") Long configuracaoId) throws DataSetException {
		ConfiguracaoRuc config = getRucService().getConfiguracaoRucDataSet().get(configuracaoId.toString());
		
		// codeInstituic is always present, holding null when the configuration has no institution.
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("codeLectivo", config.getTableLectivo().getCodeLectivo());
		result.put("codeInstituic", null);
		if (config.getTableInstituic() != null) {
			result.put("codeInstituic", config.getTableInstituic().getCodeInstituic());
		}
		result.put("permiteUpload", config.getPermiteUpload());
		JSONObject jsonRAC = JSONObject.fromObject(result);
		
		JSONObject jsonRT = ReportTemplateManager.getInstance().exportReportTemplate(config.getReportTemplateId());
		
		// The configuration fields and the exported template sit under separate keys;
		// importarConfiguracao reads both back with the same keys.
		JSONObject combined = new JSONObject();
		
		combined.put(ConfiguracaoRucRules.JSON_RUC, jsonRAC);
		combined.put(ConfiguracaoRucRules.JSON_REPORT_TEMPLATE, jsonRT);
		
		return new RuleResult<JSONObject>(true, combined);
	}
	
	@RuleExecution(name = "getInstituicoesDisponiveis", description = "Obt&eacute;m todas as institui&ccedil;\u00f5es que ainda n&atilde;o est&atilde;o preenchidas")
	public RuleResult<Query<TableInstituic>> getInstituicoesDisponiveis(@Named("anoLectivo") String anoLectivo) throws DataSetException {
		RuleResult<Query<TableInstituic>> result;
		try {
			// Collects the distinct institution codes that already have a configuration for the
			// year and joins them into a comma-separated string, for example 1 and 3 give "1,3".
			Query<ConfiguracaoRuc> queryInstituicoes = getRucService().getConfiguracaoRucDataSet().query();
			queryInstituicoes.addField(ConfiguracaoRuc.FK().tableInstituic().CODEINSTITUIC());
			queryInstituicoes.addFilter(new Filter(ConfiguracaoRuc.FK().tableLectivo().CODELECTIVO(), FilterType.EQUALS, anoLectivo));
			queryInstituicoes.setDistinct(true);
			String instituicoesComConfiguracao = CollectionUtils.listToCommaSeparatedString(queryInstituicoes.asList(), ConfiguracaoRuc.FK().tableInstituic().CODEINSTITUIC());
	
			// Returns an unexecuted query of institutions whose code is not in that list, so
			// institutions 1 and 3 would be left out.
			Query<TableInstituic> query = sigesDirectory.getSIGES().getTableInstituicDataSet().query();
			query.addFilter(new pt.bratevex.dif.model.dataset.Filter("codeInstituic", FilterType.NOT_IN, instituicoesComConfiguracao));
			
			result = new RuleResult<Query<TableInstituic>>(true, query);
		} catch (DataSetException e) {
			// A DataSetException becomes a failed result instead of being thrown.
			result = new RuleResult<Query<TableInstituic>>(e);
		}
		return result;
	}
	
	@RuleEvaluation(name = "listaSurveysConfiguracaoRUC", description = "Verifica se o utilizador tem permissões para Classificar uma RUC.")
	public List<SurveysConfiguracao> getListaSurveysConfiguracaoRUC(
			@Named("ruc") Ruc ruc) throws DataSetException {
		
		// Cached per configuration and period
		String mapKey = ruc.getConfiguracaoRuc().getId() + "_" + ruc.getTablePeriodos().getCodePeriodo();
		
		// The query runs only on the first call for a key; later calls return the same list
		// object.
		if (this.mapSurveysConfiguracao.get(mapKey) == null) {
			Query<SurveysConfiguracao> surveyConfiguracaoQuery = sigesDirectory.getRUC().getSurveysConfiguracaoDataSet().query();
			surveyConfiguracaoQuery.addFilter(new Filter(SurveysConfiguracao.FK().configuracaoRuc().ID(), FilterType.EQUALS, ruc.getConfiguracaoRuc().getId().toString()));
	
			// An OR group matches surveys with no period as well as surveys for the report's
			// period.
			FilterSet<SurveysConfiguracao> filterSet = surveyConfiguracaoQuery.filterSet(ConditionOperator.OR);
			filterSet.isNull(SurveysConfiguracao.FK().tablePeriodos().CODEPERIODO());
			filterSet.equals(SurveysConfiguracao.FK().tablePeriodos().CODEPERIODO(), ruc.getTablePeriodos().getCodePeriodo());
			
			surveyConfiguracaoQuery.addJoin(SurveysConfiguracao.FK().configuracaoRuc(), JoinType.NORMAL);
			// The left outer join keeps surveys whose period is null, which the OR filter above
			// needs.
			surveyConfiguracaoQuery.addJoin(SurveysConfiguracao.FK().tablePeriodos(), JoinType.LEFT_OUTER_JOIN);
			surveyConfiguracaoQuery.sortBy("id", SortMode.ASCENDING);
			this.mapSurveysConfiguracao.put(mapKey, surveyConfiguracaoQuery.asList());
		}
		
		return this.mapSurveysConfiguracao.get(mapKey);
	}
	
	protected IRUCServiceDirectory getRucService() {
		return this.sigesDirectory.getRUC();
	}
	
	@RuleExecution(
		name = "importarConfiguracao",
		description = "Importa as &aacute;reas de uma configura&ccedil;&atilde;o externa"
	)
	public RuleResult<ConfiguracaoRuc> importarConfiguracao(@Named("configuracao")	ConfiguracaoRuc configuracao,
												   			@Named("importacao")	String importacaoJSON
															) {

		RuleResult<ConfiguracaoRuc> result = new RuleResult<ConfiguracaoRuc>(false);
				
		try {
			
			// Expects the shape written by exportarConfiguracao; a missing key makes the JSON
			// library throw, and the catch records the error in the result.
			JSONObject jsonObject = JSONObject.fromObject(importacaoJSON);
			
			JSONObject jsonRAC = jsonObject.getJSONObject(JSON_RUC);
			// Only permiteUpload is taken from the import; the exported lective year and
			// institution codes are ignored, and the target keeps its own.
			configuracao.setPermiteUpload(jsonRAC.getString("permiteUpload"));
			
			JSONObject jsonReportTemplate = jsonObject.getJSONObject(JSON_REPORT_TEMPLATE);
						
			// The imported template is stored under a name derived from the target configuration.
			ReportTemplate reportTemplate = ReportTemplateManager.getInstance().importReportTemplate(ConfiguracaoRucRules.getReportCtx(), ConfiguracaoRucRules.getReportName(configuracao), jsonReportTemplate);
			configuracao.setReportTemplateId(reportTemplate.getId());
			
			configuracao = getRucService().getConfiguracaoRucDataSet().update(configuracao);
			
			result.setResult(configuracao);
			result.setSuccess(true);
			
		} catch (Exception e) {
			e.printStackTrace();
			result.setSuccess(false);
			result.setException(e);
		}
		
		invalidateCache();
		
		return result;
	}
	
	@RuleExecution(
		name = "inserirDetaultAreasConfiguracao",
		description = "Associadas as áreas default uma configura&ccedil;&atilde;o"
	)
	public RuleResult<ConfiguracaoRuc> inserirConfiguracao(@Named("configuracao") ConfiguracaoRuc configuracao) {
		
		RuleResult<ConfiguracaoRuc> result = new RuleResult<ConfiguracaoRuc>(false);
		// Commits or rolls back the SIGES transaction only if this call opened it; an outer
		// transaction is left to its owner.
		boolean wasActive = SIGESFactory.openTransaction(null);
		
		try {			
			ReportTemplate reportTemplate = ReportTemplateManager.getInstance().newReportTemplate(ConfiguracaoRucRules.getReportCtx(), ConfiguracaoRucRules.getReportName(configuracao));
			configuracao.setReportTemplateId(reportTemplate.getId());
			configuracao = getRucService().getConfiguracaoRucDataSet().update(configuracao);
			if (! wasActive) {
				SIGESFactory.getSession(null).getTransaction().commit();
			}
									
			result.setResult(configuracao);
			result.setSuccess(true);
			
		} catch(Exception e) {
			e.printStackTrace();
			result.setException(e);
			if (! wasActive) {
				SIGESFactory.getSession(null).getTransaction().rollback();
			}
		}
		
		// The cache is cleared whether the insert succeeded or failed.
		invalidateCache();
		
		return result;
	}
}
