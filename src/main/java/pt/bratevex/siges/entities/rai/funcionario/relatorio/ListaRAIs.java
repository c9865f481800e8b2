/*
 * Lists institutional reports (RelatorioAvaInst) for an employee user by extending
 * AbstractListaRAIs and plugging into its grid: it adds calculated columns and state and origin
 * filters, and handles PUT and DELETE REST actions. These actions validate, finalize, publish,
 * invalidate, unpublish or remove a report through the flow obtained from getRAIFlow(). execute()
 * can create a report for anoCivil and redirect to EdicaoRAI. The criarRAIForm submission creates
 * one either from an uploaded PDF or from a chosen configuration. An AJAX call runs a
 * session-scoped background worker that refreshes the dynamic content of published reports. The
 * rules objects are created lazily and cached in fields.
 */
package pt.bratevex.siges.entities.rai.funcionario.relatorio;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pt.bratevex.dif.controller.objects.RESTAction;
import pt.bratevex.dif.dem.annotations.entities.StageDefinition;
import pt.bratevex.dif.dem.annotations.parameter.Parameter;
import pt.bratevex.dif.dem.annotations.parameter.Rule;
import pt.bratevex.dif.dem.annotations.parameter.Rules;
import pt.bratevex.dif.dem.annotations.presentation.OnAJAX;
import pt.bratevex.dif.dem.annotations.presentation.OnSubmit;
import pt.bratevex.dif.dem.annotations.stage.Callback;
import pt.bratevex.dif.dem.annotations.stage.Execute;
import pt.bratevex.dif.dem.annotations.stage.View;
import pt.bratevex.dif.dem.interfaces.IStageInstance;
import pt.bratevex.dif.dem.objects.parameters.errors.ParameterError;
import pt.bratevex.dif.dem.objects.parameters.errors.ParameterErrorList;
import pt.bratevex.dif.exception.BusinessException;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.dataset.Filter;
import pt.bratevex.dif.model.dataset.FilterType;
import pt.bratevex.dif.model.dataset.Query;
import pt.bratevex.dif.model.dataset.UnsupportedDataSetFeature;
import pt.bratevex.dif.model.hibernate.HibernateUtil;
import pt.bratevex.dif.presentation.ajax.IJSONResponse;
import pt.bratevex.dif.presentation.restfull.RESTfullResponse;
import pt.bratevex.dif.presentation.views.jsp.objects.ajax.GenericServerProcessWorker;
import pt.bratevex.dif.presentation.views.jsp.objects.ajax.IServerProcessExecutor;
import pt.bratevex.dif.presentation.views.jsp.objects.ajax.JSONResponseDataSetComboBox;
import pt.bratevex.dif.presentation.views.jsp.objects.ajax.JSONResponseDataSetGrid;
import pt.bratevex.dif.presentation.views.jsp.objects.ajax.ServerProcessResult;
import pt.bratevex.dif.presentation.views.jsp.taglibs.objects.beans.Option;
import pt.bratevex.dif.rules.objects.flow.FlowActionResult;
import pt.bratevex.dif.rules.objects.flow.FlowActionResults;
import pt.bratevex.dif.utils.extensions.document.DocumentRepositoryEntry;
import pt.bratevex.log.LogLevel;
import pt.bratevex.siges.entities.rai.funcionario.relatorio.calcfield.DadosRAICalcField;
import pt.bratevex.siges.model.data.rai.ConfiguracaoRai;
import pt.bratevex.siges.model.data.rai.RelatorioAvaInst;
import pt.bratevex.siges.rai.locker.RAILockerPool;
import pt.bratevex.siges.rai.rules.ConfiguracaoRAIRules;
import pt.bratevex.siges.rai.rules.RAIRules;
import pt.bratevex.siges.rai.rules.utils.EstadoRAI;
import pt.bratevex.siges.users.preferences.NetpaUserPreferencesException;
import pt.bratevex.utils.common.StringUtils;

@StageDefinition(name = "Lista de RAIs", service="ManutencaoRAIsService")
@View(target = "rai/funcionario/relatorio/listaRAIs.jsp")
@Callback
public class ListaRAIs extends AbstractListaRAIs {

	@Parameter
	protected Long RAIId;

	@Parameter 
	protected Long 				anoCivil;
	/**
	 * Year for the creation form, required and capped at 9999, so a five-digit year such as 10000
	 * fails the constraint.
	 */
	@Parameter(linkToForm = "criarRAIForm", constraints = "required,max=9999")
	protected Long 				anoCivilCriar;
	@Parameter(linkToForm = "criarRAIForm", constraints = "required")
	protected Long 				configuracaoRAIIdCriar;
	/**
	 * Null until getConfiguracaoRules() first runs, which then reuses it for the rest of this
	 * instance.
	 */
	protected ConfiguracaoRAIRules configuracaoRAIRules;
	/**
	 * When true on a request, execute() tries to create the report for anoCivil using modeloId.
	 */
	@Parameter
	protected Boolean			criarAction = false;
	@Parameter(linkToForm = "criarRAIForm", constraints = "required")
	protected DocumentRepositoryEntry	docEntryCriar;
	@Parameter
	protected Long				modeloId;
	/**
	 * Null until getRelatorioRules() first runs; read through that getter rather than directly.
	 */
	protected RAIRules 			relatorioRules;
	/**
	 * The dependent rules tie value C to configuracaoRAIIdCriar and value D to docEntryCriar, the
	 * same two codes offered by getTiposCriacao().
	 */
	@Parameter(linkToForm = "criarRAIForm")
	@Rules({@Rule(ruleId = "dependent", parameters = "configuracaoRAIIdCriar", value = "C"),
			@Rule(ruleId = "dependent", parameters = "docEntryCriar", value = "D")})
	protected String 			tipoCriacao;

	public ListaRAIs() {
	}

	@Override
	protected void addCustomCalcFields(JSONResponseDataSetGrid<RelatorioAvaInst> response) throws Exception {

		// One calculated-field instance computes all three columns below.
		DadosRAICalcField dadosRAICalcField = 
			new DadosRAICalcField(messages, context, siges, getRelatorioRules(), getFuncionarioUser());
		
		response.addCalculatedField("estado",dadosRAICalcField);
		response.addCalculatedField("accao",dadosRAICalcField);
		response.addCalculatedField("visualizar",dadosRAICalcField);
		
		// Passes a one-element list whose single string joins the accao and visualizar column
		// names with a comma.
		response.setFieldsToExcludeFromExport(Arrays.asList("accao,visualizar"));
	}

	@Override
	protected void addCustomFilters(JSONResponseDataSetGrid<RelatorioAvaInst> response) throws UnsupportedDataSetFeature, DataSetException {
		// A known state code filters by equality, while POR_CRIAR selects rows whose id is null;
		// any other value adds no state filter.
		if (EstadoRAI.getAll().contains(estadoFilter))
			response.addFilter(new Filter("estado", FilterType.EQUALS, estadoFilter));
		else if ("POR_CRIAR".equals(estadoFilter))
			response.addFilter(new Filter("id", FilterType.IS_NULL));
		// FICHEIRO keeps rows with permiteUpload S and PREENCHIMENTO keeps N; other origin values
		// leave the rows unfiltered.
		if ("FICHEIRO".equals(origemFilter))
			response.addFilter(new Filter("permiteUpload", FilterType.EQUALS, "S"));
		else if ("PREENCHIMENTO".equals(origemFilter))
			response.addFilter(new Filter("permiteUpload", FilterType.EQUALS, "N"));
	}

	@OnAJAX("atualizaPublicadas")
	public ServerProcessResult atualizaPublicadas() throws Exception {

		final HashMap<String, Object> paramsForProcess = new HashMap<String, Object>();

		// Only gather the records when no worker is already running for this session
		if (context.getSession().getAttribute("atualizaFucsWorker") == null) {
			// Request parameters are copied so the worker can read them after this request ends;
			// the records come from the full raw data of the parent's dataset.
			paramsForProcess.putAll(context.getRequest().getParameters());
			paramsForProcess.put("records", super.getRelatoriosAvaliacaoInstitucional().getRawData(context).getResults());
			// The stage itself travels in the map because the flow call inside the worker expects
			// an IStageInstance.
			paramsForProcess.put("stageInstance", this);
		}

		// The worker is registered under the session attribute name checked above, and its result
		// is fetched with cleanup once it finishes.
		return GenericServerProcessWorker.getInstance(new IServerProcessExecutor() {

			@Override
			public void execute(GenericServerProcessWorker worker,
					Map<String, Object> params, String language) {

				List<RelatorioAvaInst> records = (List<RelatorioAvaInst>) params.get("records");
				Integer total               = records.size();
				Integer i                   = 0;
				Integer atualizadas         = 0;

				for (RelatorioAvaInst record : records) {
					try {
						// Only PUBLICADA records are refreshed; the others still advance the
						// progress count but never add to atualizadas.
						if (record.getEstado().equals(EstadoRAI.PUBLICADA.getId())) {
							FlowActionResult<Boolean> result = getRAIFlow().atualizarConteudoDinamico(getFuncionarioUser(), record, (IStageInstance) params.get("stageInstance"));
							if (result.getResult().equals(FlowActionResults.SUCCESS)) {
								atualizadas++;
							}
						}
					} catch (Exception e) {
						// A failure on one record is logged with the worker, record and params,
						// and the loop moves on to the next record.
						new BusinessException("Erro a atualizar fucs.", e).addToExceptionContext("Worker", worker).addToExceptionContext(this.getClass().getSimpleName(), record).addToExceptionContext(params).log(LogLevel.ERROR);
					}
					// Progress is reported after every record, so with 10 records the last call is
					// 10 of 10.
					worker.notify("Executing...", ++i, total);
				}

				// Counts are stored as strings; for example atualizadas 4 with total 10 means four
				// published records were refreshed successfully out of ten scanned.
				worker.getResult().getProps().put("atualizadas", atualizadas.toString());
				worker.getResult().getProps().put("total", total.toString());
			}
		}, context.getSession(), "atualizaFucsWorker", paramsForProcess, true).getResultAndCleanupAfterFinish();
	}

	@Override
	@Execute
	public void execute() throws Exception {
		// The parent's execute runs first, before any creation or stage result is added here.
		super.execute();

		if (criarAction) {
			// If creation fails, for example because the year already has a report, the existing
			// report for anoCivil is looked up instead. Either report leads to a redirect to
			// EdicaoRAI. With no report at all, the flow's exception is rethrown; if there is no
			// exception either, the page simply renders.
			FlowActionResult<RelatorioAvaInst> result = getRAIFlow().criaRAI(getFuncionarioUser(), anoCivil, context.getLanguage(), modeloId);

			RelatorioAvaInst rai = null;

			if (FlowActionResults.SUCCESS.equals(result.getResult())) {
				rai = result.getValue();
			} else {
				rai = getRelatorioRules().getRAI(anoCivil);
			}

			if (rai != null) {
				context.redirectTo(EdicaoRAI.class.getSimpleName(), "RAIId=" + rai.getId());
			} else if (result.getException() != null) {
				throw result.getException();
			}
		}

		// Exposes to the view whether the current employee may refresh published reports.
		context.addStageResult("funcionarioPodeAtualizar", funcionarioPodeAtualizar());
	}

	protected Boolean funcionarioPodeAtualizar() throws DataSetException, Exception {
		return getRelatorioRules().funcionarioPodeAtualizar(funcionarioUser);
	}

	protected ConfiguracaoRAIRules getConfiguracaoRules() throws Exception {
		if (configuracaoRAIRules == null) {
			configuracaoRAIRules = ConfiguracaoRAIRules.getInstance(siges);
		}
		return configuracaoRAIRules;
	}

	@OnAJAX("configuracoesRAI")
	public IJSONResponse getConfiguracoesRAI() throws Exception {
		// The combo box labels each configuration with descricao and lists only configurations
		// whose ativo is S.
		JSONResponseDataSetComboBox<ConfiguracaoRai> 
		response = new JSONResponseDataSetComboBox<ConfiguracaoRai>(context, siges.getRAI()
				.getConfiguracaoRaiDataSet(), "descricao");
		response.addFilter(new Filter("ativo", FilterType.EQUALS, "S"));
		return response;
	}

	@Override
	public Map<Character, String> getCustomEstados() {
		return EstadoRAI.getAllWithDescriptions(messages);
	}

	public Boolean getFuncionarioPodeCriar() throws DataSetException, Exception {
		return getRelatorioRules().funcionarioPodeCriar(this.funcionarioUser);
	}

	@Override
	public String getLockStatus(Long anoCivil) throws Exception {
		return RAILockerPool.validateLock(getFuncionarioUser().getCodeFuncionario(), anoCivil, context.getSession().getSessionID());
	}

	@Override
	protected RAIRules getRelatorioRules() throws Exception {
		if (relatorioRules == null) {
			relatorioRules = RAIRules.getInstance(siges);
		}
		return relatorioRules;
	}
	
	/**
	 * Both options carry empty labels; the codes C and D match the dependent rules on tipoCriacao.
	 */
	public List<Option<String>> getTiposCriacao() throws DataSetException {
		List<Option<String>> result = new ArrayList<Option<String>>();
		result.add(new Option<>("C", ""));
		result.add(new Option<>("D", ""));
		return result;
	}

	@Override
	protected void handleRestActions(
			JSONResponseDataSetGrid<RelatorioAvaInst> response) {

		// The field list names the body attributes read below: id, businessId, action and reason.
		response.setHandleRESTActions(false, false, true, false, "id,businessId,action,reason");

		// Only PUT and DELETE are handled here; every other REST action goes straight to the
		// parent.
		if (context.getRequest().getRestAction() == RESTAction.PUT
		||
			context.getRequest().getRestAction() == RESTAction.DELETE
		) {
			RESTfullResponse 			restFullResponse 	= null;
			FlowActionResult<Boolean>	resultado			= null;
			
			Map<String,String> results = response.getBeanAttributesFromJSONRequestBody(context);

			try {
				if (context.getRequest().getRestAction() == RESTAction.DELETE) {
					// DELETE identifies the report by id, while PUT uses businessId plus an action
					// code.
					RelatorioAvaInst rai = getRelatorioRules().getRAI(new Long(results.get("id")));
					resultado = getRAIFlow().removerRAI(getFuncionarioUser(), rai);
				} else 
				if (context.getRequest().getRestAction() == RESTAction.PUT) {			
					String 				estado 		= results.get("action");
					String				RAIIdStr 	= results.get("businessId");
					
					// A blank businessId skips every branch, so resultado and the action response
					// both stay null.
					if (StringUtils.isNotBlank(RAIIdStr)) {
						RelatorioAvaInst 	rai 	= getRelatorioRules().getRAI(new Long(RAIIdStr));
						String		 		status	= getLockStatus(rai.getAnoCivil());
						
						// The lock is checked before any state change, so a locked report is never
						// acted on.
						if (status != null) {
							String message = messages.get("lockedByUser");
							if (status.equals("LOCKED_BY_ANOTHER_USER"))
								message = messages.get("lockedByAnotherUser");
							restFullResponse = new RESTfullResponse(message,false,null);
						} else 
						if ("V".equals(estado) || 
							(EstadoRAI.EM_VALIDACAO.getId().equals(rai.getEstado()) && "P".equals(estado))
						   ) {
							resultado = getRAIFlow().validarRAI(getFuncionarioUser(), rai, (IStageInstance) this, true);			
						} else
						if ("F".equals(estado)) {					
							//processa ação em flow			
							resultado = getRAIFlow().finalizarRAI(getFuncionarioUser(), rai, (IStageInstance) this);			
						} else 
						if ("P".equals(estado)) {					
							//processa ação em flow			
							resultado = getRAIFlow().publicarRAI(getFuncionarioUser(), rai, (IStageInstance) this);			
						} else 
						if ("I".equals(estado)) {					
							// Only the invalidation action reads reason from the body.
							String	reason = results.get("reason");
							//processa ação em flow
							resultado = getRAIFlow().invalidarRAI(getFuncionarioUser(), rai, reason);			
						}  else 
						if ("R".equals(estado)) {					
							resultado = getRAIFlow().removerPublicacaoRAI(getFuncionarioUser(), rai);			
						} else 
						if ("D".equals(estado)) {					
							resultado = getRAIFlow().removerRAI(getFuncionarioUser(), rai);			
						}
					}
				}

				// An unrecognised action code leaves resultado null, so no response is built and
				// null is set below.
				if (resultado != null) {
					if (!resultado.getResult().equals(FlowActionResults.SUCCESS)) {
						// The flow exception is turned into a message in the request language.
						restFullResponse = 
							new RESTfullResponse(
								HibernateUtil.getMessage(resultado.getException(), context.getLanguage()).getMessage(),
								false, 
								null
							);
					} else {
						// On success the grid's REST query is run for a single value, which
						// returns the updated row to the client.
						RelatorioAvaInst result = null;
						Query<RelatorioAvaInst> query = response.getRESTfulExecutor().getQuery();
						result = query.singleValue();
						restFullResponse = new RESTfullResponse(true, result);
					}
				}
			} catch (Exception e) {
				// The cause's message is preferred when one exists, otherwise the exception's own
				// message is used.
				Throwable cause = e.getCause() != null ? e.getCause() : e;
				restFullResponse = new RESTfullResponse(cause.getMessage(), false, null);

			}

			response.setActionResponse(restFullResponse);

		} 

		super.handleRestActions(response);
	}

	@OnSubmit("criarRAIForm")
	public void onSumbit() throws Exception {
    	// Upload errors come first: the first message is shown as a warning and the error list is
    	// then cleared.
    	ParameterErrorList errosUpload = parameterErrors.getErrorsForParameter("docEntryCriar");

    	if (errosUpload != null && !errosUpload.getErrorList().isEmpty()) {
    		context.addResultMessage("warn", messages.get("uploadError"), ((ParameterError) errosUpload.getErrorList().get(0)).getMessage(), true);
    		errosUpload.getErrorList().clear();
    	} else {
			if (docEntryCriar != null) {
				// The mime type must equal pdf, ignoring case; anything else only adds an error
				// message.
				if (!"pdf".equalsIgnoreCase(docEntryCriar.getMimeType())) {
		    		context.addResultMessage("error", "", messages.get("docEntryPDF"), true);
				} else {
					FlowActionResult<RelatorioAvaInst> result = null;
					String userId = context.getSession().getUser().getID();
					// The session user's ID is passed twice, as two separate arguments to the
					// upload-based creation.
					result = getRAIFlow().criaRAIUploadExterno(getFuncionarioUser(), anoCivilCriar, userId, userId, docEntryCriar, context.getLanguage(), configuracaoRAIIdCriar);
					// A null result is treated as having no error to report.
					if (result != null && !result.getResult().equals(FlowActionResults.SUCCESS)) {
						context.addResultMessage("error", messages.get("uploadError"), result.getException().getMessage(), true);					
					}
				}
			} else {
				FlowActionResult<RelatorioAvaInst> result = null;
				// With no document, the report is created from the chosen configuration rather
				// than from a file.
				result = getRAIFlow().criaRAI(getFuncionarioUser(), anoCivilCriar, context.getLanguage(), configuracaoRAIIdCriar);
				if (result != null && !result.getResult().equals(FlowActionResults.SUCCESS)) {
					context.addResultMessage("error", messages.get("uploadError"), HibernateUtil.getMessage(result.getException(), context.getLanguage()).getMessage(), true, true);					
				}
			}
    	}
	}
	
	@Override
	protected void removeLockersByUser() throws NetpaUserPreferencesException, Exception {
		// Releases the locks held by this employee in the current session only.
		RAILockerPool.removeLockersByUser(getFuncionarioUser().getCodeFuncionario(), context.getSession().getSessionID());
	}
}
