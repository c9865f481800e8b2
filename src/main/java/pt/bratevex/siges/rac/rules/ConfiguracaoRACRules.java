/*
 * Manages course report configurations, each of which ties an academic year and an optional
 * institution to a report template. The rules create, copy, import, export, delete and look up
 * these configurations. Instances come from the rules manager through getInstance, which injects
 * the SIGES directory that all data access goes through. Lookups read a class-wide cache keyed by
 * year and institution code. The cache is built lazily under the class lock, and the rules that
 * change data clear it when they return normally. Template work is handed to the report template
 * manager in the "RACReport" context.
 */
package pt.bratevex.siges.rac.rules;

import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONObject;

import pt.bratevex.dif.dem.managers.impl.model.DIFRepositoryFactory;
import pt.bratevex.dif.dem.managers.impl.model.data.ReportTemplate;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.dataset.Filter;
import pt.bratevex.dif.model.dataset.FilterType;
import pt.bratevex.dif.model.dataset.Query;
import pt.bratevex.dif.reporting.engine.IReportTemplateContext;
import pt.bratevex.dif.reporting.engine.ReportTemplateManager;
import pt.bratevex.dif.rules.IRulesManager;
import pt.bratevex.dif.rules.annotations.ContextParameter;
import pt.bratevex.dif.rules.annotations.RuleExecution;
import pt.bratevex.dif.rules.annotations.RuleGroup;
import pt.bratevex.dif.rules.exceptions.MissingContextException;
import pt.bratevex.dif.rules.exceptions.rules.RuleGroupException;
import pt.bratevex.dif.rules.objects.rules.AbstractRuleGroup;
import pt.bratevex.dif.rules.objects.rules.RuleResult;
import pt.bratevex.siges.model.IRACServiceDirectory;
import pt.bratevex.siges.model.ISIGESDirectory;
import pt.bratevex.siges.model.SIGESFactory;
import pt.bratevex.siges.model.data.rac.ConfiguracaoRelatorioCurso;
import pt.bratevex.siges.model.data.siges.TableInstituic;
import pt.bratevex.utils.common.CollectionUtils;
import pt.bratevex.utils.inspection.Named;

@RuleGroup(name = "configuracaoRelatorioCurso", parentGroup = "NETPA.RAC")
public abstract class ConfiguracaoRACRules extends AbstractRuleGroup {

	private static final String														JSON_RAC					= "jsonRAC";
	private static final String														JSON_REPORT_TEMPLATE		= "jsonReportTemplate";
	/**
	 * Cache shared by every instance: null means not loaded. It is filled by getModelos and reset
	 * by invalidateCache, and both do so while holding the ConfiguracaoRACRules class lock.
	 */
	private static Map<String, ConfiguracaoRelatorioCurso>							modelosRelatorioCurso		= null;
	/**
	 * Resolved once, when the class is initialised, from the IoC registry.
	 */
	private static IRulesManager													ruleManager					= DIFIoCRegistry.getRegistry().getImplementation(IRulesManager.class);
	@ContextParameter
	ISIGESDirectory																	sigesDirectory;

	/**
	 * The class is abstract, so the rules manager builds the instance and fills sigesDirectory
	 * from the "sigesdirectory" parameter.
	 */
	public static ConfiguracaoRACRules getInstance(ISIGESDirectory sigesDirectory) throws MissingContextException, RuleGroupException {

		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("sigesdirectory", sigesDirectory);

		return (ConfiguracaoRACRules) ruleManager.getRuleGroupInstance(ConfiguracaoRACRules.class, parameters);

	}

	/**
	 * All templates created, copied or imported here live in this context.
	 */
	private static IReportTemplateContext getReportCtx() {
		return (IReportTemplateContext) ReportTemplateManager.getReportTemplateContext("RACReport");
	}

	/**
	 * Example: year code "201920" with institution description "Escola" gives
	 * "RelatorioCurso-201920-Escola"; with no institution it gives "RelatorioCurso-201920". The
	 * name uses the institution's description, not its code.
	 */
	private static String getReportName(ConfiguracaoRelatorioCurso configuracao) {
		return "RelatorioCurso-" + configuracao.getTableLectivo().getCodeLectivo() + (configuracao.getTableInstituic() == null ? "" : "-" + configuracao.getTableInstituic().getDescInstituic());
	}

	/**
	 * Being static synchronized, this takes the same lock as getModelos, so clearing cannot
	 * interleave with a load in progress.
	 */
	public static synchronized void invalidateCache() {
		modelosRelatorioCurso = null;
	}

	@RuleExecution(name = "copiarAreas", description = "Copia as &aacute;reas de uma configura&ccedil;&atilde;o para outra")
	public RuleResult<ConfiguracaoRelatorioCurso> copiarConfiguracao(@Named("configuracao") ConfiguracaoRelatorioCurso configuracao, @Named("origemConfiguracaoId") Long origemConfiguracaoId) {

		RuleResult<ConfiguracaoRelatorioCurso> result = new RuleResult<ConfiguracaoRelatorioCurso>(false);

		try {

			ConfiguracaoRelatorioCurso origemConf = getRACService().getConfiguracaoRelatorioCursoDataSet().get(origemConfiguracaoId.toString());

			if (origemConf.getReportTemplateId() != null) {
				ReportTemplate reportTemplate =
					(ReportTemplate) ReportTemplateManager.getInstance().copyReportTemplate(getReportCtx(), getReportName(configuracao), origemConf.getReportTemplateId());
				configuracao.setReportTemplateId(reportTemplate.getId());
				configuracao = getRACService().getConfiguracaoRelatorioCursoDataSet().update(configuracao);
				result.setResult(configuracao);
				result.setSuccess(true);
			} else {
				result = inserirConfiguracao(configuracao);
			}

		} catch (Exception e) {
			result.setSuccess(false);
			result.setException(e);
		}

		// Runs on both success and failure.
		this.invalidateCache();

		return result;
	}

	@RuleExecution(name = "eliminarConfiguracao", description = "Elimina o registo da Configura&ccedil;&atilde;o")
	public RuleResult<Boolean> eliminarConfiguracao(@Named("configuracaoId") Long configuracaoId) throws Exception {

		RuleResult<Boolean> result = new RuleResult<Boolean>(false);

		boolean wasActive = SIGESFactory.openTransaction(null);
		boolean wasDIFActive = DIFRepositoryFactory.openTransaction();
		// If the SIGES commit succeeds and the DIF commit then fails, this flag stops the catch
		// block from rolling back a transaction that is already committed.
		boolean sigesCommitted = false;

		try {

			ConfiguracaoRelatorioCurso configuracaoRelatorioCurso = getRACService().getConfiguracaoRelatorioCursoDataSet().get(configuracaoId.toString());

			if (configuracaoRelatorioCurso.getReportTemplateId() != null) {
				ReportTemplateManager.getInstance().deleteReportTemplate(configuracaoRelatorioCurso.getReportTemplateId());
			}

			getRACService().getConfiguracaoRelatorioCursoDataSet().delete(configuracaoId.toString());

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

			// The failure is rethrown instead of being wrapped in the result, so on this path the
			// cache is not cleared.
			throw e;
		}

		this.invalidateCache();
		return result;
	}

	@RuleExecution(name = "exportarConfiguracao", description = "Exporta as &aacute;reas de uma configura&ccedil;&atilde;o externa")
	public RuleResult<JSONObject> exportarConfiguracao(@Named("configuracaoId") Long configuracaoId) throws DataSetException {

		ConfiguracaoRelatorioCurso config = getRACService().getConfiguracaoRelatorioCursoDataSet().get(configuracaoId.toString());

		Map<String, Object> result = new HashMap<String, Object>();

		result.put("codeLectivo", config.getTableLectivo().getCodeLectivo());
		// The key is always put in the map, with null for the general configuration that has no
		// institution.
		result.put("codeInstituic", null);
		if (config.getTableInstituic() != null) {
			result.put("codeInstituic", config.getTableInstituic().getCodeInstituic());
		}
		result.put("permiteUpload", config.getPermiteUpload());

		JSONObject jsonRAC = JSONObject.fromObject(result);
		JSONObject jsonRT = ReportTemplateManager.getInstance().exportReportTemplate(config.getReportTemplateId());

		JSONObject combined = new JSONObject();
		combined.put(JSON_RAC, jsonRAC);
		combined.put(JSON_REPORT_TEMPLATE, jsonRT);

		return new RuleResult<JSONObject>(true, combined);
	}

	@RuleExecution(name = "getConfiguracoes", description = "Obtem uma configuração para o ano lectivo e instiuição. Caso não exista configuração para os dados passados, devolve a configuração geral para o ano lectivo, caso exista.")
	public ConfiguracaoRelatorioCurso getConfiguracao(@Named("anoLectivo") String anoLectivo, @Named("codInstituic") Long codInstituic) {
		
		ConfiguracaoRelatorioCurso configuracao = getModelos().get(anoLectivo + "-" + codInstituic);
		
		if(configuracao == null)
			configuracao = getModelos().get(anoLectivo + "-" + null);
		
		return configuracao;
	}
	
	@RuleExecution(name = "getInstituicoesDisponiveis", description = "Obt&eacute;m todas as institui&ccedil;\u00f5es que ainda n&atilde;o est&atilde;o preenchidas")
	public RuleResult<Query<TableInstituic>> getInstituicoesDisponiveis(@Named("anoLectivo") String anoLectivo) throws DataSetException {

		RuleResult<Query<TableInstituic>> result;

		try {
			Query<ConfiguracaoRelatorioCurso> queryInstituicoes = getRACService().getConfiguracaoRelatorioCursoDataSet().query();
			queryInstituicoes.addFilter(new Filter(ConfiguracaoRelatorioCurso.FK().tableLectivo().CODELECTIVO(), FilterType.EQUALS, anoLectivo));

			// This collects the distinct institution codes that already appear in a
			// configuration for the given year. The returned TableInstituic query excludes them.
			queryInstituicoes.addField(ConfiguracaoRelatorioCurso.FK().tableInstituic().CODEINSTITUIC());
			queryInstituicoes.setDistinct(true);

			// The codes become one comma-separated string, which is fed to the NOT_IN filter
			// below.
			String instituicoesComConfiguracao = CollectionUtils.listToCommaSeparatedString(queryInstituicoes.asList(), ConfiguracaoRelatorioCurso.FK().tableInstituic().CODEINSTITUIC());

			Query<TableInstituic> queryTableInstituic = sigesDirectory.getSIGES().getTableInstituicDataSet().query();
			queryTableInstituic.addFilter(new Filter("codeInstituic".toString(), FilterType.NOT_IN, instituicoesComConfiguracao));

			result = new RuleResult<Query<TableInstituic>>(true, queryTableInstituic);
		} catch (DataSetException e) {
			result = new RuleResult<Query<TableInstituic>>(e);
		}

		return result;
	}

	/**
	 * Cached configurations, keyed by "codeLectivo-codeInstituic" ("null" as institution for the general one).
	 */
	private Map<String, ConfiguracaoRelatorioCurso> getModelos() {
	  synchronized (ConfiguracaoRACRules.class) {

		// Loads the whole configuration dataset in one query.
		if (modelosRelatorioCurso == null) {
			Map<String, ConfiguracaoRelatorioCurso> modelos = new HashMap<String, ConfiguracaoRelatorioCurso>();

			try {
				Query<ConfiguracaoRelatorioCurso> query = getRACService().getConfiguracaoRelatorioCursoDataSet().query();

				for (ConfiguracaoRelatorioCurso modelo : query.asList()) {
					// If two configurations share a year and institution, the later one in the
					// list replaces the earlier.
					modelos.put(modelo.getTableLectivo().getCodeLectivo() + "-" + (modelo.getTableInstituic() == null ? null : modelo.getTableInstituic().getCodeInstituic()), modelo);
				}
				// The cache is published only after the loop finishes, so a failure partway leaves
				// it null.
				modelosRelatorioCurso = modelos;
			} catch (DataSetException e) {
				// If loading fails, the empty map is returned but not cached, so the next call retries.
				e.printStackTrace();
				return modelos;
			}
		}

		return modelosRelatorioCurso;
	  }
	}

	/**
	 * Every data access in this group goes through the injected directory.
	 */
	protected IRACServiceDirectory getRACService() {
		return sigesDirectory.getRAC();
	}

	@RuleExecution(name = "importarConfiguracao", description = "Importa as &aacute;reas de uma configura&ccedil;&atilde;o externa")
	public RuleResult<ConfiguracaoRelatorioCurso> importarConfiguracao(@Named("configuracao") ConfiguracaoRelatorioCurso configuracao, @Named("importacao") String importacaoJSON) {

		RuleResult<ConfiguracaoRelatorioCurso> result = new RuleResult<ConfiguracaoRelatorioCurso>(false);

		try {
			JSONObject jsonObject = JSONObject.fromObject(importacaoJSON);

			JSONObject jsonRAC = jsonObject.getJSONObject(JSON_RAC);

			configuracao.setPermiteUpload(jsonRAC.getString("permiteUpload"));

			JSONObject jsonReportTemplate = jsonObject.getJSONObject(JSON_REPORT_TEMPLATE);

			ReportTemplate reportTemplate = (ReportTemplate) ReportTemplateManager.getInstance().importReportTemplate(getReportCtx(), getReportName(configuracao), jsonReportTemplate);
			configuracao.setReportTemplateId(reportTemplate.getId());
			configuracao = getRACService().getConfiguracaoRelatorioCursoDataSet().update(configuracao);
			result.setResult(configuracao);
			result.setSuccess(true);

		} catch (Exception e) {
			e.printStackTrace();
			result.setSuccess(false);
			result.setException(e);
		}

		this.invalidateCache();

		return result;
	}

	@RuleExecution(name = "inserirDetaultAreasConfiguracao", description = "Associadas as áreas default uma configura&ccedil;&atilde;o")
	public RuleResult<ConfiguracaoRelatorioCurso> inserirConfiguracao(@Named("configuracao") ConfiguracaoRelatorioCurso configuracao) {

		RuleResult<ConfiguracaoRelatorioCurso> result = new RuleResult<ConfiguracaoRelatorioCurso>(true);

		boolean wasActive = SIGESFactory.openTransaction(null);

		try {
			ReportTemplate reportTemplate = (ReportTemplate) ReportTemplateManager.getInstance().newReportTemplate(getReportCtx(), getReportName(configuracao));
			configuracao.setReportTemplateId(reportTemplate.getId());
			configuracao = getRACService().getConfiguracaoRelatorioCursoDataSet().update(configuracao);

			if (!wasActive) {
				SIGESFactory.getSession(null).getTransaction().commit();
			}

			result.setResult(configuracao);
			result.setSuccess(true);
		} catch (Exception e) {
			e.printStackTrace();
			result.setSuccess(false);
			result.setException(e);
			if (!wasActive) {
				SIGESFactory.getSession(null).getTransaction().rollback();
			}
		}

		this.invalidateCache();

		return result;

	}

}
