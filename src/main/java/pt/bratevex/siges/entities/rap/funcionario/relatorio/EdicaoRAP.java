/*
 * Loads a RAP by rapId, applies at most one requested workflow action to it, and then controls who
 * may edit it through a lock kept per institution and civil year. execute runs handleActions first
 * and reloads the RAP if an action was requested. It then publishes identifying values into the
 * stage results and either shows the warning view or takes or refreshes the lock for the current
 * employee and session. The lazily cached permission getters ask the relatorio rules about the
 * current user and RAP. getPreviewRAP serves a PDF of the report.
 */
package pt.bratevex.siges.entities.rap.funcionario.relatorio;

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
import pt.bratevex.siges.rap.config.RAPConfiguration;
import pt.bratevex.siges.rap.locker.RAPLockerData;
import pt.bratevex.siges.rap.locker.RAPLockerPool;
import pt.bratevex.utils.common.StringUtils;

@StageDefinition(name = "Gestão da RAP", service = "ManutencaoRAPsService")
@View(target = "")
@Callback
public class EdicaoRAP extends AbstractManutencaoRAP {

	/**
	 * Ação para invalidar o locker.
	 */
	@Parameter
	public Boolean invalidateLock;

	// PARAMETROS

	@Parameter
	protected Boolean atualizar;

	/**
	 * finalizar, publicar, removerPublicacao, validar, invalidar and atualizar are tested in that
	 * order by handleActions, and only the first one that is true runs, so a request carrying
	 * several flags performs just one action.
	 */
	@Parameter
	protected Boolean finalizar;

	@Parameter
	protected Boolean invalidar;
	
	@Parameter
	protected Boolean publicar;
	
	/**
	 * Passed unchanged to invalidarRAP and read only when invalidar is true; it may be null.
	 */
	@Parameter
	protected String razaoInvalidacao;

	@Parameter
	protected Boolean removerPublicacao;

	@Parameter
	protected Boolean validar;

	Boolean			canAtualizar               = null;

	Boolean			canEditar;

	Boolean			canFinalizar               = null;

	Boolean			canGravarAreaRAP           = null;

	Boolean			canGravarAulaPlaneadaRAP   = null;

	Boolean			canInvalidarRAP            = null;

	Boolean			canPublicar                = null;

	Boolean			canRemoverPublicacaoRAP    = null;

	Boolean			canRemoverRAP              = null;

	Boolean			haveAccaoFinalizar         = null;

	Boolean			haveAccaoPublicar          = null;

	Boolean			haveAccaoValidar           = null;

	/**
	 * Returned instead of viewEdicaoRAP only when getRAPLockStatus gives a non-null status.
	 */
	@View(target = "rap/funcionario/relatorio/avisoRAPEmEdicao.jsp")
	ViewObject		viewAvisoRAPEmEdicao;

	@View(target = "rap/funcionario/relatorio/edicaoRAP.jsp")
	ViewObject		viewEdicaoRAP;
	
	private Boolean	mostraLegendaInqueritos	= false;
	
	@Execute
	protected ViewObject execute() throws DataSetException, Exception {
		// With no rapId nothing is loaded, locked or published to the stage results, and the edit
		// view is returned directly.
		if (rapId != null) {
			if (getRAP() != null) {
				// handleActions returns true whenever an action flag was set, even if the action
				// failed, so the RAP is re-read by id and the values and lock checks below see its
				// post-action state.
				if (handleActions()) {
					rap = getRelatorioRules().getRAP(rapId);
				}

				context.getStageResults().put("RAPId", rapId);
				// A RAP without an institution publishes a null code and the TODAS_INSTIUICAO
				// message as its description; the same null code is used as the lock key below.
				context.getStageResults().put("codeInstituicao",
						getRAP().getTableInstituic() != null ? getRAP().getTableInstituic().getCodeInstituic() : null);
				context.getStageResults().put("descInstituicao",
						getRAP().getTableInstituic() != null ? getRAP().getTableInstituic().getDescInstituic()
								: (String) messages.get("TODAS_INSTIUICAO"));
				context.getStageResults().put("estado", getRAP().getEstado());

				// Set by the link built in getInvalidateParameters; the lock is invalidated before
				// the status check so that the check can then pass and this user takes the lock in
				// the same request.
				if (invalidateLock != null && invalidateLock) {
					getRAPFlow().invalidarLockRAP(
							getRAP().getTableInstituic() != null ? getRAP().getTableInstituic().getCodeInstituic() : null,
							getFuncionarioUser().getCodeFuncionario(), getRAP().getAnoCivil());
				}

				// When there is no status, the locker is created or updated with institution,
				// employee, session, full name and year on every execute, which refreshes this
				// session's hold on the RAP.
				if (getRAPLockStatus() != null) {
					return viewAvisoRAPEmEdicao;
				} else {
					RAPLockerData lockerData = new RAPLockerData(getRAP().getTableInstituic() != null ? getRAP()
							.getTableInstituic().getCodeInstituic() : null, getFuncionarioUser().getCodeFuncionario(), context
							.getSession().getSessionID(), getFuncionarioUser().getIndividuo().getNameCompleto(),
							rap.getAnoCivil());
					RAPLockerPool.createOrUpdateLocker(lockerData);
				}
			} else {
				// A rapId that resolves to no RAP gets an error message but still falls through to
				// the edit view.
				context.addResultMessage("error", messages.get("fichaInexistenteTitle"), messages.get("fichaInexistente"));
			}
		}
		return viewEdicaoRAP;
	}

	/**
	 * Computed once through the relatorio rules for the current user and RAP, then served from the
	 * cache field.
	 */
	public Boolean getCanAtualizar() throws Exception {
		if (canAtualizar == null) {
			canAtualizar = getRelatorioRules().canAtualizarConteudoDinamico(getFuncionarioUser(), getRAP());
		}
		return canAtualizar;
	}

	public Boolean getCanEditar() throws Exception {
		if (canEditar == null) {
			canEditar = getRelatorioRules().canEditarRAP(getFuncionarioUser(), getRAP());
		}
		return canEditar;
	}

	/**
	 * The rules return a result object here, and only its isSuccess flag is cached; the same
	 * applies to canInvalidarRAP and canPublicar.
	 */
	public Boolean getCanFinalizar() throws Exception {
		if (canFinalizar == null) {
			canFinalizar = getRelatorioRules().canFinalizar(getFuncionarioUser(), getRAP()).isSuccess();
		}
		return canFinalizar;
	}

	public Boolean getCanInvalidarRAP() throws Exception {
		if (canInvalidarRAP == null) {
			canInvalidarRAP = getRelatorioRules().canInvalidarRAP(getFuncionarioUser(), getRAP()).isSuccess();
		}
		return canInvalidarRAP;
	}

	public Boolean getCanPublicar() throws Exception {
		if (canPublicar == null) {
			canPublicar = getRelatorioRules().canPublicar(getFuncionarioUser(), getRAP()).isSuccess();
		}
		return canPublicar;
	}

	/**
	 * Returns a primitive, so the cached Boolean is unboxed on every call.
	 */
	public boolean getCanRemoverPublicacaoRAP() throws Exception {
		if (canRemoverPublicacaoRAP == null) {
			canRemoverPublicacaoRAP = getRelatorioRules().canRemoverPublicacaoRAP(getFuncionarioUser(), getRAP());
		}
		return canRemoverPublicacaoRAP;
	}

	public Boolean getCanRemoverRAP() throws Exception {
		if (canRemoverRAP == null) {
			canRemoverRAP = getRelatorioRules().canRemoverRAP(getFuncionarioUser(), getRAP());
		}
		return canRemoverRAP;
	}

	/**
	 * Not cached: each call asks the rules again.
	 */
	public Boolean getCanUploadDocumentos() throws Exception {
		return getRelatorioRules().canUploadDocumentos(getFuncionarioUser(), getRAP());
	}

	public Boolean getHaveAccaoFinalizar() throws Exception {
		if (haveAccaoFinalizar == null) {
			haveAccaoFinalizar = getRelatorioRules().haveAccaoFinalizar(getFuncionarioUser(), getRAP());
		}

		return haveAccaoFinalizar;
	}

	public Boolean getHaveAccaoPublicar() throws Exception {
		if (haveAccaoPublicar == null) {
			haveAccaoPublicar = getRelatorioRules().haveAccaoPublicar(getFuncionarioUser(), getRAP());
		}

		return haveAccaoPublicar;
	}

	public Boolean getHaveAccaoValidar() throws Exception {
		if (haveAccaoValidar == null) {
			haveAccaoValidar = getRelatorioRules().haveAccaoValidar(getFuncionarioUser(), getRAP());
		}

		return haveAccaoValidar;
	}

	/**
	 * Query string that reopens this stage with the lock-invalidation flag, e.g. rapId 42 gives
	 * "RAPId=42&invalidateLock=true".
	 */
	public String getInvalidateParameters() {
		return "RAPId=" + rapId + "&invalidateLock=true";
	}
	
	public Boolean getMostraLegendaInqueritos() {
		return mostraLegendaInqueritos;
	}

	public void setMostraLegendaInqueritos(Boolean mostraLegendaInqueritos) {
		this.mostraLegendaInqueritos = mostraLegendaInqueritos;
	}

	@OnDocument(value = "previewRAP")
	public IDocumentResponse getPreviewRAP(IDIFContext context) throws Exception {
		DocumentResponseGenericImpl response = new DocumentResponseGenericImpl("", "application/pdf");

		ByteArrayOutputStream outStream = getRelatorioRules().gerarModelo(getRAP(),
				RAPConfiguration.getInstance().getMostrarMarcaAguaPreVisualizacao(), (IStageInstance) this);

		ByteArrayInputStream inputStream = new ByteArrayInputStream(outStream.toByteArray());
		response.setData(inputStream);
		response.getHeaders().put("Content-Disposition", "inline;filename=\"" + response.getFileName() + "\"");
		return response;
	}

	/**
	 * Reads the pool entry keyed by institution code (null when the RAP has none) and civil year,
	 * using the rap field directly.
	 */
	public RAPLockerData getRAPLockData() {
		return RAPLockerPool.getLockerData(rap.getTableInstituic() != null ? rap.getTableInstituic().getCodeInstituic() : null,
				rap.getAnoCivil());
	}

	/**
	 * Null when rap is null; otherwise whatever validateLock reports for this institution,
	 * employee, year and session, and execute treats any non-null value as locked.
	 */
	public String getRAPLockStatus() throws Exception {
		String result = null;

		if (rap != null) {
			result = RAPLockerPool.validateLock(rap.getTableInstituic() != null ? rap.getTableInstituic().getCodeInstituic()
					: null, getFuncionarioUser().getCodeFuncionario(), rap.getAnoCivil(), context.getSession().getSessionID());
		}

		return result;
	}

	public String getStageName() {
		// Lower-cased simple class name, i.e. "edicaorap".
		return EdicaoRAP.class.getSimpleName().toLowerCase();
	}

	/**
	 * Each branch catches its own exceptions, prints the stack trace and adds an error message, so
	 * execute always continues to the lock handling; the return value only says whether a flag was
	 * set.
	 */
	private boolean handleActions() {
		boolean refreshRAP = false;

		if (finalizar != null && finalizar) {
			refreshRAP = true;

			try {
				FlowActionResult<Boolean> result = getRAPFlow().finalizarRAP(getFuncionarioUser(), getRAP(),
						(IStageInstance) this);

				// On failure, the list of missing fields is cut from the exception message: only
				// when the message contains "[" and the condition-rule text, the remainder after
				// that text is kept, e.g. "...canFinalizarObj: The condition rule was
				// invalid[Objetivos]" gives "[Objetivos]".
				if (!result.getResult().equals(FlowActionResults.SUCCESS)) {
					String mandatory = "";

					if (result.getException() != null) {
						String message = result.getException().getMessage();

						if (result.getException().getMessage().contains("[")) {
							String textoToFind = "canFinalizarObj: The condition rule was invalid";
							int index = message.indexOf(textoToFind);
							// The index check keeps substring from running when the marker text is
							// absent, in which case mandatory stays empty and no message is shown.
							if (index >= 0)
								mandatory = message.substring(index + textoToFind.length(), message.length());
						}
					}

					// A failure that yields no field list adds no message at all; when the list
					// contains "[null]", only the first descriptive text is shown, without the
					// fields.
					if (StringUtils.isNotBlank(mandatory)) {
						context.addResultMessage(
								"error",
								messages.get("finalizingRAPRequiredFieldsTitle"),
								messages.get("finalizingRAPRequiredFieldsDesc1")
										+ (!mandatory.contains("[null]") ? "<b>" + mandatory + "</b> "
												+ messages.get("publishingRAPRequiredFieldsDesc2") : ""), true, true);
					}
				} else {
					context.addResultMessage("info", messages.get("relatorioAvaliacaoPedagogica"),
							messages.get("RAPEmValidacaoSucesso"), true, true);
				}
			} catch (Exception e) {
				e.printStackTrace();
				context.addResultMessage("error", messages.get("finalizingRAPFailureTitle"),
						messages.get("finalizingRAPFailureDesc"), true, true);
			}
		} else if (publicar != null && publicar) {
			refreshRAP = true;

			try {
				FlowActionResult<Boolean> result = getRAPFlow().publicarRAP(getFuncionarioUser(), rap,
						(IStageInstance) this);

				if (!result.getResult().equals(FlowActionResults.SUCCESS)) {
					String warningMessage = "";

					if (result.getException() != null) {
						String message = result.getException().getMessage();
						
						// Checked in priority order: pending surveys, then invalid status, then a
						// bracketed field list.
						if (message.contains("INQUERITOS_PENDENTES"))
							warningMessage = messages.get("inqueritosPendentesImpedemPublicacao");
						else if (message.contains("STATUS_INVALIDO")) {
							warningMessage = messages.get("publishingRAPRequiredStatus");
						} else if (result.getException().getMessage().contains("[")) {

							// The field list is taken after the first "[" with its last character
							// dropped, e.g. "Campos em falta [A, B]" splits to "A, B]" and becomes
							// "A, B".
							String[] split = result.getException().getMessage().split("\\[");
							String mandatory = split[1].substring(0, split[1].length() - 1);

							warningMessage = messages.get("publishingRAPRequiredFieldsDesc1") + "<b>" + mandatory + "</b> "
									+ messages.get("publishingRAPRequiredFieldsDesc2");
						}
					}

					if (StringUtils.isNotBlank(warningMessage)) {
						context.addResultMessage("error", messages.get("publishingRAPRequiredFieldsTitle"), warningMessage,
								true, true);
					}
				} else {
					context.addResultMessage("info", messages.get("relatorioAvaliacaoPedagogica"),
							messages.get("RAPPublicadaSucesso"), true, true);
				}
			} catch (Exception e) {
				e.printStackTrace();
				context.addResultMessage("error", messages.get("publishingRAPFailureTitle"),
						messages.get("publishingRAPFailureDesc"), true, true);
			}
		} else if (removerPublicacao != null && removerPublicacao) {
			refreshRAP = true;

			try {
				getRAPFlow().removerPublicacaoRAP(getFuncionarioUser(), rap);
				context.addResultMessage("info", messages.get("relatorioAvaliacaoPedagogica"),
						messages.get("RAPremoverPublicacaoSucesso"), true, true);
			} catch (Exception e) {
				e.printStackTrace();
				context.addResultMessage("error", messages.get("removeRAPFailureTitle"),
						messages.get("removeRAPFailureDesc"), true, true);
			}
		} else if (validar != null && validar) {
			refreshRAP = true;

			try {
				FlowActionResult<Boolean> result = getRAPFlow().validarRAP(getFuncionarioUser(), rap,
						(IStageInstance) this, true);

				// The three checks below are independent ifs, so one message can raise several
				// errors. The else branch covers success and also any non-success result that
				// carries no exception.
				if (!result.getResult().equals(FlowActionResults.SUCCESS) && result.getException() != null) {
					String message = result.getException().getMessage();

					if (message.contains("INQUERITOS_PENDENTES"))
						context.addResultMessage("error", messages.get("validaRAPFailureTitle"),
								messages.get("inqueritosPendentesImpedemValidacao"), true, true);
					if (message.contains("PLANO_MELHORIA_POR_APROVAR"))
						context.addResultMessage("error", messages.get("validaRAPFailureTitle"),
								messages.get("planoMelhoriaPorAprovar"), true, true);
					if (message.contains("STATUS_INVALIDO"))
						context.addResultMessage("error", messages.get("validaRAPFailureTitle"),
								messages.get("validatingRAPRequiredStatus"), true, true);
				} else {
					context.addResultMessage("info", messages.get("relatorioAvaliacaoPedagogica"),
							messages.get("RAPValidadaSucesso"), true, true);
				}
			} catch (Exception e) {
				e.printStackTrace();
				context.addResultMessage("error", messages.get("validarRAPFailureTitle"),
						messages.get("validarRAPFailureDesc"), true, true);
			}
		} else if (invalidar != null && invalidar) {
			refreshRAP = true;

			try {
				FlowActionResult<Boolean> result = getRAPFlow().invalidarRAP(getFuncionarioUser(), rap, razaoInvalidacao);

				// Unlike validation, these checks are exclusive, so at most one error is added. A
				// non-success result without an exception again reaches the success message.
				if (!result.getResult().equals(FlowActionResults.SUCCESS) && result.getException() != null) {
					String message = result.getException().getMessage();

					if (message.contains("INQUERITOS_PENDENTES"))
						context.addResultMessage("error", messages.get("invalidaRAPFailureTitle"),
								messages.get("inqueritosPendentesImpedemInValidacao"), true, true);
					else if (message.contains("STATUS_INVALIDO"))
						context.addResultMessage("error", messages.get("invalidaRAPFailureTitle"),
								messages.get("invalidatingRAPRequiredStatus"), true, true);
				} else {
					context.addResultMessage("info", messages.get("relatorioAvaliacaoPedagogica"),
							messages.get("RAPInvalidadaSucesso"), true, true);
				}
			} catch (Exception e) {
				e.printStackTrace();
				context.addResultMessage("error", messages.get("invalidaRAPFailureTitle"),
						messages.get("invalidaRAPFailureDesc"), true, true);
			}
		} else if (atualizar != null && atualizar) {
			// No success message is added for a content update, and a failure uses the
			// two-argument form of addResultMessage.
			refreshRAP = true;

			try {
				getRAPFlow().atualizarConteudoDinamico(getFuncionarioUser(), rap, (IStageInstance) this);
			} catch (Exception e) {
				e.printStackTrace();
				context.addResultMessage("error", messages.get("atualizarRAPCFailureTitle"),
						messages.get("atualizarRAPFailureDesc"));
			}
		}
		return refreshRAP;
	}
}
