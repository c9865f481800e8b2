/*
 * Runs the stage that edits one course evaluation report (RAC) and guards it with an edit lock. On
 * each request, execute loads the RAC by racId, lets handleActions run at most one requested
 * workflow action, reloads the RAC when an action ran, and publishes identifying values to the
 * stage results. It then optionally drops the existing lock, and either shows a warning view when
 * someone else holds the lock or creates or refreshes the lock for the current user and session.
 * The permission getters read by the views compute their answers lazily from the rules and cache
 * them on the stage instance. getPreviewRac streams a generated PDF preview.
 */
package pt.bratevex.siges.entities.rac.docente.relatorio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.dem.annotations.entities.StageDefinition;
import pt.bratevex.dif.dem.annotations.parameter.Parameter;
import pt.bratevex.dif.dem.annotations.presentation.OnDocument;
import pt.bratevex.dif.dem.annotations.stage.Callback;
import pt.bratevex.dif.dem.annotations.stage.Execute;
import pt.bratevex.dif.dem.annotations.stage.View;
import pt.bratevex.dif.dem.objects.ViewObject;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.presentation.documents.DocumentResponseGenericImpl;
import pt.bratevex.dif.presentation.documents.IDocumentResponse;
import pt.bratevex.dif.rules.objects.flow.FlowActionResult;
import pt.bratevex.dif.rules.objects.flow.FlowActionResults;
import pt.bratevex.siges.model.storedprocs.SIGESStoredProcedures;
import pt.bratevex.siges.rac.config.RACConfiguration;
import pt.bratevex.siges.rac.locker.RACLockerData;
import pt.bratevex.siges.rac.locker.RACLockerPool;
import pt.bratevex.utils.common.StringUtils;

@StageDefinition(name = "Gestão da RAC", 
				 service = "ManutencaoRACsService")
@View(target="")
@Callback
public class EdicaoRAC extends AbstractManutencaoRAC {

	/**
	 * When true, execute asks the flow to release the current lock before the lock check, so this
	 * user can go on to take the lock; getInvalidateParameters builds the query string that sets
	 * it.
	 */
	@Parameter
	public Boolean 	invalidateLock;
	/**
	 * The action flags are tested by handleActions in the order finalizar, publicar,
	 * removerPublicacao, validar, invalidar, atualizar; only the first one set to true runs in a
	 * request and the others are ignored.
	 */
	@Parameter
	protected Boolean 	atualizar;
	@Parameter
	protected Boolean 	finalizar;
	@Parameter
	protected Boolean 	invalidar;
	@Parameter
	protected Boolean 	publicar;
	/**
	 * Passed only to the invalidation flow call, as the reason given for invalidating the RAC.
	 */
	@Parameter
	protected String 	razaoInvalidacao;
	@Parameter
	protected Boolean 	removerPublicacao;
	@Parameter
	protected Boolean 	validar;
		
	/**
	 * Lazy caches for the permission getters: null means not yet computed, and once set the value
	 * is reused for the rest of this stage instance instead of asking the rules again.
	 */
	Boolean canAtualizar = null;
	Boolean canEditar;
	Boolean canFinalizar = null;
	Boolean canGravarAreaRAC = null;
	Boolean canGravarAulaPlaneadaRAC = null;
	Boolean canInvalidarRAC = null;
	Boolean canPublicar = null;
	Boolean canRemoverPublicacaoRAC = null;
	Boolean canRemoverRAC = null;
	Boolean haveAccaoFinalizar = null;
	Boolean haveAccaoPublicar = null;
	Boolean haveAccaoValidar = null;
	
	/**
	 * Returned instead of the edit page when the lock check finds the RAC locked by another
	 * editor.
	 */
	@View(target="rac/docente/relatorio/avisoRacEmEdicao.jsp")
	ViewObject viewAvisoracEmEdicao;
	
	@View(target="rac/docente/relatorio/edicaorac.jsp")
	ViewObject viewEdicaorac;
	
	/**
	 * Starts false and changes only through its setter.
	 */
	private Boolean mostraLegendaInqueritos = false;
	
	@Execute
	protected ViewObject execute() throws DataSetException, Exception {
		
		// Without a racId nothing is loaded, locked or published to the stage results, and the
		// plain edit view is returned.
		if (this.racId != null) {
			
			if (this.getRac() != null) {
				
				// Actions run before the stage results are filled, so reloading here makes values
				// such as estado show the outcome; after a successful publication, for example,
				// the new state is displayed.
				if (this.handleActions()) {
					this.rac = getRelatorioCursoRules().getRAC(this.racId); 
				}
				
				String codeLectivo = this.getRac().getTableLectivo().getCodeLectivo();
				
				context.getStageResults().put("racId", this.racId);
				
				context.getStageResults().put("codeInstituicao", this.getRac().getTableInstituic() != null ? this.getRac().getTableInstituic().getCodeInstituic() : null);
				context.getStageResults().put("codeLectivo", codeLectivo);
				context.getStageResults().put("anoLectivoFormatado", SIGESStoredProcedures.getAnoLectivoDescription(codeLectivo));
				context.getStageResults().put("estado", this.getRac().getEstado());
				// The course name is looked up in the CSE courses dataset using the course code as
				// a string key; it is null when the RAC has no course.
				context.getStageResults().put("nomeCurso", this.getRac().getCursos() != null ? this.siges.getCSE().getCursosDataSet().get(this.getRac().getCursos().getCodeCurso().toString()).getNameCurso() : null);
				
				// Releasing the lock happens before the check below, so that check no longer sees
				// the old holder and execute goes on to give the lock to this user.
				if (invalidateLock != null && invalidateLock) {
					
					this.getRacFlow().invalidarLockRAC(this.getRac().getTableLectivo().getCodeLectivo(),
													   this.getRac().getTableInstituic() != null ?  this.getRac().getTableInstituic().getCodeInstituic() : null,
												   	   this.getFuncionarioUser().getCodeFuncionario(),
												   	   this.getRac().getCursos() != null ? this.rac.getCursos().getCodeCurso() : null);
				}
				
				// A non-null status means the lock belongs to someone else; the warning view is
				// returned and no lock is created for this user.
				if (this.getRacLockStatus() != null) {
					return viewAvisoracEmEdicao;
				}
				else {
					
					// The lock is keyed by school year, institution and course, the same key
					// getRacLockData uses, and carries the user code, session id and full name;
					// createOrUpdateLocker lets repeated requests from the same editor refresh it.
					RACLockerData lockerData = new RACLockerData(this.getRac().getTableLectivo().getCodeLectivo(),
																 this.getRac().getTableInstituic() != null ? this.getRac().getTableInstituic().getCodeInstituic() : null,
															     this.getFuncionarioUser().getCodeFuncionario(),
															     this.context.getSession().getSessionID(),
															     this.getFuncionarioUser().getIndividuo().getNameCompleto(),
															     this.rac.getCursos() != null ? this.rac.getCursos().getCodeCurso() : null);
					
					RACLockerPool.createOrUpdateLocker(lockerData);
				}
			}
			else {
				// An unknown racId only adds an error message; the edit view is still returned.
				this.context.addResultMessage("error", this.messages.get("fichaInexistenteTitle"), this.messages.get("fichaInexistente"));
			}
		}
		
		return viewEdicaorac;
	}
	
	public Boolean getCanAtualizar() throws Exception {
		
		if (canAtualizar == null) {
			canAtualizar = getRelatorioCursoRules().canAtualizarConteudoDinamico(getFuncionarioUser(), getRac());
		}
		
		return canAtualizar;
	}
	
	public Boolean getCanEditar() throws Exception {
		
		if (canEditar == null) {
			canEditar = getRelatorioCursoRules().canEditarRAC(getFuncionarioUser(), getRac());
		}
		
		return canEditar;
	}
	
	public Boolean getCanFinalizar() throws Exception {
		
		if (canFinalizar == null) {
			// The rule returns a result object, and only its isSuccess flag is kept in the cache.
			canFinalizar = getRelatorioCursoRules().canFinalizar(getFuncionarioUser(), getRac()).isSuccess();
		}
		
		return canFinalizar;
	}

	
	public Boolean getCanInvalidarRAC() throws Exception {

		if (canInvalidarRAC == null) {
			canInvalidarRAC = getRelatorioCursoRules().canInvalidarRAC(getFuncionarioUser(), getRac()).isSuccess();
		}
		
		return canInvalidarRAC;
	}
	
	public Boolean getCanPublicar() throws Exception {
		
		if (canPublicar == null) {
			canPublicar = getRelatorioCursoRules().canPublicar(getFuncionarioUser(), getRac()).isSuccess();
		}
		
		return canPublicar;
	}
	
	/**
	 * Returns a primitive, so the cached Boolean is unboxed on return.
	 */
	public boolean getCanRemoverPublicacaoRAC() throws Exception {
		
		if (canRemoverPublicacaoRAC == null) {
			canRemoverPublicacaoRAC = getRelatorioCursoRules().canRemoverPublicacaoRAC(getFuncionarioUser(),getRac());
		}
		
		return canRemoverPublicacaoRAC;
	}
	
	public Boolean getCanRemoverRAC() throws Exception {
		
		if(canRemoverRAC==null){
			canRemoverRAC = getRelatorioCursoRules().canRemoverRAC(getFuncionarioUser(), getRac());
		}
		
		return canRemoverRAC;
	}
	
	/**
	 * Not cached: every call asks the rules again.
	 */
	public Boolean getCanUploadDocumentos() throws Exception {
		return getRelatorioCursoRules().canUploadDocumentos(getFuncionarioUser(), getRac());
	}
	
	public Boolean getHaveAccaoFinalizar() throws Exception {
		
		if (haveAccaoFinalizar == null) {
			haveAccaoFinalizar = getRelatorioCursoRules().haveAccaoFinalizar(getFuncionarioUser(), getRac());
		}
		
		return haveAccaoFinalizar;
	}
	
	public Boolean getHaveAccaoPublicar() throws Exception {
		
		if (haveAccaoPublicar == null) {
			haveAccaoPublicar = getRelatorioCursoRules().haveAccaoPublicar(getFuncionarioUser(), getRac());
		}
		
		return haveAccaoPublicar;
	}
	
	public Boolean getHaveAccaoValidar() throws Exception {
		
		if (haveAccaoValidar == null) {
			haveAccaoValidar = getRelatorioCursoRules().haveAccaoValidar(getFuncionarioUser(), getRac());
		}
		
		return haveAccaoValidar;
	}
	
	/**
	 * For racId 42 this yields "racId=42&invalidateLock=true".
	 */
	public String getInvalidateParameters() {

		return "racId=" + this.racId + "&invalidateLock=true";
	}

	public Boolean getMostraLegendaInqueritos() {
		return mostraLegendaInqueritos;
	}
	
	@OnDocument("previewrac")
	public IDocumentResponse getPreviewRac(IDIFContext ctx) throws Exception {
		
		// The response starts with an empty file name and the PDF content type.
		DocumentResponseGenericImpl response = new DocumentResponseGenericImpl("", "application/pdf");
		
		// The preview is generated for the current RAC, with the watermark shown or hidden
		// according to the RAC configuration, and the stage itself is passed to the generator.
		ByteArrayOutputStream outStream = this.getRelatorioCursoRules().gerarModelo(this.getRac(), RACConfiguration.getInstance().getMostrarMarcaAguaPreVisualizacao(), this);
		
		ByteArrayInputStream inputStream = new ByteArrayInputStream(outStream.toByteArray());
		
		response.setData(inputStream);
		
		// Inline disposition asks the browser to display the PDF rather than download it.
		response.getHeaders().put("Content-Disposition", "inline;filename=\"" + response.getFileName() + "\"");
		
		return response;
	}
	
	/**
	 * Looks up the lock only by school year, institution and course, so it returns whoever holds
	 * it regardless of user or session.
	 */
	public RACLockerData getRacLockData() {
		return RACLockerPool.getLockerData(this.rac.getTableLectivo().getCodeLectivo(),
										   this.rac.getTableInstituic() != null ? this.rac.getTableInstituic().getCodeInstituic() : null,
										   this.rac.getCursos() != null ? this.rac.getCursos().getCodeCurso() : null);
	}

	/**
	 * Se a RAC estiver a ser editada devolve a informação de tal
	 */
	public String getRacLockStatus() throws Exception {
		
		String result = null;
		
		// With no RAC loaded the result stays null, which execute reads as unlocked.
		if (this.rac != null) {
			result = RACLockerPool.validateLock(this.rac.getTableLectivo().getCodeLectivo(),
												this.rac.getTableInstituic() != null ? this.rac.getTableInstituic().getCodeInstituic() : null,
												this.getFuncionarioUser().getCodeFuncionario(),
												this.rac.getCursos() != null ? this.rac.getCursos().getCodeCurso() : null,
												this.context.getSession().getSessionID());
		}
		
		return result;
	}
	
	@Override
	public String getStageName() {
		// Yields "edicaorac".
		return EdicaoRAC.class.getSimpleName().toLowerCase();
	}
	
	/**
	 * Método que processa as acções efectuadas na RAC e que não impliquem mudança da view.
	 * 
	 * @return true se a RAC deve ser recarregada
	 */
	private boolean handleActions() {
		
		FlowActionResult<Boolean> result;
		
		// Set to true in every branch that runs, even when the action fails, so execute always
		// reloads the RAC after an attempted action.
		boolean refreshRac = false;
		
		if ((finalizar != null) && finalizar) {
			
			refreshRac = true;
			
			try {								
				result = this.getRacFlow().finalizarRAC(this.getFuncionarioUser(), this.rac, this);
				
				if (!result.getResult().equals(FlowActionResults.SUCCESS)) {
					String planoMelhoriaPorAprovar = null; 										// nota: refere-se a plano de melhoria por propor = "PLANO_MELHORIA_POR_PROPOR"
					String mandatory = "";
					String inqueritosInvalidos = "";
					String aguardaDados = "";
					// The exception message is searched for markers in a fixed order and only the
					// first match produces a message; a message without any known marker and
					// without "[" produces none.
					if (result.getException() != null) {
						String message = result.getException().getMessage();
						
						if (message.contains("AGUARDA_DADOS")){
							aguardaDados = messages.get("avisoAguardaDados");
						}else if (message.contains("PLANO_MELHORIA_POR_PROPOR")){
							planoMelhoriaPorAprovar = messages.get("planoMelhoriaPorPropor");
						}else if (message.contains("INQUERITOS_PENDENTES")){
							inqueritosInvalidos = messages.get("inqueritosPendentesImpedemFinalizacao");
						}else if (result.getException().getMessage().contains("[")) {
							String textoToFind = "canFinalizarObj: The condition rule was invalid";
							int index = message.indexOf(textoToFind);
							if (index >= 0) {
								mandatory =  message.substring(index + textoToFind.length(), message.length());
							}
						}
					}
					
					// When the extracted text contains "[null]", only the first part of the
					// description is shown, without the bold field list.
					if (StringUtils.isNotBlank(mandatory)) {
						this.context.addResultMessage("error", 
													  this.messages.get("finalizingRACRequiredFieldsTitle"), 
													  this.messages.get("finalizingRACRequiredFieldsDesc1") + (!mandatory.contains("[null]") ? "<b>" + mandatory + "</b> " + this.messages.get("publishingRACRequiredFieldsDesc2") : ""),
													  true,
													  true);
					}
					
					if (StringUtils.isNotBlank(planoMelhoriaPorAprovar)) {
						this.context.addResultMessage("error", this.messages.get("finalizingRACRequiredFieldsTitle"), planoMelhoriaPorAprovar, true, true);
					}
					if (StringUtils.isNotBlank(inqueritosInvalidos)) {
						this.context.addResultMessage("error", this.messages.get("finalizingRACRequiredFieldsTitle"), inqueritosInvalidos, true, true);
					}
					if (StringUtils.isNotBlank(aguardaDados)) {
						this.context.addResultMessage("error", this.messages.get("finalizingRACRequiredFieldsTitle"), aguardaDados, true, true);
					}
				} else {
					this.context.addResultMessage("info", this.messages.get("relatorioAvaliacaoCurso"), this.messages.get("racEmValidacaoSucesso"), true, true);
				}
			} catch (Exception e) {
				e.printStackTrace();
				this.context.addResultMessage("error", this.messages.get("finalizingRACFailureTitle"), this.messages.get("finalizingRACFailureDesc"), true, true);
			}
		} else if ((publicar != null) && publicar) {
			
			refreshRac = true;
			
			try {
				result = this.getRacFlow().publicarRAC(this.getFuncionarioUser(), this.rac, this);
				
				// A failed publication is explained through markers in the exception message;
				// success adds an info message.
				if (!result.getResult().equals(FlowActionResults.SUCCESS)) {	
					
					String warningMessage = "";
								
					if (result.getException() != null) {
						
						String message = result.getException().getMessage();
						
						if (message.contains("INQUERITOS_PENDENTES")) {
							warningMessage = messages.get("inqueritosPendentesImpedemPublicacao");
						} else if (message.contains("STATUS_INVALIDO")) {
							warningMessage = messages.get("publishingRACRequiredStatus");
						}
						else if (result.getException().getMessage().contains("[")) {
							// For "... [campoA, campoB]" the text after the first "[" is "campoA,
							// campoB]", and dropping the last character gives the field list
							// "campoA, campoB".
							String[] split = result.getException().getMessage().split("\\[");
							String mandatory = split[1].substring(0, split[1].length()-1);
							warningMessage = messages.get("publishingRACRequiredFieldsDesc1") + "<b>" + mandatory + "</b> " + messages.get("publishingRACRequiredFieldsDesc2");
						}
					}
					// Only a recognised marker produces an error message, so an unrecognised
					// failure adds nothing.
					if (StringUtils.isNotBlank(warningMessage)) {
						context.addResultMessage("error", messages.get("publishingRACRequiredFieldsTitle"), warningMessage, true, true);
					}
				} else {
					context.addResultMessage("info", messages.get("relatorioAvaliacaoCurso"), messages.get("racPublicadaSucesso"), true, true);
				}
			} catch (Exception e) {
				e.printStackTrace();
				context.addResultMessage("error", this.messages.get("publishingRACFailureTitle"), this.messages.get("publishingRACFailureDesc"), true, true);
			}
		} else if ((removerPublicacao != null) && removerPublicacao) {
			
			refreshRac = true;
			
			try {
				// Removing the publication has no result object: reaching the next line means
				// success and any exception means failure.
				this.getRacFlow().removerPublicacaoRAC(this.getFuncionarioUser(), this.rac);
				
				context.addResultMessage("info", this.messages.get("relatorioAvaliacaoCurso"), this.messages.get("racremoverPublicacaoSucesso"), true, true);
			} catch (Exception e) {
				e.printStackTrace();
				context.addResultMessage("error", this.messages.get("removeRACFailureTitle"), this.messages.get("removeRACFailureDesc"), true, true);
			}
		} else if ((validar != null) && validar) {
			
			refreshRac = true;
			
			try {
				result = this.getRacFlow().validarRAC(this.getFuncionarioUser(), this.rac, this, true);
				
				// Unlike the other branches, the markers here are checked independently, so one
				// failure can add several error messages.
				if (!result.getResult().equals(FlowActionResults.SUCCESS) && result.getException() != null) {
					
					String message = result.getException().getMessage();
					
					if (message.contains("INQUERITOS_PENDENTES")) {
						context.addResultMessage("error", this.messages.get("validaRACFailureTitle"), this.messages.get("inqueritosPendentesImpedemValidacao"), true, true);
					}
					if (message.contains("PLANO_MELHORIA_POR_APROVAR")) {
						context.addResultMessage("error", this.messages.get("validaRACFailureTitle"), this.messages.get("planoMelhoriaPorAprovar"), true, true);
					}
					if (message.contains("STATUS_INVALIDO")) {
						context.addResultMessage("error", this.messages.get("validaRACFailureTitle"), this.messages.get("validatingRACRequiredStatus"), true, true);
					}
				} else {
					context.addResultMessage("info", this.messages.get("relatorioAvaliacaoCurso"), this.messages.get("racValidadaSucesso"), true, true);
				}
			} catch (Exception e) {
				e.printStackTrace();
				context.addResultMessage("error", this.messages.get("validarRACFailureTitle"), this.messages.get("validarRACFailureDesc"), true, true);
			}
		} else if ((invalidar != null) && invalidar) {
			
			refreshRac = true;
			
			try {
				result = this.getRacFlow().invalidarRAC(this.getFuncionarioUser(), this.rac, razaoInvalidacao);
				
				// Markers are checked in order and only the first match adds a message.
				if (!result.getResult().equals(FlowActionResults.SUCCESS) && result.getException() != null) {
					String message = result.getException().getMessage();
					
					if (message.contains("INQUERITOS_PENDENTES")) {
						context.addResultMessage("error", this.messages.get("invalidaRACFailureTitle"), this.messages.get("inqueritosPendentesImpedemInValidacao"), true, true);
					} else if (message.contains("STATUS_INVALIDO")) {
						context.addResultMessage("error", this.messages.get("invalidaRACFailureTitle"), this.messages.get("invalidatingRACRequiredStatus"), true, true);
					}
					
				} else {
					context.addResultMessage("info", this.messages.get("relatorioAvaliacaoCurso"), this.messages.get("racInvalidadaSucesso"), true, true);
				}
			} catch (Exception e) {
				e.printStackTrace();
				context.addResultMessage("error", this.messages.get("invalidaRACFailureTitle"), this.messages.get("invalidaRACFailureDesc"), true, true);
			}
		} else if ((atualizar != null) && atualizar) {
			
			refreshRac = true;
			
			try {
				// No success message is added for an update; only a failure is reported, using the
				// three-argument form of addResultMessage.
				getRacFlow().atualizarConteudoDinamico(this.getFuncionarioUser(), this.rac, this);
			} catch (Exception e) {
				e.printStackTrace();
				context.addResultMessage("error", this.messages.get("atualizarRACFailureTitle"), this.messages.get("atualizarRACFailureDesc"));
			}
		}
		
		return refreshRac;
	}
	
	/**
	 * The only way the legend flag changes.
	 */
	public void setMostraLegendaInqueritos(Boolean mostraLegendaInqueritos) {
		this.mostraLegendaInqueritos = mostraLegendaInqueritos;
	}	
	

}
