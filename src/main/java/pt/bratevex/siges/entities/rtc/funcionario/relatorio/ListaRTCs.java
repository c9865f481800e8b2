package pt.bratevex.siges.entities.rtc.funcionario.relatorio;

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
import pt.bratevex.siges.entities.rtc.funcionario.relatorio.calcfield.DadosRTCCalcField;
import pt.bratevex.siges.model.data.rtc.ConfiguracaoRtc;
import pt.bratevex.siges.model.data.rtc.RelatorioTecnicoCientifico;
import pt.bratevex.siges.rtc.locker.RTCLockerPool;
import pt.bratevex.siges.rtc.rules.ConfiguracaoRTCRules;
import pt.bratevex.siges.rtc.rules.RelatorioTecnicoCientificoRules;
import pt.bratevex.siges.rtc.rules.utils.EstadoRTC;
import pt.bratevex.siges.users.preferences.NetpaUserPreferencesException;
import pt.bratevex.utils.common.StringUtils;

@StageDefinition(name = "Lista de RTCs", service = "ManutencaoRTCsService")
@View(target = "rtc/funcionario/relatorio/listaRTCs.jsp")
@Callback
public class ListaRTCs extends AbstractListaRTCs {

	@Parameter
	protected Long anoCivil;

	/**
	 * The year is capped at four digits.
	 */
	@Parameter(linkToForm = "criarRTCForm", constraints = "required,max=9999")
	protected Long anoCivilCriar;

	@Parameter
	protected Long codeInstituicao;

	@Parameter(linkToForm = "criarRTCForm", constraints = "required")
	protected Long codeInstituicCriar;

	@Parameter(linkToForm = "criarRTCForm", constraints = "required")
	protected Long configuracaoRTCIdCriar;

	/** Camada de Regras de Configuração RTC */
	protected ConfiguracaoRTCRules configuracaoRTCRules;

	@Parameter
	protected Boolean criarAction = false;

	@Parameter(linkToForm = "criarRTCForm", constraints = "required")
	protected DocumentRepositoryEntry docEntryCriar;

	@Parameter
	protected Long modeloId;

	/** Camada de Regras de Relatórios */
	protected RelatorioTecnicoCientificoRules relatorioRules;

	@Parameter
	protected Long RTCId;

	/**
	 * Choosing "C" makes the configuration required, and choosing "D" makes the document required.
	 * These letters must match the option values in getTiposCriacao.
	 */
	@Parameter(linkToForm = "criarRTCForm")
	@Rules({ @Rule(ruleId = "dependent", parameters = "configuracaoRTCIdCriar", value = "C"),
			@Rule(ruleId = "dependent", parameters = "docEntryCriar", value = "D") })
	protected String tipoCriacao;

	Boolean canAtualizar = null;

	@Override
	protected void addCustomCalcFields(JSONResponseDataSetGrid<RelatorioTecnicoCientifico> response) throws Exception {
		DadosRTCCalcField dadosRTCCalcField = new DadosRTCCalcField(messages, context, siges, this.getRelatorioRules(),
				getFuncionarioUser());
		// A single calculated-field instance serves all four columns.
		response.addCalculatedField("estado", dadosRTCCalcField);
		response.addCalculatedField("accao", dadosRTCCalcField);
		response.addCalculatedField("visualizar", dadosRTCCalcField);
		response.addCalculatedField("instituicao", dadosRTCCalcField);

		// Não exportar estes campos
		response.setFieldsToExcludeFromExport(Arrays.asList(new String[] { "accao,visualizar" }));
	}

	@Override
	protected void addCustomFilters(JSONResponseDataSetGrid<RelatorioTecnicoCientifico> response)
			throws UnsupportedDataSetFeature, DataSetException {
		// Adiciona o filtro do estado
		if (EstadoRTC.getAll().contains(estadoFilter)) {
			response.addFilter(new Filter("estado", FilterType.EQUALS, estadoFilter));
		} else if ("POR_CRIAR".equals(estadoFilter)) {
			// "POR_CRIAR" selects rows that have no id yet, meaning RTCs that have not been
			// created.
			response.addFilter(new Filter("id", FilterType.IS_NULL));
		}
		// Adiciona o filtro da origem
		if ("FICHEIRO".equals(origemFilter)) {
			// The origin filter maps to permiteUpload: "FICHEIRO" matches "S" and "PREENCHIMENTO"
			// matches "N". Any other value adds no filter.
			response.addFilter(new Filter("permiteUpload", FilterType.EQUALS, "S"));
		} else if ("PREENCHIMENTO".equals(origemFilter)) {
			response.addFilter(new Filter("permiteUpload", FilterType.EQUALS, "N"));
		}
	}

	@OnAJAX("atualizaPublicadas")
	public ServerProcessResult atualizaPublicadas() throws Exception {
		HashMap<String, Object> paramsForProcess = new HashMap<String, Object>();

		// Request parameters and records are gathered only when no worker is stored in the session
		// under "atualizaFucsWorker"; otherwise the map is passed empty.
		if (context.getSession().getAttribute("atualizaFucsWorker") == null) {
			paramsForProcess.putAll(context.getRequest().getParameters());
			// The records are read now, on the request thread, so the background worker goes
			// through the grid rows as they were when the request arrived.
			paramsForProcess.put("records", super.getRelatoriosTecnicoCientifico().getRawData(context).getResults());
			paramsForProcess.put("stageInstance", this);
		}

		return GenericServerProcessWorker.getInstance(new IServerProcessExecutor() {

			public void execute(GenericServerProcessWorker worker, Map<String, Object> params, String language) {

				@SuppressWarnings("unchecked")
				List<RelatorioTecnicoCientifico> records = (List<RelatorioTecnicoCientifico>) params.get("records");
				Integer total = records.size();
				Integer i = 0;
				Integer atualizadas = 0;

				// Each record has its own try/catch, so one failure is logged and the loop goes
				// on, and progress still advances for that record.
				for (RelatorioTecnicoCientifico record : records) {

					try {
						// Only published RTCs are refreshed. The others count toward the total but
						// never toward "atualizadas". For example, 10 records with 3 published and
						// all succeeding give atualizadas=3, total=10.
						if (record.getEstado().equals(EstadoRTC.PUBLICADA.getId())) {
							FlowActionResult<Boolean> result = ListaRTCs.this.getRTCFlow().atualizarConteudoDinamico(
									ListaRTCs.this.getFuncionarioUser(), record,
									(IStageInstance) params.get("stageInstance"));
							if (result.getResult().equals(FlowActionResults.SUCCESS)) {
								atualizadas++;
							}
						}
					} catch (Exception e) {
						new BusinessException("Erro a atualizar fucs.", e).addToExceptionContext("Worker", worker)
								.addToExceptionContext(this.getClass().getSimpleName(), record)
								.addToExceptionContext(params).log(LogLevel.ERROR);
					}

					// The counter is incremented before the notification, so progress runs from 1
					// to total.
					worker.notify("Executing...", i = i + 1, total);
				}

				worker.getResult().getProps().put("atualizadas", atualizadas.toString());
				worker.getResult().getProps().put("total", total.toString());
			}
		}, context.getSession(), "atualizaFucsWorker", paramsForProcess, true).getResultAndCleanupAfterFinish();
	}

	/* (non-Javadoc)
	 * @see
	 * pt.bratevex.siges.entities.rtc.funcionario.relatorio.AbstractListaRTCs
	 * #execute() */
	@Override
	@Execute
	public void execute() throws Exception {
		super.execute();
		// Verifica se o utilizador deve de facto criar o RTC
		if (criarAction) {
			// Cria um novo RTC
			FlowActionResult<RelatorioTecnicoCientifico> result = getRTCFlow().criaRTC(getFuncionarioUser(),
					codeInstituicao, anoCivil, context.getLanguage(), modeloId);
			RelatorioTecnicoCientifico rtc = null;
			// When creation does not succeed, the existing RTC for the same institution and year
			// is looked up, so the user is still redirected to edit an RTC that already existed.
			if (FlowActionResults.SUCCESS.equals(result.getResult())) {
				rtc = (RelatorioTecnicoCientifico) result.getValue();
			} else {
				rtc = getRelatorioRules().getRTC(codeInstituicao, anoCivil);
			}

			// Se for efectivamente criado, redireciona para a página de edição
			if (rtc != null) {
				context.redirectTo(EdicaoRTC.class.getSimpleName(), "RTCId=" + rtc.getId());
			} else {
				// Falhou o registo de criar o RTC
				if (result.getException() != null) {
					// Apresenta a excepção associada à falha
					throw result.getException();
				}
			}
		}

		// This runs on every execute, whether or not an RTC was created.
		context.addStageResult("funcionarioPodeAtualizar", this.getFuncionarioPodeAtualizar());
	}

	/** Obtém uma instância da camada de Regras de Configuração RTC.
	 * @return a instância
	 * @throws Exception
	 * caso se verifique algum erro a adquirir as Regras */
	protected ConfiguracaoRTCRules getConfiguracaoRules() throws Exception {
		// The rules instance is created on first use and reused for the rest of this stage
		// instance.
		if (configuracaoRTCRules == null) {
			configuracaoRTCRules = ConfiguracaoRTCRules.getInstance(siges);
		}

		return configuracaoRTCRules;
	}

	/** Obtém as configurações dos RTC que podem ser seleccionados na criação do
	 * mesmo. Neste momento apenas são consideradas as activas. Se a instituição
	 * associada não for o modelo geral as activas são filtradas.
	 * @return as configurações
	 * @throws Exception
	 * caso se verifique algum erro a aceder à BD */
	@OnAJAX("configuracoesRTC")
	public IJSONResponse getConfiguracoesRTC() throws Exception {
		JSONResponseDataSetComboBox<ConfiguracaoRtc> response = new JSONResponseDataSetComboBox<ConfiguracaoRtc>(
				context, siges.getRTC().getConfiguracaoRtcDataSet(), "descricao");

		// Filtra as activas
		response.addFilter(new Filter("ativo", FilterType.EQUALS, "S"));

		// Se não for o modelo geral filtra o resto das configurações pela
		// instituição
		if ((codeInstituicCriar != null) && !MODELO_GERAL_ID.equals(codeInstituicCriar)) {
			// The institution filter is skipped when no institution was chosen or when the general
			// model is chosen, so every active configuration is offered.
			response.addFilter(new Filter(ConfiguracaoRtc.FK().tableInstituic().CODEINSTITUIC(), FilterType.EQUALS,
					codeInstituicCriar.toString()));
		}

		return response;
	}

	/* (non-Javadoc)
	 * @see
	 * pt.bratevex.siges.entities.rtc.funcionario.relatorio.AbstractListaRTCs
	 * #getCustomEstados() */
	@Override
	public Map<Character, String> getCustomEstados() {
		return EstadoRTC.getAllWithDescriptions(messages);
	}

	/** Obtém o valor que indica se o funcionario pode editar RTC('s)
	 * @return valor
	 * @throws DataSetException
	 * @throws Exception
	 * caso ocorra alguma excepção */
	protected Boolean getFuncionarioPodeAtualizar() throws DataSetException, Exception {
		return getRelatorioRules().funcionarioPodeAtualizar(funcionarioUser);
	}

	/** Obtém o valor que indica se o funcionario pode criar RTC('s)
	 * @return canCriar
	 * @throws DataSetException
	 * @throws Exception
	 * caso ocorra alguma excepção */
	public Boolean getFuncionarioPodeCriar() throws DataSetException, Exception {
		return getRelatorioRules().funcionarioPodeCriar(this.funcionarioUser);
	}

	/* (non-Javadoc)
	 * @see
	 * pt.bratevex.siges.entities.rtc.funcionario.relatorio.AbstractListaRTCs
	 * #getLockStatus(java.lang.Long, java.lang.Long) */
	@Override
	public String getLockStatus(Long codInstituic, Long anoCivil) throws Exception {
		// The lock is checked for this institution, employee, year and session id.
		return RTCLockerPool.validateLock(codInstituic, getFuncionarioUser().getCodeFuncionario(), anoCivil,
				this.context.getSession().getSessionID());
	}

	/** Obtém uma instância da camada de Regras dos Relatórios.
	 * @return a instância
	 * @throws Exception
	 * caso se verifique algum erro a adquirir as Regras */
	@Override
	protected RelatorioTecnicoCientificoRules getRelatorioRules() throws Exception {
		if (this.relatorioRules == null) {
			this.relatorioRules = RelatorioTecnicoCientificoRules.getInstance(siges);
		}

		return this.relatorioRules;
	}

	/** Obtém os tipos de criações possivéis dos RTC's. Criar com matrix
	 * importado ou criar com um ficheiro pdf.
	 * @return os tipos de criações
	 * @throws DataSetException
	 * caso se verifique alguma excepção a aceder à BD */
	public List<Option<String>> getTiposCriacao() throws DataSetException {
		List<Option<String>> result = new ArrayList<Option<String>>();
		// These values must stay equal to the "dependent" rule values on tipoCriacao.
		result.add(new Option<String>("C", ""));
		result.add(new Option<String>("D", ""));
		return result;
	}

	/* (non-Javadoc)
	 * @see
	 * pt.bratevex.siges.entities.rtc.funcionario.relatorio.AbstractListaRTCs
	 * #handleRestActions
	 * (pt.bratevex.dif.presentation.views.jsp.objects.ajax
	 * .JSONResponseDataSetGrid) */
	@Override
	protected void handleRestActions(JSONResponseDataSetGrid<RelatorioTecnicoCientifico> response) {

		// id, businessId, action e reason
		response.setHandleRESTActions(false, false, true, false, "id,businessId,action,reason");

		if (context.getRequest().getRestAction() == RESTAction.PUT
				|| context.getRequest().getRestAction() == RESTAction.DELETE) {

			RESTfullResponse restFullResponse = null;
			FlowActionResult<Boolean> resultado = null;

			Map<String, String> results = response.getBeanAttributesFromJSONRequestBody(context);

			try {

				if (context.getRequest().getRestAction() == RESTAction.DELETE) {
					// DELETE reads the key from "id", while PUT reads it from "businessId". A
					// non-numeric value makes the Long constructor throw, and the catch below
					// turns that into a failed response.
					RelatorioTecnicoCientifico rtc = getRelatorioRules().getRTC(new Long(results.get("id")));
					resultado = getRTCFlow().removerRTC(getFuncionarioUser(), rtc);
				} else if (context.getRequest().getRestAction() == RESTAction.PUT) {

					String estado = results.get("action");
					String RTCIdStr = results.get("businessId");

					if (StringUtils.isNotBlank(RTCIdStr)) {

						RelatorioTecnicoCientifico rtc = getRelatorioRules().getRTC(new Long(RTCIdStr));

						// An RTC with no institution is checked with a null institution code.
						String status = getLockStatus(rtc.getTableInstituic() != null ? rtc.getTableInstituic()
								.getCodeInstituic() : null, rtc.getAnoCivil());
						// Any lock status blocks the action. Only "LOCKED_BY_ANOTHER_USER" gets
						// its own message, and every other status is shown as locked by this user.
						if (status != null) {
							String message = messages.get("lockedByUser");
							if (status.equals("LOCKED_BY_ANOTHER_USER")) {
								message = messages.get("lockedByAnotherUser");
							}
							restFullResponse = new RESTfullResponse(message, Boolean.FALSE, null);

						} else {
							// Order matters: a "P" request on an RTC that is still in validation
							// is routed to validation, not publication, so this test must stay
							// before the plain "P" branch.
							if ("V".equals(estado)
									|| (EstadoRTC.EM_VALIDACAO.getId().equals(rtc.getEstado()) && "P".equals(estado))) {
								resultado = getRTCFlow().validarRTC(getFuncionarioUser(), rtc, (IStageInstance) this,
										true);
							} else if ("F".equals(estado)) {
								resultado = getRTCFlow()
										.finalizarRTC(getFuncionarioUser(), rtc, (IStageInstance) this);
							} else if ("P".equals(estado)) {
								resultado = getRTCFlow().publicarRTC(getFuncionarioUser(), rtc, (IStageInstance) this);
							} else if ("I".equals(estado)) {
								String reason = results.get("reason");
								resultado = getRTCFlow().invalidarRTC(getFuncionarioUser(), rtc, reason);
							} else if ("R".equals(estado)) {
								resultado = getRTCFlow().removerPublicacaoRTC(getFuncionarioUser(), rtc);
							} else if ("D".equals(estado)) {
								resultado = getRTCFlow().removerRTC(getFuncionarioUser(), rtc);
							}
						}
					}
				}

				// The result stays null when businessId is blank or the action letter is not one
				// of V, F, P, I, R or D, and then no action response is set.
				if (resultado != null) {
					if (!resultado.getResult().equals(FlowActionResults.SUCCESS)) {
						restFullResponse = new RESTfullResponse(HibernateUtil.getMessage(resultado.getException(),
								context.getLanguage()).getMessage(), Boolean.FALSE, null);
					} else {
						RelatorioTecnicoCientifico result = null;
						// On success the row is read again through the REST executor's query, so
						// the grid gets the updated record back.
						Query<RelatorioTecnicoCientifico> query = response.getRESTfulExecutor().getQuery();
						result = query.singleValue();

						// Cria a resposta para actualizar a linha
						restFullResponse = new RESTfullResponse(Boolean.TRUE, result);
					}
				}

			} catch (Exception e) {
				// The cause's message is preferred because it usually carries the underlying error
				// text.
				restFullResponse = new RESTfullResponse(e.getCause() != null ? e.getCause().getMessage()
						: e.getMessage(), Boolean.FALSE, null);
			}

			// Associa a resposta criada para o REST testar
			response.setActionResponse(restFullResponse);
		}

		// The parent always runs, for every REST action, after any action response has been
		// attached.
		super.handleRestActions(response);
	}

	/** Acção executada quando o botão de criar RTC é pressionado.
	 * @throws Exception
	 * caso ocorra alguma excepção a aceder à BD */
	@OnSubmit("criarRTCForm")
	public void onSumbit() throws Exception {
		ParameterErrorList errosUpload = parameterErrors.getErrorsForParameter("docEntryCriar");

		// Se houver algum erro no upload do utilizador, por exemplo, demasiado
		// grande apresenta a mensagem do mesmo
		if (errosUpload != null && !errosUpload.getErrorList().isEmpty()) {
			context.addResultMessage("warn", messages.get("uploadError"),
					((ParameterError) errosUpload.getErrorList().get(0)).getMessage(), true);
			// The errors are cleared after the first one is shown, so they are not reported again
			// for this submit.
			errosUpload.getErrorList().clear();
		}
		// Cria o RTC criando o RTC de forma normal ou a partir de um PDF
		else {
			// Se tiver seleccionado o modelo geral, não associa instituição
			if (MODELO_GERAL_ID.equals(codeInstituicCriar)) {
				// The general model is stored as "no institution", and this applies to both
				// creation paths below.
				codeInstituicCriar = null;
			}

			// Cria o RTC a partir do PDF carregado
			if (docEntryCriar != null) {

				// Testa se é um PDF
				if (!"pdf".equalsIgnoreCase(docEntryCriar.getMimeType())) {
					context.addResultMessage("error", "", messages.get("docEntryPDF"), true);
				} else {
					FlowActionResult<RelatorioTecnicoCientifico> result = null;
					// The session user id is passed for both user arguments of the upload
					// creation.
					String userId = context.getSession().getUser().getID();

					result = getRTCFlow().criaRTCUploadExterno(this.getFuncionarioUser(), codeInstituicCriar,
							anoCivilCriar, userId, userId, docEntryCriar, context.getLanguage(), configuracaoRTCIdCriar);
					// A null result is tolerated, and no message is added in that case.
					if ((result != null) && !result.getResult().equals(FlowActionResults.SUCCESS)) {
						context.addResultMessage("error", messages.get("uploadError"), result.getException()
								.getMessage(), true);
					}
				}
				// Cria o RTC utilizando a matrix
			} else {
				FlowActionResult<RelatorioTecnicoCientifico> result = null;

				result = getRTCFlow().criaRTC(getFuncionarioUser(), codeInstituicCriar, anoCivilCriar,
						context.getLanguage(), configuracaoRTCIdCriar);
				if ((result != null) && !result.getResult().equals(FlowActionResults.SUCCESS)) {
					context.addResultMessage("error", messages.get("uploadError"),
							HibernateUtil.getMessage(result.getException(), context.getLanguage()).getMessage(), true,
							true);
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see
	 * pt.bratevex.siges.entities.rtc.funcionario.relatorio.AbstractListaRTCs
	 * #removeLockersByUser() */
	@Override
	protected void removeLockersByUser() throws NetpaUserPreferencesException, Exception {
		// Only the locks held by this employee in the current session are released.
		RTCLockerPool
				.removeLockersByUser(this.getFuncionarioUser().getCodeFuncionario(), context.getSession().getSessionID());
	}
}
