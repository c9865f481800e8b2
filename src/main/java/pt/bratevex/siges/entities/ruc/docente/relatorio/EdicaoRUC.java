/*
 * Serves the edit page for one RUC record chosen by rucId. Each request first runs at most one
 * workflow action (finalize, publish, remove publication, validate, invalidate or refresh
 * content), reloads the record if an action flag was set, and then puts display values into the
 * stage results. It next checks an in-memory edit lock in RUCLockerPool and takes or renews it for
 * the current user and session. Last, it reads per-user survey status from ComQuest. The
 * permission getters ask the relatorio rules once per stage instance and cache the answer for the
 * JSP, and getSurveysHTML builds the survey block as raw HTML.
 */
package pt.bratevex.siges.entities.ruc.docente.relatorio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pt.bratevex.comquest.business.implementations.siges.ComQuestSIGESAPI;
import pt.bratevex.comquest.business.rules.PendingSurvey;
import pt.bratevex.comquest.business.rules.PendingSurveyStatus;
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
import pt.bratevex.dif.model.dataset.JoinType;
import pt.bratevex.dif.model.dataset.Query;
import pt.bratevex.dif.presentation.documents.DocumentResponseGenericImpl;
import pt.bratevex.dif.presentation.documents.IDocumentResponse;
import pt.bratevex.dif.presentation.views.jsp.taglibs.TagLibUtils;
import pt.bratevex.dif.rules.objects.flow.FlowActionResult;
import pt.bratevex.dif.rules.objects.flow.FlowActionResults;
import pt.bratevex.siges.entities.config.NetpaComQuestIntegrationConfiguration;
import pt.bratevex.siges.model.data.cse.Cursos;
import pt.bratevex.siges.model.data.cse.Ramos;
import pt.bratevex.siges.model.data.cse.TableDiscip;
import pt.bratevex.siges.model.data.ruc.SurveysConfiguracao;
import pt.bratevex.siges.model.data.siges.TablePeriodos;
import pt.bratevex.siges.model.rules.fuc.CategoriaArea;
import pt.bratevex.siges.model.rules.ruc.config.RUCConfiguration;
import pt.bratevex.siges.model.rules.ruc.locker.RUCLockerData;
import pt.bratevex.siges.model.rules.ruc.locker.RUCLockerPool;
import pt.bratevex.siges.model.storedprocs.SIGESStoredProcedures;
import pt.bratevex.utils.common.StringUtils;

/**
 * The class-level view target is empty, so every view actually shown is picked by execute from the
 * two ViewObject fields below.
 */
@StageDefinition(name = "Gestão da RUC", service = "ManutencaoRUCsService")
@View(target = "")
@Callback
public class EdicaoRUC extends AbstractManutencaoRUC {

	/**
	 * When true, execute releases the lock for this record's key before checking lock status, so
	 * the same request can then take the lock; getInvalidateParameters builds the query string
	 * that sets it.
	 */
	@Parameter
	public Boolean invalidateLock;
	/**
	 * handleActions tests these action flags in a fixed order (finalizar, publicar,
	 * removerPublicacao, validar, invalidar, atualizar), and only the first one set to true runs
	 * in a request.
	 */
	@Parameter
	protected Boolean atualizar;
	@Parameter
	protected Boolean finalizar;
	/**
	 * Passed through to finalizarRUC and publicarRUC; validarRUC ignores it and always receives
	 * true.
	 */
	@Parameter
	protected Boolean anexarFuc;
	@Parameter
	protected Boolean invalidar;
	@Parameter
	protected Boolean publicar;
	/**
	 * Only read by the invalidar action, which passes it to invalidarRUC.
	 */
	@Parameter
	protected String razaoInvalidacao;
	@Parameter
	protected Boolean removerPublicacao;
	@Parameter
	protected Boolean validar;

	/**
	 * Cached permission answers; null means the rules have not been asked yet, and each getter
	 * fills its field on first call and reuses it for the rest of this stage instance.
	 */
	Boolean       canAtualizar              = null;
	Boolean       canEditar;
	Boolean       canFinalizar              = null;
	Boolean       canGravarAreaRUC          = null;
	Boolean       canGravarAulaPlaneadaRUC  = null;
	Boolean       canInvalidarRUC           = null;
	Boolean       canPublicar               = null;
	Boolean       canRemoverPublicacaoRUC   = null;
	Boolean       canRemoverRUC             = null;
	Boolean       haveAccaoFinalizar        = null;
	Boolean       haveAccaoPublicar         = null;
	Boolean       haveAccaoValidar          = null;

	/**
	 * Returned instead of the edit view when getRucLockStatus reports a lock status, so the user
	 * gets a warning and no lock is taken.
	 */
	@View( target = "ruc/docente/relatorio/avisoRucEmEdicao.jsp")
	ViewObject viewAvisorucEmEdicao;
	@View( target = "ruc/docente/relatorio/edicaoruc.jsp")
	ViewObject viewEdicaoruc;

	/**
	 * Cached like the can* fields: null until the matching getter first asks the rules.
	 */
	private Boolean haveAccaoClassificaUC;
	private Boolean haveAccaoEditarPlanoMelhoria;
	private Boolean haveAccaoProporPlanoMelhoria;
	private Boolean mostraLegendaInqueritos = false;   //Para controlar se mostra a legenda das causas dos inqueritos em pendente , para saber se mostra ou não (1),(2),(3) na situação do inqueritos

	@Execute
	protected ViewObject execute() throws DataSetException, Exception {
		// Categories are added before any rucId check, so they reach the edit view, the lock
		// warning view and the missing-record error alike.
		context.addStageResult("categorias", CategoriaArea.getAllWithDescription(stageMessages));
		
		// Without a rucId nothing is loaded, no lock is taken, and the edit view renders with only
		// the categories.
		if (this.rucId != null) {
			if (getRuc() != null) {

				// handleActions returns true whenever an action flag was set, even if the action
				// failed, so the record is read again and every value below reflects the state
				// after the action.
				if (handleActions())
					ruc = getRelatorioRules().getRUC(rucId);

				Long codeDiscip = getRuc().getTableDiscip().getCodeDiscip();
				String codeLectivo = getRuc().getTableLectivo().getCodeLectivo();

				context.getStageResults().put("rucId", rucId);
				context.getStageResults().put("codeInstituicao", getRuc().getTableInstituic() != null ? getRuc().getTableInstituic().getCodeInstituic() : null);
				context.getStageResults().put("codeLectivo", codeLectivo);
				// The period description is looked up by the record's period code, which is why
				// getTablePeriodos must be present on every record shown here.
				context.getStageResults().put("descricaoPeriodo", siges.getSIGES().getTablePeriodosDataSet().get(getRuc().getTablePeriodos().getCodePeriodo()).getDescPeriodo());
				context.getStageResults().put("codeDiscip", codeDiscip);
				context.getStageResults().put("anoLectivoFormatado", SIGESStoredProcedures.getAnoLectivoDescription(codeLectivo));
				// Display format is "description [code]", e.g. discipline 1234 named "Matemática"
				// gives "Matemática [1234]"; the same bracket format is used for course, plan and
				// branch.
				context.getStageResults().put("descricaoDisciplina", siges.getCSE().getTableDiscipDataSet().get(codeDiscip.toString()).getDescDiscip() + " [" + codeDiscip + "]");
				context.getStageResults().put("estado", getRuc().getEstado());
				if (ruc.getCursos() != null)
					context.getStageResults().put("nomeCurso", siges.getCSE().getCursosDataSet().get(getRuc().getCursos().getCodeCurso().toString()).getNameCurso() + " [" + getRuc().getCursos().getCodeCurso() + "]");
				// A branch link overwrites the nomeCurso set above with the course name reached
				// through the branch's plan, so the branch takes precedence when both are present.
				if (ruc.getRamos() != null) {
					// The three key parts are matched as strings, and the plan and course joins
					// make getPlanos().getCursos() usable on the single row returned.
					Query<Ramos> query = siges.getCSE().getRamosDataSet().query();
					query.equals(Ramos.FK().id().CODECURSO(), ruc.getRamos().getId().getCodeCurso() + "");
					query.equals(Ramos.FK().id().CODEPLANO(), ruc.getRamos().getId().getCodePlano() + "");
					query.equals(Ramos.FK().id().CODERAMO(), ruc.getRamos().getId().getCodeRamo() + "");
					query.addJoin(Ramos.FK().planos(), JoinType.NORMAL);
					query.addJoin(Ramos.FK().planos().cursos(), JoinType.NORMAL);
					Ramos ramo = query.singleValue();
					context.getStageResults().put("nomeCurso", ramo.getPlanos().getCursos().getNameCurso() + " [" + ruc.getRamos().getId().getCodeCurso() + "]");
					context.getStageResults().put("nomePlano", ramo.getPlanos().getNamePlano() + " [" + ruc.getRamos().getId().getCodePlano() + "]");
					context.getStageResults().put("nomeRamo", ramo.getNameRamo() + " [" + ruc.getRamos().getId().getCodeRamo() + "]");
				}

				// Runs before the lock check below, so forcing a takeover and then taking the lock
				// happen in the same request.
				if (invalidateLock != null && invalidateLock) {
					Long codeCurso = null;
					Long codePlano = null;
					Long codeRamo = null;

					// Lock key derivation: a branch supplies course, plan and branch codes;
					// otherwise a direct course supplies only the course code; otherwise all three
					// stay null. The same derivation appears in lock creation, getRucLockData and
					// getRucLockStatus, and all four must stay identical or they will address
					// different locks.
					if (ruc.getRamos() != null) {
						codeCurso = ruc.getRamos().getId().getCodeCurso();
						codePlano = ruc.getRamos().getId().getCodePlano();
						codeRamo = ruc.getRamos().getId().getCodeRamo();
					}
					else if (ruc.getCursos() != null) {
						codeCurso = ruc.getCursos().getCodeCurso();
					}

					getRucFlow().invalidarLockRUC(getRuc().getTableLectivo().getCodeLectivo(), getRuc().getTableInstituic() != null ? getRuc().getTableInstituic().getCodeInstituic() : null, getRuc().getTableDiscip().getCodeDiscip(), getFuncionarioUser().getCodeFuncionario(), codeCurso, codePlano, codeRamo, ruc.getTablePeriodos().getCodePeriodo());

				}

				// Any non-null status sends the user to the warning view and skips lock creation
				// and the survey lookup.
				if (getRucLockStatus() != null)
					return viewAvisorucEmEdicao;

				Long codeCurso = null;
				Long codePlano = null;
				Long codeRamo = null;

				if (getRuc().getRamos() != null) {
					codeCurso = getRuc().getRamos().getId().getCodeCurso();
					codePlano = getRuc().getRamos().getId().getCodePlano();
					codeRamo = getRuc().getRamos().getId().getCodeRamo();
				}
				else if (getRuc().getCursos() != null) {
					codeCurso = getRuc().getCursos().getCodeCurso();
				}

				// The lock data also carries the session id and the user's full name, unlike the
				// key used by getRucLockData.
				RUCLockerData lockerData = new RUCLockerData(getRuc().getTableLectivo().getCodeLectivo(), getRuc().getTableInstituic() != null ? getRuc().getTableInstituic().getCodeInstituic() : null, getRuc().getTableDiscip().getCodeDiscip(), getFuncionarioUser().getCodeFuncionario(), context.getSession().getSessionID(), getFuncionarioUser().getIndividuo().getNameCompleto(), codeCurso, codePlano, codeRamo, getRuc().getTablePeriodos().getCodePeriodo());

				// Reached on every render of the edit view that passes the lock check, so each
				// such request creates or refreshes the lock.
				RUCLockerPool.createOrUpdateLocker(lockerData);

				// Keyed by survey description, so two configurations with the same description
				// share one entry. Each entry starts as null and gets a status only when the user
				// has exactly one instance of that survey.
				Map<String, PendingSurveyStatus> listaInqueritosUnicos = new HashMap<String, PendingSurveyStatus>();

				List<SurveysConfiguracao> listaSurveysConfiguracao = getRelatorioRules().getConfiguracaoRules().getListaSurveysConfiguracaoRUC(ruc);
				
				for (SurveysConfiguracao surveysConfiguracao : listaSurveysConfiguracao)
				{
					listaInqueritosUnicos.put(surveysConfiguracao.getDescricao(), null);
					PendingSurveyStatus surveysRelatorioStatus;
				
					// The course code comes only from getCursos, not from the branch key, so a
					// record without a direct course passes null here.
					surveysRelatorioStatus = ComQuestSIGESAPI.getPendingSurveyInstances(surveysConfiguracao.getSurveyId(), funcionarioUser.getCodeFuncionario(), ruc.getTableDiscip().getCodeDiscip(), ruc.getCursos()==null? null : ruc.getCursos().getCodeCurso(), NetpaComQuestIntegrationConfiguration.getInstance().getComQuestURL());
				
					if(surveysRelatorioStatus.hasSurveysOfTheGivenUser())
					{
						// One survey with more than one instance for this user empties the whole
						// map and stops the loop. Example: with three configurations, if the
						// second has two instances, the view receives an empty map even though the
						// first had already been filled.
						if(surveysRelatorioStatus.getSurveysForTheGivenUser().size()!=1)
						{
							listaInqueritosUnicos.clear();
							break ;
						}
						
						listaInqueritosUnicos.put(surveysConfiguracao.getDescricao(), surveysRelatorioStatus);
					}
				}

				context.getStageResults().put("listaInqueritosUnicos", listaInqueritosUnicos);
			} else {
				// A rucId that resolves to no record still ends in the edit view, but with an
				// error message and no lock.
				context.addResultMessage("error", stageMessages.get("fichaInexistenteTitle"), stageMessages.get("fichaInexistente"));
			}
		}
		return viewEdicaoruc;

	}

	/**
	 * Like the other cached getters, it uses getRuc() when first called, so the JSP must call it
	 * after execute has set the record.
	 */
	public Boolean getCanAtualizar() throws Exception {
		if (this.canAtualizar == null) {
			this.canAtualizar = getRelatorioRules().canAtualizarConteudoDinamico(getFuncionarioUser(), getRuc());
		}
		return this.canAtualizar;
	}

	public Boolean getCanEditar() throws Exception {
		if (this.canEditar == null) {
			this.canEditar = getRelatorioRules().canEditarRUC(getFuncionarioUser(), getRuc());
		}
		return this.canEditar;
	}

	/**
	 * Only the success flag of the rules' result is kept; any failure detail is dropped.
	 */
	public Boolean getCanFinalizar() throws Exception {
		if (this.canFinalizar == null) {
			this.canFinalizar = getRelatorioRules().canFinalizar(getFuncionarioUser(), getRuc()).isSuccess();
		}
		return this.canFinalizar;
	}

	public Boolean getCanInvalidarRUC() throws Exception {
		if (this.canInvalidarRUC == null) {
			this.canInvalidarRUC = getRelatorioRules().canInvalidarRUC(getFuncionarioUser(), getRuc()).isSuccess();
		}
		return this.canInvalidarRUC;
	}

	public Boolean getCanPublicar() throws Exception {
		if (this.canPublicar == null) {
			this.canPublicar = getRelatorioRules().canPublicar(getFuncionarioUser(), getRuc()).isSuccess();
		}
		return this.canPublicar;
	}

	/**
	 * Returns a primitive boolean, so the cached Boolean is unboxed on every call.
	 */
	public boolean getCanRemoverPublicacaoRUC() throws Exception {
		if (this.canRemoverPublicacaoRUC == null) {
			this.canRemoverPublicacaoRUC = getRelatorioRules().canRemoverPublicacaoRUC(getFuncionarioUser(), getRuc());
		}
		return this.canRemoverPublicacaoRUC;
	}

	public Boolean getCanRemoverRUC() throws Exception {
		if (this.canRemoverRUC == null) {
			this.canRemoverRUC = getRelatorioRules().canRemoverRUC(getFuncionarioUser(), getRuc());
		}
		return this.canRemoverRUC;
	}

	/**
	 * Not cached: the rules are asked again on every call.
	 */
	public Boolean getCanUploadDocumentos() throws Exception {
		return getRelatorioRules().canUploadDocumentos(getFuncionarioUser(), getRuc());
	}

	/**
	 * True when at least one survey configuration applies to this record.
	 */
	public Boolean getHasSurveyConfigurations() throws DataSetException, Exception {
		return !getRelatorioRules().getConfiguracaoRules().getListaSurveysConfiguracaoRUC(ruc).isEmpty();
	}

	/**
	 * True if any one of the finalize, validate or publish survey checks fails, so a single
	 * blocking survey is enough.
	 */
	public Boolean getHasSurveysImpedemAccao() throws Exception {
		boolean hasPendingSurvey = !getRelatorioRules().hasSurveysPermiteFinalizacao(funcionarioUser, ruc)
				|| !getRelatorioRules().hasSurveysPermiteValidacao(funcionarioUser, ruc) || !getRelatorioRules().hasSurveysPermitePublicacao(funcionarioUser, ruc);
		return hasPendingSurvey;
	}

	public Boolean getHaveAccaoClassificarRUC() throws Exception {
		if (this.haveAccaoClassificaUC == null) {
			this.haveAccaoClassificaUC = getRelatorioRules().haveAccaoClassificarRUC(getFuncionarioUser(), getRuc());
		}
		return this.haveAccaoClassificaUC;
	}

	public Boolean getHaveAccaoEditarPlanoMelhoria() throws Exception {
		if (this.haveAccaoEditarPlanoMelhoria == null) {
			this.haveAccaoEditarPlanoMelhoria = getRelatorioRules().haveAccaoEditarPlanoMelhoria(getFuncionarioUser(), getRuc());
		}
		return this.haveAccaoEditarPlanoMelhoria;
	}

	public Boolean getHaveAccaoFinalizar() throws Exception {
		if (this.haveAccaoFinalizar == null) {
			this.haveAccaoFinalizar = getRelatorioRules().haveAccaoFinalizar(getFuncionarioUser(), getRuc());
		}
		return this.haveAccaoFinalizar;
	}

	public Boolean getHaveAccaoProporPlanoMelhoria() throws Exception {
		if (this.haveAccaoProporPlanoMelhoria == null) {
			this.haveAccaoProporPlanoMelhoria = getRelatorioRules().haveAccaoProporPlanoMelhoria(getFuncionarioUser(), getRuc());
		}
		return this.haveAccaoProporPlanoMelhoria;
	}

	public Boolean getHaveAccaoPublicar() throws Exception {
		if (this.haveAccaoPublicar == null) {
			this.haveAccaoPublicar = getRelatorioRules().haveAccaoPublicar(getFuncionarioUser(), getRuc());
		}
		return this.haveAccaoPublicar;
	}

	public Boolean getHaveAccaoValidar() throws Exception {
		if (this.haveAccaoValidar == null) {
			this.haveAccaoValidar = getRelatorioRules().haveAccaoValidar(getFuncionarioUser(), getRuc());
		}
		return this.haveAccaoValidar;
	}

	/**
	 * For rucId 42 this yields "rucId=42&invalidateLock=true".
	 */
	public String getInvalidateParameters() {
		return "rucId=" + rucId + "&invalidateLock=true";
	}

	public Boolean getMostraLegendaInqueritos() {
		return mostraLegendaInqueritos;
	}

	public void setMostraLegendaInqueritos(Boolean mostraLegendaInqueritos) {
		this.mostraLegendaInqueritos = mostraLegendaInqueritos;
	}

	/**
	 * True only when the record's flag is exactly "S".
	 */
	public Boolean getPermiteEscolherAnexarFuc() throws Exception {
		return (getRuc().getEscolherAnexarFuc() != null) && ("S".equals(getRuc().getEscolherAnexarFuc()));
	}

	/**
	 * Builds the preview as a PDF in memory and returns it with an inline Content-Disposition, so
	 * the browser shows it instead of saving it. The watermark flag comes from RUCConfiguration,
	 * and the stage passes itself to gerarModeloRuc.
	 */
	@OnDocument("previewruc")
	public IDocumentResponse getPreviewRuc(IDIFContext context) throws Exception {
		DocumentResponseGenericImpl response = new DocumentResponseGenericImpl("", "application/pdf");

		ByteArrayOutputStream outStream;
		outStream = getRelatorioRules().gerarModeloRuc(getRuc(), RUCConfiguration.getInstance().getMostrarMarcaAguaPreVisualizacao(), (IStageInstance) this); //this -> stageinstance

		ByteArrayInputStream inputStream = new ByteArrayInputStream( outStream.toByteArray() );
		response.setData( inputStream );
		response.getHeaders().put( "Content-Disposition", "inline;filename=\"" + response.getFileName() + "\"" );
		return response;
	}

	/**
	 * Looks up whoever holds the lock for this record's key. Unlike getRucLockStatus it uses
	 * neither user nor session, and it expects ruc to be set.
	 */
	public RUCLockerData getRucLockData() {

		Long codeCurso = null;
		Long codePlano = null;
		Long codeRamo = null;

		if (ruc.getRamos() != null) {
			codeCurso = ruc.getRamos().getId().getCodeCurso();
			codePlano = ruc.getRamos().getId().getCodePlano();
			codeRamo = ruc.getRamos().getId().getCodeRamo();
		}
		else if (ruc.getCursos() != null) {
			codeCurso = ruc.getCursos().getCodeCurso();
		}

		return RUCLockerPool.getLockerData(ruc.getTableLectivo().getCodeLectivo(), ruc.getTableInstituic() != null ? ruc.getTableInstituic().getCodeInstituic() : null, ruc.getTableDiscip().getCodeDiscip(), codeCurso, codePlano, codeRamo, ruc.getTablePeriodos().getCodePeriodo());

	}

	/**
	 * Returns null when no record is loaded; otherwise returns whatever validateLockRuc reports
	 * for this user and session on the record's lock key.
	 */
	public String getRucLockStatus() throws Exception {
		String result = null;

		if (ruc != null) {
			Long codeCurso = null;
			Long codePlano = null;
			Long codeRamo = null;

			if (ruc.getRamos() != null) {
				codeCurso = ruc.getRamos().getId().getCodeCurso();
				codePlano = ruc.getRamos().getId().getCodePlano();
				codeRamo = ruc.getRamos().getId().getCodeRamo();
			}
			else if (ruc.getCursos() != null) {
				codeCurso = ruc.getCursos().getCodeCurso();
			}

			result = RUCLockerPool.validateLockRuc(ruc.getTableLectivo().getCodeLectivo(), ruc.getTableInstituic() != null ? ruc.getTableInstituic().getCodeInstituic() : null, ruc.getTableDiscip().getCodeDiscip(), getFuncionarioUser().getCodeFuncionario(), codeCurso, codePlano, codeRamo, ruc.getTablePeriodos().getCodePeriodo(), context.getSession().getSessionID());
		}

		return result;
	}

	/**
	 * Yields "edicaoruc", the lower-cased simple class name.
	 */
	public String getStageName() {
		return EdicaoRUC.class.getSimpleName().toLowerCase();
	}

	/**
	 * Builds the survey list as an HTML definition list. As a side effect it sets
	 * mostraLegendaInqueritos, so getMostraLegendaInqueritos gives true only after this method has
	 * run in the same request.
	 */
	public String getSurveysHTML() throws DataSetException, Exception {
		String surveysHTML = "";
		List<SurveysConfiguracao> listaSurveysConfiguracao = getRelatorioRules().getConfiguracaoRules().getListaSurveysConfiguracaoRUC(ruc);

		surveysHTML += "<h3>" + stageMessages.get("inqueritosAssociados") + "</h3>\n";
		surveysHTML += "  <dl class=\"\">\n";

		for (SurveysConfiguracao surveysConfiguracao : listaSurveysConfiguracao)
		{
			// Configurations tied to a different period are skipped; those without a period are
			// shown for every period.
			if (surveysConfiguracao.getTablePeriodos() != null && !surveysConfiguracao.getTablePeriodos().getCodePeriodo().equals(ruc.getTablePeriodos().getCodePeriodo())){
				continue;
			}
				
			PendingSurveyStatus surveyStatus;
							
			surveyStatus = ComQuestSIGESAPI.getPendingSurveyInstances(surveysConfiguracao.getSurveyId(), funcionarioUser.getCodeFuncionario(), ruc.getTableDiscip().getCodeDiscip(), ruc.getCursos()==null? null : ruc.getCursos().getCodeCurso(), NetpaComQuestIntegrationConfiguration.getInstance().getComQuestURL());
			
			// The legend flag is raised only for a pending survey that gates at least one of
			// publish, validate or finalize, and it is never reset to false here.
			if (surveyStatus.isPending() && (surveysConfiguracao.getPublicar().equals("S") || surveysConfiguracao.getValidar().equals("S") || surveysConfiguracao.getFinalizar().equals("S"))) {
				this.mostraLegendaInqueritos = true; //Se estiver presente em algum configuração de inqueritos ligado ao ruc
			}
			
			// Shows pending over total, e.g. "2/5 |", followed by either the pending label with
			// superscripts (1) publish, (2) validate, (3) finalize for each gate set to "S", or
			// the concluded label.
			surveysHTML += "<dt class=\"\">" + surveysConfiguracao.getDescricao() + ":</dt><dd class=\"width75px rightPad10\"><span class=\"firstnumber\">" + surveyStatus.getTotalPendingInstances() + "</span><span class=\"secondnumber\">/" + surveyStatus.getTotalInstances() + " | </span>" + (surveyStatus.isPending() ? "</dd><dd class=\"redtext width150px rightPad20 alignLeft\">" + stageMessages.get("pendente")    + (surveysConfiguracao.getPublicar().equals("S") ? "<sup>(1)</sup>":"")  +        (surveysConfiguracao.getValidar().equals("S") ? "<sup>(2)</sup>":"")   + (surveysConfiguracao.getFinalizar().equals("S") ? "<sup>(3)</sup>":"")         : "</dd><dd class=\" width150px rightPad20 alignLeft\">" + stageMessages.get("concluido")) + "</dd>\n";
			
			if(surveyStatus.hasSurveysOfTheGivenUser()) {
				// A single instance gets a direct link in a new tab. Its label is the consult text
				// when the instance's response flag reads "Y", and the fill text otherwise.
				if(surveyStatus.getSurveysForTheGivenUser().size()==1){
					surveysHTML += "<dd class=\"width300px\">[ <a title=\"" + stageMessages.get("preencherInquerito") + "\" target=\"_blank\" href=\"" + surveyStatus.getSurveysForTheGivenUser().get(0).getFillURLNoAuthentication() + "\">"  + ("Y".equals(surveyStatus.getSurveysForTheGivenUser().get(0).getSurveyInstance().getIsValidResponse().toString())? stageMessages.get("consultarInquerito") : stageMessages.get("preencherInquerito")) + "</a>" + " ]</dd>\n";
				} else {
					// Several instances get a link that toggles a hidden div with id "div_" plus
					// the configuration id. The div holds a numbered list of instances, each with
					// its own consult or fill link.
					surveysHTML += "<dd class=\"width300px\">[ " + TagLibUtils.getLink("javascript:Ext.get('div_" + surveysConfiguracao.getId() + "').setVisibilityMode(Ext.Element.DISPLAY);Ext.get('" + "div_" + surveysConfiguracao.getId() +  "').toggle()", null, (surveyStatus.isPending() ? stageMessages.get("consultarInqueritos")  : stageMessages.get("preencherInqueritos")), (surveyStatus.isPending() ? stageMessages.get("consultarInqueritos") : stageMessages.get("preencherInqueritos")), null, null ) + " ]</dd>\n";
					  surveysHTML +=" <div class=\"marginbottom10\" id=\"div_" + surveysConfiguracao.getId() + "\" style=\"display:none;\" >";
					  int i =1;
					for (PendingSurvey pendingSurvey : surveyStatus.getSurveysForTheGivenUser()) {
						surveysHTML += "<p class=\"\">" + i++  + ". " + pendingSurvey.getSurveyInstance().getTitle() +  "<span> [ " + "<a title=\"" + ("Y".equals(pendingSurvey.getSurveyInstance().getIsValidResponse().toString()) ? stageMessages.get("consultarInquerito") : stageMessages.get("preencherInquerito")) + "\" target=\"_blank\" href=\"" + pendingSurvey.getFillURLNoAuthentication() + "\">" + ("Y".equals(pendingSurvey.getSurveyInstance().getIsValidResponse().toString()) ? stageMessages.get("consultarInquerito") : stageMessages.get("preencherInquerito")) + "</a>" + " ]</span></p>";
					}
					surveysHTML +="</div>\n";
				}
			}
			
		}
		surveysHTML += "</dl>\n";
		return surveysHTML; 
	}

	/**
	 * Runs the first action whose flag is true and returns true whenever any flag was set,
	 * whatever the outcome. Every exception is caught, printed and turned into an error message,
	 * so execute always continues.
	 */
	private boolean handleActions() {

		boolean refreshRuc = false;

		if (this.finalizar != null && this.finalizar) {
			refreshRuc = true;
			try {
				FlowActionResult<Boolean> result = getRucFlow().finalizarRUC(getFuncionarioUser(), ruc, (IStageInstance) this,anexarFuc);

				// On failure, known markers in the exception message pick the user-facing text,
				// checked in order, and only the first match is used.
				if (!result.getResult().equals(FlowActionResults.SUCCESS)) {
					String planoMelhoriaPorAprovar = null;
					String mandatory = "";
					String inqueritosInvalidos = "";
					String aguardaDados="";
					if (result.getException() != null) {

						String message = result.getException().getMessage();

						if (message.contains("AGUARDA_DADOS")) {
							aguardaDados = stageMessages.get("avisoAguardaDados");
						}
						else if (message.contains("PLANO_MELHORIA_POR_PROPOR")) {
							planoMelhoriaPorAprovar = stageMessages.get("planoMelhoriaPorPropor");
						}
						else if (message.contains("INQUERITOS_PENDENTES")) {
							inqueritosInvalidos = stageMessages.get("inqueritosPendentesImpedemFinalizacao");
						}
						else if (result.getException().getMessage().contains("[")) {
							String textoToFind = "canFinalizarObj: The condition rule was invalid";
							int index = message.indexOf(textoToFind);

							if (index >= 0) {
								mandatory = message.substring(index + textoToFind.length(), message.length());
							}
						}

					}

					if (StringUtils.isNotBlank(mandatory)) {
						// When the extracted field list contains "[null]", only the first part of
						// the description is shown, without the field list.
						context.addResultMessage("error", stageMessages.get("finalizingRUCRequiredFieldsTitle"), stageMessages.get("finalizingRUCRequiredFieldsDesc1") + (!mandatory.contains("[null]") ? "<b>" + mandatory + "</b> " + stageMessages.get("publishingRUCRequiredFieldsDesc2") : ""), true, true);
					}
					if (StringUtils.isNotBlank(planoMelhoriaPorAprovar)) {
						context.addResultMessage("error", stageMessages.get("finalizingRUCRequiredFieldsTitle"), planoMelhoriaPorAprovar, true, true);
					}

					if (StringUtils.isNotBlank(inqueritosInvalidos)) {
						context.addResultMessage("error", stageMessages.get("finalizingRUCRequiredFieldsTitle"), inqueritosInvalidos, true, true);
					}

					if (StringUtils.isNotBlank(aguardaDados)) {
						context.addResultMessage("error", stageMessages.get("finalizingRUCRequiredFieldsTitle"), aguardaDados, true, true);
					}
					

				}
				else {
					context.addResultMessage("info", stageMessages.get("relatorioUnidadeCurricular"), stageMessages.get("rucEmValidacaoSucesso"), true, true);
		
				}
			} catch (Exception e) {
				e.printStackTrace();
				context.addResultMessage("error", stageMessages.get("finalizingRUCFailureTitle"), stageMessages.get("finalizingRUCFailureDesc"), true, true);
			}
		} else if (this.publicar != null && this.publicar) {
			refreshRuc = true;
			try {
				FlowActionResult<Boolean> result = getRucFlow().publicarRUC(getFuncionarioUser(), ruc, (IStageInstance) this,anexarFuc);
				if (!result.getResult().equals(FlowActionResults.SUCCESS)) {
					String warningMessage = "";
					if (result.getException() != null) {
						String message = result.getException().getMessage();
						if (message.contains("INQUERITOS_PENDENTES")) {
							warningMessage = stageMessages.get("inqueritosPendentesImpedemPublicacao");
						}
						else if (message.contains("STATUS_INVALIDO")) {
							warningMessage = stageMessages.get("publishingRUCRequiredStatus");
						}
						else if (result.getException().getMessage().contains("[")) {
							// Takes the text after the first '[' and drops its last character,
							// e.g. "Missing [Objetivos, Bibliografia]" gives "Objetivos,
							// Bibliografia". With a later '[' only the second segment is used.
							String[] split = result.getException().getMessage().split("\\[");
							String mandatory = split[1].substring(0, split[1].length() - 1);
							warningMessage = stageMessages.get("publishingRUCRequiredFieldsDesc1") + "<b>" + mandatory + "</b> " + stageMessages.get("publishingRUCRequiredFieldsDesc2");
						}
					}
					if (StringUtils.isNotBlank(warningMessage)) {
						context.addResultMessage("error", stageMessages.get("publishingRUCRequiredFieldsTitle"), warningMessage, true, true);
					}
				}
				else {
					context.addResultMessage("info", stageMessages.get("relatorioUnidadeCurricular"), stageMessages.get("rucPublicadaSucesso"), true, true);
				}
			} catch (Exception e) {
				e.printStackTrace();
				context.addResultMessage("error", stageMessages.get("publishingRUCFailureTitle"), stageMessages.get("publishingRUCFailureDesc"), true, true);
			}
		} else if (this.removerPublicacao != null && this.removerPublicacao) {
			refreshRuc = true;
			try {
				getRucFlow().removerPublicacaoRUC(getFuncionarioUser(), ruc);
				context.addResultMessage("info", stageMessages.get("relatorioUnidadeCurricular"), stageMessages.get("rucremoverPublicacaoSucesso"), true, true);
			} catch (Exception e) {
				e.printStackTrace();
				context.addResultMessage("error", stageMessages.get("removeRUCFailureTitle"), stageMessages.get("removeRUCFailureDesc"), true, true);
			}
		} else if (this.validar != null && this.validar) {
			refreshRuc = true;
			try {
				FlowActionResult<Boolean> result = getRucFlow().validarRUC(getFuncionarioUser(), ruc, (IStageInstance) this,true);
				// Here the markers are checked independently, so one failure can add several error
				// messages.
				if (!result.getResult().equals(FlowActionResults.SUCCESS) && result.getException() != null) {
					String message = result.getException().getMessage();
					if (message.contains("INQUERITOS_PENDENTES")) {
						context.addResultMessage("error", stageMessages.get("validaRUCFailureTitle"), stageMessages.get("inqueritosPendentesImpedemValidacao"), true, true);
					}
					if (message.contains("PLANO_MELHORIA_POR_APROVAR")) {
						context.addResultMessage("error", stageMessages.get("validaRUCFailureTitle"), stageMessages.get("planoMelhoriaPorAprovar"), true, true);
					}
					if (message.contains("STATUS_INVALIDO")) {
						context.addResultMessage("error", stageMessages.get("validaRUCFailureTitle"), stageMessages.get("validatingRUCRequiredStatus"), true, true);
					}
				}
				else {
					context.addResultMessage("info", stageMessages.get("relatorioUnidadeCurricular"), stageMessages.get("rucValidadaSucesso"), true, true);
				}
			} catch (Exception e) {
				e.printStackTrace();
				context.addResultMessage("error", stageMessages.get("validarRUCFailureTitle"), stageMessages.get("validarRUCFailureDesc"), true, true);
			}
		} else if (this.invalidar != null && this.invalidar) {
			refreshRuc = true;
			try {
				// The reason typed by the user goes to the flow unchanged.
				FlowActionResult<Boolean> result = getRucFlow().invalidarRUC(getFuncionarioUser(), ruc, this.razaoInvalidacao);
				if (!result.getResult().equals(FlowActionResults.SUCCESS) && result.getException() != null) {
					String message = result.getException().getMessage();
					if (message.contains("INQUERITOS_PENDENTES")) {
						context.addResultMessage("error", stageMessages.get("invalidaRUCFailureTitle"), stageMessages.get("inqueritosPendentesImpedemInValidacao"), true, true);
					} else if (message.contains("STATUS_INVALIDO")) {
						context.addResultMessage("error", stageMessages.get("invalidaRUCFailureTitle"), stageMessages.get("invalidatingRUCRequiredStatus"), true, true);
					}
				}
				else {
					context.addResultMessage("info", stageMessages.get("relatorioUnidadeCurricular"), stageMessages.get("rucInvalidadaSucesso"), true, true);
				}
			} catch (Exception e) {
				e.printStackTrace();
				context.addResultMessage("error", stageMessages.get("invalidaRUCFailureTitle"), stageMessages.get("invalidaRUCFailureDesc"), true, true);
			}
		} else if (this.atualizar != null && this.atualizar) {
			refreshRuc = true;
			try {
				// A successful refresh adds no message; only a failure is reported.
				getRucFlow().atualizarConteudoDinamico(getFuncionarioUser(), ruc, (IStageInstance) this);
			} catch (Exception e) {
				e.printStackTrace();

				context.addResultMessage("error", stageMessages.get("atualizarRUCFailureTitle"), stageMessages.get("atualizarRUCFailureDesc"));
			}

		}
		return refreshRuc;
	}

}
