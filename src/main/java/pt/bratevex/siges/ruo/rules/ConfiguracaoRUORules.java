/*
 * Manages the per-institution configurations of the RUO report, each tied to a report template
 * held by the reporting engine. Instances come from the rules manager through getInstance, which
 * hands over the SIGES directory that every data access in the rules goes through. The copy,
 * import and insert rules create a template, store its id on the configuration and save it; the
 * delete rule removes both. Each of these rules, on success, clears the static lookup map, so the
 * next getConfiguracao rebuilds it from the database.
 */
package pt.bratevex.siges.ruo.rules;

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
import pt.bratevex.siges.model.IRUOServiceDirectory;
import pt.bratevex.siges.model.ISIGESDirectory;
import pt.bratevex.siges.model.SIGESFactory;
import pt.bratevex.siges.model.data.ruo.ConfiguracaoRuo;
import pt.bratevex.siges.model.data.siges.TableInstituic;
import pt.bratevex.utils.common.CollectionUtils;
import pt.bratevex.utils.inspection.Named;

@RuleGroup(
    name = "configuracaoRelatorioUnidadeOrganica",
    parentGroup = "NETPA.RUO"
)
public abstract class ConfiguracaoRUORules extends AbstractRuleGroup {

	private static final String		JSON_REPORT_TEMPLATE		= "jsonReportTemplate";
	private static final String		JSON_RUO					= "jsonRUO";
	/**
	 * Keyed by the institution code turned into a string, with "null" for a configuration without
	 * an institution. It is shared by every instance, and both invalidateCache and getModelos
	 * guard it with the class lock.
	 */
	private static Map<String, ConfiguracaoRuo>			modelosRelatorioCurso		= null;
	/**
	 * Resolved once, when the class is loaded, from the IoC registry.
	 */
	private static IRulesManager ruleManager = (IRulesManager) DIFIoCRegistry
			.getRegistry()
			.getImplementation(IRulesManager.class);

	@ContextParameter
	ISIGESDirectory sigesDirectory;

	/**
	 * The directory goes in under the key sigesdirectory, and the cast relies on the manager
	 * returning an instance of this group.
	 */
	public static ConfiguracaoRUORules getInstance(ISIGESDirectory siges) throws MissingContextException, RuleGroupException {
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("sigesdirectory", siges);
		return (ConfiguracaoRUORules) ruleManager
				.getRuleGroupInstance(ConfiguracaoRUORules.class, parameters);
	}

	private static IReportTemplateContext getReportCtx() {
		return ReportTemplateManager.getReportTemplateContext("RUOReport");
	}
	
	private static String getReportName(ConfiguracaoRuo configuracao) {
		// With an institution described as "Sede", the name is "Unidade Orgânica -Sede"; without
		// an institution it is "Unidade Orgânica " with a trailing space.
		return "Unidade Orgânica " + (configuracao.getTableInstituic() == null ? "" : "-" + configuracao.getTableInstituic().getDescInstituic());
	}

	/**
	 * Holds the same lock as getModelos, so clearing the map cannot interleave with a rebuild.
	 */
	public static synchronized void invalidateCache() {
		modelosRelatorioCurso = null;
	}

	@RuleExecution(
	    name = "copiarAreas",
	    description = "Copia as &aacute;reas de uma configura&ccedil;&atilde;o para outra"
	)
	public RuleResult<ConfiguracaoRuo> copiarConfiguracao(@Named("configuracao") ConfiguracaoRuo configuracao, @Named("origemConfiguracaoId") Long origemConfiguracaoId) {

		RuleResult<ConfiguracaoRuo> result = new RuleResult<ConfiguracaoRuo>(false);
		try {
			ConfiguracaoRuo origemConf = getRUOService().getConfiguracaoRuoDataSet().get(origemConfiguracaoId.toString());
			if (origemConf.getReportTemplateId() != null) { // Modelos Antigos devem ser inseridos primeiro para depois ser copiados
				// The origin's template is copied under a name built from the target
				// configuration, not from the origin.
				ReportTemplate reportTemplate = ReportTemplateManager.getInstance().copyReportTemplate(getReportCtx(), getReportName(configuracao), origemConf.getReportTemplateId());

				configuracao.setReportTemplateId(reportTemplate.getId());
				
				configuracao = (ConfiguracaoRuo) getRUOService().getConfiguracaoRuoDataSet().update(configuracao);
				result.setResult(configuracao);
				result.setSuccess(true);
			} else {
				// When the origin has no template, the target gets a new template from
				// inserirConfiguracao instead of a copy. That method clears the cache as well.
				result = inserirConfiguracao(configuracao);
			}
		} catch (Exception e) {
			// Failures are reported in the result and not thrown, and the cache is cleared on both
			// paths.
			result.setSuccess(false);
			result.setException(e);
		}

		invalidateCache();

		return result;
	}

	@RuleExecution(
	    name = "eliminarConfiguracao",
	    description = "Elimina o registo da Configura&ccedil;&atilde;o"
	)
	public RuleResult<Boolean> eliminarConfiguracao(@Named("configuracaoId") Long configuracaoId) throws Exception {

		RuleResult<Boolean> result = new RuleResult<Boolean>(false);
		// Each openTransaction returns whether a transaction was already active. This method
		// commits or rolls back only the transactions it opened itself.
		boolean wasActive = SIGESFactory.openTransaction(null);
		boolean wasDIFActive = DIFRepositoryFactory.openTransaction();
		// Set once the SIGES commit succeeds, so that a later failure in the DIF commit does not
		// try to roll back a transaction that is already committed.
		boolean sigesCommitted = false;
		try {
			ConfiguracaoRuo configuracao = getRUOService().getConfiguracaoRuoDataSet().get(configuracaoId.toString());
			if (configuracao.getReportTemplateId() != null) {
				// The template is removed before the configuration row, inside the same
				// transactions, so a failure before the commits rolls back both together.
				ReportTemplateManager.getInstance().deleteReportTemplate(configuracao.getReportTemplateId());
			}

			getRUOService().getConfiguracaoRuoDataSet().delete(configuracaoId.toString());

			if (!wasActive) {
				SIGESFactory.getSession(null).getTransaction().commit();
				sigesCommitted = true;
			}

			// The DIF commit comes after the SIGES commit, so a failure here leaves the
			// configuration row deleted even though the template deletion is rolled back.
			if (!wasDIFActive)
				DIFRepositoryFactory.getSession().getTransaction().commit();

			result = new RuleResult<Boolean>(true);
		} catch (Exception e) {
			if (!wasActive && !sigesCommitted) {
				SIGESFactory.getSession(null).getTransaction().rollback();
			}
			if (!wasDIFActive)
				DIFRepositoryFactory.getSession().getTransaction().rollback();

			// The exception is rethrown, so the cache is left as it was when the delete fails.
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
		ConfiguracaoRuo config = getRUOService().getConfiguracaoRuoDataSet().get(configuracaoId.toString());

		Map<String, Object> result = new HashMap<String, Object>();
		// The key is always present, so a configuration without an institution exports
		// codeInstituic as null.
		result.put("codeInstituic", null);
		if (config.getTableInstituic() != null)
			result.put("codeInstituic", config.getTableInstituic().getCodeInstituic());

		JSONObject jsonRUO = JSONObject.fromObject(result);
		JSONObject jsonRT = ReportTemplateManager.getInstance().exportReportTemplate(config.getReportTemplateId());
		JSONObject combined = new JSONObject();
		// Of these two keys, importarConfiguracao reads only jsonReportTemplate, so the
		// institution part is ignored on import.
		combined.put(JSON_RUO, jsonRUO);
		combined.put(JSON_REPORT_TEMPLATE, jsonRT);

		return new RuleResult<JSONObject>(true, combined);
	}

	@RuleExecution(
	    name = "getConfiguracoes",
	    description = "Obtem uma configuração para o ano lectivo e instiuição. Caso não exista configuração para os dados " + "passados, devolve a configuração geral para o ano lectivo, caso exista."
	)
	public ConfiguracaoRuo getConfiguracao(@Named("codInstituic") Long codInstituic) {

		// For codInstituic 12 the key is "12", and for null it is "null". When no row matches, the
		// lookup falls back to the configuration without an institution, and returns null if that
		// does not exist either.
		ConfiguracaoRuo configuracao = getModelos().get(codInstituic + "");
		if (configuracao == null) {
			configuracao = getModelos().get(null + "");
		}

		return configuracao;
	}

	@RuleExecution(
			name = "getInstituicoesDisponiveis",
			description = "Obt&eacute;m todas as institui&ccedil;ões que ainda n&atilde;o est&atilde;o preenchidas"
	)
	public RuleResult<Query<TableInstituic>> getInstituicoesDisponiveis(@Named("anoLectivo") String anoLectivo) throws DataSetException {
		RuleResult<Query<TableInstituic>> result;
		try {
			// Collects the distinct institution codes that already have a configuration and joins
			// them into one comma-separated string for the NOT_IN filter below.
			Query<ConfiguracaoRuo> queryInstituicoes = getRUOService().getConfiguracaoRuoDataSet().query();
			queryInstituicoes.addField(ConfiguracaoRuo.FK().tableInstituic().CODEINSTITUIC());
			queryInstituicoes.setDistinct(true);
			String instituicoesComConfiguracao = CollectionUtils.listToCommaSeparatedString(queryInstituicoes.asList(), ConfiguracaoRuo.FK().tableInstituic().CODEINSTITUIC());

			Query<TableInstituic> queryInstituicDisponiveis = sigesDirectory.getSIGES().getTableInstituicDataSet().query();
			queryInstituicDisponiveis.addFilter(new Filter("codeInstituic".toString(), FilterType.NOT_IN, instituicoesComConfiguracao));
			// The query is returned without being run, so the caller executes it.
			result = new RuleResult<Query<TableInstituic>>(true, queryInstituicDisponiveis);
		} catch (DataSetException e) {

			// A data-set failure is wrapped into an unsuccessful result rather than thrown.
			result = new RuleResult<Query<TableInstituic>>(e);
		}
		return result;
	}

	/**
	 * The map is static and shared by every instance; it is filled lazily from all rows and kept
	 * until invalidateCache clears it. If the query fails, an empty map is returned uncached.
	 */
	private Map<String, ConfiguracaoRuo> getModelos() {
		synchronized (ConfiguracaoRUORules.class) {
			if (modelosRelatorioCurso == null) {
				Map<String, ConfiguracaoRuo> modelos = new HashMap<String, ConfiguracaoRuo>();
				try {
					Query<ConfiguracaoRuo> query = getRUOService().getConfiguracaoRuoDataSet().query();
					for (ConfiguracaoRuo modelo : query.asList()) {
						// String concatenation turns a missing institution into the key "null",
						// which matches the fallback in getConfiguracao. When two rows share a
						// code, the later one in query order overwrites the earlier.
						modelos.put("" + (modelo.getTableInstituic() == null ? null : modelo.getTableInstituic().getCodeInstituic()), modelo);
					}
					// The map is published only after the loop ends, so a partly built map is
					// never cached.
					modelosRelatorioCurso = modelos;
				} catch (DataSetException e) {
					e.printStackTrace();
					return modelos;
				}
			}
			return modelosRelatorioCurso;
		}
	}

	protected IRUOServiceDirectory getRUOService() {
		return sigesDirectory.getRUO();
	}

	@RuleExecution(
	    name = "importarConfiguracao",
	    description = "Importa as &aacute;reas de uma configura&ccedil;&atilde;o externa"
	)
	public RuleResult<ConfiguracaoRuo> importarConfiguracao(@Named("configuracao") ConfiguracaoRuo configuracao, @Named("importacao") String importacaoJSON) {

		RuleResult<ConfiguracaoRuo> result = new RuleResult<ConfiguracaoRuo>(false);
		try {
			JSONObject jsonObject = JSONObject.fromObject(importacaoJSON);
			// An imported configuration is always saved inactive.
			configuracao.setAtivo("N");
			// The json-lib getJSONObject throws when the key is absent, so a payload without a
			// template section ends up as a failed result.
			JSONObject jsonReportTemplate = jsonObject.getJSONObject(JSON_REPORT_TEMPLATE);
			ReportTemplate reportTemplate = ReportTemplateManager.getInstance().importReportTemplate(getReportCtx(), getReportName(configuracao), jsonReportTemplate);

			configuracao.setReportTemplateId(reportTemplate.getId());
			configuracao = (ConfiguracaoRuo) getRUOService().getConfiguracaoRuoDataSet().update(configuracao);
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
	public RuleResult<ConfiguracaoRuo> inserirConfiguracao(@Named("configuracao") ConfiguracaoRuo configuracao) {

		// The result starts as a success and is turned into a failure only in the catch.
		RuleResult<ConfiguracaoRuo> result = new RuleResult<ConfiguracaoRuo>(true);
		// Only a SIGES transaction is managed here. The template is created with no DIF repository
		// transaction opened by this method.
		boolean wasActive = SIGESFactory.openTransaction(null);
		try {
			ReportTemplate reportTemplate = ReportTemplateManager.getInstance().newReportTemplate(getReportCtx(), getReportName(configuracao));
			configuracao.setReportTemplateId(reportTemplate.getId());

			configuracao = (ConfiguracaoRuo) getRUOService().getConfiguracaoRuoDataSet().update(configuracao);

			// When a caller already holds the transaction, the commit is left to that caller.
			if (!wasActive) {
				SIGESFactory.getSession(null).getTransaction().commit();
			}
			result.setResult(configuracao);
			result.setSuccess(true);
		} catch (Exception e) {
			e.printStackTrace();
			result.setSuccess(false);
			result.setException(e);
			// The rollback also happens only when this method opened the transaction, and the
			// cache is cleared even after a failure.
			if (!wasActive) {
				SIGESFactory.getSession(null).getTransaction().rollback();
			}
		}

		invalidateCache();

		return result;
	}

}
