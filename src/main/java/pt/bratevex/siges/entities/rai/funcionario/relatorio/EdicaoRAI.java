package pt.bratevex.siges.entities.rai.funcionario.relatorio;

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
import pt.bratevex.siges.rai.config.RAIConfiguration;
import pt.bratevex.siges.rai.locker.RAILockerData;
import pt.bratevex.siges.rai.locker.RAILockerPool;
import pt.bratevex.utils.common.StringUtils;

@StageDefinition(name = "Gestão da RAI", service = "ManutencaoRAIsService")
@View(target = "")
@Callback
public class EdicaoRAI extends AbstractManutencaoRAI {

	/**
	 * When true, execute clears the existing lock for this user's code and the report's civil year
	 * before checking the lock status, so the user can take the report over;
	 * getInvalidateParameters builds the query string that sets it.
	 */
	@Parameter
	public Boolean invalidateLock;

	/**
	 * The action flags in this group are read only by handleActions, which tests them in the order
	 * finalizar, publicar, removerPublicacao, validar, invalidar, atualizar and runs only the
	 * first one that is true; a null flag counts as false.
	 */
	@Parameter
	protected Boolean atualizar;

	@Parameter
	protected Boolean finalizar;

	@Parameter
	protected Boolean invalidar;

	@Parameter
	protected Boolean publicar;

	/**
	 * Passed unchanged to invalidarRAI and used by no other action.
	 */
	@Parameter
	protected String razaoInvalidacao;

	@Parameter
	protected Boolean removerPublicacao;

	@Parameter
	protected Boolean validar;

	/**
	 * Lazily filled results: null means not yet computed, and the matching getter stores the
	 * rules' answer on first use so later calls in the same stage instance reuse it.
	 */
	Boolean canAtualizar = null;
	Boolean canEditar;
	Boolean canFinalizar = null;
	Boolean canGravarAreaRAI = null;
	Boolean canGravarAulaPlaneadaRAI = null;
	Boolean canInvalidarRAI = null;
	Boolean canPublicar = null;
	Boolean canRemoverPublicacaoRAI = null;
	Boolean canRemoverRAI = null;

	Boolean haveAccaoFinalizar = null;
	Boolean haveAccaoPublicar = null;
	Boolean haveAccaoValidar = null;

	/**
	 * Returned instead of the edit view when the lock check reports a conflict.
	 */
	@View(target = "rai/funcionario/relatorio/avisoRAIEmEdicao.jsp")
	ViewObject viewAvisoRAIEmEdicao;
	@View(target = "rai/funcionario/relatorio/edicaoRAI.jsp")
	ViewObject viewEdicaoRAI;

	/**
	 * Starts false in the constructor and changes only through setMostraLegendaInqueritos.
	 */
	private Boolean mostraLegendaInqueritos;

	public EdicaoRAI() {
		super();
		mostraLegendaInqueritos = false;
	}

	@Execute
	protected ViewObject execute() throws DataSetException, Exception {
		// Without a raiId nothing is loaded, no action runs, no lock is touched and the edit view
		// is returned as is.
		if (raiId != null) {
			if (getRAI() != null) {
				// handleActions returns true whenever an action flag was set, even if the action
				// failed, so the report is read again and the state published below reflects any
				// change.
				if (handleActions()) {
					rai = getRelatorioRules().getRAI(raiId);
				}
				context.getStageResults().put("RAIId", raiId);
				context.getStageResults().put("estado", getRAI().getEstado());
				// Runs before the lock check so that getRAILockStatus sees the cleared lock and
				// this session can take it.
				if (invalidateLock != null && invalidateLock) {
					getRAIFlow().invalidarLockRAI(getFuncionarioUser().getCodeFuncionario(), getRAI().getAnoCivil());
				}
				// A non-null status is treated as a conflict: the warning view is shown and this
				// session does not claim the lock.
				if (getRAILockStatus() != null) {
					return viewAvisoRAIEmEdicao;
				} else {
					// Criar ou atualizar o locker
					RAILockerData lockerData = new RAILockerData(getFuncionarioUser().getCodeFuncionario(), context.getSession().getSessionID(), getFuncionarioUser().getIndividuo().getNameCompleto(), rai.getAnoCivil());
					// The locker holds the staff code, session id, full name and civil year;
					// getRAILockData looks it up by civil year alone, so there is one lock per
					// civil year.
					RAILockerPool.createOrUpdateLocker(lockerData);
				}
			} else {
				// A missing report still ends in the edit view, carrying only this error message.
				context.addResultMessage("error", messages.get("fichaInexistenteTitle"),
						messages.get("fichaInexistente"));
			}
		}
		return viewEdicaoRAI;
	}

	public Boolean getCanAtualizar() throws Exception {

		if (canAtualizar == null) {
			canAtualizar = getRelatorioRules().canAtualizarConteudoDinamico(getFuncionarioUser(), getRAI());
		}
		return canAtualizar;
	}

	public Boolean getCanEditar() throws Exception {
		if (canEditar == null) {
			canEditar = getRelatorioRules().canEditarRAI(getFuncionarioUser(), getRAI());
		}
		return canEditar;
	}

	public Boolean getCanFinalizar() throws Exception {

		if (canFinalizar == null) {
			// The rules return a result object here; only its success flag is cached.
			canFinalizar = getRelatorioRules().canFinalizar(getFuncionarioUser(), getRAI()).isSuccess();
		}
		return canFinalizar;
	}

	public Boolean getCanInvalidarRAI() throws Exception {
		if (canInvalidarRAI == null) {
			canInvalidarRAI = getRelatorioRules().canInvalidarRAI(getFuncionarioUser(), getRAI()).isSuccess();
		}
		return canInvalidarRAI;
	}

	public Boolean getCanPublicar() throws Exception {

		if (canPublicar == null) {
			canPublicar = getRelatorioRules().canPublicar(getFuncionarioUser(), getRAI()).isSuccess();
		}
		return canPublicar;
	}

	public boolean getCanRemoverPublicacaoRAI() throws Exception {
		if (canRemoverPublicacaoRAI == null) {
			canRemoverPublicacaoRAI = getRelatorioRules().canRemoverPublicacaoRAI(getFuncionarioUser(), getRAI());
		}
		return canRemoverPublicacaoRAI;
	}

	public Boolean getCanRemoverRAI() throws Exception {

		if (canRemoverRAI == null) {
			canRemoverRAI = getRelatorioRules().canRemoverRAI(getFuncionarioUser(), getRAI());
		}
		return canRemoverRAI;
	}

	public Boolean getCanUploadDocumentos() throws Exception {

		// Not cached: every call asks the rules again.
		return getRelatorioRules().canUploadDocumentos(getFuncionarioUser(), getRAI());
	}

	public Boolean getHaveAccaoFinalizar() throws Exception {
		if (haveAccaoFinalizar == null) {
			haveAccaoFinalizar = getRelatorioRules().haveAccaoFinalizar(getFuncionarioUser(), getRAI());
		}
		return haveAccaoFinalizar;
	}

	public Boolean getHaveAccaoPublicar() throws Exception {
		if (haveAccaoPublicar == null) {
			haveAccaoPublicar = getRelatorioRules().haveAccaoPublicar(getFuncionarioUser(), getRAI());
		}
		return haveAccaoPublicar;
	}

	public Boolean getHaveAccaoValidar() throws Exception {
		if (haveAccaoValidar == null) {
			haveAccaoValidar = getRelatorioRules().haveAccaoValidar(getFuncionarioUser(), getRAI());
		}
		return haveAccaoValidar;
	}

	/**
	 * For example, raiId 42 gives "RAIId=42&invalidateLock=true".
	 */
	public String getInvalidateParameters() {
		return "RAIId=" + raiId + "&invalidateLock=true";
	}

	public Boolean getMostraLegendaInqueritos() {
		return mostraLegendaInqueritos;
	}

	@OnDocument("previewRAI")
	public IDocumentResponse getPreviewRAI(IDIFContext context) throws Exception {
		// Empty file name and PDF content type; whether a watermark is drawn comes from the RAI
		// configuration.
		DocumentResponseGenericImpl response = new DocumentResponseGenericImpl("", "application/pdf");
		ByteArrayOutputStream outStream = getRelatorioRules().gerarModelo(getRAI(),
				RAIConfiguration.getInstance().getMostrarMarcaAguaPreVisualizacao(), (IStageInstance) this);
		ByteArrayInputStream inputStream = new ByteArrayInputStream(outStream.toByteArray());
		response.setData(inputStream);
		// An inline disposition lets the browser display the PDF rather than download it.
		response.getHeaders().put("Content-Disposition", "inline;filename=\"" + response.getFileName() + "\"");
		return response;
	}

	public RAILockerData getRAILockData() {
		// Needs the rai field to be loaded, since the lock is looked up by the report's civil
		// year.
		return RAILockerPool.getLockerData(rai.getAnoCivil());
	}

	public String getRAILockStatus() throws Exception {
		String result = null;
		// With no report loaded, the status is null, which execute reads as no conflict.
		if (rai != null) {
			result = RAILockerPool.validateLock(getFuncionarioUser().getCodeFuncionario(), rai.getAnoCivil(), context.getSession().getSessionID());
		}
		return result;
	}

	public String getStageName() {
		// Yields "edicaorai".
		return EdicaoRAI.class.getSimpleName().toLowerCase();
	}

	/**
	 * Runs the first requested action, turns failures into result messages instead of throwing,
	 * and returns true whenever any action flag was set.
	 */
	private boolean handleActions() {
		boolean refreshRAI = false;
		if (finalizar != null && finalizar) {
			refreshRAI = true;
			try {
				FlowActionResult<Boolean> result = getRAIFlow().finalizarRAI(getFuncionarioUser(), getRAI(), (IStageInstance) this);
				// A failure without an exception, or with a message that does not match, adds no
				// message at all.
				if (!result.getResult().equals(FlowActionResults.SUCCESS)) {

					String mandatory = "";
					if (result.getException() != null) {
						String message = result.getException().getMessage();
						// The missing-field list is whatever follows the marker text; for
						// "...canFinalizarObj: The condition rule was invalid [titulo]", mandatory
						// becomes " [titulo]". If the marker is absent, mandatory stays empty.
						if (result.getException().getMessage().contains("[")) {
							String textoToFind = "canFinalizarObj: The condition rule was invalid";
							int index = message.indexOf(textoToFind);
							if (index >= 0) {
								mandatory = message.substring(index + textoToFind.length(), message.length());

							}
						}
					}

					// When the list contains "[null]", only the first description is shown,
					// without field names.
					if (StringUtils.isNotBlank(mandatory)) {
						context.addResultMessage("error", messages.get("finalizingRAIRequiredFieldsTitle"),
								messages.get("finalizingRAIRequiredFieldsDesc1")
										+ (!mandatory.contains("[null]") ? "<b>" + mandatory + "</b> " + messages.get("publishingRAIRequiredFieldsDesc2") : ""), true, true);
					}
				} else {
					context.addResultMessage("info", messages.get("relatorioAvaliacaoInstitucional"), messages.get("RAIEmValidacaoSucesso"), true, true);
				}
			} catch (Exception e) {
				// Any exception is logged and reported with a generic message; refreshRAI stays
				// true, so the report is still reloaded.
				e.printStackTrace();
				context.addResultMessage("error", messages.get("finalizingRAIFailureTitle"), messages.get("finalizingRAIFailureDesc"),
						true, true);
			}
		} else if (publicar != null && publicar) {
			refreshRAI = true;
			try {
				// Uses the rai field directly, whereas finalizar goes through getRAI().
				FlowActionResult<Boolean> result = getRAIFlow().publicarRAI(getFuncionarioUser(), rai, (IStageInstance) this);
				if (!result.getResult().equals(FlowActionResults.SUCCESS)) {

					String warningMessage = "";
					if (result.getException() != null) {
						String message = result.getException().getMessage();

						// Codes are tested in order and the first match decides the message.
						if (message.contains("INQUERITOS_PENDENTES")) {
							warningMessage = messages.get("inqueritosPendentesImpedemPublicacao");
						} else if (message.contains("STATUS_INVALIDO")) {
							warningMessage = messages.get("publishingRAIRequiredStatus");
						} else if (result.getException().getMessage().contains("[")) {

							// Takes the second piece after splitting on "[" and drops its last
							// character: "Em falta [titulo, resumo]" gives "titulo, resumo".
							String split[] = result.getException().getMessage().split("\\[");
							String mandatory = split[1].substring(0, split[1].length() - 1);
							warningMessage = messages.get("publishingRAIRequiredFieldsDesc1") + "<b>" + mandatory + "</b> "
									+ messages.get("publishingRAIRequiredFieldsDesc2");
						}

					}

					if (StringUtils.isNotBlank(warningMessage)) {
						context.addResultMessage("error", messages.get("publishingRAIRequiredFieldsTitle"), warningMessage, true, true);
					}

				} else {
					context.addResultMessage("info", messages.get("relatorioAvaliacaoInstitucional"), messages.get("RAIPublicadaSucesso"),
							true, true);
				}
			} catch (Exception e) {
				e.printStackTrace();
				context.addResultMessage("error", messages.get("publishingRAIFailureTitle"), messages.get("publishingRAIFailureDesc"), true,
						true);
			}
		} else if (removerPublicacao != null && removerPublicacao) {
			refreshRAI = true;
			try {
				// No result is inspected: the success message appears whenever no exception is
				// thrown.
				getRAIFlow().removerPublicacaoRAI(getFuncionarioUser(), rai);
				context.addResultMessage("info", messages.get("relatorioAvaliacaoInstitucional"),
						messages.get("RAIremoverPublicacaoSucesso"), true, true);
			} catch (Exception e) {
				e.printStackTrace();
				context.addResultMessage("error", messages.get("removeRAIFailureTitle"), messages.get("removeRAIFailureDesc"), true, true);
			}
		} else if (validar != null && validar) {
			refreshRAI = true;
			try {
				FlowActionResult<Boolean> result = getRAIFlow().validarRAI(getFuncionarioUser(), rai, (IStageInstance) this, true);
				// Unlike publicar, each code is tested separately, so several error messages can
				// be added for one failure.
				if (!result.getResult().equals(FlowActionResults.SUCCESS) && result.getException() != null) {
					String message = result.getException().getMessage();
					if (message.contains("INQUERITOS_PENDENTES")) {
						context.addResultMessage("error", messages.get("validaRAIFailureTitle"),
								messages.get("inqueritosPendentesImpedemValidacao"), true, true);
					}
					if (message.contains("PLANO_MELHORIA_POR_APROVAR")) {
						context.addResultMessage("error", messages.get("validaRAIFailureTitle"), messages.get("planoMelhoriaPorairovar"),
								true, true);
					}
					if (message.contains("STATUS_INVALIDO")) {
						context.addResultMessage("error", messages.get("validaRAIFailureTitle"), messages.get("validatingRAIRequiredStatus"),
								true, true);
					}
				} else {
					context.addResultMessage("info", messages.get("relatorioAvaliacaoInstitucional"), messages.get("RAIValidadaSucesso"),
							true, true);
				}
			} catch (Exception e) {
				e.printStackTrace();
				context.addResultMessage("error", messages.get("validarRAIFailureTitle"), messages.get("validarRAIFailureDesc"), true, true);
			}
		} else if (invalidar != null && invalidar) {
			refreshRAI = true;
			try {
				FlowActionResult<Boolean> result = getRAIFlow().invalidarRAI(getFuncionarioUser(), rai, razaoInvalidacao);
				// Only the first matching code produces a message.
				if (!result.getResult().equals(FlowActionResults.SUCCESS) && result.getException() != null) {
					String message = result.getException().getMessage();
					if (message.contains("INQUERITOS_PENDENTES")) {
						context.addResultMessage("error", messages.get("invalidaRAIFailureTitle"),
								messages.get("inqueritosPendentesImpedemInValidacao"), true, true);
					} else if (message.contains("STATUS_INVALIDO")) {
						context.addResultMessage("error", messages.get("invalidaRAIFailureTitle"),
								messages.get("invalidatingRAIRequiredStatus"), true, true);
					}
				} else {
					context.addResultMessage("info", messages.get("relatorioAvaliacaoInstitucional"), messages.get("RAIInvalidadaSucesso"),
							true, true);
				}
			} catch (Exception e) {
				e.printStackTrace();
				context.addResultMessage("error", messages.get("invalidaRAIFailureTitle"), messages.get("invalidaRAIFailureDesc"), true,
						true);
			}
		} else if (atualizar != null && atualizar) {
			refreshRAI = true;
			try {
				// Gives no success message, and its failure message omits the two trailing flags
				// used by the other actions.
				getRAIFlow().atualizarConteudoDinamico(getFuncionarioUser(), rai, (IStageInstance) this);
			} catch (Exception e) {
				e.printStackTrace();
				context.addResultMessage("error", messages.get("atualizarRAICFailureTitle"), messages.get("atualizarRAIFailureDesc"));
			}
		}
		return refreshRAI;
	}

	public void setMostraLegendaInqueritos(Boolean mostraLegendaInqueritos) {
		this.mostraLegendaInqueritos = mostraLegendaInqueritos;
	}
}
