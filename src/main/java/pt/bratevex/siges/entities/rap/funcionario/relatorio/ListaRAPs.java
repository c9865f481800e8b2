/*
 * Serves a list page of RAP records: it fills a grid with calculated columns and filters by state
 * and origin, and handles REST PUT and DELETE requests on grid rows by calling the matching flow
 * action after a lock check. Records are created in two ways: through criarRAPForm, from an
 * uploaded PDF or a chosen configuration, or in execute when criarAction is set. A session-scoped
 * background worker refreshes the dynamic content of published records and reports progress. The
 * rules objects are fetched lazily and cached in fields, so every method shares one instance per
 * stage object.
 */
package pt.bratevex.siges.entities.rap.funcionario.relatorio;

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
import pt.bratevex.siges.entities.rap.funcionario.relatorio.calcfield.DadosRAPCalcField;
import pt.bratevex.siges.model.data.rap.ConfiguracaoRap;
import pt.bratevex.siges.model.data.rap.RelatorioAtividPedagogica;
import pt.bratevex.siges.rap.locker.RAPLockerPool;
import pt.bratevex.siges.rap.rules.ConfiguracaoRAPRules;
import pt.bratevex.siges.rap.rules.RAPRules;
import pt.bratevex.siges.rap.rules.utils.EstadoRAP;
import pt.bratevex.siges.users.preferences.NetpaUserPreferencesException;
import pt.bratevex.utils.common.StringUtils;

@StageDefinition(name = "Lista de RAPs", service = "ManutencaoRAPsService")
@View(target = "rap/funcionario/relatorio/listaRAPs.jsp")
@Callback
public class ListaRAPs extends AbstractListaRAPs {
	
	@Parameter
	protected Long 		 	  RAPId;
	/**
	 * anoCivil, codeInstituicao and modeloId are read only by execute, and only when criarAction
	 * is true.
	 */
	@Parameter
	protected Long 		  	  anoCivil;
	/**
	 * The fields ending in Criar are bound to criarRAPForm and are read by onSumbit; the year is
	 * capped at four digits by max=9999.
	 */
	@Parameter(linkToForm="criarRAPForm", constraints="required,max=9999")
	protected Long 		  	  anoCivilCriar;
	@Parameter(linkToForm="criarRAPForm", constraints="required")
	protected Long 		  	  codeInstituicCriar;
	@Parameter()
	protected Long 		  	  codeInstituicao;
	@Parameter(linkToForm="criarRAPForm", constraints="required")
	protected Long 		  	  configuracaoRAPIdCriar;
	/**
	 * Stays null until getConfiguracaoRules first runs.
	 */
	protected ConfiguracaoRAPRules configuracaoRAPRules;
	/**
	 * Defaults to false, so execute creates a record only when the request sets this parameter.
	 */
	@Parameter
	protected Boolean 	  	  criarAction = false;
	@Parameter(linkToForm="criarRAPForm", constraints="required")
	protected DocumentRepositoryEntry docEntryCriar;
	@Parameter
	protected Long 		  	  modeloId;
	protected RAPRules 	 	  relatorioRules;
	/**
	 * The dependent rules tie configuracaoRAPIdCriar to the value C and docEntryCriar to the value
	 * D, the same two codes that getTiposCriacao offers.
	 */
	@Parameter(linkToForm="criarRAPForm")
	@Rules({ @Rule(ruleId="dependent" ,parameters="configuracaoRAPIdCriar" ,value= "C") ,
		     @Rule(ruleId="dependent" ,parameters="docEntryCriar" 		   ,value= "D") })
	protected String 	  	  tipoCriacao;

	@Override
	protected void addCustomCalcFields(
			JSONResponseDataSetGrid<RelatorioAtividPedagogica> response) throws Exception {
		
		// One calculated-field object serves all four columns below.
		DadosRAPCalcField dadosRAPCalcField = new DadosRAPCalcField(messages, context, siges, getRelatorioRules(), getFuncionarioUser());
		
		response.addCalculatedField("estado", 	    dadosRAPCalcField);
		response.addCalculatedField("accao",			dadosRAPCalcField);
		response.addCalculatedField("visualizar",		dadosRAPCalcField);
		response.addCalculatedField("instituicao",	dadosRAPCalcField);
		// Both column names are passed as one comma-separated string in a single-element list.
		response.setFieldsToExcludeFromExport(Arrays.asList("accao,visualizar"));
	}
	
	@Override
	protected void addCustomFilters(
			JSONResponseDataSetGrid<RelatorioAtividPedagogica> response)
			throws UnsupportedDataSetFeature, DataSetException {
		
		// A known state code filters on equality; POR_CRIAR keeps rows whose id is null, meaning
		// no record exists yet; any other value adds no state filter.
		if (EstadoRAP.getAll().contains(estadoFilter)) { 
			response.addFilter(new Filter("estado", FilterType.EQUALS, estadoFilter));
		} else if ("POR_CRIAR".equals(estadoFilter)) {
			response.addFilter(new Filter("id", FilterType.IS_NULL));
		}
		
		// FICHEIRO maps to permiteUpload S and PREENCHIMENTO to N; any other value leaves origin
		// unfiltered.
		if ("FICHEIRO".equals(origemFilter)) {
			response.addFilter(new Filter("permiteUpload", FilterType.EQUALS, "S"));
		} else if ("PREENCHIMENTO".equals(origemFilter)) {
			response.addFilter(new Filter("permiteUpload", FilterType.EQUALS, "N"));
		}
	}
	
	@OnAJAX("atualizaPublicadas")
	public ServerProcessResult atualizaPublicadas() throws Exception {
		
		HashMap<String, Object> paramsForProcess = new HashMap<String, Object>();
		
		// The parameter map is filled only when no worker is stored in the session under this key,
		// so calls made while one is registered do not reload the records.
		if (context.getSession().getAttribute("atualizaFucsWorker") == null) {
			paramsForProcess.putAll(context.getRequest().getParameters());
			// Records are read here in the request thread, before the worker starts, and passed to
			// it through the map.
			paramsForProcess.put("records", super.getRelatoriosAtividadePedagogica().getRawData(context).getResults());
			// The stage itself is passed so the flow call inside the worker gets it back as an
			// IStageInstance.
			paramsForProcess.put("stageInstance", this);
		}
		
		return GenericServerProcessWorker.getInstance(new IServerProcessExecutor() {
			
			@SuppressWarnings("unchecked")
			public void execute(GenericServerProcessWorker worker,
					Map<String, Object> params, String language) {
				
				List<RelatorioAtividPedagogica> records = (List<RelatorioAtividPedagogica>) params.get("records");
				
				Integer total 		= records.size();
				Integer i 			= 0;
				Integer atualizadas = 0;
				
				for (RelatorioAtividPedagogica record : records) {
					
					try {						
						// Only published records are refreshed; others still advance the progress
						// counter.
						if (record.getEstado().equals(EstadoRAP.PUBLICADA.getId())) {
							
							FlowActionResult<Boolean> result = getRAPFlow().atualizarConteudoDinamico(getFuncionarioUser(), record, (IStageInstance) params.get("stageInstance"));
							
							if (result.getResult().equals(FlowActionResults.SUCCESS)) {
								atualizadas++;
							}							
						}
						
					} catch (Exception e) {
						
						// A failing record is logged with the worker, record and parameters, and
						// the loop goes on to the next record.
						new BusinessException("Erro a atualizar fucs.", e)
									.addToExceptionContext("Worker", worker)
									.addToExceptionContext(this.getClass().getSimpleName(), record)
									.addToExceptionContext(params)
									.log(LogLevel.ERROR);
					}
					
					// Progress is reported after every record, whether it was updated or not; with
					// 40 records it runs 1/40 through 40/40.
					worker.notify("Executing...", ++i, total);
				}
				
				// The counts are stored as strings, for example atualizadas "3" and total "40".
				worker.getResult().getProps().put("atualizadas", atualizadas.toString());
				worker.getResult().getProps().put("total",		total.toString());
			}
		}, context.getSession(), "atualizaFucsWorker", paramsForProcess, true).getResultAndCleanupAfterFinish();
	}	
	
	@Override
	@Execute
	public void execute() throws Exception {
		
		super.execute();
		
		// If criaRAP does not succeed, the record for that institution and year is looked up
		// instead, so an existing record still opens in EdicaoRAP. The flow exception is thrown
		// only when neither call yields a record.
		if (criarAction) {	
			
			FlowActionResult<RelatorioAtividPedagogica> result = getRAPFlow().criaRAP(getFuncionarioUser(), codeInstituicao, anoCivil, context.getLanguage(), modeloId);
			RelatorioAtividPedagogica rap = null;
			
			if (FlowActionResults.SUCCESS.equals(result.getResult())) {
				rap = result.getValue();
			} else {				
				rap = getRelatorioRules().getRAP(codeInstituicao, anoCivil);
			}
			
			if (rap != null) {
				context.redirectTo(EdicaoRAP.class.getSimpleName(), "RAPId=" + rap.getId());
			} else if (result.getException() != null) {
				throw result.getException();
			}
		}
		
		// Added on every execute, whether or not a record was created.
		context.addStageResult("funcionarioPodeAtualizar", funcionarioPodeAtualizar());
	}

	protected Boolean funcionarioPodeAtualizar() throws DataSetException, Exception {
		
		return getRelatorioRules().funcionarioPodeAtualizar(funcionarioUser);
	}
	
	/**
	 * Lazily creates the configuration rules on first use and reuses them afterwards.
	 */
	protected ConfiguracaoRAPRules getConfiguracaoRules() throws  Exception { 
		
		if (configuracaoRAPRules == null) {
			configuracaoRAPRules = ConfiguracaoRAPRules.getInstance(siges);
		}
		
		return configuracaoRAPRules;
	}

	@OnAJAX("configuracoesRAP")
	public IJSONResponse getConfiguracoesRAP() throws Exception {
		
		JSONResponseDataSetComboBox<ConfiguracaoRap> response = new JSONResponseDataSetComboBox<ConfiguracaoRap>(context, siges.getRAP().getConfiguracaoRapDataSet(), "descricao");
		response.addFilter(new Filter("ativo", FilterType.EQUALS, "S"));
		
		// No institution filter is added when the institution is missing or equals
		// MODELO_GERAL_ID, so every active configuration is offered.
		if (codeInstituicCriar != null && !MODELO_GERAL_ID.equals(codeInstituicCriar)) {
			response.addFilter(new Filter(ConfiguracaoRap.FK().tableInstituic().CODEINSTITUIC(), FilterType.EQUALS, codeInstituicCriar.toString()));	
		}
		
		return response;
	}	
	
	@Override
	public Map<Character,String> getCustomEstados() {
		
		return EstadoRAP.getAllWithDescriptions(messages);
	}
	
	public Boolean getFuncionarioPodeCriar() throws DataSetException, Exception {
		
		return getRelatorioRules().funcionarioPodeCriar(funcionarioUser);
	}

	/**
	 * Checks the lock held for this institution and year against the current staff member and
	 * session. handleRestActions reads a null result as free to act on.
	 */
	@Override
	public String getLockStatus(Long codInstituic, Long anoCivil) throws Exception {
		
		return RAPLockerPool.validateLock(codInstituic, getFuncionarioUser().getCodeFuncionario(), anoCivil, context.getSession().getSessionID());
	}
	
	@Override
	protected RAPRules getRelatorioRules() throws Exception{
		
		if (relatorioRules==null) {
			relatorioRules = RAPRules.getInstance(siges);
		}
		
		return relatorioRules;
	}

	/**
	 * Offers the two creation codes C and D with empty labels, matching the dependent rules on
	 * tipoCriacao.
	 */
	public List<Option<String>> getTiposCriacao() throws DataSetException {
		
		List<Option<String>> result = new ArrayList<Option<String>>();

		result.add(new Option<String>("C", ""));
		result.add(new Option<String>("D", ""));
		
		return result;
	}
	
	@Override
	protected void handleRestActions(JSONResponseDataSetGrid<RelatorioAtividPedagogica> response)
	{
		response.setHandleRESTActions(false, false, true, false, "id,businessId,action,reason");
		
		// Only PUT and DELETE are handled here; other requests go straight to the superclass.
		if (context.getRequest().getRestAction() == RESTAction.PUT || context.getRequest().getRestAction() == RESTAction.DELETE) {
			
			RESTfullResponse restFullResponse = null;
			FlowActionResult<Boolean> resultado = null;
			
			Map<String,String> results = response.getBeanAttributesFromJSONRequestBody(context);
			
			try {
				
				if (context.getRequest().getRestAction() == RESTAction.DELETE) {
					
					// A missing or non-numeric id makes the Long constructor throw; the catch
					// below turns that into an error response.
					RelatorioAtividPedagogica rap = getRelatorioRules().getRAP(new Long(results.get("id")));					
					resultado = getRAPFlow().removerRAP(getFuncionarioUser(), rap);
					
				} else if (context.getRequest().getRestAction() == RESTAction.PUT) {
					
					// For PUT, action holds a one-letter command and businessId holds the record
					// id.
					String estado = results.get("action");
					String RAPIdStr = results.get("businessId");					

					// With a blank businessId nothing runs, resultado stays null, and the action
					// response is set to null.
					if (StringUtils.isNotBlank(RAPIdStr)) {
						
						RelatorioAtividPedagogica rap = getRelatorioRules().getRAP(new Long(RAPIdStr));
						// A record with no institution is checked with a null institution code.
						String status = getLockStatus(rap.getTableInstituic() != null ? rap.getTableInstituic().getCodeInstituic() : null , rap.getAnoCivil());
						
						if (status != null) {
							// Any non-null lock status blocks the action; LOCKED_BY_ANOTHER_USER
							// only changes which message is shown.
							String message = messages.get("lockedByUser");
							if (status.equals("LOCKED_BY_ANOTHER_USER")) {
								message = messages.get("lockedByAnotherUser");
							}
							restFullResponse = new RESTfullResponse(message,false,null);
						}
						else {
							// V always validates. P validates instead of publishing when the
							// record is in EM_VALIDACAO; for example, P on a record in that state
							// calls validarRAP, while P on any other state falls through to
							// publicarRAP. An unknown code leaves resultado null.
							if ("V".equals(estado) || (EstadoRAP.EM_VALIDACAO.getId().equals(rap.getEstado()) && "P".equals(estado))) {
								resultado = getRAPFlow().validarRAP(getFuncionarioUser(), rap, this, true);
							} 
							else if ("F".equals(estado)) {
								resultado = getRAPFlow().finalizarRAP(getFuncionarioUser(), rap, this);
							} 
							else if ("P".equals(estado)) {
								resultado = getRAPFlow().publicarRAP(getFuncionarioUser(), rap, this);
							} 
							else if ("I".equals(estado)) {
								String reason = results.get("reason");
								resultado = getRAPFlow().invalidarRAP(getFuncionarioUser(), rap, reason);
							} 
							else if ("R".equals(estado)) {
								resultado = getRAPFlow().removerPublicacaoRAP(getFuncionarioUser(), rap);
							}
							else if ("D".equals(estado)) {
								resultado = getRAPFlow().removerRAP(getFuncionarioUser(), rap);
							}
						}
					}
				}
				// A null resultado keeps any lock message already set, or null.
				if (resultado != null){
					if(!resultado.getResult().equals(FlowActionResults.SUCCESS)) {
						// The flow exception is turned into a message in the request language.
						restFullResponse = new RESTfullResponse(HibernateUtil.getMessage(resultado.getException(), context.getLanguage()).getMessage(),false,null);
					} else {
						RelatorioAtividPedagogica result = null;
						// On success the grid query is run again, so the response carries the row
						// as it now stands.
						Query<RelatorioAtividPedagogica> query = response.getRESTfulExecutor().getQuery();
						result = query.singleValue();
						restFullResponse = new RESTfullResponse(true, result);
					}
				}
			} catch (Exception e) {
				// The message of the cause is preferred over the wrapper's own message.
				restFullResponse = new RESTfullResponse(e.getCause() != null ? e.getCause().getMessage() : e.getMessage(),false,null);
			}
			
			response.setActionResponse(restFullResponse);
		}
		
		// Runs for every request after the PUT or DELETE handling above.
		super.handleRestActions(response);
	}
	
	@OnSubmit("criarRAPForm")
	public void onSumbit() throws Exception {
		
		// When the upload has errors, only the first is shown, as a warning, and no record is
		// created.
		ParameterErrorList errosUpload = parameterErrors.getErrorsForParameter("docEntryCriar");
		
		if (errosUpload != null && !errosUpload.getErrorList().isEmpty()) {						
			context.addResultMessage("warn",messages.get("uploadError"),errosUpload.getErrorList().get(0).getMessage(),true);
			// Clear the error list so that only one error message is shown for the field
			errosUpload.getErrorList().clear();									
		} else {			
			// O modelo geral não é enviado como instituição
			if (MODELO_GERAL_ID.equals(codeInstituicCriar)) {
				codeInstituicCriar = null;
			}
			
			if (docEntryCriar != null) {
				
				// Only a mime type equal to pdf, ignoring case, goes on; anything else shows an
				// error and creates nothing.
				if (!"pdf".equalsIgnoreCase(docEntryCriar.getMimeType())) {
					context.addResultMessage("error", "",messages.get("docEntryPDF"),true);
				} else {
					
					FlowActionResult<RelatorioAtividPedagogica> result = null;

					// The session user's ID fills two arguments of the upload call.
					String userId = context.getSession().getUser().getID();

					result = getRAPFlow().criaRAPUploadExterno(getFuncionarioUser(), codeInstituicCriar, anoCivilCriar, userId, userId, docEntryCriar, context.getLanguage(), configuracaoRAPIdCriar);

					if (result != null && !result.getResult().equals(FlowActionResults.SUCCESS)) {

						context.addResultMessage("error",messages.get("uploadError"),result.getException().getMessage(), true);
					}			
				}
				
			} else {

				FlowActionResult<RelatorioAtividPedagogica> result = null;

				// Without a document, the record is created from the chosen configuration; a
				// failure is shown in the request language.
				result = getRAPFlow().criaRAP(getFuncionarioUser(), codeInstituicCriar, anoCivilCriar, context.getLanguage(), configuracaoRAPIdCriar);

				if (result != null && !result.getResult().equals(FlowActionResults.SUCCESS)) {

					context.addResultMessage("error",messages.get("uploadError"),HibernateUtil.getMessage(result.getException(), context.getLanguage()).getMessage(), true, true);
				}
			}
		}
	}
	
	@Override
	protected void removeLockersByUser() throws NetpaUserPreferencesException, Exception {
		
		// Releases every lock this staff member holds in the current session.
		RAPLockerPool.removeLockersByUser(getFuncionarioUser().getCodeFuncionario(), context.getSession().getSessionID());
	}
}
