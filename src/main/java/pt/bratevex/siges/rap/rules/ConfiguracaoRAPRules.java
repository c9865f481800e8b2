/*
 * Manages RAP configurations as a rule group. Each configuration belongs to one institution, or to
 * none for the general one, and points to a report template of the "RAPReport" context. Insert,
 * copy and import create a template and store its id on the configuration; delete removes both;
 * export bundles the institution code with the exported template as JSON. getConfiguracao reads
 * from a static cache of all configurations keyed by institution code. Insert, copy and import
 * call invalidateCache whether or not they succeed, delete calls it only on success, and the next
 * read then reloads from the database.
 */
package pt.bratevex.siges.rap.rules;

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
import pt.bratevex.siges.model.IRAPServiceDirectory;
import pt.bratevex.siges.model.ISIGESDirectory;
import pt.bratevex.siges.model.SIGESFactory;
import pt.bratevex.siges.model.data.rap.ConfiguracaoRap;
import pt.bratevex.siges.model.data.siges.TableInstituic;
import pt.bratevex.utils.common.CollectionUtils;
import pt.bratevex.utils.inspection.Named;

@RuleGroup(name="configuracaoRelatorioAtividPedagogica",
parentGroup = "NETPA.RAP")
public abstract class ConfiguracaoRAPRules extends AbstractRuleGroup {
	
	/**
	 * Top-level keys of the JSON produced by exportarConfiguracao; importarConfiguracao reads only
	 * the template key.
	 */
	private static final String JSON_RAP = "jsonRAP";
	private static final String JSON_REPORT_TEMPLATE = "jsonReportTemplate";
	/**
	 * Null means not loaded yet. Keys are the institution code as text, or "null" for the
	 * configuration without an institution.
	 */
	private static Map<String, ConfiguracaoRap> modelosRelatorioCurso = null;
	
	/**
	 * Resolved from the IoC registry once, when the class is initialized.
	 */
	private static IRulesManager ruleManager = DIFIoCRegistry.getRegistry().getImplementation(IRulesManager.class);
	
	/**
	 * Supplied as a context parameter; getInstance passes it under the key sigesdirectory.
	 */
	@ContextParameter
	ISIGESDirectory sigesDirectory;
	
	public static ConfiguracaoRAPRules getInstance(ISIGESDirectory siges) throws MissingContextException, RuleGroupException {

		Map<String, Object> parameters = new HashMap<String, Object>();
		
		parameters.put("sigesdirectory", siges);

		return (ConfiguracaoRAPRules) ruleManager.getRuleGroupInstance(ConfiguracaoRAPRules.class, parameters);
	}
	
	private static IReportTemplateContext getReportCtx(){
		// Every template created, copied or imported here is attached to this report context.
		return ReportTemplateManager.getReportTemplateContext("RAPReport");
	}
	
	/**
	 * Devolve o nome do report template da configuração
	 * @param configuracao
	 * @return "Atividade Pedagógica -*desc. instituição*"
	 */
	private static String getReportName(ConfiguracaoRap configuracao) {
		// With no institution the name is "Atividade Pedagógica " with a trailing space.
		return "Atividade Pedagógica "+(configuracao.getTableInstituic() != null ? "-"+configuracao.getTableInstituic().getDescInstituic() : "");
	}
	
	/**
	 * A static synchronized method locks the class object, which is the same lock getModelos
	 * takes, so a reset cannot interleave with a load.
	 */
	public static synchronized void invalidateCache(){
		modelosRelatorioCurso = null;
	}
	
	@RuleExecution(name="copiarAreas", description="Copia as &aacute;reas de uma configura&ccedil;&atilde;o para outra")
	public RuleResult<ConfiguracaoRap> copiarConfiguracao(@Named("configuracao") ConfiguracaoRap configuracao, @Named("origemConfiguracaoId") Long origemConfiguracaoId) {
		
		RuleResult<ConfiguracaoRap> result = new RuleResult<ConfiguracaoRap>(false);

		try {

				// If the source cannot be read, including when the id is null, the failure is
				// caught below and returned in the result.
				ConfiguracaoRap origemConf = getRAPService().getConfiguracaoRapDataSet().get(origemConfiguracaoId.toString());
				
				// Falls back to inserirConfiguracao, so the copy gets a new RAPReport template and
				// has document uploads set to N.
				if(origemConf.getReportTemplateId() == null)
					result = inserirConfiguracao(configuracao);
				else{
					// The copied template is named after the target configuration, not the source.
					ReportTemplate reportTemplate = ReportTemplateManager.getInstance().copyReportTemplate(getReportCtx(), getReportName(configuracao), origemConf.getReportTemplateId());
					configuracao.setReportTemplateId(reportTemplate.getId());
					configuracao = getRAPService().getConfiguracaoRapDataSet().update(configuracao);

					result.setResult(configuracao);
					result.setSuccess(true);
				}
				
		}catch (Exception e) {
			// Exceptions are returned in the result instead of being thrown, and the cache is
			// invalidated either way.
			result.setSuccess(false);
			result.setException(e);
		}
		
		//	invalidar o cache de configuracoes (único)
		invalidateCache();

		return result;
	}
	

	@RuleExecution(name = "eliminarConfiguracao", description = "Elimina o registo da Configura&ccedil;&atilde;o")
	public RuleResult<Boolean> eliminarConfiguracao(@Named("configuracaoId") Long configuracaoId) throws Exception {

		RuleResult<Boolean> result = new RuleResult<Boolean>(false);

		// Two stores are touched: the configuration in SIGES and its template in the DIF
		// repository. Each transaction is committed only if it was opened here.
		boolean wasActive = SIGESFactory.openTransaction(null);
		boolean wasDIFActive = DIFRepositoryFactory.openTransaction();
		// Lets the catch skip the SIGES rollback when the SIGES commit succeeded and the DIF
		// commit then failed.
		boolean sigesCommitted = false;

		try{
	
			ConfiguracaoRap configuracaoRap = getRAPService().getConfiguracaoRapDataSet().get(configuracaoId.toString());
			
			// The template is removed before the configuration row. A failure in either step rolls
			// back whatever transactions this method opened.
			if(configuracaoRap.getReportTemplateId() != null)
				ReportTemplateManager.getInstance().deleteReportTemplate(configuracaoRap.getReportTemplateId());
	
			getRAPService().getConfiguracaoRapDataSet().delete(configuracaoId.toString());
			
			if(!wasActive){
				SIGESFactory.getSession(null).getTransaction().commit();
				sigesCommitted = true;
			}
				
			if(!wasDIFActive)
				DIFRepositoryFactory.getSession().getTransaction().commit();
			
			result = new RuleResult<Boolean>(true);
				
		}catch (Exception e) {
			
			if(!wasActive && !sigesCommitted)
				SIGESFactory.getSession(null).getTransaction().rollback();
			
			if(!wasDIFActive)
				DIFRepositoryFactory.getSession().getTransaction().rollback();
			
			// Rethrown after the rollback, so the cache is invalidated only on success.
			throw e;
		}
		
		//	invalidar o cache de configuracoes (único)
		invalidateCache();
		
		return result;
	} 
	
	
	@RuleExecution(name = "exportarConfiguracao", description = "Exporta as &aacute;reas de uma configura&ccedil;&atilde;o externa")
	public RuleResult<JSONObject> exportarConfiguracao(@Named("configuracaoId") Long configuracaoId) throws DataSetException {
		
		ConfiguracaoRap config = getRAPService().getConfiguracaoRapDataSet().get(configuracaoId.toString());
		
		Map<String, Object> result = new HashMap<String, Object>();
		
		// Null marks the general configuration, which has no institution.
		result.put("codeInstituic", null);
		
		if(config.getTableInstituic() != null)
			result.put("codeInstituic", config.getTableInstituic().getCodeInstituic());

		JSONObject jsonRAP = JSONObject.fromObject(result);
		
		JSONObject jsonRT = ReportTemplateManager.getInstance().exportReportTemplate(config.getReportTemplateId());
		
		// Result shape, for example {"jsonRAP": {"codeInstituic": 3}, "jsonReportTemplate":
		// {...}}.
		JSONObject combined = new JSONObject();
		
		combined.put(JSON_RAP, jsonRAP);
		combined.put(JSON_REPORT_TEMPLATE, jsonRT);
		
		return new RuleResult<JSONObject>(true, combined);
	}
	
	@RuleExecution(name = "getConfiguracoes", description =  "Obtem uma configuração para o ano lectivo e instiuição. "
			+ "Caso não exista configuração para os dados passados, devolve a configuração geral para o ano lectivo, caso exista.")
	public ConfiguracaoRap getConfiguracao(@Named("codInstituic") Long codInstituic) {
		// Only the institution code is used for the lookup. A null code becomes "null" and so
		// selects the general configuration directly.
		ConfiguracaoRap configuracao = getModelos().get(codInstituic+"");

		if (configuracao == null) {
			// Falls back to the general configuration, stored under "null". Returns null when
			// neither exists or when the cache failed to load.
			configuracao = getModelos().get(new String("" + ((Long)null)));
		}
		
		return configuracao;
	}


	@RuleExecution(name = "getInstituicoesDisponiveis", description = "Obt&eacute;m todas as institui&ccedil;\u00f5es que ainda n&atilde;o est&atilde;o preenchidas")
	public RuleResult<Query<TableInstituic>> getInstituicoesDisponiveis(@Named("anoLectivo") String anoLectivo) throws DataSetException {
	
		RuleResult<Query<TableInstituic>> result;

		try{
			Query<ConfiguracaoRap> queryInstituicoes = getRAPService().getConfiguracaoRapDataSet().query();
			// Reads the distinct institution codes that already have a configuration.
			queryInstituicoes.addField(ConfiguracaoRap.FK().tableInstituic().CODEINSTITUIC());
			queryInstituicoes.setDistinct(true);
			
			// Joined into one comma-separated string, which the NOT_IN filter below uses to
			// exclude those institutions.
			String instituicoesComConfiguracao = CollectionUtils.listToCommaSeparatedString(queryInstituicoes.asList(), ConfiguracaoRap.FK().tableInstituic().CODEINSTITUIC());
			
			Query<TableInstituic> instituicoes = sigesDirectory.getSIGES().getTableInstituicDataSet().query();
			instituicoes.addFilter(new Filter("codeInstituic", FilterType.NOT_IN, instituicoesComConfiguracao));
			
			// The query is returned without being run; the caller executes it.
			result = new RuleResult<Query<TableInstituic>>(true, instituicoes);
		}catch (DataSetException e) {
			// A DataSetException becomes a failed result rather than propagating.
			result = new RuleResult<Query<TableInstituic>>(e);
		}
		
		return result;
	}
	
	
	@RuleExecution(name = "importarConfiguracao", description = "Importa as &aacute;reas de uma configura&ccedil;&atilde;o externa")
	public RuleResult<ConfiguracaoRap> importarConfiguracao(@Named("configuracao") ConfiguracaoRap configuracao, @Named("importacao") String importacaoJSON) {

		RuleResult<ConfiguracaoRap> result = new RuleResult<ConfiguracaoRap>(false);

		try {

			JSONObject jsonObject = JSONObject.fromObject(importacaoJSON);
			
			// Imported configurations start inactive.
			configuracao.setAtivo("N");
			
			// Only the template part of the import is used; the institution code under jsonRAP is
			// not applied.
			JSONObject jsonReportTemplate =  jsonObject.getJSONObject(JSON_REPORT_TEMPLATE);
			
			ReportTemplate reportTemplate = ReportTemplateManager.getInstance().importReportTemplate(getReportCtx(), getReportName(configuracao), jsonReportTemplate);
			configuracao.setReportTemplateId(reportTemplate.getId());
			configuracao = getRAPService().getConfiguracaoRapDataSet().update(configuracao);

			result.setResult(configuracao);
			result.setSuccess(true);
			
		}catch (Exception e) {
			e.printStackTrace();
			result.setSuccess(false);
			result.setException(e);
		}
		
		//	invalidação do cache de configuracoes (único)
		invalidateCache();

		return result;
	}

	@RuleExecution(name = "inserirDetaultAreasConfiguracao", description = "Associadas as áreas default uma configura&ccedil;&atilde;o")
	public RuleResult<ConfiguracaoRap> inserirConfiguracao(@Named("configuracao") ConfiguracaoRap configuracao) {
		
		RuleResult<ConfiguracaoRap> result = new RuleResult<ConfiguracaoRap>(false);
		// Commits or rolls back only when this method opened the transaction itself.
		boolean wasActive = SIGESFactory.openTransaction(null);

		try{
			
			ReportTemplate reportTemplate = ReportTemplateManager.getInstance().newReportTemplate(getReportCtx(), getReportName(configuracao));
			configuracao.setReportTemplateId(reportTemplate.getId());
			// New configurations start with document uploads disabled.
			configuracao.setPermiteUploadDocumentos("N");
			configuracao = getRAPService().getConfiguracaoRapDataSet().update(configuracao);
			
			if(!wasActive)
				SIGESFactory.getSession(null).getTransaction().commit();
			
			result.setResult(configuracao);
			result.setSuccess(true);
			
		}catch (Exception e) {
			e.printStackTrace();
			// Success stays false from the constructor, so callers detect the failure through the
			// result.
			result.setException(e);
			if(!wasActive)
				SIGESFactory.getSession(null).getTransaction().rollback();
		}	
		
		//	invalidação do cache de configuracoes (único)
		invalidateCache();

		return result;
	}
	

	/**
	 * Loads every configuration on first use. If loading fails, nothing is cached and an empty
	 * map is returned, so lookups return null until the next load succeeds.
	 */
	private synchronized Map<String, ConfiguracaoRap> getModelos() {

		// The class lock here is what pairs with invalidateCache; the method's own synchronized
		// modifier only locks this instance.
		synchronized (ConfiguracaoRAPRules.class) {
		Map<String, ConfiguracaoRap> modelos = modelosRelatorioCurso;
		if(modelos == null){
			modelos = new HashMap<String, ConfiguracaoRap>();

			try {

				Query<ConfiguracaoRap> query = getRAPService().getConfiguracaoRapDataSet().query();

				for (ConfiguracaoRap modelo : query.asList()) {
					// "" + null gives "null", so the configuration without an institution is keyed
					// "null". When two configurations share an institution, the last one listed is
					// kept.
					modelos.put(""+(modelo.getTableInstituic() == null ? null : modelo.getTableInstituic().getCodeInstituic()), modelo);
				}
				modelosRelatorioCurso = modelos;

			} catch (DataSetException e1) {
				e1.printStackTrace();
			}
		}
		
		return modelos;
		}
	}
	
	protected IRAPServiceDirectory getRAPService(){
		return this.sigesDirectory.getRAP();
	}
}
