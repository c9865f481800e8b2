/*
 * Backs a form stage (classificacaoForm) that reads and writes a Ruc's classification together
 * with the free-text report areas attached to its report instance: positive and negative flags,
 * improvement plan, required resources and the plan's evaluation. On display, execute calls
 * refreshData, which loads those areas into the form fields and puts summary values into the stage
 * results for the JSP. On submit, validarDados adds errors first; submitClassificacaoForm then
 * uses the same fields to delete, insert or update areas, stores their ids and the derived
 * classification on the Ruc, and may run one flow action chosen by submitAction. The submission
 * runs inside a DIF repository transaction and a SIGES transaction, and the stage finishes by
 * calling refreshData again.
 */
package pt.bratevex.siges.entities.ruc.docente.relatorio;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.math.NumberUtils;

import pt.bratevex.dif.dem.annotations.entities.StageDefinition;
import pt.bratevex.dif.dem.annotations.parameter.InjectParameterErrors;
import pt.bratevex.dif.dem.annotations.parameter.Parameter;
import pt.bratevex.dif.dem.annotations.parameter.Rule;
import pt.bratevex.dif.dem.annotations.presentation.OnSubmit;
import pt.bratevex.dif.dem.annotations.presentation.OnSubmitValidationLogic;
import pt.bratevex.dif.dem.annotations.stage.Execute;
import pt.bratevex.dif.dem.annotations.stage.View;
import pt.bratevex.dif.dem.interfaces.IStageInstance;
import pt.bratevex.dif.dem.managers.impl.model.DIFRepositoryFactory;
import pt.bratevex.dif.dem.managers.impl.model.IReportManagerService;
import pt.bratevex.dif.dem.managers.impl.model.data.ReportInstance;
import pt.bratevex.dif.dem.managers.impl.model.data.ReportInstanceArea;
import pt.bratevex.dif.dem.objects.parameters.errors.ParameterError;
import pt.bratevex.dif.dem.objects.parameters.errors.ParameterErrorType;
import pt.bratevex.dif.dem.objects.parameters.errors.ParameterErrors;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.dataset.Query;
import pt.bratevex.dif.presentation.views.jsp.taglibs.objects.beans.Option;
import pt.bratevex.dif.reporting.engine.ReportTemplateManager;
import pt.bratevex.dif.reporting.engine.types.AreaType;
import pt.bratevex.dif.rules.objects.flow.FlowActionResult;
import pt.bratevex.dif.rules.objects.flow.FlowActionResults;
import pt.bratevex.siges.model.SIGESFactory;
import pt.bratevex.siges.model.data.ruc.Ruc;
import pt.bratevex.siges.model.data.siges.TablePeriodos;
import pt.bratevex.siges.model.rules.ruc.SituacaoRUC;
import pt.bratevex.siges.model.storedprocs.SIGESStoredProcedures;
import pt.bratevex.siges.users.preferences.NetpaUserPreferencesException;
import pt.bratevex.utils.common.CollectionUtils;
import pt.bratevex.utils.common.StringUtils;

/**
 * Classificação da UC
 */
@StageDefinition(name = "Classificação da UC", service = "ManutencaoRUCsService")
@View(target = "ruc/docente/relatorio/classificacaoUC.jsp")
public class ClassificacaoUC extends AbstractManutencaoRUC {

    /**
     * Text of the evaluation of the previous improvement plan. validarDados requires it when a
     * previous Ruc exists. It is saved only when getCanAvaliarPlanoMelhoria allows it and the text
     * is not blank.
     */
    @Parameter(linkToForm = "classificacaoForm")
    protected String       avaliacaoPlanoMelhoria;
    /**
     * Text of the improvement plan. It is saved together with descricaoRecursosNecessarios, and
     * only when the negative flag is S or the automatic classification is N.
     */
    @Parameter(linkToForm = "classificacaoForm")
    protected String       descricaoPlanoMelhoria;
    @Parameter(linkToForm = "classificacaoForm")
    protected String       descricaoRecursosNecessarios;
    /**
     * Negative situation text, stored in the area whose id is getSitRelNegativaAreaId. It is
     * declared required, and its rule is carried on sinalizacaoNegativa.
     */
    @Parameter(linkToForm = "classificacaoForm", constraints = "required")
    protected String       descricaoSituacaoRelevanteNegativa;
    @Parameter(linkToForm = "classificacaoForm", constraints = "required")
    protected String       descricaoSituacaoRelevantePositiva;
    /**
     * Errors collected by the framework for the form. Both validarDados and
     * submitClassificacaoForm do nothing when it already holds errors, and validarDados adds to
     * it.
     */
    @InjectParameterErrors
    protected ParameterErrors  parameterErrors;
    /**
     * S or N, as offered by getSimNao. refreshData sets it from whether the negative area exists.
     * The dependent rule links it to descricaoSituacaoRelevanteNegativa on the value S, which is
     * the same value the submit handler tests before writing that area.
     */
    @Parameter(linkToForm = "classificacaoForm", constraints = "required")
    @Rule(ruleId = "dependent", parameters = "descricaoSituacaoRelevanteNegativa", value = "S")
    protected String       sinalizacaoNegativa;
    /**
     * Positive counterpart of sinalizacaoNegativa. It is tied to
     * descricaoSituacaoRelevantePositiva on S, and S here yields classification P unless the
     * negative side yields N.
     */
    @Parameter(linkToForm = "classificacaoForm", constraints = "required")
    @Rule(ruleId = "dependent", parameters = "descricaoSituacaoRelevantePositiva", value = "S")
    protected String       sinalizacaoPositiva;
    /**
     * Label of the pressed button. The submit handler compares it with localized message texts, so
     * a flow action runs only when the label equals one of those messages exactly.
     */
    @Parameter
    protected String            submitAction;

    /**
     * Report service resolved from the IoC registry when the stage object is built. It is used for
     * every area read, query, insert, update and delete in this stage.
     */
    private IReportManagerService reportService = (IReportManagerService) DIFIoCRegistry.getRegistry().getImplementation(IReportManagerService.class);
    
    /**
     * Cache for getRucAnterior. It stays null when there is no previous Ruc, so the lookup is
     * repeated on every call in that case.
     */
    private Ruc rucAnterior;

    public ClassificacaoUC() {
    }

    /**
     * Loads form data only when the stage has a Ruc; without one the fields keep their submitted
     * or default values.
     */
    @Execute
    protected void execute() throws DataSetException, Exception {
        if (getRuc() != null) {
            this.refreshData();
        }
    }

    /**
     * Classification options for the view, in the order E, A, P, N. A is offered only when the
     * Ruc's automatic classification is A, so a Ruc with automatic value E gets three options.
     */
    public List<Option<String>> getClassificacoes() throws Exception {
        List<Option<String>> result = new ArrayList<Option<String>>();
        result.add(new Option("E", stageMessages.get("nadaAssinalar")));
        if (getRuc() != null && "A".equals(getRuc().getClassificacaoUcAuto())) {
            result.add(new Option("A", stageMessages.get("sinalizacaoAguardaDados")));
        }
        result.add(new Option("P", stageMessages.get("sinalizacaoPositiva")));
        result.add(new Option("N", stageMessages.get("sinalizacoNegativa")));
        return result;
    }

    /**
     * Returns the content of the area referenced by the Ruc's automatic flag id.
     * NumberUtils.isDigits is false for null, empty or non-numeric ids, and in those cases null is
     * returned without any lookup.
     */
    public String getResultadoSinalizacao() throws DataSetException {
        IReportManagerService reportService = (IReportManagerService) DIFIoCRegistry.getRegistry().getImplementation(IReportManagerService.class);
        if (NumberUtils.isDigits(ruc.getSinalizacaoAutoAreaId())) {
            ReportInstanceArea area = reportService.getReportInstanceAreaDataSet().get(ruc.getSinalizacaoAutoAreaId()); 
            return area.getContent();
        } else {
            return null;
        }
    }
    
    /**
     * Loads the previous Ruc lazily through the relatorio rules and caches it for the lifetime of
     * the stage object. refreshData and validarDados both rely on it.
     */
    public Ruc getRucAnterior() throws Exception {
        if (getRuc() != null && rucAnterior == null) {
            rucAnterior = getRelatorioRules().getRUCAnterior(getRuc());
        } 
        return rucAnterior;
    }

    /**
     * Yes/no options used by the two flag fields; N comes before S.
     */
    public List<Option<String>> getSimNao() {
        List<Option<String>> list = new ArrayList<Option<String>>();
        list.add(new Option("N", stageMessages.get("nao")));
        list.add(new Option("S", stageMessages.get("sim")));
        return list;
    }

    /**
     * Fills the form fields and stage results from stored data. It runs after execute and after
     * every submit, so the view shows persisted values rather than whatever was posted.
     */
    private void refreshData() throws Exception {
        if (getRuc() != null) {
            // The flags are derived only from whether an area id is present: a Ruc with a negative
            // area and no positive area gives S and N.
            sinalizacaoNegativa = getRuc().getSitRelNegativaAreaId() != null ? "S" : "N";
            sinalizacaoPositiva = getRuc().getSitRelPositivaAreaId() != null ? "S" : "N";
            List<Long> areas = new ArrayList<Long>();
            if (getRuc().getSitRelNegativaAreaId() != null) {
                areas.add(getRuc().getSitRelNegativaAreaId());
            }
            if (getRuc().getSitRelPositivaAreaId() != null) {
                areas.add(getRuc().getSitRelPositivaAreaId());
            }
            if (getRuc().getPlanoMelhoriaAreaId() != null) {
                areas.add(getRuc().getPlanoMelhoriaAreaId());
            }
            if (getRuc().getRecursosNecessariosAreaId() != null) {
                areas.add(getRuc().getRecursosNecessariosAreaId());
            }
            if (getRuc().getAvaliaPlanoMelhoriaAreaId() != null) {
                areas.add(getRuc().getAvaliaPlanoMelhoriaAreaId());
            }
            // Fetches every referenced area with a single IN query on a comma-separated id list,
            // and skips the query when the Ruc has no areas.
            if (areas.size() > 0) {
                Query<ReportInstanceArea> query = reportService.getReportInstanceAreaDataSet().query();
                query.in("id", CollectionUtils.listToCommaSeparatedString(areas));
                List<ReportInstanceArea> reportInstanceAreas = query.asList();
                // Each area is matched by id against the five area ids in turn, and the first
                // match wins. If two ids were equal, only the positive or negative field would
                // receive the content.
                for (ReportInstanceArea reportInstanceArea : reportInstanceAreas) {
                    if (reportInstanceArea.getId().equals(getRuc().getSitRelPositivaAreaId())) {
                        descricaoSituacaoRelevantePositiva = reportInstanceArea.getContent();
                        context.addStageResult("descricaoSituacaoRelevantePositiva", descricaoSituacaoRelevantePositiva);
                    } else if (reportInstanceArea.getId().equals(getRuc().getSitRelNegativaAreaId())) {
                        descricaoSituacaoRelevanteNegativa = reportInstanceArea.getContent();
                        context.addStageResult("descricaoSituacaoRelevanteNegativa", descricaoSituacaoRelevanteNegativa);
                    } else if (reportInstanceArea.getId().equals(getRuc().getPlanoMelhoriaAreaId())) {
                        descricaoPlanoMelhoria = reportInstanceArea.getContent();
                    } else if (reportInstanceArea.getId().equals(getRuc().getRecursosNecessariosAreaId())) {
                        descricaoRecursosNecessarios = reportInstanceArea.getContent();
                    } else if (reportInstanceArea.getId().equals(getRuc().getAvaliaPlanoMelhoriaAreaId())) {
                        avaliacaoPlanoMelhoria = reportInstanceArea.getContent();
                    }
                }
            }
            // Header values for the JSP. The period description is fetched from the SIGES periods
            // table using the Ruc's period code, and the formatted academic year comes from a
            // stored procedure.
            context.getStageResults().put("rucId", rucId);
            context.getStageResults().put("codeInstituicao", getRuc().getTableInstituic() != null ? getRuc().getTableInstituic().getCodeInstituic() : null);
            context.getStageResults().put("codeLectivo", getRuc().getTableLectivo().getCodeLectivo());
            context.getStageResults().put("descricaoPeriodo", ((TablePeriodos) siges.getSIGES().getTablePeriodosDataSet().get(getRuc().getTablePeriodos().getCodePeriodo())).getDescPeriodo());
            context.getStageResults().put("codeDiscip", getRuc().getTableDiscip().getCodeDiscip());
            context.getStageResults().put("anoLectivoFormatado", SIGESStoredProcedures.getAnoLectivoDescription(getRuc().getTableLectivo().getCodeLectivo()));
            context.getStageResults().put("haveAccaoValidar", getRelatorioRules().haveAccaoValidar(funcionarioUser, ruc));
            // The state label defaults to -. When the manual or automatic classification is N it
            // becomes "awaiting plan", then estadoClassificacaoUc P or A replaces it. For example,
            // classification N with state A gives estadoAprovado, and that A check wins because it
            // runs last.
            String estado = "-";
            if ("N".equals(getRuc().getClassificacaoUc()) || "N".equals(getRuc().getClassificacaoUcAuto())) {
                estado = stageMessages.get("estadoAguardaPlanoMelhoria");
                if ("P".equals(getRuc().getEstadoClassificacaoUc())) {
                    estado = stageMessages.get("estadoProposto");
                }
                if ("A".equals(getRuc().getEstadoClassificacaoUc())) {
                    estado = stageMessages.get("estadoAprovado");
                }
            }
            context.getStageResults().put("estado", estado);
            // Exposes the previous Ruc's plan text and academic year so that the evaluation field
            // can be filled against them. The plan text is added only when that Ruc has a plan
            // area.
            if(getRucAnterior() != null) {
                if (getRucAnterior().getPlanoMelhoriaAreaId() != null) {
                    ReportInstanceArea planoMelhoriaContent = reportService.getReportInstanceAreaDataSet().get(getRucAnterior().getPlanoMelhoriaAreaId().toString());
                    context.getStageResults().put("planoMelhoriaAnterior", planoMelhoriaContent.getContent());
                }
                context.getStageResults().put("anoLectivoAnteriorFormatado", SIGESStoredProcedures.getAnoLectivoDescription(getRucAnterior().getTableLectivo().getCodeLectivo()));
            }
        }
    }

    @SuppressWarnings("unchecked")
    @OnSubmit("classificacaoForm")
    protected void submitClassificacaoForm() throws Exception {
        if (!this.parameterErrors.hasErrors()) {
            // Both transactions are opened before any change. They are committed SIGES first and
            // DIF second, and rolled back in the same order on failure.
            DIFRepositoryFactory.openTransaction();
            SIGESFactory.openTransaction(null);
            try {
                Ruc ruc = getRuc();
                String oldClassificacaoUc = ruc.getClassificacaoUc();
                ReportInstance reportInstance = (ReportInstance) reportService.getReportInstanceDataSet().get(ruc.getReportInstanceId().toString());
                // Flag handling runs only when classification is allowed. Deletions come before
                // the S branches, so switching a flag to N removes its area and clears the id
                // first.
                if (getCanClassificarRUC()) {
                    // A null or N negative flag removes the negative area and also the plan and
                    // resources areas, because those belong to the negative case. The plan block
                    // below can recreate them when the automatic classification is N.
                    if (sinalizacaoNegativa == null || sinalizacaoNegativa.equals("N")) {
                        if (ruc.getSitRelNegativaAreaId() != null) {
                            reportService.getReportInstanceAreaDataSet().delete(ruc.getSitRelNegativaAreaId().toString());
                            ruc.setSitRelNegativaAreaId(null);
                        }
                        if (ruc.getPlanoMelhoriaAreaId() != null) {
                            reportService.getReportInstanceAreaDataSet().delete(ruc.getPlanoMelhoriaAreaId().toString());
                            ruc.setPlanoMelhoriaAreaId(null);
                        }
                        if (ruc.getRecursosNecessariosAreaId() != null) {
                            reportService.getReportInstanceAreaDataSet().delete(ruc.getRecursosNecessariosAreaId().toString());
                            ruc.setRecursosNecessariosAreaId(null);
                        }
                    }
                    // A null or N positive flag removes only the positive area.
                    if ((sinalizacaoPositiva == null || sinalizacaoPositiva.equals("N")) && ruc.getSitRelPositivaAreaId() != null) {
                        reportService.getReportInstanceAreaDataSet().delete(ruc.getSitRelPositivaAreaId().toString());
                        ruc.setSitRelPositivaAreaId(null);
                    }

                    // With S, the positive area is created on first use at the report's next
                    // position and its id is stored on the Ruc. On later submits the existing area
                    // gets the current title and content.
                    if ("S".equals(sinalizacaoPositiva)) {
                        String title = stageMessages.get("sinalizacaoSubjectivaPositiva");
                        String content = descricaoSituacaoRelevantePositiva;
                        ReportInstanceArea area;
                        if (ruc.getSitRelPositivaAreaId() == null) {
                            area = new ReportInstanceArea();
                            area.setReportInstance(reportInstance);
                            area.setTitle(title);
                            area.setShowTitle(true);
                            area.setType(AreaType.HTML.getDBRepresentation());
                            area.setContent(content);
                            area.setCustomizable(false);
                            area.setMandatory(true);
                            // The position is computed separately for each inserted area, so the
                            // areas created in one submit each request their own next position.
                            area.setPosition(ReportTemplateManager.getInstance().getReportInstanceNextPosition(getRuc().getReportInstanceId()));
                            area.setPrivate_(false);
                            area = reportService.getReportInstanceAreaDataSet().insert(area);
                            ruc.setSitRelPositivaAreaId(area.getId());
                        } else {
                            area = reportService.getReportInstanceAreaDataSet().get(ruc.getSitRelPositivaAreaId().toString());
                            area.setTitle(title);
                            area.setContent(content);
                            reportService.getReportInstanceAreaDataSet().update(area);
                        }
                    }
                    if ("S".equals(sinalizacaoNegativa)) {
                        String title = stageMessages.get("sinalizacaoSubjectivaNegativa");
                        String content = descricaoSituacaoRelevanteNegativa;
                        ReportInstanceArea area;
                        if (ruc.getSitRelNegativaAreaId() == null) {
                            area = new ReportInstanceArea();
                            area.setReportInstance(reportInstance);
                            area.setTitle(title);
                            area.setShowTitle(true);
                            area.setType(AreaType.HTML.getDBRepresentation());
                            area.setContent(content);
                            area.setCustomizable(false);
                            area.setMandatory(true);
                            area.setPosition(ReportTemplateManager.getInstance().getReportInstanceNextPosition(getRuc().getReportInstanceId()));
                            area.setPrivate_(false);
                            area = reportService.getReportInstanceAreaDataSet().insert(area);
                            ruc.setSitRelNegativaAreaId(area.getId());
                        } else {
                            area = reportService.getReportInstanceAreaDataSet().get(ruc.getSitRelNegativaAreaId().toString());
                            area.setTitle(title);
                            area.setContent(content);
                            reportService.getReportInstanceAreaDataSet().update(area);
                        }
                    }
                }
                // Plan and resources are written when proposing is allowed and the Ruc is in the
                // negative case: either the flag is S or the automatic classification is N. Blank
                // texts leave existing areas untouched rather than clearing them.
                if (getCanProporPlanoMelhoria() && ("S".equals(sinalizacaoNegativa) || "N".equals(ruc.getClassificacaoUcAuto()))) {
                    if (StringUtils.isNotBlank(descricaoPlanoMelhoria)) {
                        ReportInstanceArea area = null;
                        if (ruc.getPlanoMelhoriaAreaId() == null) {
                            area = new ReportInstanceArea();
                            area.setReportInstance(reportInstance);
                            area.setTitle(stageMessages.get("descricaoPlanoMelhoria"));
                            area.setShowTitle(true);
                            area.setType(AreaType.HTML.getDBRepresentation());
                            area.setContent(descricaoPlanoMelhoria);
                            area.setCustomizable(false);
                            area.setMandatory(true);
                            area.setPosition(ReportTemplateManager.getInstance().getReportInstanceNextPosition(getRuc().getReportInstanceId()));
                            area.setPrivate_(false);
                            area = reportService.getReportInstanceAreaDataSet().insert(area);
                            ruc.setPlanoMelhoriaAreaId(area.getId());
                        } else {
                            area = reportService.getReportInstanceAreaDataSet().get(ruc.getPlanoMelhoriaAreaId().toString());
                            area.setContent(descricaoPlanoMelhoria);
                            reportService.getReportInstanceAreaDataSet().update(area);
                        }
                    }
                    if (StringUtils.isNotBlank(descricaoRecursosNecessarios)) {
                        ReportInstanceArea area = null;
                        if (ruc.getRecursosNecessariosAreaId() == null) {
                            area = new ReportInstanceArea();
                            area.setReportInstance(reportInstance);
                            area.setTitle(stageMessages.get("descricaorecursosnecessarios"));
                            area.setShowTitle(true);
                            area.setType(AreaType.HTML.getDBRepresentation());
                            area.setContent(descricaoRecursosNecessarios);
                            area.setCustomizable(false);
                            area.setMandatory(true);
                            area.setPosition(ReportTemplateManager.getInstance().getReportInstanceNextPosition(getRuc().getReportInstanceId()));
                            area.setPrivate_(false);
                            area = reportService.getReportInstanceAreaDataSet().insert(area);
                            ruc.setRecursosNecessariosAreaId(area.getId());
                        } else {
                            area = reportService.getReportInstanceAreaDataSet().get(ruc.getRecursosNecessariosAreaId().toString());
                            area.setContent(descricaoRecursosNecessarios);
                            reportService.getReportInstanceAreaDataSet().update(area);
                        }
                    }
                }
                // The plan evaluation is saved independently of the flags, but only when it is
                // allowed and not blank.
                if (getCanAvaliarPlanoMelhoria() && StringUtils.isNotBlank(avaliacaoPlanoMelhoria)) {
                    ReportInstanceArea area = null;
                    if (ruc.getAvaliaPlanoMelhoriaAreaId() == null) {
                        area = new ReportInstanceArea();
                        area.setReportInstance(reportInstance);
                        area.setTitle(stageMessages.get("avaliacaoPlanoMelhoria"));
                        area.setShowTitle(true);
                        area.setType(AreaType.HTML.getDBRepresentation());
                        area.setContent(avaliacaoPlanoMelhoria);
                        area.setCustomizable(false);
                        area.setMandatory(true);
                        area.setPosition(ReportTemplateManager.getInstance().getReportInstanceNextPosition(getRuc().getReportInstanceId()));
                        area.setPrivate_(false);
                        area = reportService.getReportInstanceAreaDataSet().insert(area);
                        ruc.setAvaliaPlanoMelhoriaAreaId(area.getId());
                    } else {
                        area = reportService.getReportInstanceAreaDataSet().get(ruc.getAvaliaPlanoMelhoriaAreaId().toString());
                        area.setContent(avaliacaoPlanoMelhoria);
                        reportService.getReportInstanceAreaDataSet().update(area);
                    }
                }
                // Derives the stored classification. For example, negative S gives N whatever the
                // positive flag is. Negative N with positive S and automatic E gives P, and both
                // flags N with automatic E gives null.
                if ("S".equals(sinalizacaoNegativa) || "N".equals(ruc.getClassificacaoUcAuto())) {
                    ruc.setClassificacaoUc("N");
                } else {
                    if ("S".equals(sinalizacaoPositiva)) {
                        ruc.setClassificacaoUc("P");
                    } else {
                        ruc.setClassificacaoUc(null);
                    }
                }
                // The Ruc is updated before any flow action, so the actions see the new area ids
                // and classification.
                siges.getRUC().getRucDataSet().update(ruc);
                // The flow action is chosen by matching the button label against localized
                // messages. When no label matches, the handler only reports how the save changed
                // the classification.
                if (stageMessages.get("proporPlanoMelhoria").equals(submitAction)) {
                    FlowActionResult<Boolean> actionResult = getRucFlow().proporPlanoMelhoria(getFuncionarioUser(), getRuc(), this);
                    if (actionResult.getResult() != null && actionResult.getResult().equals(FlowActionResults.SUCCESS)) {
                        context.addResultMessage("info", stageMessages.get("proporPlanoMelhoria"), stageMessages.get("proporPlanoSucesso"), true, true);
                    } else {
                        context.addResultMessage("error", stageMessages.get("proporPlanoMelhoria"), stageMessages.get("proporPlanoInsucesso") + "<br /><br />" + actionResult.getException().getMessage(), true, true);
                    }
                    
                } else if (stageMessages.get("rejeitarPlanoMelhoria").equals(submitAction) || stageMessages.get("reabrirPlanoMelhoria").equals(submitAction)) {
                    // The reopen and reject labels both lead to the same rejection call and share
                    // the reopen title in their messages.
                    FlowActionResult<Boolean> actionResult = getRucFlow().rejeitarPlanoMelhoria(getFuncionarioUser(), getRuc());
                    // The success message is shown only when the flow action succeeded.
                    if (actionResult.getResult() != null && actionResult.getResult().equals(FlowActionResults.SUCCESS)) {
                        context.addResultMessage("info", stageMessages.get("reabrirPlanoMelhoria"), stageMessages.get("rejeitarPlanoSucesso"), true, true);
                    } else {
                        context.addResultMessage("error", stageMessages.get("reabrirPlanoMelhoria"), stageMessages.get("rejeitarPlanoInsucesso") + "<br /><br />" + actionResult.getException().getMessage(), true, true);
                    }
                } else if (stageMessages.get("aprovarPlanoMelhoria").equals(submitAction)) {
                    FlowActionResult<Boolean> actionResult = getRucFlow().aprovarPlanoMelhoria(getFuncionarioUser(), getRuc(), this);
                    if (actionResult.getResult() != null && actionResult.getResult().equals(FlowActionResults.SUCCESS)) {
                        context.addResultMessage("info", stageMessages.get("aprovarPlanoMelhoria"), stageMessages.get("aprovarPlanoSucesso"), true, true);
                    } else {
                        context.addResultMessage("error", stageMessages.get("aprovarPlanoMelhoria"), stageMessages.get("aprovarPlanoInsucesso") + "<br /><br />" + actionResult.getException().getMessage(), true, true);
                    }
                } else if (stageMessages.get("aprovarValidarPlanoMelhoria").equals(submitAction)) {
                    // Approval and validation run as a chain. validarRUC is attempted only after
                    // aprovarPlanoMelhoria succeeded, and either failure reports
                    // aprovarPlanoInsucesso with that step's exception message.
                    FlowActionResult<Boolean> actionResult =  getRucFlow().aprovarPlanoMelhoria(getFuncionarioUser(), getRuc(), this);
                    if (actionResult.getResult()!=null && actionResult.getResult().equals(FlowActionResults.SUCCESS)) {
                       actionResult = getRucFlow().validarRUC(getFuncionarioUser(), getRuc(), this, true);
                       if (actionResult.getResult() != null && actionResult.getResult().equals(FlowActionResults.SUCCESS)) {
                           context.addResultMessage("info", stageMessages.get("aprovarValidarPlanoMelhoria"), stageMessages.get("aprovarValidarPlanoMelhoriaSucesso"), true, true);
                       }
                       else
                           context.addResultMessage("error", stageMessages.get("aprovarValidarPlanoMelhoria"), stageMessages.get("aprovarPlanoInsucesso") + "<br /><br />" + actionResult.getException().getMessage(), true, true);
                    }
                    else
                        context.addResultMessage("error", stageMessages.get("aprovarValidarPlanoMelhoria"), stageMessages.get("aprovarPlanoInsucesso") + "<br /><br />" + actionResult.getException().getMessage(), true, true);
               } else {
                    // With no classification, a generic saved message is shown.
                    if (ruc.getClassificacaoUc() != null) {
                        // The first character of the classification is looked up in the described
                        // SituacaoRUC values. A non-blank description for anything other than P is
                        // reported as an error-level message naming that situation.
                        String situacao = SituacaoRUC.getAllWithDescriptions(stageMessages).get(ruc.getClassificacaoUc().charAt(0));
                        if (StringUtils.isNotBlank(situacao) && !"P".equals(getRuc().getClassificacaoUc())) {
                            context.addResultMessage("error", stageMessages.get("planoMelhoria"), stageMessages.get("planoMelhoriaPassouSituacao") + " <b>" + situacao + "</b>", true, true);
                        }  else {
                            String estado = "";
                            // The state message appears only when the classification became N
                            // during this submit. A Ruc that was already N gets the generic saved
                            // message.
                            if ("N".equals(getRuc().getClassificacaoUc()) && (oldClassificacaoUc == null || !oldClassificacaoUc.equals(ruc.getClassificacaoUc()))) {
                                estado = stageMessages.get("estadoAguardaPlanoMelhoria");
                                if ("P".equals(getRuc().getEstadoClassificacaoUc())) {
                                    estado = stageMessages.get("estadoProposto");
                                }
                                if ("A".equals(getRuc().getEstadoClassificacaoUc())) {
                                    estado = stageMessages.get("estadoAprovado");
                                }
                                if (StringUtils.isNotBlank(estado)) {
                                    context.addResultMessage("info", stageMessages.get("relatorioUnidadeCurricular"), stageMessages.get("rucPassouEstado") + " <b>" + estado + "</b>", true, true);
                                }
                            } else {
                                context.addResultMessage("info", stageMessages.get("planoMelhoria"), stageMessages.get("dadosGravadosComSucesso"), true, true);
                            }
                        } 
                    } else {
                        context.addResultMessage("info", stageMessages.get("planoMelhoria"), stageMessages.get("dadosGravadosComSucesso"), true, true);
                    }
                }
                // Both commits happen only after every area change, the Ruc update and any flow
                // action succeeded.
                SIGESFactory.getSession(null).getTransaction().commit();
                DIFRepositoryFactory.getSession().getTransaction().commit();
            } catch (Exception e) {
                // The stack trace is printed, both sessions are rolled back and the same exception
                // is rethrown to the framework.
                e.printStackTrace();
                SIGESFactory.getSession(null).getTransaction().rollback();
                DIFRepositoryFactory.getSession().getTransaction().rollback();
                throw e;
            }
        }
        // Reached after a successful save and also when parameter errors skipped the save, so the
        // fields are reloaded from stored data in both cases.
        refreshData();
    }


    @OnSubmitValidationLogic("classificacaoForm")
    public void validarDados() throws NetpaUserPreferencesException, Exception {
        if (!parameterErrors.hasErrors()) {
            if (getRelatorioRules().canEditarPlanoMelhoria(getFuncionarioUser(), getRuc())) {
                // When a previous Ruc exists, its plan must be evaluated on this one.
                if(getRucAnterior() != null && avaliacaoPlanoMelhoria == null) {
                    parameterErrors.addParameterError("avaliacaoPlanoMelhoria", new ParameterError(stageMessages.get("preenchimentoObrigatorio"), ParameterErrorType.VALIDATOR));
                }
                // Plan and resources texts are demanded only once a plan area already exists and
                // the Ruc is in the negative case. On the first submission, which is the one that
                // creates the plan area, they are not required.
                if (getRuc().getPlanoMelhoriaAreaId() != null && ("S".equals(sinalizacaoNegativa) || "N".equals(getRuc().getClassificacaoUcAuto()))) {
                    if (descricaoPlanoMelhoria == null) {
                        parameterErrors.addParameterError("descricaoPlanoMelhoria", new ParameterError(stageMessages.get("preenchimentoObrigatorio"), ParameterErrorType.VALIDATOR));
                    }
                    if (descricaoRecursosNecessarios == null) {
                        parameterErrors.addParameterError("descricaoRecursosNecessarios", new ParameterError(stageMessages.get("preenchimentoObrigatorio"), ParameterErrorType.VALIDATOR));
                    }
                }
            }
        }
    }

}
