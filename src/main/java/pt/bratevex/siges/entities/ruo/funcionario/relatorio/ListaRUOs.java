/*
 * Serves a list of organic-unit reports (RUOs) to staff and lets them create, change the state of,
 * remove and bulk-refresh those reports. The inherited grid is extended through
 * addCustomCalcFields, addCustomFilters and handleRestActions. REST PUT and DELETE requests go to
 * the RUO flow only after the lock pool confirms the report is free. Creation happens in two
 * places: execute creates from a model when criarAction is set, and onSumbit creates from the
 * criarRUOForm, either from an uploaded PDF or from a chosen configuration. Both rules objects are
 * built lazily and cached in fields, so every method uses the same instance.
 */
package pt.bratevex.siges.entities.ruo.funcionario.relatorio;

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
import pt.bratevex.dif.model.dataset.IDataSet;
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
import pt.bratevex.siges.entities.ruo.funcionario.relatorio.calcfield.DadosRUOCalcField;
import pt.bratevex.siges.model.data.ruo.ConfiguracaoRuo;
import pt.bratevex.siges.model.data.ruo.RelatorioUnidadeOrganica;
import pt.bratevex.siges.ruo.locker.RUOLockerPool;
import pt.bratevex.siges.ruo.rules.ConfiguracaoRUORules;
import pt.bratevex.siges.ruo.rules.RelatorioUnidadeOrganicaRules;
import pt.bratevex.siges.ruo.rules.utils.EstadoRUO;
import pt.bratevex.siges.users.preferences.NetpaUserPreferencesException;
import pt.bratevex.utils.common.StringUtils;

@StageDefinition(name = "Lista de RUOs", service = "ManutencaoRUOsService")
@View(target = "ruo/funcionario/relatorio/listaRUOs.jsp")
@Callback
public class ListaRUOs extends AbstractListaRUOs {

	@Parameter
	protected Long														anoCivil;

	/**
	 * The form constraints make the creation year required and cap it at 9999.
	 */
	@Parameter(linkToForm = "criarRUOForm", constraints = "required,max=9999")
	protected Long														anoCivilCriar;

	@Parameter
	protected Long														codeInstituicao;

	@Parameter(linkToForm = "criarRUOForm", constraints = "required")
	protected Long														codeInstituicCriar;

	@Parameter(linkToForm = "criarRUOForm", constraints = "required")
	protected Long														configuracaoRUOIdCriar;

	protected ConfiguracaoRUORules										configuracaoRUORules;

	/**
	 * Defaults to false, so execute creates a report only when the request sets this flag.
	 */
	@Parameter
	protected Boolean													criarAction				= false;

	@Parameter(linkToForm = "criarRUOForm", constraints = "required")
	protected DocumentRepositoryEntry									docEntryCriar;

	@Parameter
	protected Long														modeloId;

	protected RelatorioUnidadeOrganicaRules								relatorioRules;

	@Parameter
	protected Long														RUOId;

	/**
	 * The dependent rules tie the value "C" to configuracaoRUOIdCriar and "D" to docEntryCriar,
	 * which are the two codes that getTiposCriacao offers.
	 */
	@Parameter(linkToForm = "criarRUOForm")
	@Rules(value = { @Rule(ruleId = "dependent", parameters = "configuracaoRUOIdCriar", value = "C"),
			@Rule(ruleId = "dependent", parameters = "docEntryCriar", value = "D") })
	protected String													tipoCriacao;

	
	@Override
	protected void addCustomCalcFields(JSONResponseDataSetGrid<RelatorioUnidadeOrganica> response) throws Exception {

		// A single calculated-field instance computes all four extra columns below, using the
		// current rules object and staff user.
		DadosRUOCalcField dadosRUOCalcField = new DadosRUOCalcField(messages, context, siges, getRelatorioRules(), getFuncionarioUser());

		response.addCalculatedField("estado", dadosRUOCalcField);
		response.addCalculatedField("accao", dadosRUOCalcField);
		response.addCalculatedField("visualizar", dadosRUOCalcField);
		response.addCalculatedField("instituicao", dadosRUOCalcField);
		response.setFieldsToExcludeFromExport(Arrays.asList("accao,visualizar"));
	}

	@Override
	protected void addCustomFilters(JSONResponseDataSetGrid<RelatorioUnidadeOrganica> response) throws UnsupportedDataSetFeature, DataSetException {

		// A known state code adds an equality filter. The pseudo-state "POR_CRIAR" instead keeps
		// rows whose id is null, meaning reports not yet created. Any other value adds no state
		// filter.
		if (EstadoRUO.getAll().contains(estadoFilter)) {
			response.addFilter(new Filter("estado", FilterType.EQUALS, estadoFilter));
		} else if ("POR_CRIAR".equals(estadoFilter)) {
			response.addFilter(new Filter("id", FilterType.IS_NULL));
		}

		// "FICHEIRO" keeps rows with permiteUpload "S" and "PREENCHIMENTO" keeps rows with "N".
		// Any other origin value leaves the grid unfiltered by origin.
		if ("FICHEIRO".equals(origemFilter)) {
			response.addFilter(new Filter("permiteUpload", FilterType.EQUALS, "S"));
		} else if ("PREENCHIMENTO".equals(origemFilter)) {
			response.addFilter(new Filter("permiteUpload", FilterType.EQUALS, "N"));
		}

	}

	/**
	 * Worker para proceder à atualização dos dados de todas as FUCS que estão no
	 * estado "Publicada"
	 * 
	 * @return ServerProcessResult
	 * @throws Exception
	 */
	@OnAJAX("atualizaPublicadas")
	public ServerProcessResult atualizaPublicadas() throws Exception {

		// The records and the stage are put into the parameters only when the session holds no
		// worker under "atualizaFucsWorker". A repeated call while a worker exists therefore does
		// not reload the data set.
		HashMap<String, Object> paramsForProcess = new HashMap<>();

		// arrancar worker para atualizar todas as FUCS
		if (context.getSession().getAttribute("atualizaFucsWorker") == null) {
			paramsForProcess.putAll(context.getRequest().getParameters());

			// Takes every row of the list's data set, not only published ones. The worker itself
			// skips the rows that are not published.
			paramsForProcess.put("records", super.getRelatoriosUnidadeOrganica().getRawData(context).getResults());
			paramsForProcess.put("stageInstance", this);
		}

		return GenericServerProcessWorker.getInstance(new IServerProcessExecutor() {

			@SuppressWarnings("unchecked")
			@Override
			public void execute(GenericServerProcessWorker worker, Map<String, Object> params, String language) {

				// Runs with whatever map was passed in at start, so it relies on "records" and
				// "stageInstance" being set by the first call.
				List<RelatorioUnidadeOrganica> records = (List<RelatorioUnidadeOrganica>) params.get("records");

				Integer total = records.size();
				Integer i = 0;
				Integer atualizadas = 0;
				for (RelatorioUnidadeOrganica record : records) {
					try {
						// Only records in the published state are refreshed. For example, 10
						// records with 3 published and 2 successful refreshes end with atualizadas
						// "2" and total "10".
						if (record.getEstado().equals(EstadoRUO.PUBLICADA.getId())) {
							FlowActionResult<Boolean> result = getRUOFlow().atualizarConteudoDinamico(getFuncionarioUser(), record, (IStageInstance) params.get("stageInstance"));
							if (result.getResult().equals(FlowActionResults.SUCCESS)) {
								atualizadas++;
							}
						}
					} catch (Exception e) {
						// A failure on one record is logged with the worker, record and
						// parameters, and the loop carries on with the next record.
						new BusinessException("Erro a atualizar fucs.", e)
						.addToExceptionContext("Worker", worker)
						.addToExceptionContext(this.getClass().getSimpleName(), record)
						.addToExceptionContext(params)
						.log(LogLevel.ERROR);
					}

					// Progress advances once for every record, including records that were skipped
					// or failed, so the count always ends at total.
					worker.notify("Executing...", ++i, total);
				}
				// The counts are stored as strings in the worker result properties for the caller
				// to read.
				worker.getResult().getProps().put("atualizadas", atualizadas.toString());
				worker.getResult().getProps().put("total", total.toString());
			}

		}, context.getSession(), "atualizaFucsWorker", paramsForProcess, true).getResultAndCleanupAfterFinish();

	}

	@Override
	@Execute
	public void execute() throws Exception {
		// The inherited stage setup runs first, before any creation or redirect.
		super.execute();

		if (criarAction) { // criação do RUO sem ficheiro
			// Any result other than SUCCESS is treated as the report already existing, so the code
			// looks the report up by institution and year.
			FlowActionResult<RelatorioUnidadeOrganica> result = getRUOFlow().criaRUO(getFuncionarioUser(), codeInstituicao, anoCivil, context.getLanguage(), modeloId);

			RelatorioUnidadeOrganica ruo = null;
			if (FlowActionResults.SUCCESS.equals(result.getResult())) {
				ruo = result.getValue();
			} else { //já existia
				ruo = this.getRelatorioRules().getRUO(codeInstituicao, anoCivil);
			}	
			// When a report is found, the user is sent to the edit stage for it. When none is
			// found, the flow's exception is rethrown. If there is neither a report nor an
			// exception, execution continues silently.
			if (ruo != null) {
				context.redirectTo(EdicaoRUO.class.getSimpleName(), "RUOId="+ruo.getId());
			} else if (result.getException() != null) {
				throw result.getException();
			}
		}

		// The permission flag is published on every execution, including after a redirect request.
		context.addStageResult("funcionarioPodeAtualizar", funcionarioPodeAtualizar());
	}

	/**
	 * Indica se o funcionário pode atualizar os RUOs
	 * @return
	 * @throws DataSetException
	 * @throws Exception
	 */
	protected Boolean funcionarioPodeAtualizar() throws DataSetException, Exception {
		return this.getRelatorioRules().funcionarioPodeAtualizar(funcionarioUser);
	}
	
	protected ConfiguracaoRUORules getConfiguracaoRules() throws Exception {

		// Lazily created once per stage instance and reused afterwards.
		if (configuracaoRUORules == null) {
			configuracaoRUORules = ConfiguracaoRUORules.getInstance(this.siges);
		}
		return configuracaoRUORules;
	}

	/**
	 * @return - as configurações de RUO ativas, filtradas pela instituição
	 *         escolhida quando esta não é o modelo geral.
	 * @throws Exception
	 */
	@OnAJAX("configuracoesRUO")
	public IJSONResponse getConfiguracoesRUO() throws Exception {
		JSONResponseDataSetComboBox<ConfiguracaoRuo> response = new JSONResponseDataSetComboBox<>(context, (IDataSet) siges.getRUO().getConfiguracaoRuoDataSet(), "descricao");

		// Only active configurations are listed. An institution filter is added only when the
		// chosen institution is set and is not the general model, so null or MODELO_GERAL_ID lists
		// every active configuration.
		response.addFilter(new Filter("ativo", FilterType.EQUALS, "S"));
		if (codeInstituicCriar != null && !MODELO_GERAL_ID.equals(codeInstituicCriar)) {
			response.addFilter(new Filter(ConfiguracaoRuo.FK().tableInstituic().CODEINSTITUIC(), FilterType.EQUALS, codeInstituicCriar.toString()));
		}
		return response;
	}

	@Override
	public Map<Character, String> getCustomEstados() {
		return EstadoRUO.getAllWithDescriptions(messages);
	}

	public Boolean getFuncionarioPodeCriar() throws DataSetException, Exception {
		return getRelatorioRules().funcionarioPodeCriar(funcionarioUser);
	}


	@Override
	public String getLockStatus(Long codInstituic, Long anoCivil) throws Exception {
		// Lock state is keyed by institution, employee, year and session id. handleRestActions
		// treats a null status as meaning the report is free to change.
		return RUOLockerPool.validateLock(codInstituic, getFuncionarioUser().getCodeFuncionario(), anoCivil, context.getSession().getSessionID());
	}

	@Override
	protected RelatorioUnidadeOrganicaRules getRelatorioRules() throws Exception {
		if (relatorioRules == null) {
			relatorioRules = RelatorioUnidadeOrganicaRules.getInstance(this.siges);
		}
		return relatorioRules;
	}

	
	
	public List<Option<String>> getTiposCriacao() throws DataSetException {
		List<Option<String>> result = new ArrayList<>();

		// The codes match the tipoCriacao rules; the labels are passed as empty strings.
		result.add(new Option<String>("C", ""));
		result.add(new Option<String>("D", ""));
		return result;
	}

	@Override
	protected void handleRestActions(JSONResponseDataSetGrid<RelatorioUnidadeOrganica> response) {
		// The listed names are the request-body attributes read below: id, businessId, action and
		// reason.
		response.setHandleRESTActions(false, false, true, false, "id,businessId,action,reason");
		if (context.getRequest().getRestAction() == RESTAction.PUT || context.getRequest().getRestAction() == RESTAction.DELETE) {
			RESTfullResponse restFullResponse = null;

			FlowActionResult<Boolean> resultado = null;
			Map<String, String> results = response.getBeanAttributesFromJSONRequestBody(this.context);
			try {
				if (context.getRequest().getRestAction() == RESTAction.DELETE) {

					// A DELETE request reads "id". A missing or non-numeric id makes new Long
					// throw, and the catch below turns that into a failure response.
					RelatorioUnidadeOrganica ruo = getRelatorioRules().getRUO(new Long(results.get("id")));
					resultado = getRUOFlow().removerRUO(getFuncionarioUser(), ruo);
				} else if (context.getRequest().getRestAction() == RESTAction.PUT) {

					// The single-letter action selects the transition. A blank businessId skips
					// the lookup entirely, leaving both resultado and the response null.
					String estado = results.get("action");
					String RUOIdStr = results.get("businessId");
					if (StringUtils.isNotBlank(RUOIdStr)) {
						RelatorioUnidadeOrganica ruo = getRelatorioRules().getRUO(new Long(RUOIdStr));

						// Before any state change, the lock is checked with the report's
						// institution code, or null when it has no institution.
						String status = getLockStatus(ruo.getTableInstituic() != null ? ruo.getTableInstituic().getCodeInstituic() : null, ruo.getAnoCivil());

						if (status != null) {
							// A lock held elsewhere in the user's own sessions gives
							// "lockedByUser", while "LOCKED_BY_ANOTHER_USER" gives the other-user
							// message. Both paths refuse the change without calling the flow.
							String message = messages.get("lockedByUser");
							if (status.equals("LOCKED_BY_ANOTHER_USER")) {
								message = messages.get("lockedByAnotherUser");
							}
							restFullResponse = new RESTfullResponse(message, false, null);
						} else {
							// This branch must come before the plain "P" branch. For a report in
							// validation, "P" validates (state EM_VALIDACAO with action P calls
							// validarRUO); for any other state, "P" publishes. An unknown letter
							// leaves resultado null.
							if ("V".equals(estado)
									|| (EstadoRUO.EM_VALIDACAO.getId().equals(ruo.getEstado()) && "P".equals(estado))) {
								resultado = getRUOFlow().validarRUO(getFuncionarioUser(), ruo, (IStageInstance) this, true);
							} else if ("F".equals(estado)) {
								resultado = getRUOFlow().finalizarRUO(getFuncionarioUser(), ruo, (IStageInstance) this);
							} else if ("P".equals(estado)) {
								resultado = getRUOFlow().publicarRUO(getFuncionarioUser(), ruo, (IStageInstance) this);	
							} else if ("I".equals(estado)) {
								String reason = results.get("reason");
								resultado = getRUOFlow().invalidarRUO(getFuncionarioUser(), ruo, reason);
							} else if ("R".equals(estado)) {
								resultado = getRUOFlow().removerPublicacaoRUO(getFuncionarioUser(), ruo);
							} else if ("D".equals(estado)) {
								resultado = getRUOFlow().removerRUO(getFuncionarioUser(), ruo);
							}
						}
					}
				}
				if (resultado != null) {
					// A failed flow action reports the localized exception message. On success,
					// the grid's REST query is run again and the single row it returns is sent
					// back to the client.
					if (!resultado.getResult().equals(FlowActionResults.SUCCESS)) {
						restFullResponse = new RESTfullResponse(HibernateUtil.getMessage(resultado.getException(), context.getLanguage()).getMessage(), false, null);

					} else {
						RelatorioUnidadeOrganica result = null;
						Query<RelatorioUnidadeOrganica> query = response.getRESTfulExecutor().getQuery();

						result = query.singleValue();

						restFullResponse = new RESTfullResponse(true, result);
					}
				}

			} catch (Exception e) {
				// The cause's message is preferred when present, so errors wrapped by the rules
				// layer show their underlying text.
				restFullResponse = new RESTfullResponse(e.getCause() != null ? e.getCause().getMessage() : e.getMessage(), false, null);
			}
			response.setActionResponse(restFullResponse);

		}
		// The parent handling runs for every request, whether or not the PUT or DELETE branch
		// above produced a response.
		super.handleRestActions(response);
	}

	@OnSubmit("criarRUOForm")
	public void onSumbit() throws Exception {

		// When the upload has errors, only the first one is shown as a warning and that
		// parameter's error list is then cleared; no report is created.
		ParameterErrorList errosUpload = this.parameterErrors.getErrorsForParameter("docEntryCriar");

		if (errosUpload != null && !errosUpload.getErrorList().isEmpty()) {
			context.addResultMessage("warn", messages.get("uploadError"), ((ParameterError) errosUpload.getErrorList().get(0)).getMessage(), true);
			errosUpload.getErrorList().clear();
		} else {
			// The general model is stored as no institution, so the flow receives null instead of
			// MODELO_GERAL_ID.
			if (MODELO_GERAL_ID.equals(codeInstituicCriar)) {
				codeInstituicCriar = null;
			}
			if (docEntryCriar != null) {
				// Only a mime type equal to "pdf", ignoring case, is accepted for upload. Anything
				// else gives the docEntryPDF error.
				if ("pdf".equalsIgnoreCase(docEntryCriar.getMimeType())) {
					FlowActionResult<RelatorioUnidadeOrganica> result = null;

					String userId = this.context.getSession().getUser().getID();

					// The session user's id is passed for both of the user arguments.
					result = getRUOFlow().criaRUOUploadExterno(getFuncionarioUser(), codeInstituicCriar, anoCivilCriar, userId, userId, docEntryCriar, context.getLanguage(), configuracaoRUOIdCriar); 
					
					// A null result adds no message; any other non-success shows the exception's
					// message.
					if (result != null && !result.getResult().equals(FlowActionResults.SUCCESS)) {
						context.addResultMessage("error", messages.get("uploadError"), result.getException().getMessage(), true);
					}					

				} else {
					context.addResultMessage("error", "", messages.get("docEntryPDF"), true);
				}
			} else {
				FlowActionResult<RelatorioUnidadeOrganica> result = null;
				// With no document, the report is built from the chosen configuration id instead.
				result = getRUOFlow().criaRUO(getFuncionarioUser(), codeInstituicCriar, anoCivilCriar, context.getLanguage(), configuracaoRUOIdCriar); 

				if (result != null && !result.getResult().equals(FlowActionResults.SUCCESS)) {
					context.addResultMessage("error", messages.get("uploadError"), HibernateUtil.getMessage(result.getException(), context.getLanguage()).getMessage(), true, true);
				}
			}
		}
	}

	@Override
	protected void removeLockersByUser() throws NetpaUserPreferencesException, Exception {
		// Releases every lock that this employee holds under the current session id.
		RUOLockerPool.removeLockersByUser(getFuncionarioUser().getCodeFuncionario(), context.getSession().getSessionID());		
	}

}
