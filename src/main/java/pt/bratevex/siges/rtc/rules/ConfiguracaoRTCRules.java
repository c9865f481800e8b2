/*
 * Rule group that keeps RTC report configurations paired with report templates in the "RTCReport"
 * context. Its rules create, copy, import, export and delete a configuration and its template
 * together. Lookups by institution go through a static map of all configurations, shared by every
 * instance and rebuilt when needed. The copy, import and insert rules always call invalidateCache
 * before returning, and delete calls it on success. Instances must come from getInstance, which
 * passes the directory to the rules manager so the sigesDirectory field used by getRTCService is
 * set.
 */
package pt.bratevex.siges.rtc.rules;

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
import pt.bratevex.siges.model.IRTCServiceDirectory;
import pt.bratevex.siges.model.ISIGESDirectory;
import pt.bratevex.siges.model.SIGESFactory;
import pt.bratevex.siges.model.data.rtc.ConfiguracaoRtc;
import pt.bratevex.siges.model.data.siges.TableInstituic;
import pt.bratevex.utils.common.CollectionUtils;
import pt.bratevex.utils.inspection.Named;

@RuleGroup(name = "configuracaoRelatorioTecnicoCientifico", parentGroup = "NETPA.RTC")
public abstract class ConfiguracaoRTCRules extends AbstractRuleGroup {

	private static final String JSON_REPORT_TEMPLATE = "jsonReportTemplate";
	private static final String JSON_RTC = "jsonRTC";

	/**
	 * Static cache shared by all instances, where null means not loaded yet. It is read and reset
	 * only under the class lock, which getModelos and the synchronized static invalidateCache both
	 * take.
	 */
	private static Map<String, ConfiguracaoRtc> modelosRelatorioCurso = null;

	/**
	 * Resolved once, when the class loads, from the IoC registry.
	 */
	private static IRulesManager ruleManager = (IRulesManager) DIFIoCRegistry.getRegistry().getImplementation(
		IRulesManager.class);

	public static ConfiguracaoRTCRules getInstance(ISIGESDirectory siges) throws MissingContextException,
		RuleGroupException {

		Map<String, Object> parameters = new HashMap<String, Object>();
		// The directory goes in as context under this key; getRuleGroupInstance builds the rule
		// group from these parameters.
		parameters.put("sigesdirectory", siges);

		return (ConfiguracaoRTCRules) ruleManager.getRuleGroupInstance(ConfiguracaoRTCRules.class, parameters);
	}

	private static IReportTemplateContext getReportCtx() {
		return ReportTemplateManager.getReportTemplateContext("RTCReport");
	}

	/**
	 * Gives each new template its name from the configuration's institution. For an institution
	 * described as "ABC" the name is "Tecníco Científico -ABC". With no institution it is "Tecníco
	 * Científico " with a trailing space.
	 */
	private static String getReportName(ConfiguracaoRtc configuracao) {
		return "Tecníco Científico "
			+ (configuracao.getTableInstituic() == null ? "" : "-" + configuracao.getTableInstituic().getDescInstituic());
	}

	/**
	 * Only drops the map; the next getModelos call reloads every configuration from the data set.
	 */
	public static synchronized void invalidateCache() {
		modelosRelatorioCurso = null;
	}

	/**
	 * Dereferenced by getRTCService, so calling a rule on an instance where this was never set
	 * fails with a NullPointerException.
	 */
	@ContextParameter
	ISIGESDirectory sigesDirectory;

	@RuleExecution(name = "copiarAreas", description = "Copia as &aacute;reas de uma configura&ccedil;&atilde;o para outra")
	public RuleResult<ConfiguracaoRtc> copiarConfiguracao(@Named("configuracao") ConfiguracaoRtc configuracao,
		@Named("origemConfiguracaoId") Long origemConfiguracaoId) {

		// Starts as a failure and becomes a success only after the update below returns.
		RuleResult<ConfiguracaoRtc> result = new RuleResult<ConfiguracaoRtc>(false);

		try {

			// A null origemConfiguracaoId throws here; the catch below records that exception in
			// the result instead of letting it escape.
			ConfiguracaoRtc origemConf = getRTCService().getConfiguracaoRtcDataSet().get(origemConfiguracaoId.toString());

			// When the source has a template, a copy is made under the target's name. Otherwise
			// inserirConfiguracao creates a fresh template, and its result replaces this one.
			if (origemConf.getReportTemplateId() != null) {

				ReportTemplate reportTemplate = ReportTemplateManager.getInstance().copyReportTemplate(getReportCtx(),
					getReportName(configuracao), origemConf.getReportTemplateId());

				configuracao.setReportTemplateId(reportTemplate.getId());

				configuracao = getRTCService().getConfiguracaoRtcDataSet().update(configuracao);

				result.setResult(configuracao);

				result.setSuccess(true);
			} else {

				result = inserirConfiguracao(configuracao);

			}

		} catch (Exception e) {

			result.setSuccess(false);
			result.setException(e);
		}

		// Runs on both the success and the failure path, since the catch does not return.
		invalidateCache();

		return result;
	}

	@RuleExecution(name = "eliminarConfiguracao", description = "Elimina o registo da Configura&ccedil;&atilde;o")
	public RuleResult<Boolean> eliminarConfiguracao(@Named("configuracaoId") Long configuracaoId) throws Exception {

		RuleResult<Boolean> result = new RuleResult<Boolean>(false);

		// The flag is read as "a transaction was already open". This method commits or rolls back
		// only a transaction it opened itself, and leaves an outer one to its caller.
		boolean wasActive = SIGESFactory.openTransaction(null);

		boolean wasDIFActive = DIFRepositoryFactory.openTransaction();
		// Set once the SIGES commit succeeds, so that a later failure of the DIF commit does not
		// roll back a SIGES transaction that is already committed.
		boolean sigesCommitted = false;

		try {
			ConfiguracaoRtc configuracaoRtc = getRTCService().getConfiguracaoRtcDataSet().get(configuracaoId.toString());

			// The template is deleted before the configuration row, and both share the open
			// transactions.
			if (configuracaoRtc.getReportTemplateId() != null) {
				ReportTemplateManager.getInstance().deleteReportTemplate(configuracaoRtc.getReportTemplateId());
			}

			getRTCService().getConfiguracaoRtcDataSet().delete(configuracaoId.toString());

			if (!wasActive) {
				SIGESFactory.getSession((String) null).getTransaction().commit();
				sigesCommitted = true;
			}

			if (!wasDIFActive) {
				DIFRepositoryFactory.getSession().getTransaction().commit();
			}

			result = new RuleResult<Boolean>(true);

		} catch (Exception e) {

			if (!wasActive && !sigesCommitted) {
				SIGESFactory.getSession((String) null).getTransaction().rollback();
			}

			if (!wasDIFActive) {
				DIFRepositoryFactory.getSession().getTransaction().rollback();
			}

			// Rethrown after the rollback, so the caller sees the failure and the cache is not
			// invalidated on this path.
			throw e;
		}

		invalidateCache();

		return result;
	}

	@RuleExecution(name = "exportarConfiguracao", description = "Exporta as &aacute;reas de uma configura&ccedil;&atilde;o externa")
	public RuleResult<JSONObject> exportarConfiguracao(@Named("configuracaoId") Long configuracaoId)
		throws DataSetException {
		ConfiguracaoRtc config = getRTCService().getConfiguracaoRtcDataSet().get(configuracaoId.toString());
		Map<String, Object> result = new HashMap<String, Object>();
		// The key is always present; it stays null when the configuration has no institution.
		result.put("codeInstituic", null);

		if (config.getTableInstituic() != null)
			result.put("codeInstituic", config.getTableInstituic().getCodeInstituic());

		JSONObject jsonRTC = JSONObject.fromObject(result);

		JSONObject jsonRT = ReportTemplateManager.getInstance().exportReportTemplate(config.getReportTemplateId());

		// Holds two keys, jsonRTC and jsonReportTemplate. importarConfiguracao reads only
		// jsonReportTemplate back.
		JSONObject combined = new JSONObject();
		combined.put(JSON_RTC, jsonRTC);
		combined.put(JSON_REPORT_TEMPLATE, jsonRT);

		return new RuleResult<JSONObject>(true, combined);

	}

	@RuleExecution(name = "getConfiguracoes", description = "Obtem uma configura\u00e7\u00e3o para o ano lectivo e instiui\u00e7\u00e3o. Caso n\u00e3o exista configura\u00e7\u00e3o para os dados passados, devolve a configura\u00e7\u00e3o geral para o ano lectivo, caso exista.")
	public ConfiguracaoRtc getConfiguracao(@Named("codInstituic") Long codInstituic) {

		// The key is built the same way as in getModelos. For example, 42 becomes "42", while a
		// null code becomes "null", which is also where the general configuration sits.
		ConfiguracaoRtc configuracao = getModelos().get(codInstituic + "");

		if (configuracao == null) {
			// Fall back to the general configuration, cached under the "null" key (no institution)
			configuracao = getModelos().get(null + "");
		}

		return configuracao;
	}

	@RuleExecution(name = "getInstituicoesDisponiveis", description = "Obt&eacute;m todas as institui&ccedil;\u00f5es que ainda n&atilde;o est&atilde;o preenchidas")
	public RuleResult<Query<TableInstituic>> getInstituicoesDisponiveis(@Named("anoLectivo") String anoLectivo)
		throws DataSetException {

		RuleResult<Query<TableInstituic>> result;

		try {
			// Collects each distinct institution code that already has a configuration and joins
			// the codes into one comma-separated string. That string then feeds a NOT_IN filter on
			// institutions.
			Query<ConfiguracaoRtc> queryInstituicoes = getRTCService().getConfiguracaoRtcDataSet().query();

			queryInstituicoes.addField(ConfiguracaoRtc.FK().tableInstituic().CODEINSTITUIC());

			queryInstituicoes.setDistinct(true);

			String instituicoesComConfiguracao = CollectionUtils.listToCommaSeparatedString(queryInstituicoes
				.asList(), ConfiguracaoRtc.FK().tableInstituic().CODEINSTITUIC());

			Query<TableInstituic> query = sigesDirectory.getSIGES().getTableInstituicDataSet().query();

			query.addFilter(new Filter("codeInstituic", FilterType.NOT_IN, instituicoesComConfiguracao));

			// The query is returned unexecuted, so the caller decides when and how to run it.
			result = new RuleResult<Query<TableInstituic>>(true, query);

		} catch (DataSetException e) {

			result = new RuleResult<Query<TableInstituic>>(e);
		}

		return result;
	}

	/**
	 * Lazily loads all configurations once and reuses them until invalidateCache; keys are the
	 * institution code as text, with configurations lacking an institution stored under "null". If
	 * two share an institution, the later one wins. A failed query returns an empty map that is
	 * not cached, so the next call tries again.
	 */
	private Map<String, ConfiguracaoRtc> getModelos() {
		synchronized (ConfiguracaoRTCRules.class) {
			if (modelosRelatorioCurso == null) {
				Map<String, ConfiguracaoRtc> modelos = new HashMap<String, ConfiguracaoRtc>();

				try {
					Query<ConfiguracaoRtc> query = getRTCService().getConfiguracaoRtcDataSet().query();
					for (ConfiguracaoRtc modelo : query.asList()) {
						modelos.put(""
							+ (modelo.getTableInstituic() == null ? null : modelo.getTableInstituic().getCodeInstituic()), modelo);
					}
					// The map is published only after every row has been added, so no other caller
					// sees a half-filled cache.
					modelosRelatorioCurso = modelos;
				} catch (DataSetException e) {
					e.printStackTrace();
					return modelos;
				}
			}

			return modelosRelatorioCurso;
		}
	}

	protected IRTCServiceDirectory getRTCService() {
		return this.sigesDirectory.getRTC();
	}

	@RuleExecution(name = "importarConfiguracao", description = "Importa as &aacute;reas de uma configura&ccedil;&atilde;o externa")
	public RuleResult<ConfiguracaoRtc> importarConfiguracao(@Named("configuracao") ConfiguracaoRtc configuracao,
		@Named("importacao") String importacaoJSON) {

		RuleResult<ConfiguracaoRtc> result = new RuleResult<ConfiguracaoRtc>(false);
		try {
			// Malformed JSON, or a missing jsonReportTemplate key, throws inside the try and ends
			// up in the result.
			JSONObject jsonObject = JSONObject.fromObject(importacaoJSON);
			// An imported configuration is always saved as inactive.
			configuracao.setAtivo("N");

			// Only the template section is read; the configuration keeps whatever institution it
			// was passed with.
			JSONObject jsonReportTemplate = jsonObject.getJSONObject(JSON_REPORT_TEMPLATE);

			ReportTemplate reportTemplate = ReportTemplateManager.getInstance().importReportTemplate(getReportCtx(),
				getReportName(configuracao), jsonReportTemplate);

			configuracao.setReportTemplateId(reportTemplate.getId());

			configuracao = getRTCService().getConfiguracaoRtcDataSet().update(configuracao);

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

	@RuleExecution(name = "inserirDetaultAreasConfiguracao", description = "Associadas as \u00e1reas default uma configura&ccedil;&atilde;o")
	public RuleResult<ConfiguracaoRtc> inserirConfiguracao(@Named("configuracao") ConfiguracaoRtc configuracao) {

		RuleResult<ConfiguracaoRtc> result = new RuleResult<ConfiguracaoRtc>(true);
		// Follows the same convention as eliminarConfiguracao, but opens only the SIGES
		// transaction and not a DIF one.
		boolean wasActive = SIGESFactory.openTransaction(null);

		try {

			ReportTemplate reportTemplate = ReportTemplateManager.getInstance().newReportTemplate(getReportCtx(),
				getReportName(configuracao));

			configuracao.setReportTemplateId(reportTemplate.getId());

			// Saves the template id inside the transaction, so a failure here rolls back along
			// with it when this method opened the transaction.
			configuracao = getRTCService().getConfiguracaoRtcDataSet().update(configuracao);

			if (!wasActive) {
				SIGESFactory.getSession((String) null).getTransaction().commit();
			}

			result.setResult(configuracao);

			result.setSuccess(true);

		} catch (Exception e) {
			e.printStackTrace();
			result.setSuccess(false);
			result.setException(e);

			// Rolls back only a transaction opened here; an outer transaction is left for the
			// caller to end.
			if (!wasActive) {
				SIGESFactory.getSession((String) null).getTransaction().rollback();
			}
		}

		invalidateCache();

		return result;
	}

}
