/*
 * Rule group that creates, copies, imports, exports and deletes RAI configurations, each paired
 * with a report template in the "RAIReport" context. Instances come from the rules manager through
 * getInstance, which supplies the SIGES directory that getRAIService reads for every data-set
 * call, so that directory must be set before any rule runs. Rules that change configurations clear
 * the static modelosRelatorioCurso cache afterwards. copiarConfiguracao falls back to
 * inserirConfiguracao when the source has no template, and importarConfiguracao reads back the
 * jsonReportTemplate part written by exportarConfiguracao.
 */
package pt.bratevex.siges.rai.rules;

import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONObject;

import pt.bratevex.dif.dem.managers.impl.model.DIFRepositoryFactory;
import pt.bratevex.dif.dem.managers.impl.model.data.ReportTemplate;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.model.dataset.DataSetException;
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
import pt.bratevex.siges.model.IRAIServiceDirectory;
import pt.bratevex.siges.model.ISIGESDirectory;
import pt.bratevex.siges.model.SIGESFactory;
import pt.bratevex.siges.model.data.rai.ConfiguracaoRai;
import pt.bratevex.utils.inspection.Named;

/**
 * DIF Rule group to manage the RAI configurations
 * 
 */
@RuleGroup(name = "configuracaoRelatorioAvaInst", parentGroup = "NETPA.RAI")
public abstract class ConfiguracaoRAIRules extends AbstractRuleGroup {

	/**
	 * Keys of the two parts of the exported JSON; only the template part is read on import.
	 */
	private static final String JSON_RAI = "jsonRAI";
	private static final String JSON_REPORT_TEMPLATE = "jsonReportTemplate";
	
	/**
	 * Static cache shared by all instances; the shown code only ever clears it, through
	 * invalidateCache.
	 */
	private static Map<String, ConfiguracaoRai> modelosRelatorioCurso = null;
	/**
	 * Resolved once from the IoC registry when the class loads.
	 */
	private static IRulesManager ruleManager = (IRulesManager)DIFIoCRegistry.getRegistry().getImplementation(IRulesManager.class);
	
	@ContextParameter
	ISIGESDirectory sigesDirectory;

	/** Get an instance of this rule class
	 * @param siges the SIGES directory to inject
	 * @return the rule group instance
	 * @throws MissingContextException
	 * @throws RuleGroupException
	 */
	public static ConfiguracaoRAIRules getInstance(ISIGESDirectory siges) throws MissingContextException, RuleGroupException {
		// The "sigesdirectory" entry is the context value the rules manager receives for the new
		// instance.
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("sigesdirectory", siges);
		return (ConfiguracaoRAIRules) ruleManager.getRuleGroupInstance(ConfiguracaoRAIRules.class, parameters);
	}
	
	private static IReportTemplateContext getReportCtx() {
		return ReportTemplateManager.getReportTemplateContext("RAIReport");
	}
	
	private static String getReportName(ConfiguracaoRai configuracao) {
		return "Avaliação Institucional ";
	}
	
	/**
	 * Called by the rules below after they change configurations.
	 */
	public static synchronized void invalidateCache() {
		modelosRelatorioCurso = null;
	}
		
	@RuleExecution(name = "copiarAreas", description = "Copia as &aacute;reas de uma configura&ccedil;&atilde;o para outra")
	public RuleResult<ConfiguracaoRai> copiarConfiguracao(@Named("configuracao") ConfiguracaoRai configuracao, @Named("origemConfiguracaoId") Long origemConfiguracaoId) {
		RuleResult<ConfiguracaoRai> result = new RuleResult<ConfiguracaoRai>(false);
		try {
			// A null origemConfiguracaoId fails with NullPointerException here and is returned as
			// a failed result by the catch below.
			ConfiguracaoRai origemConf = (ConfiguracaoRai) getRAIService().getConfiguracaoRaiDataSet().get(origemConfiguracaoId.toString());
			if (origemConf.getReportTemplateId()!=null) {
				// The source template is duplicated, and the copy's id is what the target
				// configuration stores, so the two configurations do not point at one template.
				ReportTemplate reportTemplate = ReportTemplateManager.getInstance().copyReportTemplate(getReportCtx(), getReportName(configuracao), 
					origemConf.getReportTemplateId());
				configuracao.setReportTemplateId(reportTemplate.getId());
				configuracao = (ConfiguracaoRai) getRAIService().getConfiguracaoRaiDataSet().update(configuracao);
				result.setResult(configuracao);
				result.setSuccess(true);
			}
			else {	
				// Without a source template there is nothing to copy, so a fresh template is
				// created and saved instead, and that rule's result is returned.
				result = inserirConfiguracao(configuracao);
			} 
		}
		catch (Exception e) {
			result.setSuccess(false);
			result.setException(e);
		}		
		// Runs even when the copy failed.
		invalidateCache();
		return result;
	}		
	
	@RuleExecution(name = "eliminarConfiguracao", description = "Elimina o registo da Configura&ccedil;&atilde;o")
	public RuleResult<Boolean> eliminarConfiguracao(@Named("configuracaoId") Long configuracaoId) throws Exception {		
		RuleResult<Boolean> result = new RuleResult<Boolean>(false);
		// Each open call's flag decides ownership: this method commits or rolls back a transaction
		// only when the flag is false.
		boolean wasActive = SIGESFactory.openTransaction((String) null);
		boolean wasDIFActive = DIFRepositoryFactory.openTransaction();
		// Tracks the SIGES commit so that a failing DIF commit afterwards does not try to roll
		// back a transaction that is already committed.
		boolean sigesCommitted = false;
		try {
			ConfiguracaoRai configuracaoRai = (ConfiguracaoRai) getRAIService().getConfiguracaoRaiDataSet().get(configuracaoId.toString());			
			if (configuracaoRai.getReportTemplateId()!=null) {
				// The template is deleted before the configuration row, both inside the
				// transactions opened above.
				ReportTemplateManager.getInstance().deleteReportTemplate(configuracaoRai.getReportTemplateId());
			}
			getRAIService().getConfiguracaoRaiDataSet().delete(configuracaoId.toString());
			
			if(!wasActive){
				SIGESFactory.getSession((String) null).getTransaction().commit();
				sigesCommitted = true;
			}
			if(!wasDIFActive){
				DIFRepositoryFactory.getSession().getTransaction().commit();
			}
			result = new RuleResult<Boolean>(true);
		} catch (Exception e) {
			
			if(!wasActive && !sigesCommitted){
				SIGESFactory.getSession((String) null).getTransaction().rollback();
			}
			if(!wasDIFActive){
				DIFRepositoryFactory.getSession().getTransaction().rollback();
			}
			
			// Unlike the other rules, failure propagates as an exception, so the cache is not
			// cleared in that case.
			throw e;
		}
		invalidateCache();
		return result;
	}	
	
	@RuleExecution(name = "exportarConfiguracao", description = "Exporta as &aacute;reas de uma configura&ccedil;&atilde;o externa")
	public RuleResult<JSONObject> exportarConfiguracao(@Named("configuracaoId") Long configuracaoId) throws DataSetException {
	    ConfiguracaoRai config = (ConfiguracaoRai) this.getRAIService().getConfiguracaoRaiDataSet().get(configuracaoId.toString());
		
		Map<String, Object> result = new HashMap<String, Object>();
		// The jsonRAI part is built from the newly created, empty map above, not from config.
		JSONObject jsonRAI = JSONObject.fromObject(result);
		
		JSONObject jsonRT = ReportTemplateManager.getInstance().exportReportTemplate(config.getReportTemplateId());
		// The output has the form {"jsonRAI": {...}, "jsonReportTemplate": {...}}, the shape
		// importarConfiguracao reads.
		JSONObject combined = new JSONObject();
		combined.put(JSON_RAI, jsonRAI);
		combined.put(JSON_REPORT_TEMPLATE, jsonRT);
		return new RuleResult<JSONObject>(true, combined);
	}	
	
	/**
	 * Requires that service was already injected
	 * @return the RAI service directory
	 */
	@RuleExecution(name = "getConfiguracoes", description = "devolve a configuração geral para o ano lectivo, caso exista.")
	protected IRAIServiceDirectory getRAIService() {
		return sigesDirectory.getRAI();
	}
	
	@RuleExecution(name = "importarConfiguracao", description = "Importa as &aacute;reas de uma configura&ccedil;&atilde;o externa")
	public RuleResult<ConfiguracaoRai> importarConfiguracao(@Named("configuracao") ConfiguracaoRai configuracao, @Named("importacao") String importacaoJSON) {
		RuleResult<ConfiguracaoRai> result = new RuleResult<ConfiguracaoRai>(false);
		try {
			// Any exception from parsing or importing ends in the catch, which returns a failed
			// result carrying it.
			JSONObject jsonObject = JSONObject.fromObject(importacaoJSON);
			// An imported configuration is saved as inactive ("N").
			configuracao.setAtivo("N");
			JSONObject jsonReportTemplate = jsonObject.getJSONObject(JSON_REPORT_TEMPLATE);
			ReportTemplate reportTemplate = ReportTemplateManager.getInstance().importReportTemplate(getReportCtx(), getReportName(configuracao), jsonReportTemplate);
			configuracao.setReportTemplateId(reportTemplate.getId());
			configuracao = (ConfiguracaoRai) this.getRAIService().getConfiguracaoRaiDataSet().update(configuracao);
			result.setResult(configuracao);
			result.setSuccess(true);
		}
		catch (Exception e) {
			e.printStackTrace();
			result.setSuccess(false);
			result.setException(e);
		}		
		invalidateCache();
		return result;
	}	
	
	@RuleExecution(name = "inserirDetaultAreasConfiguracao", description = "Associadas as áreas default uma configura&ccedil;&atilde;o")
	public RuleResult<ConfiguracaoRai> inserirConfiguracao(@Named("configuracao") ConfiguracaoRai configuracao) {
		
		// Starts as success; the catch overwrites the flag on failure.
		RuleResult<ConfiguracaoRai> result = new RuleResult<ConfiguracaoRai>(true);					
		
		// Only the SIGES transaction is opened here, and it is committed or rolled back only if
		// this call opened it.
		boolean wasActive = SIGESFactory.openTransaction((String) null);
		
		try {
			ReportTemplate reportTemplate = ReportTemplateManager.getInstance().newReportTemplate(getReportCtx(), getReportName(configuracao));
			configuracao.setReportTemplateId(reportTemplate.getId());
			configuracao.setPermiteUploadDocumentos("N");
			
			// update stores the configuration with the template id and upload flag set above, and
			// its return value replaces the local reference.
			configuracao = (ConfiguracaoRai) this.getRAIService().getConfiguracaoRaiDataSet().update(configuracao);
			
			if(!wasActive){
				SIGESFactory.getSession((String)null).getTransaction().commit();
			}
			
			result.setResult(configuracao);
			result.setSuccess(true);
		}
		catch (Exception e) {
			e.printStackTrace();
			result.setSuccess(false);
			result.setException(e);
			if(!wasActive){
				SIGESFactory.getSession((String)null).getTransaction().rollback();
			}
		}
		// Runs on success and failure alike.
		invalidateCache();
		return result;
	}
}
