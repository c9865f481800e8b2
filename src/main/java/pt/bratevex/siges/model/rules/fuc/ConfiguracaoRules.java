/*
 * Manages FUC models (Configuracao): it finds them by school year and institution through a
 * class-wide cache that is built on first use, and it creates, copies or deletes each model's
 * report template in context "FUCReport" along with its TableAreasFuc rows. Lookups go through
 * getModelos, which reads every model once into modelosFuc under the class lock. The rules that
 * change models call invalidateCache after their writes (eliminarConfiguracao only when it does
 * not throw), so the next lookup reloads. Writes join a SIGES transaction the caller already has
 * open, and commit or roll back only the ones they opened. inserirDetaultAreasConfiguracao runs
 * inserirConfiguracao first and then mirrors the new template's areas into TableAreasFuc.
 */
package pt.bratevex.siges.model.rules.fuc;

import java.util.HashMap;
import java.util.Map;

import pt.bratevex.dif.controller.security.objects.IDIFUser;
import pt.bratevex.dif.dem.managers.impl.model.DIFRepositoryFactory;
import pt.bratevex.dif.dem.managers.impl.model.IReportManagerService;
import pt.bratevex.dif.dem.managers.impl.model.data.ReportTemplate;
import pt.bratevex.dif.dem.managers.impl.model.data.ReportTemplateArea;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.dataset.Query;
import pt.bratevex.dif.model.dataset.SortMode;
import pt.bratevex.dif.reporting.engine.IReportTemplateContext;
import pt.bratevex.dif.reporting.engine.ReportTemplateManager;
import pt.bratevex.dif.reporting.engine.types.AreaType;
import pt.bratevex.dif.rules.IRulesManager;
import pt.bratevex.dif.rules.annotations.ContextParameter;
import pt.bratevex.dif.rules.annotations.RuleExecution;
import pt.bratevex.dif.rules.annotations.RuleGroup;
import pt.bratevex.dif.rules.exceptions.MissingContextException;
import pt.bratevex.dif.rules.exceptions.rules.RuleGroupException;
import pt.bratevex.dif.rules.objects.rules.AbstractRuleGroup;
import pt.bratevex.dif.rules.objects.rules.RuleResult;
import pt.bratevex.siges.model.IFUCService;
import pt.bratevex.siges.model.ISIGESDirectory;
import pt.bratevex.siges.model.SIGESFactory;
import pt.bratevex.siges.model.data.fuc.Configuracao;
import pt.bratevex.siges.model.data.fuc.TableAreasFuc;
import pt.bratevex.utils.inspection.Named;

/**
 * Rule group of the FUC models (Configuracao): each model has a report template of context
 * "FUCReport" and, for the legacy area editor, its template areas (TableAreasFuc). Methods that
 * change a model clear the shared cache of models.
 */
@RuleGroup(name = "configuracao", parentGroup = "NETPA.FUC")
public abstract class ConfiguracaoRules extends AbstractRuleGroup {

	/**
	 * Models keyed by "codeLectivo-codeInstituic" ("null" as institution for a general model);
	 * shared by all instances and reset by invalidateCache.
	 */
	private static Map<String, Configuracao> modelosFuc = null;

	/**
	 * Looked up once, when the class loads; getInstance depends on it.
	 */
	private static IRulesManager ruleManager = (IRulesManager) DIFIoCRegistry.getRegistry().getImplementation(IRulesManager.class);

	@ContextParameter
	ISIGESDirectory sigesDirectory;

	/**
	 * The user group the rules are used for ("docentes").
	 */
	@ContextParameter
	String group;

	public static ConfiguracaoRules getInstance(ISIGESDirectory siges, String group) throws MissingContextException, RuleGroupException {
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("sigesdirectory", siges);
		parameters.put("group", group);
		return (ConfiguracaoRules) ruleManager.getRuleGroupInstance(ConfiguracaoRules.class, parameters);
	}

	/**
	 * Static synchronized locks ConfiguracaoRules.class, the same lock getModelos takes, so a
	 * reset cannot interleave with a rebuild; the next getModelos call reloads every model.
	 */
	public static synchronized void invalidateCache() {
		modelosFuc = null;
	}

	private static IReportTemplateContext getReportCtx() {
		return ReportTemplateManager.getReportTemplateContext("FUCReport");
	}

	/**
	 * "FUC-202526" or, with an institution, "FUC-202526-Escola X".
	 */
	private static String getReportName(Configuracao configuracao) {
		return "FUC-" + (configuracao.getTableLectivo() == null ? "" : configuracao.getTableLectivo().getCodeLectivo())
				+ (configuracao.getTableInstituic() == null ? "" : "-" + configuracao.getTableInstituic().getDescInstituic());
	}

	private IFUCService getFucService() {
		return sigesDirectory.getFUC();
	}

	private static IReportManagerService getReportService() {
		return DIFIoCRegistry.getRegistry().getImplementation(IReportManagerService.class);
	}

	/**
	 * The model of the school year and institution; when the institution has none, the year's
	 * general model (no institution).
	 */
	@RuleExecution(name = "getConfiguracao", description = "Obtem o modelo de FUC para o ano lectivo e instituição, ou o modelo geral do ano lectivo.")
	public Configuracao getConfiguracao(@Named("anoLectivo") String anoLectivo, @Named("codInstituic") Long codInstituic) {
		// Example: year "202526" with institution 7 looks up "202526-7", and on a miss
		// "202526-null", the year's general model. A null codInstituic builds "202526-null"
		// straight away, so both lookups hit the same entry. A year with neither entry gives null.
		Configuracao configuracao = getModelos().get(anoLectivo + "-" + codInstituic);

		if (configuracao == null) {
			configuracao = getModelos().get(anoLectivo + "-" + null);
		}

		return configuracao;
	}

	/**
	 * Builds the cache inside the class lock with one query over all models, sorted by ascending
	 * id and keyed the way getConfiguracao looks them up; models without a school year are skipped
	 * and so can never be found.
	 */
	private Map<String, Configuracao> getModelos() {
		synchronized (ConfiguracaoRules.class) {
		if (modelosFuc == null) {
			Map<String, Configuracao> modelos = new HashMap<String, Configuracao>();
			try {
				Query<Configuracao> query = getFucService().getConfiguracaoDataSet().query();
				query.sortBy("id", SortMode.ASCENDING);
				for (Configuracao modelo : query.asList()) {
					if (modelo.getTableLectivo() != null) {
						String key = modelo.getTableLectivo().getCodeLectivo() + "-"
								+ (modelo.getTableInstituic() == null ? null : modelo.getTableInstituic().getCodeInstituic());
						// the first (oldest) model of a year and institution wins
						if (!modelos.containsKey(key)) {
							modelos.put(key, modelo);
						}
					}
				}
			} catch (DataSetException e) {
				e.printStackTrace();
				// On a read failure the models gathered so far are returned but not stored, so the
				// cache stays empty and the next call queries again.
				return modelos;
			}
			// Published only after a complete read, so other callers never see a half-filled map.
			modelosFuc = modelos;
		}
		return modelosFuc;
		}
	}

	/**
	 * Gives the model a copy of the origin model's report template and template areas. An origin
	 * without a report template gets the default areas instead (inserirConfiguracao).
	 */
	@RuleExecution(name = "copiarAreas", description = "Copia as &aacute;reas de uma configura&ccedil;&atilde;o para outra")
	public RuleResult<Configuracao> copiarConfiguracao(@Named("configuracao") Configuracao configuracao,
			@Named("origemConfiguracaoId") Long origemConfiguracaoId) {

		// Starts as a failure; only the template path sets success here, while the fallback
		// replaces the whole result.
		RuleResult<Configuracao> result = new RuleResult<Configuracao>(false);
		// True when a transaction was already open; in that case this method neither commits nor
		// rolls back and leaves that to the caller.
		boolean wasActive = SIGESFactory.openTransaction(null);

		try {
			// A null origemConfiguracaoId makes toString throw, and the catch below turns that
			// into a failed result.
			Configuracao origemConf = getFucService().getConfiguracaoDataSet().get(origemConfiguracaoId.toString());

			if (origemConf != null && origemConf.getReportTemplateId() != null) {
				// The copy is named after the target model, not the origin, so a target of year
				// 202526 gets "FUC-202526", plus "-" and the institution description when it has
				// one.
				ReportTemplate reportTemplate = ReportTemplateManager.getInstance().copyReportTemplate(getReportCtx(), getReportName(configuracao),
						origemConf.getReportTemplateId());
				configuracao.setReportTemplateId(reportTemplate.getId());
				// The model returned by update is the one the copied areas point to and the one
				// placed in the result.
				configuracao = getFucService().getConfiguracaoDataSet().update(configuracao);

				Query<TableAreasFuc> query = getFucService().getTableAreasFucDataSet().query();
				// Rows are selected by the origin's id; each is copied with the new model as its
				// owner.
				query.equals(TableAreasFuc.FK().configuracao().ID(), origemConfiguracaoId.toString());
				for (TableAreasFuc area : query.asList()) {
					getFucService().getTableAreasFucDataSet().insert(copyTemplateArea(area, configuracao));
				}

				if (!wasActive) {
					SIGESFactory.getSession(null).getTransaction().commit();
				}
				result.setResult(configuracao);
				result.setSuccess(true);
			} else {
				if (!wasActive) {
					// The transaction opened here is closed before inserirConfiguracao, which
					// opens and ends its own.
					SIGESFactory.getSession(null).getTransaction().commit();
				}
				result = inserirConfiguracao(configuracao);
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (!wasActive) {
				SIGESFactory.getSession(null).getTransaction().rollback();
			}
			result.setSuccess(false);
			result.setException(e);
		}

		// Runs on both success and failure, so the next lookup rereads the models either way.
		invalidateCache();

		return result;
	}

	/**
	 * Copies every field except id and owner, so insert creates a new row; the content id value is
	 * reused as it is.
	 */
	private static TableAreasFuc copyTemplateArea(TableAreasFuc source, Configuracao configuracao) {
		TableAreasFuc area = new TableAreasFuc();
		area.setConfiguracao(configuracao);
		area.setNomeArea(source.getNomeArea());
		area.setContentId(source.getContentId());
		area.setOrdem(source.getOrdem());
		area.setTipo(source.getTipo());
		area.setCategoria(source.getCategoria());
		area.setTituloVisivel(source.getTituloVisivel());
		area.setCostumizavel(source.getCostumizavel());
		area.setObrigatorio(source.getObrigatorio());
		area.setPublico(source.getPublico());
		area.setNumberMaxCaracteres(source.getNumberMaxCaracteres());
		area.setGerador(source.getGerador());
		area.setIdiomasDic(source.getIdiomasDic());
		return area;
	}

	/**
	 * Deletes the model with its template areas and report template. Fails (and rolls back) while
	 * FUCs use it.
	 */
	@RuleExecution(name = "eliminarConfiguracao", description = "Elimina o registo da Configura&ccedil;&atilde;o FUC")
	public RuleResult<Boolean> eliminarConfiguracao(@Named("configuracaoId") Long configuracaoId) throws Exception {

		RuleResult<Boolean> result = new RuleResult<Boolean>(false);

		boolean wasActive = SIGESFactory.openTransaction(null);
		// A second transaction is opened on the DIF repository; each flag records whether this
		// call opened its own transaction.
		boolean wasDIFActive = DIFRepositoryFactory.openTransaction();
		// Set once the SIGES commit succeeds, so a failure in the later DIF commit does not try to
		// roll back a SIGES transaction that has already ended.
		boolean sigesCommitted = false;

		try {
			Configuracao configuracao = getFucService().getConfiguracaoDataSet().get(configuracaoId.toString());

			Query<TableAreasFuc> query = getFucService().getTableAreasFucDataSet().query();
			query.equals(TableAreasFuc.FK().configuracao().ID(), configuracaoId.toString());
			for (TableAreasFuc area : query.asList()) {
				// Areas are deleted before the model row they point to.
				getFucService().getTableAreasFucDataSet().delete(area.getId().toString());
			}

			if (configuracao != null && configuracao.getReportTemplateId() != null) {
				ReportTemplateManager.getInstance().deleteReportTemplate(configuracao.getReportTemplateId());
			}

			getFucService().getConfiguracaoDataSet().delete(configuracaoId.toString());

			if (!wasActive) {
				// SIGES commits first and DIF second; if the DIF commit then fails, the SIGES
				// deletions stay committed.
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
			// Rethrown, so invalidateCache below is skipped on failure.
			throw e;
		}

		invalidateCache();

		return result;
	}

	/**
	 * Gives the model a new report template with the default FUC areas (the template context adds
	 * them) and stores its id on the model, which is the same object in the result.
	 */
	@RuleExecution(name = "inserirConfiguracao", description = "Cria o modelo de relatório de uma configura&ccedil;&atilde;o")
	public RuleResult<Configuracao> inserirConfiguracao(@Named("configuracao") Configuracao configuracao) {

		RuleResult<Configuracao> result = new RuleResult<Configuracao>(false);
		boolean wasActive = SIGESFactory.openTransaction(null);

		try {
			ReportTemplate reportTemplate = ReportTemplateManager.getInstance().newReportTemplate(getReportCtx(), getReportName(configuracao));
			// The id links the model to its new template, and update stores that link.
			configuracao.setReportTemplateId(reportTemplate.getId());
			configuracao = getFucService().getConfiguracaoDataSet().update(configuracao);
			if (!wasActive) {
				SIGESFactory.getSession(null).getTransaction().commit();
			}

			result.setResult(configuracao);
			result.setSuccess(true);

		} catch (Exception e) {
			e.printStackTrace();
			// Success stays false from the constructor; the exception is carried in the result
			// instead of being thrown.
			result.setException(e);
			if (!wasActive) {
				SIGESFactory.getSession(null).getTransaction().rollback();
			}
		}

		invalidateCache();

		return result;
	}

	/**
	 * A new model gets its report template with the default areas (inserirConfiguracao) and, for the
	 * legacy area editor, one template area (TableAreasFuc) per area of that report template.
	 */
	@RuleExecution(name = "inserirDetaultAreasConfiguracao", description = "Associadas as áreas default uma configura&ccedil;&atilde;o")
	public RuleResult<Configuracao> inserirDetaultAreasConfiguracao(@Named("configuracao") Configuracao configuracao, @Named("user") IDIFUser user) {

		// Its transaction ends before the areas are written in a second one, so if this second
		// step fails the model keeps its new template and only the result is marked failed.
		RuleResult<Configuracao> result = inserirConfiguracao(configuracao);

		if (result.isSuccess()) {
			boolean wasActive = SIGESFactory.openTransaction(null);
			try {
				Configuracao conf = result.getResult();
				Query<ReportTemplateArea> query = getReportService().getReportTemplateAreaDataSet().query();
				// Areas are read by the new template's id in ascending position, and each position
				// becomes the area's ordem.
				query.equals(ReportTemplateArea.FK().reportTemplate().ID(), conf.getReportTemplateId().toString());
				query.sortBy("position", SortMode.ASCENDING);

				for (ReportTemplateArea templateArea : query.asList()) {
					TableAreasFuc area = new TableAreasFuc();
					area.setConfiguracao(conf);
					area.setNomeArea(templateArea.getTitle());
					area.setOrdem(templateArea.getPosition());
					// FreeMarker areas are stored as tipo "G" and all others as "L"; the boolean
					// flags below become 'S' or 'N'.
					area.setTipo(AreaType.isFreeMarker(templateArea.getType()) ? "G" : "L");
					area.setTituloVisivel(templateArea.isShowTitle() ? 'S' : 'N');
					area.setCostumizavel(templateArea.isCustomizable() ? 'S' : 'N');
					area.setObrigatorio(templateArea.isMandatory() ? 'S' : 'N');
					// Publico is the inverse of the template's private flag.
					area.setPublico(templateArea.isPrivate_() ? "N" : "S");
					area.setNumberMaxCaracteres(templateArea.getMaxSize());
					getFucService().getTableAreasFucDataSet().insert(area);
				}

				if (!wasActive) {
					SIGESFactory.getSession(null).getTransaction().commit();
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (!wasActive) {
					SIGESFactory.getSession(null).getTransaction().rollback();
				}
				result.setSuccess(false);
				result.setException(e);
			}
		}

		// When inserirConfiguracao failed, its result is returned unchanged and no areas are
		// written.
		return result;
	}
}
