/*
 * Runs the editing stage for one RTC report: it applies at most one requested workflow action,
 * publishes the report identifiers to the stage results, then decides between the edit page and a
 * lock-warning page. execute calls handleActions first and reloads the report when an action ran,
 * so the page shows the new state. It then drops the lock if the user forced that, checks who
 * holds the lock and otherwise takes or renews it for this session. The permission getters keep
 * their answers in nullable fields, so each rule is asked only once per stage instance.
 */
package pt.bratevex.siges.entities.rtc.funcionario.relatorio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.dem.annotations.entities.StageDefinition;
import pt.bratevex.dif.dem.annotations.parameter.Parameter;
import pt.bratevex.dif.dem.annotations.presentation.OnDocument;
import pt.bratevex.dif.dem.annotations.stage.Callback;
import pt.bratevex.dif.dem.annotations.stage.Execute;
import pt.bratevex.dif.dem.annotations.stage.View;
import pt.bratevex.dif.dem.interfaces.IStageInstance;
import pt.bratevex.dif.dem.objects.ViewObject;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.presentation.documents.DocumentResponseGenericImpl;
import pt.bratevex.dif.presentation.documents.IDocumentResponse;
import pt.bratevex.dif.rules.objects.flow.FlowActionResult;
import pt.bratevex.dif.rules.objects.flow.FlowActionResults;
import pt.bratevex.siges.rtc.config.RTCConfiguration;
import pt.bratevex.siges.rtc.locker.RTCLockerData;
import pt.bratevex.siges.rtc.locker.RTCLockerPool;
import pt.bratevex.utils.common.StringUtils;

/**
 * Stage for editing one RTC; the annotated views and the previewRTC document handler are the
 * outputs it can produce.
 */
@StageDefinition(name = "Gestão da RTC", service="ManutencaoRTCsService")
@View(target="")
@Callback
public class EdicaoRTC extends AbstractManutencaoRTC {

	/**
	 * Set through the link built by getInvalidateParameters, when the user chooses to take over a
	 * report another session is editing.
	 */
	@Parameter
	public Boolean invalidateLock;

	@Parameter
	protected Boolean atualizar;

	@Parameter
	protected Boolean finalizar;

	@Parameter
	protected Boolean invalidar;

	@Parameter
	protected Boolean publicar;

	@Parameter
	protected String razaoInvalidacao;

	@Parameter
	protected Boolean removerPublicacao;

	@Parameter
	protected Boolean validar;

	/**
	 * Cached permission answers read by the JSP; null means not yet evaluated, and each getter
	 * fills its own field on first use.
	 */
	Boolean canAtualizar = null;
	/**
	 * Has no initializer but, as a field, still starts null, so getCanEditar caches it like the
	 * others.
	 */
	Boolean canEditar;
	Boolean canFinalizar = null;
	Boolean canGravarAreaRTC = null;
	Boolean canGravarAulaPlaneadaRTC = null;
	Boolean canInvalidarRTC = null;
	Boolean canPublicar = null;
	Boolean canRemoverPublicacaoRTC = null;
	Boolean canRemoverRTC = null;
	Boolean haveAccaoFinalizar = null;
	Boolean haveAccaoPublicar = null;
	Boolean haveAccaoValidar = null;

	@View(target="rtc/funcionario/relatorio/avisoRTCEmEdicao.jsp")
	ViewObject viewAvisoRTCEmEdicao;

	@View(target="rtc/funcionario/relatorio/edicaoRTC.jsp")
	ViewObject viewEdicaoRTC;

	private Boolean mostraLegendaInqueritos = false;


	@Execute
	@SuppressWarnings("all")
	protected ViewObject execute() throws DataSetException, Exception {

		// Without an RTCId nothing is loaded or locked and the edit view is returned directly.
		if (rtcId != null) {

			if (getRTC() != null) {

				// Manipular ações selecionadas na página de edição
				if (handleActions()) {
					// Reloaded because an action may have changed the report's state, and the
					// state, results and lock below must reflect that.
					rtc = getRelatorioRules().getRTC(rtcId);
				}

				// Passar parametros obrigatórios ao serviço de ManutençãoRTCs
				context.getStageResults().put("RTCId", rtcId);
				context.getStageResults().put("codeInstituicao", getRTC().getTableInstituic() != null ? getRTC().getTableInstituic().getCodeInstituic() : null);
				// When the report has no institution, a translated "all institutions" label stands
				// in for the description.
				context.getStageResults().put("descInstituicao", getRTC().getTableInstituic() != null ? getRTC().getTableInstituic().getDescInstituic() : (String) messages.get("TODAS_INSTIUICAO"));
				context.getStageResults().put("estado", getRTC().getEstado());

				// Se o parâmetro invalidateLock for TRUE, o utilizador forçou a
				// invalidação do Lock
				if ((invalidateLock != null) && invalidateLock) {
					// Done before getRTCLockStatus so a forced takeover clears the other holder
					// and this request can go on to take the lock itself.
					getRTCFlow().invalidarLockRTC((getRTC().getTableInstituic() != null ? getRTC().getTableInstituic().getCodeInstituic() : null), getFuncionarioUser().getCodeFuncionario(), getRTC().getAnoCivil());
				}

				// A non-null status means someone else holds the lock, so the warning view is
				// shown and no lock is created or changed.
				if (getRTCLockStatus() != null) {
					// Existe Lock sobre a RTC
					return viewAvisoRTCEmEdicao;
				}
				else {
					// Criar Lock para a RTC e seguir em frente com a edição...
					RTCLockerData lockerData = new RTCLockerData((getRTC().getTableInstituic() != null ? getRTC().getTableInstituic().getCodeInstituic() : null), getFuncionarioUser().getCodeFuncionario(), context.getSession().getSessionID(), getFuncionarioUser().getIndividuo().getNameCompleto(), rtc.getAnoCivil());
					// The lock is keyed by institution code and civil year and records this
					// session ID, so later requests from the same session pass validateLock.
					RTCLockerPool.createOrUpdateLocker(lockerData);
				}

			}
			else {
				// Shown when the id does not resolve to a report; execution still falls through to
				// the edit view.
				context.addResultMessage("error", messages.get("fichaInexistenteTitle"), messages.get("fichaInexistente"));
			}
		}

		return viewEdicaoRTC;

	}

	public Boolean getCanAtualizar() throws Exception {
		if (canAtualizar == null) {
			// Computed once, on first call; later calls return the cached value even if the report
			// changes within the same instance.
			canAtualizar = getRelatorioRules().canAtualizarConteudoDinamico(getFuncionarioUser(), getRTC());
		}
		return canAtualizar;
	}

	public Boolean getCanEditar() throws Exception {
		if (canEditar == null) {
			canEditar = getRelatorioRules().canEditarRTC(getFuncionarioUser(), getRTC());
		}
		return canEditar;
	}

	public Boolean getCanFinalizar() throws Exception {
		if (canFinalizar == null) {
			// canFinalizar returns a result object; only its success flag is kept for the page.
			canFinalizar =  getRelatorioRules().canFinalizar(getFuncionarioUser(), getRTC()).isSuccess();
		}
		return canFinalizar;
	}

	public Boolean getCanInvalidarRTC() throws Exception {
		if (canInvalidarRTC == null) {
			canInvalidarRTC = getRelatorioRules().canInvalidarRTC(getFuncionarioUser(), getRTC()).isSuccess();
		}
		return canInvalidarRTC;
	}

	public Boolean getCanPublicar() throws Exception {
		if (canPublicar == null) {
			canPublicar =  getRelatorioRules().canPublicar(getFuncionarioUser(), getRTC()).isSuccess();
		}
		return canPublicar;
	}

	/**
	 * Returns a primitive boolean, so the cached Boolean is unboxed on return.
	 */
	public boolean getCanRemoverPublicacaoRTC() throws Exception {
		if (canRemoverPublicacaoRTC == null) {
			canRemoverPublicacaoRTC = getRelatorioRules().canRemoverPublicacaoRTC(getFuncionarioUser(), getRTC());
		}
		return canRemoverPublicacaoRTC;
	}

	public Boolean getCanRemoverRTC() throws Exception {
		if (canRemoverRTC == null) {
			canRemoverRTC = getRelatorioRules().canRemoverRTC(getFuncionarioUser(), getRTC());
		}
		return canRemoverRTC;
	}

	public Boolean getCanUploadDocumentos() throws Exception {
		// Unlike the other permission getters, this one is not cached and runs the rule on every
		// call.
		return getRelatorioRules().canUploadDocumentos(getFuncionarioUser(), getRTC());
	}

	public Boolean getHaveAccaoFinalizar() throws Exception {
		if (haveAccaoFinalizar == null) {
			haveAccaoFinalizar =  getRelatorioRules().haveAccaoFinalizar(getFuncionarioUser(), getRTC());
		}
		return haveAccaoFinalizar;
	}

	public Boolean getHaveAccaoPublicar() throws Exception {
		if (haveAccaoPublicar == null) {
			haveAccaoPublicar =  getRelatorioRules().haveAccaoPublicar(getFuncionarioUser(), getRTC());
		}
		return haveAccaoPublicar;
	}

	public Boolean getHaveAccaoValidar() throws Exception {
		if (haveAccaoValidar == null) {
			haveAccaoValidar =  getRelatorioRules().haveAccaoValidar(getFuncionarioUser(), getRTC());
		}
		return haveAccaoValidar;
	}

	public String getInvalidateParameters() {
		// Builds the query for the takeover link; for rtcId 42 it yields
		// "RTCId=42&invalidateLock=true", which sets invalidateLock on the next execute.
		return "RTCId=" + rtcId + "&invalidateLock=true";
	}

	public Boolean getMostraLegendaInqueritos() {
		return mostraLegendaInqueritos;
	}

	public void setMostraLegendaInqueritos(Boolean mostraLegendaInqueritos) {
		this.mostraLegendaInqueritos = mostraLegendaInqueritos;
	}

	@OnDocument("previewRTC")
	public IDocumentResponse getPreviewRTC(IDIFContext context) throws Exception {

		DocumentResponseGenericImpl response = new DocumentResponseGenericImpl("", "application/pdf");
		// The watermark flag comes from the global configuration, so previews differ from final
		// documents only by that setting.
		ByteArrayOutputStream outStream = getRelatorioRules().gerarModelo(getRTC(), RTCConfiguration.getInstance().getMostrarMarcaAguaPreVisualizacao(), (IStageInstance)this);
		// The generated bytes are copied into an input stream because the response takes its data
		// as a stream.
		ByteArrayInputStream inputStream = new ByteArrayInputStream(outStream.toByteArray());

		response.setData(inputStream);
		// The inline disposition asks the browser to show the PDF in place rather than save it.
		response.getHeaders().put("Content-Disposition", "inline;filename=\"" + response.getFileName() + "\"");

		return response;

	}

	public RTCLockerData getRTCLockData() {
		// Reads the current holder's data for the warning page; a report without an institution
		// uses a null institution code as its key.
		return RTCLockerPool.getLockerData((rtc.getTableInstituic() != null ? rtc.getTableInstituic().getCodeInstituic() : null), rtc.getAnoCivil());
	}

	public String getRTCLockStatus() throws Exception {

		String result = null;

		if (rtc != null) {
			// Compares the stored lock with this employee and session; execute treats any non-null
			// result as "held by someone else".
			result = RTCLockerPool.validateLock((rtc.getTableInstituic() != null ? rtc.getTableInstituic().getCodeInstituic() : null), getFuncionarioUser().getCodeFuncionario(), rtc.getAnoCivil(), context.getSession().getSessionID());
		}
		return result;
	}

	@Override
	public String getStageName() {
		// Yields "edicaortc", the class name in lower case.
		return EdicaoRTC.class.getSimpleName().toLowerCase();
	}

	@SuppressWarnings("all")
	private boolean handleActions() {

		boolean refreshRTC = false;

		if ((finalizar != null) && finalizar) {

			refreshRTC = true;

			// Fazer a finalização
			try {
				FlowActionResult<Boolean> result = getRTCFlow().finalizarRTC(getFuncionarioUser(), rtc, (IStageInstance) this);

				// Tratar os warnings derivados da finalização
				if (!result.getResult().equals(FlowActionResults.SUCCESS)) {

					String planoMelhoriaPorAprovar = null;
					String mandatory = "";

					String inqueritosInvalidos = "";

					String aguardaDados = "";

					if (result.getException() != null) {
						String message = result.getException().getMessage();
						// Only the first matching code is used; the checks are an else-if chain,
						// so a message with several codes reports just one.
						if (message.contains("AGUARDA_DADOS")) {
							aguardaDados = messages.get("avisoAguardaDados");
						}
						else if (message.contains("PLANO_MELHORIA_POR_PROPOR")) {
							planoMelhoriaPorAprovar = messages.get("planoMelhoriaPorPropor");
						}
						else if (message.contains("INQUERITOS_PENDENTES")) {
							inqueritosInvalidos = messages.get("inqueritosPendentesImpedemFinalizacao");
						}
						else if(result.getException().getMessage().contains("[")){
							// Takes everything after this marker as the list of missing fields;
							// for "...canFinalizarObj: The condition rule was invalid[titulo]" the
							// list is "[titulo]".
							String textoToFind =  "canFinalizarObj: The condition rule was invalid";
							int index= message.indexOf(textoToFind);
							// When the marker is absent, mandatory stays empty and no
							// required-fields message is added.
							if(index>=0) mandatory = message.substring(index+textoToFind.length(), message.length());
						}
					}


					if (StringUtils.isNotBlank(mandatory)) {
						// If the list reads "[null]", the message keeps only its first part and
						// names no fields.
						context.addResultMessage("error", messages.get("finalizingRTCRequiredFieldsTitle"), messages.get("finalizingRTCRequiredFieldsDesc1") + (!mandatory.contains("[null]") ? "<b>" + mandatory + "</b> " + messages.get("publishingRTCRequiredFieldsDesc2") : ""), true, true);
					}

					if (StringUtils.isNotBlank(planoMelhoriaPorAprovar)) {
						context.addResultMessage("error", messages.get("finalizingRTCRequiredFieldsTitle"), planoMelhoriaPorAprovar, true, true);
					}

					if (StringUtils.isNotBlank(inqueritosInvalidos)) {
						context.addResultMessage("error", messages.get("finalizingRTCRequiredFieldsTitle"), inqueritosInvalidos, true, true);
					}

					if (StringUtils.isNotBlank(aguardaDados)) {
						context.addResultMessage("error", messages.get("finalizingRTCRequiredFieldsTitle"), aguardaDados, true, true);
					}

				}
				else {
					context.addResultMessage("info", messages.get("relatorioAvaliacaoCurso"), messages.get("RTCEmValidacaoSucesso"), true, true);
				}
			} catch (Exception e) {
				// Any exception from the flow is reported as a generic failure; refreshRTC is
				// already true, so the report is still reloaded.
				e.printStackTrace();
				context.addResultMessage("error", messages.get("finalizingRTCFailureTitle"), messages.get("finalizingRTCFailureDesc"), true, true);
			}
		}
		else if ((publicar != null) && publicar) {

			refreshRTC = true;

			try {

				FlowActionResult<Boolean> result = getRTCFlow().publicarRTC(getFuncionarioUser(), rtc, (IStageInstance) this);

				if (!result.getResult().equals(FlowActionResults.SUCCESS)) {

					String warningMessage = "";

					if (result.getException() != null) {

						String message = result.getException().getMessage();

						if (message.contains("INQUERITOS_PENDENTES")) {
							warningMessage = messages.get("inqueritosPendentesImpedemPublicacao");
						}
						else if (message.contains("STATUS_INVALIDO")) {
							warningMessage = messages.get("publishingRTCRequiredStatus");
						}
						else if(result.getException().getMessage().contains("[")){
							// The field list is taken from the text after the first "[" with its
							// last character dropped; "Faltam [titulo, objetivos]" gives "titulo,
							// objetivos".
							String[] split = result.getException().getMessage().split("\\[");
							String mandatory = split[1].substring(0, split[1].length() - 1);
							warningMessage = messages.get("publishingRTCRequiredFieldsDesc1") + "<b>" + mandatory + "</b> " + messages.get("publishingRTCRequiredFieldsDesc2");
						}
					}

					if (StringUtils.isNotBlank(warningMessage)) {
						context.addResultMessage("error", messages.get("publishingRTCRequiredFieldsTitle"), warningMessage, true, true);
					}
				}
				else {
					context.addResultMessage("info", messages.get("relatorioAvaliacaoCurso"), messages.get("RTCPublicadaSucesso"), true, true);
				}

			} catch (Exception e) {
				e.printStackTrace();
				context.addResultMessage("error", messages.get("publishingRTCFailureTitle"), messages.get("publishingRTCFailureDesc"), true, true);
			}
		}
		else if ((removerPublicacao != null) && removerPublicacao) {

			refreshRTC = true;

			try {
				// No result is inspected here; the success message is shown unless the call
				// throws.
				getRTCFlow().removerPublicacaoRTC(getFuncionarioUser(), rtc);
				context.addResultMessage("info", messages.get("relatorioAvaliacaoCurso"), messages.get("RTCremoverPublicacaoSucesso"), true, true);
			} catch (Exception e) {
				e.printStackTrace();
				context.addResultMessage("error", messages.get("removeRTCFailureTitle"), messages.get("removeRTCFailureDesc"), true, true);
			}
		}
		else if ((validar != null) && validar) {

			refreshRTC = true;

			try{
				// The trailing true is passed straight to validarRTC; its meaning lies in the flow
				// rules.
				FlowActionResult<Boolean> result = getRTCFlow().validarRTC(getFuncionarioUser(), rtc, (IStageInstance) this, true);

				if (!result.getResult().equals(FlowActionResults.SUCCESS) && result.getException() != null) {
					String message = result.getException().getMessage();
					// These checks are independent ifs, so one exception message can add several
					// error messages.
					if (message.contains("INQUERITOS_PENDENTES")) {
						context.addResultMessage("error", messages.get("validaRTCFailureTitle"), messages.get("inqueritosPendentesImpedemValidacao"), true, true);
					}
					if (message.contains("PLANO_MELHORIA_POR_APROVAR")) {
						context.addResultMessage("error", messages.get("validaRTCFailureTitle"), messages.get("planoMelhoriaPorAprovar"), true, true);
					}
					if (message.contains("STATUS_INVALIDO")) {
						context.addResultMessage("error", messages.get("validaRTCFailureTitle"), messages.get("validatingRTCRequiredStatus"), true, true);
					}
				}
				else {
					context.addResultMessage("info", messages.get("relatorioAvaliacaoCurso"), messages.get("RTCValidadaSucesso"), true, true);
				}

			} catch (Exception e) {
				e.printStackTrace();
				context.addResultMessage("error", messages.get("validarRTCFailureTitle"), messages.get("validarRTCFailureDesc"), true, true);
			}

		}
		else if ((invalidar != null) && invalidar) {

			refreshRTC = true;

			try{

				// The reason entered by the user is passed unchanged and may be null if the form
				// did not send it.
				FlowActionResult<Boolean> result = getRTCFlow().invalidarRTC(getFuncionarioUser(), rtc, razaoInvalidacao);

				if (!result.getResult().equals(FlowActionResults.SUCCESS) && result.getException() != null) {
					String message = result.getException().getMessage();
					if (message.contains("INQUERITOS_PENDENTES")) {
						context.addResultMessage("error", messages.get("invalidaRTCFailureTitle"), messages.get("inqueritosPendentesImpedemInValidacao"), true, true);
					}
					else if (message.contains("STATUS_INVALIDO")) {
						context.addResultMessage("error", messages.get("invalidaRTCFailureTitle"), messages.get("invalidatingRTCRequiredStatus"), true, true);
					}
				}
				else {
					context.addResultMessage("info", messages.get("relatorioAvaliacaoCurso"), messages.get("RTCInvalidadaSucesso"), true, true);
				}

			} catch (Exception e) {
				e.printStackTrace();
				context.addResultMessage("error", messages.get("invalidaRTCFailureTitle"), messages.get("invalidaRTCFailureDesc"), true, true);
			}
		}
		else if ((atualizar != null) && atualizar) {

			refreshRTC = true;

			try {
				// A successful update adds no message; only a failure is reported, with the plain
				// form of addResultMessage.
				getRTCFlow().atualizarConteudoDinamico(getFuncionarioUser(), rtc, (IStageInstance) this);
			} catch (Exception e) {
				e.printStackTrace();
				context.addResultMessage("error", messages.get("atualizarRTCCFailureTitle"), messages.get("atualizarRTCFailureDesc"));
			}

		}

		// False only when no action flag was set to true, in which case execute keeps the report
		// as already loaded.
		return refreshRTC;

	}

}
