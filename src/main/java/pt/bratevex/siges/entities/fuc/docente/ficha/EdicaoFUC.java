/*
 * Drives a lecturer's editing of one FUC record. execute loads the record by fucId, applies at
 * most one requested workflow action through FUCFlow, reloads the record and puts descriptive
 * values into the stage results. It then checks the edit lock: when FUCLockerPool reports a lock
 * status it returns the warning view, otherwise it creates or refreshes this session's locker and
 * returns the editing view. The public getters ask FichaRules for permissions lazily and cache
 * each answer in a field for the life of this stage instance.
 */
package pt.bratevex.siges.entities.fuc.docente.ficha;

import com.google.inject.Inject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import pt.bratevex.dif.dem.annotations.entities.StageDefinition;
import pt.bratevex.dif.dem.annotations.parameter.Parameter;
import pt.bratevex.dif.dem.annotations.siges.InjectSIGES;
import pt.bratevex.dif.dem.annotations.stage.Execute;
import pt.bratevex.dif.dem.annotations.stage.InjectMessages;
import pt.bratevex.dif.dem.annotations.stage.View;
import pt.bratevex.dif.dem.interfaces.IStageInstance;
import pt.bratevex.dif.dem.objects.ViewObject;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.dataset.JoinType;
import pt.bratevex.dif.model.dataset.Query;
import pt.bratevex.dif.rules.IRulesManager;
import pt.bratevex.dif.rules.objects.flow.FlowActionResult;
import pt.bratevex.dif.rules.objects.flow.FlowActionResults;
import pt.bratevex.siges.model.ISIGESInstance;
import pt.bratevex.siges.model.data.cse.Cursos;
import pt.bratevex.siges.model.data.cse.Ramos;
import pt.bratevex.siges.model.data.cse.TableDiscip;
import pt.bratevex.siges.model.data.fuc.Fuc;
import pt.bratevex.siges.model.data.siges.TablePeriodos;
import pt.bratevex.siges.model.rules.fuc.CategoriaArea;
import pt.bratevex.siges.model.rules.fuc.FUCCMSRules;
import pt.bratevex.siges.model.rules.fuc.FUCFlow;
import pt.bratevex.siges.model.rules.fuc.FichaRules;
import pt.bratevex.siges.model.rules.fuc.config.FUCConfiguration;
import pt.bratevex.siges.model.rules.fuc.locker.FUCLockerData;
import pt.bratevex.siges.model.rules.fuc.locker.FUCLockerPool;
import pt.bratevex.siges.model.storedprocs.SIGESStoredProcedures;
import pt.bratevex.siges.users.preferences.NetpaUserPreferencesException;
import pt.bratevex.siges.util.AbstractManutencaoUC;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.config.ConfigurationException;

/**
 * ProcessingStage que gere a criação, edição, publicação, etc das FUCs do docente
 */
@StageDefinition(name = "Conteúdos da FUC",
				 service = "ManutencaoFUCsService")
@View(target = "")
public class EdicaoFUC extends AbstractManutencaoUC {

	/**
	 * When true, execute drops the record's existing lock before checking the lock status, so the
	 * check that follows no longer sees that lock; getInvalidateParameters builds a request that
	 * sets this flag.
	 */
	@Parameter
	                public Boolean                      invalidateLock;
	/**
	 * Last flag in execute's action chain, so it is acted upon only when no earlier action flag is
	 * true.
	 */
	@Parameter                                          
	                protected Boolean                   atualizar;
	/*
	 * input parameters
	 */
	@Parameter                                          
	                protected Boolean                   finalizar;

	// outputs
	protected Fuc             fuc;

	/**
	 * Key of the record being edited; when null, execute only adds the category list and returns
	 * the editing view, and getCanEditar passes this id straight to canEditarFUC.
	 */
	@Parameter                
	                protected Long                      fucId;

	/**
	 * Invalidation action flag; its branch passes razaoInvalidacao unchanged to
	 * FUCFlow.invalidarFUC.
	 */
	@Parameter                
	                protected Boolean                   invalidar;
	                          
	/**
	 * Localized texts looked up by key for every result message and for the category descriptions.
	 */
	@InjectMessages           
	                protected Map<String, String>       messages;
	@Parameter                
	                protected Boolean                   publicar;
	@Parameter                
	                protected String                    razaoInvalidacao;
	@Parameter                
	                protected Boolean                   removerPublicacao;

	@Inject
	protected IRulesManager                             rulesManager;
	
	@InjectSIGES
	protected ISIGESInstance                            siges;
	                          
	@Parameter                
	                protected Boolean                   validar;

	// cached permission results
	Boolean                                    canAtualizar           = null;
	/**
	 * Permission caches: null means not yet asked; each getter fills its field on first call and
	 * returns that same value afterwards, so a change to the record later in the same instance is
	 * not reflected.
	 */
	Boolean                                    canEditarFUC           = null;
	Boolean                                    canFinalizar           = null;
	Boolean                                    canGravarAreaFUC       = null;
	Boolean                                    canGravarAulaPlaneadaFUC     = null;
	Boolean                                    canInvalidarFUC        = null;
	Boolean                                    canPublicar            = null;

	Boolean                                    canRemoverFUC          = null;
	
	Boolean                                    canRemoverPublicacaoFUC           = null;

	Boolean                                    canValidarFUC          = null;

	/**
	 * Same lazy caching, but these getters pass the fuc field directly rather than getFUC().
	 */
	Boolean                                           haveAccaoFinalizar     = null;
	Boolean                                           haveAccaoPublicar      = null;
	Boolean                                           haveAccaoValidar       = null;

	/**
	 * Returned by execute when getFucLockStatus gives a non-null status; no locker is created in
	 * that case.
	 */
	@View(target="fuc/docente/ficha/avisoFucEmEdicao.jsp")
	ViewObject                                        viewAvisoFucEmEdicao;
	
	/**
	 * Default view, returned when fucId is null, when no record is found, and after a successful
	 * lock update.
	 */
	@View(target="fuc/docente/ficha/edicaofuc.jsp")
	ViewObject                                        viewEdicaoFuc;

	// private rules
	private FUCCMSRules                               cmsRules;

	/**
	 * Assigned only by getFichaRules; the getCan* and getHaveAccao* getters read this field
	 * directly, so they need execute to have called getFichaRules first, which happens only when
	 * fucId is non-null.
	 */
	private FichaRules                                fichaRules;

	/**
	 * Created lazily by getFUCFlow for the "docentes" context and reused for every action in this
	 * instance.
	 */
	private FUCFlow                                   fucFlow;

	/**
	 * Steps run in a fixed order: action, reload, stage results, optional lock invalidation, lock
	 * check, locker update. The lock check must follow the assignment of this.fuc, because
	 * getFucLockStatus reads that field.
	 */
	@Execute
	protected ViewObject execute() throws DataSetException, Exception {

		// Added before the fucId check, so the category list is available even when no record is
		// loaded.
		context.addStageResult("categorias", CategoriaArea.getAllWithDescription(messages));
    	
		if (fucId != null) {

			Fuc fuc = getFichaRules().getFUC(fucId);

			if (fuc != null) {
				
				boolean refreshFuc = false;

				// Only the first true flag among finalizar, publicar, removerPublicacao, validar,
				// invalidar and atualizar is acted upon. Each branch marks the record for reload
				// and turns a thrown exception into a generic failure message.
				if ((finalizar != null) && finalizar) {

					refreshFuc = true;
					try {
						FlowActionResult<Boolean> result = getFUCFlow().finalizarFUC(getFuncionarioUser(), fuc, this);
						if (!result.getResult().equals(FlowActionResults.SUCCESS)) {
							String mandatory = "";
							// Required fields are the text after the rule marker; for example
							// "...canFinalizarObj: The condition rule was invalid [Objetivos]"
							// yields " [Objetivos]".
							if (result.getException() != null && result.getException().getMessage().contains("[")) {
								String message = result.getException().getMessage();
								String textoToFind = "canFinalizarObj: The condition rule was invalid";
								int index = message.indexOf(textoToFind);
								if (index >= 0) {
									mandatory = message.substring(index + textoToFind.length(), message.length());
								}
							} 
							// A non-success result whose exception lacks the marker leaves
							// mandatory blank, so no message is added for it.
							if (StringUtils.isNotBlank(mandatory))
								context.addResultMessage("error", messages.get("finalizingFUCRequiredFieldsTitle"),
									messages.get("finalizingFUCRequiredFieldsDesc1") + "<b>" + mandatory + "</b> " + messages.get("publishingFUCRequiredFieldsDesc2"), true);
						}
					}
					catch (Exception e) {
						e.printStackTrace();
						context.addResultMessage("error", messages.get("finalizingFUCFailureTitle"), messages.get("finalizingFUCFailureDesc"));
					}
				}
				else if ((publicar != null) && publicar) {

					refreshFuc = true;
					try {
						FlowActionResult<Boolean> result = getFUCFlow().publicarFUC(getFuncionarioUser(), fuc, this);
						if (!result.getResult().equals(FlowActionResults.SUCCESS)) {
							String mandatory = "";
							if (result.getException() != null && result.getException().getMessage().contains("[")) {
								// Takes the text after the first "[" and drops its last character;
								// for example "Campos [Objetivos, Bibliografia]" gives "Objetivos,
								// Bibliografia". Unlike finalizar, a message is added for every
								// non-success result, with an empty bold part when no "[" is
								// present.
								String[] split = result.getException().getMessage().split("\\[");
								mandatory = split[1].substring(0, split[1].length()-1);
							} 
							context.addResultMessage("error", messages.get("publishingFUCRequiredFieldsTitle"),
								messages.get("publishingFUCRequiredFieldsDesc1") + "<b>" + mandatory + "</b> " + messages.get("publishingFUCRequiredFieldsDesc2"), true);						}
					}
					catch (Exception e) {
						e.printStackTrace();
						context.addResultMessage("error", messages.get("publishingFUCFailureTitle"), messages.get("publishingFUCFailureDesc"));
					}
				}
				else if ((removerPublicacao != null) && removerPublicacao) {

					refreshFuc = true;
					try {
						getFUCFlow().removerPublicacaoFUC(getFuncionarioUser(), fuc);
					}
					catch (Exception e) {
						e.printStackTrace();
						context.addResultMessage("error", messages.get("removeFUCFailureTitle"), messages.get("removeFUCFailureDesc"));
					}
				}
				else if ((validar != null) && validar) {

					refreshFuc = true;
					try {
						getFUCFlow().validarFUC(getFuncionarioUser(), fuc, this);
					}
					catch (Exception e) {
						e.printStackTrace();
						context.addResultMessage("error", messages.get("validarFUCFailureTitle"), messages.get("validarFUCFailureDesc"));
					}
				}
				else if ((invalidar != null) && invalidar) {

					refreshFuc = true;
					try {
						getFUCFlow().invalidarFUC(getFuncionarioUser(), fuc, razaoInvalidacao);
					}
					catch (Exception e) {
						e.printStackTrace();
						context.addResultMessage("error", messages.get("invalidaFUCFailureTitle"), messages.get("invalidaFUCFailureDesc"));
					}
				}
				else if ((atualizar != null) && atualizar) {

					refreshFuc = true;
					try {
						getFUCFlow().atualizarConteudoDinamico(getFuncionarioUser(), fuc, this);
					}
					catch (Exception e) {
						e.printStackTrace();
						context.addResultMessage("error", messages.get("atualizarUCFailureTitle"), messages.get("atualizarFUCFailureDesc"));
					}
				}

				// The record is read again so that its state and related data reflect what the
				// flow action stored.
				if(refreshFuc){
					fuc = getFichaRules().getFUC(fucId);
				}

				// getTableDiscip and getTableLectivo are dereferenced without checks, so every
				// loaded record must have both.
				Long codeDiscip = fuc.getTableDiscip().getCodeDiscip();
				String codeLectivo = fuc.getTableLectivo().getCodeLectivo();
				Long codeCurso = null;

				if (fuc.getCursos() != null) {
					codeCurso = fuc.getCursos().getCodeCurso();
				}

				// Must be set before getFucLockStatus and the permission getters run, since they
				// read this field.
				this.fuc = fuc;
				context.getStageResults().put("fucId", fucId);
				// Holds null when the record has no institution.
				context.getStageResults().put("codeInstituicao",
						fuc.getTableInstituic() != null ? fuc.getTableInstituic().getCodeInstituic() : null);
				context.getStageResults().put("codeLectivo", codeLectivo);
				context.getStageResults().put("codeDiscip", codeDiscip);

				// The academic-year code is turned into its display text by a stored procedure.
				context.getStageResults().put("anoLectivoFormatado", SIGESStoredProcedures.getAnoLectivoDescription(codeLectivo));

				if(fuc.getTablePeriodos() != null) {
					// The period description is read from the SIGES periods data set by the
					// record's period code.
					context.getStageResults().put("descricaoPeriodo",  ((TablePeriodos) siges.getSIGES().getTablePeriodosDataSet().get(fuc.getTablePeriodos().getCodePeriodo())).getDescPeriodo());
				}

				// Formatted as description plus code; for code 123 this gives "<description>
				// [123]".
				context.getStageResults().put("descricaoDisciplina", 
						((TableDiscip) siges.getCSE()
						.getTableDiscipDataSet()
						.get(codeDiscip.toString()))
						.getDescDiscip()
						+ " [" + codeDiscip + "]");

				// codeCurso here comes only from the record's course; a branch, if present,
				// overwrites nomeCurso below.
				if (codeCurso != null) {
					context.getStageResults().put("nomeCurso", 
							((Cursos) siges.getCSE()
							.getCursosDataSet()
							.get(codeCurso.toString()))
							.getNameCurso()
							+ " [" + codeCurso + "]");
				}

				// When a branch is set, one query keyed on course, plan and branch codes joins
				// planos and cursos. nomeCurso is then replaced by the course reached through the
				// branch, and plan and branch names are added.
				if(fuc.getRamos() != null){
					Query<Ramos> query = siges.getCSE().getRamosDataSet().query();
					query.equals(Ramos.FK().id().CODECURSO(), fuc.getRamos().getId().getCodeCurso()+"");
					query.equals(Ramos.FK().id().CODEPLANO(), fuc.getRamos().getId().getCodePlano()+"");
					query.equals(Ramos.FK().id().CODERAMO(), fuc.getRamos().getId().getCodeRamo()+"");
					query.addJoin(Ramos.FK().planos(), JoinType.NORMAL);
					query.addJoin(Ramos.FK().planos().cursos(), JoinType.NORMAL);

					Ramos ramo = query.singleValue();

					context.getStageResults().put("nomeCurso", ramo.getPlanos().getCursos().getNameCurso() + " [" + fuc.getRamos().getId().getCodeCurso() +"]");
					context.getStageResults().put("nomePlano", ramo.getPlanos().getNamePlano() + " [" + fuc.getRamos().getId().getCodePlano() + "]");
					context.getStageResults().put("nomeRamo", ramo.getNameRamo() + " [" + fuc.getRamos().getId().getCodeRamo() + "]");
				}

				context.getStageResults().put("estado", fuc.getEstado());


				// Lock key: branch ids take precedence and reset codeCurso from the branch;
				// otherwise only the course is used. getFucLockData and getFucLockStatus derive
				// the key the same way, so all three must stay consistent or their lookups will
				// not match.
				Long  codePlano = null;
				Long  codeRamo = null;

				if (fuc.getRamos() != null) {
					codeCurso = fuc.getRamos().getId().getCodeCurso();
					codePlano = fuc.getRamos().getId().getCodePlano();
					codeRamo  = fuc.getRamos().getId().getCodeRamo();
				} else if (fuc.getCursos() != null) {
					codeCurso = fuc.getCursos().getCodeCurso();
				}

				String codePeriodo = null;

				if (fuc.getTablePeriodos() != null) {
					codePeriodo = fuc.getTablePeriodos().getCodePeriodo();
				}

				// Runs before the lock check, so a lock removed here does not send the user to the
				// warning view.
				if ((invalidateLock != null) && invalidateLock) {
					getFUCFlow().invalidarLockFUC(
							fuc.getTableLectivo().getCodeLectivo(),
							fuc.getTableInstituic() != null ? fuc.getTableInstituic().getCodeInstituic() : null,
							fuc.getTableDiscip().getCodeDiscip(),
							codeCurso,
							codePlano,
							codeRamo,
							codePeriodo,
							getFuncionarioUser().getCodeFuncionario()
							);
				}

				// A non-null status returns the warning view before any locker is created or
				// refreshed; the action chosen above has already run by then.
				if (this.getFucLockStatus() != null) {
					return viewAvisoFucEmEdicao;
				}


				// The locker stores the session id and the user's full name along with the key, so
				// later validateLockFuc calls can compare the user code and session.
				FUCLockerData lockerData = new FUCLockerData(
						fuc.getTableLectivo().getCodeLectivo(),
						fuc.getTableInstituic() != null ? fuc.getTableInstituic().getCodeInstituic() : null,
						fuc.getTableDiscip().getCodeDiscip(),
						getFuncionarioUser().getCodeFuncionario(),
						codeCurso,
						codePlano,
						codeRamo,
						codePeriodo,
						context.getSession().getSessionID(),
						getFuncionarioUser().getIndividuo().getNameCompleto()
						);				

				// Each request that gets past the lock check creates this session's locker or
				// refreshes it.
				FUCLockerPool.createOrUpdateLocker(lockerData);

			}
			else {

				// Missing record: an error message is added and execution falls through to the
				// editing view with no FUC results set.
				context.addResultMessage("error", messages.get("fichaInexistenteTitle"), messages.get("fichaInexistente"));
			}
		}

		return viewEdicaoFuc;
	}

	/**
	 * @return the canAtualizar
	 */
	public Boolean getCanAtualizar() throws NetpaUserPreferencesException, ConfigurationException {

		// Reads the fichaRules field directly, so it relies on execute having initialized it; the
		// answer is computed once.
		if (canAtualizar == null) {

			canAtualizar = fichaRules.canAtualizarConteudoDinamicoObj(getFuncionarioUser(), getFUC());
		}

		return canAtualizar;
	}

	/**
	 * @return the canEditar
	 */
	public Boolean getCanEditar() throws NetpaUserPreferencesException, ConfigurationException {

		// Decides from fucId rather than the loaded record, so it does not depend on this.fuc.
		if (canEditarFUC == null) {

			canEditarFUC = fichaRules.canEditarFUC(getFuncionarioUser(), fucId);
		}

		return canEditarFUC;
	}

	/**
	 * @return the canFinalizar
	 */
	public Boolean getCanFinalizar() throws NetpaUserPreferencesException, ConfigurationException {

		if (canFinalizar == null) {

			// canFinalizar returns a result object; only its isSuccess flag is cached.
			canFinalizar = fichaRules.canFinalizar(getFuncionarioUser(), getFUC()).isSuccess();
		}

		return canFinalizar;
	}
	
	/**
	 * Decides whether the area section may be saved for the loaded record, cached after the first
	 * call.
	 */
	public Boolean getCanGravarAreaFUC() throws NetpaUserPreferencesException, ConfigurationException {

		if (canGravarAreaFUC == null) {

			canGravarAreaFUC = fichaRules.canGravarAreaFUC(getFuncionarioUser(), getFUC());
		}

		return canGravarAreaFUC;
	}

	public Boolean getCanGravarAulaPlaneadaFUC() throws NetpaUserPreferencesException, ConfigurationException {

		if (canGravarAulaPlaneadaFUC == null) {

			canGravarAulaPlaneadaFUC = fichaRules.canGravarAulaPlaneadaFUC(getFuncionarioUser(), getFUC());
		}

		return canGravarAulaPlaneadaFUC;
	}
	
	/**
	 * @return the canInvalidarFUC
	 */
	public Boolean getCanInvalidarFUC() throws NetpaUserPreferencesException, ConfigurationException {

		if (canInvalidarFUC == null) {

			canInvalidarFUC = fichaRules.canInvalidarFUC(getFuncionarioUser(), getFUC());
		}

		return canInvalidarFUC;
	}

	/**
	 * @return the canPublicar
	 */
	public Boolean getCanPublicar() throws NetpaUserPreferencesException, ConfigurationException {

		if (canPublicar == null) {

			// Like canFinalizar, the rule's result object is reduced to its isSuccess flag.
			canPublicar = fichaRules.canPublicar(getFuncionarioUser(), getFUC()).isSuccess();
		}

		return canPublicar;
	}

	/**
	 * Obtem se o docente pode remover a FUC
	 * @throws NetpaUserPreferencesException
	 * @throws ConfigurationException
	 */
	public Boolean getCanRemoverFUC() throws NetpaUserPreferencesException, ConfigurationException {

		if (this.canRemoverFUC == null) {

			this.canRemoverFUC = fichaRules.canRemoverFUCObj(getFuncionarioUser(), getFUC());
		}

		return this.canRemoverFUC;
	}

	/**
	 * @return the canRemoverPublicacaoFUC
	 */
	public boolean getCanRemoverPublicacaoFUC() throws NetpaUserPreferencesException, ConfigurationException {

		// Declared with a primitive return type, so the cached Boolean is unboxed on return.
		if (canRemoverPublicacaoFUC == null) {

			canRemoverPublicacaoFUC = fichaRules.canRemoverPublicacaoFUC(getFuncionarioUser(), getFUC());
		}

		return canRemoverPublicacaoFUC;
	}
	
	/**
	 * Not cached: each call asks fichaRules again.
	 */
	public Boolean getCanUploadDocumentosFuc() throws NetpaUserPreferencesException, ConfigurationException {

		return fichaRules.canUploadDocumentosFUC(getFuncionarioUser(), getFUC());
	}

	/**
	 * @return the canValidarFUC
	 */
	public Boolean getCanValidarFUC() throws NetpaUserPreferencesException, ConfigurationException {

		if (canValidarFUC == null) {

			canValidarFUC = fichaRules.canValidarFUC(getFuncionarioUser(), getFUC());
		}

		return canValidarFUC;
	}

	/**
	 * Obtains FUCCMSRules from the rules manager on first use and keeps it for this instance.
	 */
	protected FUCCMSRules getCmsRules() throws Exception {

		if (cmsRules == null) {

			cmsRules = rulesManager.getRuleGroupInstance(FUCCMSRules.class);
		}

		return cmsRules;
	}

	/**
	 * Not cached; reflects the current configuration on each call.
	 */
	public Boolean getDocentePodeEditarModelo() throws ConfigurationException {

		return fichaRules.canEditarModelo();
	}

	public Fuc getFUC() {

		return fuc;
	}

	/**
	 * Created on first use with the same "docentes" context as getFichaRules and reused
	 * afterwards.
	 */
	protected FUCFlow getFUCFlow() throws Exception {

		if (fucFlow == null) {
			
			fucFlow = FUCFlow.getInstance(siges, "docentes");
		}

		return fucFlow;
	}

	/**
	 * Only execute calls this initializer; the other getters rely on the field it sets.
	 */
	protected FichaRules getFichaRules() throws Exception {

		if (fichaRules == null) {
			
			fichaRules = FichaRules.getInstance(siges, "docentes");
		}

		return fichaRules;
	}

	/**
	 * Read-only lookup of the current locker under the same key as execute; fuc is dereferenced
	 * without a check, so it must already be loaded.
	 */
	public FUCLockerData getFucLockData() throws ConfigurationException {
		Long    codeCurso = null;
		Long  codePlano = null;
		Long  codeRamo = null;

		if (fuc.getRamos() != null) {
			codeCurso = fuc.getRamos().getId().getCodeCurso();
			codePlano = fuc.getRamos().getId().getCodePlano();
			codeRamo  = fuc.getRamos().getId().getCodeRamo();
		} else if (fuc.getCursos() != null) {
			codeCurso = fuc.getCursos().getCodeCurso();
		}

		String codePeriodo = null;

		if (fuc.getTablePeriodos() != null) {
			codePeriodo = fuc.getTablePeriodos().getCodePeriodo();
		}

		return FUCLockerPool.getLockerData(
				fuc.getTableLectivo().getCodeLectivo(),
				fuc.getTableInstituic() != null ? fuc.getTableInstituic().getCodeInstituic() : null,
				fuc.getTableDiscip().getCodeDiscip(),
				codeCurso,
				codePlano,
				codeRamo,
				codePeriodo);
	}

	/**
	 * Returns null when no record is loaded; otherwise passes the user code and session id, so
	 * FUCLockerPool can report a lock that belongs to someone else.
	 */
	public String getFucLockStatus() throws Exception {

		String result = null;

		if (fuc != null) {

			Long    codeCurso = null;
			Long  codePlano = null;
			Long  codeRamo = null;

			if (fuc.getRamos() != null) {
				codeCurso = fuc.getRamos().getId().getCodeCurso();
				codePlano = fuc.getRamos().getId().getCodePlano();
				codeRamo  = fuc.getRamos().getId().getCodeRamo();
			} else if (fuc.getCursos() != null) {
				codeCurso = fuc.getCursos().getCodeCurso();
			}

			String codePeriodo = null;

			if (fuc.getTablePeriodos() != null) {
				codePeriodo = fuc.getTablePeriodos().getCodePeriodo();
			}

			// Institution is passed as null when absent, matching the key used when the locker was
			// created.
			result = FUCLockerPool.validateLockFuc(
					fuc.getTableLectivo().getCodeLectivo(),
					fuc.getTableInstituic() != null ? fuc.getTableInstituic().getCodeInstituic() : null,
					fuc.getTableDiscip().getCodeDiscip(),
					codeCurso,
					codePlano,
					codeRamo,
					codePeriodo,
					getFuncionarioUser().getCodeFuncionario(),
					context.getSession().getSessionID());
		}

		return result;
	}

	/**
	 * @return the haveAccaoFinalizar
	 */
	public Boolean getHaveAccaoFinalizar() throws NetpaUserPreferencesException, ConfigurationException {

		if (haveAccaoFinalizar == null) {

			// Passes the fuc field, so the result depends on execute having loaded it first.
			haveAccaoFinalizar = fichaRules.haveAccaoFinalizar(getFuncionarioUser(), fuc);
		}

		return haveAccaoFinalizar;
	}

	/**
	 * @return the haveAccaoPublicar
	 */
	public Boolean getHaveAccaoPublicar() throws NetpaUserPreferencesException, ConfigurationException {

		if (haveAccaoPublicar == null) {

			haveAccaoPublicar = fichaRules.haveAccaoPublicar(getFuncionarioUser(), fuc);
		}

		return haveAccaoPublicar;
	}

	/**
	 * @return the haveAccaoValidar
	 */
	public Boolean getHaveAccaoValidar() throws NetpaUserPreferencesException, ConfigurationException {

		if (haveAccaoValidar == null) {

			haveAccaoValidar = fichaRules.haveAccaoValidar(getFuncionarioUser(), fuc);
		}

		return haveAccaoValidar;
	}
	
	/**
	 * Builds the request that re-enters this stage with lock invalidation; for fucId 42 it gives
	 * "fucId=42&invalidateLock=true", and a null id is written as "null".
	 */
	public String getInvalidateParameters() {
		return "fucId=" + fucId + "&invalidateLock=true";
	}

	/**
	 * Always returns "edicaofuc", the lower-cased simple class name.
	 */
	public String getStageName() {
		return EdicaoFUC.class.getSimpleName().toLowerCase();
	}

	public String getWaterMarkURIEncoded() throws ConfigurationException, UnsupportedEncodingException {
		// A non-empty watermark text is URL-encoded as UTF-8, so "Texto interno" becomes
		// "Texto+interno"; null or empty text is returned unchanged.
		String result = FUCConfiguration.getInstance().getTextoMarcaAgua();
		if (StringUtils.isNotEmpty(result)) {
			result = URLEncoder.encode(result, "UTF-8");
		}
		
		return result;
	}
	
}
