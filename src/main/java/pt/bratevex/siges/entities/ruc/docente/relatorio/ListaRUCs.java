/*
 * Backs a listing stage of curricular units that shows the state of each unit's RUC and runs
 * actions on those RUCs. The inherited listing builds a grid of records. This class adds
 * calculated columns and the filters for state, origin and situação, and answers single-row PUT
 * actions on the grid by calling the RUC flow. It also runs four batch jobs (update
 * classification, create, finalise, validate/publish) as session-registered background workers
 * over the currently filtered records. The rules and flow helpers are created lazily on first use
 * and then reused by the actions, the permission checks and the workers.
 */
package pt.bratevex.siges.entities.ruc.docente.relatorio;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pt.bratevex.dif.controller.objects.RESTAction;
import pt.bratevex.dif.dem.annotations.entities.StageDefinition;
import pt.bratevex.dif.dem.annotations.parameter.Parameter;
import pt.bratevex.dif.dem.annotations.presentation.OnAJAX;
import pt.bratevex.dif.dem.annotations.stage.Callback;
import pt.bratevex.dif.dem.annotations.stage.Execute;
import pt.bratevex.dif.dem.annotations.stage.View;
import pt.bratevex.dif.dem.interfaces.IStageInstance;
import pt.bratevex.dif.exception.BusinessException;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.dataset.Filter;
import pt.bratevex.dif.model.dataset.FilterType;
import pt.bratevex.dif.model.dataset.Query;
import pt.bratevex.dif.model.dataset.UnsupportedDataSetFeature;
import pt.bratevex.dif.model.hibernate.HibernateUtil;
import pt.bratevex.dif.model.sql.GenericBeanAttributes;
import pt.bratevex.dif.presentation.restfull.RESTfullResponse;
import pt.bratevex.dif.presentation.views.jsp.objects.ajax.GenericServerProcessWorker;
import pt.bratevex.dif.presentation.views.jsp.objects.ajax.IServerProcessExecutor;
import pt.bratevex.dif.presentation.views.jsp.objects.ajax.JSONResponseDataSetGrid;
import pt.bratevex.dif.presentation.views.jsp.objects.ajax.ServerProcessResult;
import pt.bratevex.dif.presentation.views.jsp.taglibs.objects.beans.Option;
import pt.bratevex.dif.rules.objects.flow.FlowActionResult;
import pt.bratevex.dif.rules.objects.flow.FlowActionResults;
import pt.bratevex.log.LogLevel;
import pt.bratevex.siges.entities.ruc.docente.relatorio.calcfields.DadosRucCalcField;
import pt.bratevex.siges.entities.ruc.rules.ConfiguracaoRucRules;
import pt.bratevex.siges.entities.ruc.rules.RUCFlow;
import pt.bratevex.siges.entities.ruc.rules.RelatorioRules;
import pt.bratevex.siges.model.data.ruc.Ruc;
import pt.bratevex.siges.model.rules.ruc.EstadoRUC;
import pt.bratevex.siges.model.rules.ruc.SituacaoRUC;
import pt.bratevex.siges.model.rules.ruc.config.RUCConfiguration;
import pt.bratevex.siges.model.rules.ruc.locker.RUCLockerPool;
import pt.bratevex.siges.users.preferences.NetpaUserPreferencesException;
import pt.bratevex.siges.util.AbstractListaUCs;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.config.ConfigurationException;

@StageDefinition(name="Lista de RUCs", service = "ManutencaoRUCsService")
@View(target="uc/listaucs.jsp")
@Callback
public class ListaRUCs extends AbstractListaUCs {
    
    /**
     * Request parameters that identify a single RUC by its key parts; execute passes them to the
     * flow when criarAction is set.
     */
    @Parameter
    protected Long    codeCurso;
    @Parameter
    protected Long    codeDisciplina;
    @Parameter
    protected Long    codeInstituicao;
    @Parameter
    protected String  codeLectivo;
    @Parameter
    protected String  codePeriodo;
    @Parameter
    protected Long    codePlano;
    @Parameter
    protected Long    codeRamo;
    /**
     * Created lazily by getConfiguracaoRules and kept for the life of this stage instance.
     */
    protected ConfiguracaoRucRules configuracaoRucRules;
    /**
     * When true, execute creates or opens the RUC identified by the code parameters and redirects
     * to its edit page.
     */
    @Parameter
    protected Boolean criarAction = false;
    /**
     * Created lazily by getRelatorioRules. The worker bodies read this field directly rather than
     * through the getter.
     */
    protected RelatorioRules relatorioRules;
    @Parameter
    protected Long    rucId;
    /**
     * Situação filter bound to the filter form. The values it can take come from
     * getSituacoesOptionsFilter and are interpreted in addCustomFilters and getComRegisto.
     */
    @Parameter(linkToForm = "filterForm")
    protected String  situacaoFilter;
    
    /**
     * Created lazily by getRUCFlow; shared by the submit, REST and batch paths.
     */
    private RUCFlow    rucFlow;

    /**
     * Registers every RUC-derived column against one DadosRucCalcField. That single instance
     * computes all these values per row, using the user, the comRuc flag and the gestão mode
     * passed to it.
     */
    @Override
    protected void addCustomCalcFields (JSONResponseDataSetGrid<GenericBeanAttributes> response, boolean comRuc) throws Exception {

        // A single calculator is built here so all the listed columns share the same rules, user
        // and mode state.
        DadosRucCalcField dadosRucCalcField = new DadosRucCalcField(messages, context, siges, getRelatorioRules(), getFuncionarioUser(), comRuc, modeGestaoUCActive);
        response.addCalculatedField("estado", dadosRucCalcField);
        response.addCalculatedField("accao", dadosRucCalcField);
        response.addCalculatedField("visualizar", dadosRucCalcField);
        response.addCalculatedField("periodos", dadosRucCalcField);
        response.addCalculatedField("anos", dadosRucCalcField);
        response.addCalculatedField("classificacaoUC", dadosRucCalcField);
        response.addCalculatedField("planoMelhoria", dadosRucCalcField);
        response.addCalculatedField("codePeriodo", dadosRucCalcField);
        response.addCalculatedField("codeCurso", dadosRucCalcField);
        response.addCalculatedField("codePlano", dadosRucCalcField);
        response.addCalculatedField("codeRamo", dadosRucCalcField);
        response.addCalculatedField("planoCalc", dadosRucCalcField);
        response.addCalculatedField("ramoCalc", dadosRucCalcField);
        response.addCalculatedField("cursosCalc", dadosRucCalcField);
        // Marks the action and view columns for exclusion when the grid is exported.
        response.setFieldsToExcludeFromExport(Arrays.asList(new String[] { "accao,visualizar" }));
    }

    /**
     * Turns the estado, origem and situação filter values into dataset filters. Any value that no
     * branch recognises adds no filter, so the full set of rows is returned.
     */
    @Override
    protected void addCustomFilters (JSONResponseDataSetGrid<GenericBeanAttributes> response) throws UnsupportedDataSetFeature, DataSetException {

        // A real RUC state becomes an equality filter on the estado column. "POR_CRIAR" is not
        // such a state and is handled by the SQL branch below.
        if (EstadoRUC.getAll().contains(estadoFilter)) {
            response.addFilter(new Filter("estado", FilterType.EQUALS, estadoFilter));
        } else if ("POR_CRIAR".equals(estadoFilter)) {
            // Keeps only rows whose key tuple has no RUC in RUC.T_RUC. NVL maps null institution,
            // course and period to -1 on both sides; without it a null in the tuple would make the
            // comparison unknown and the row would fall out of the NOT IN test.
            response.addFilter(new Filter(FilterType.SQL, 
                    " (codeLectivo, codeDiscip, NVL(codeInstituic,-1) , NVL(codeCurso,-1) , NVL(codePeriodo,-1) ) NOT IN ( "+
                    "SELECT CD_LECTIVO, CD_DISCIP, NVL(CD_INSTITUIC,-1),NVL(CD_CURSO,-1),NVL(CD_PERIODO,-1)  FROM RUC.T_RUC )"));
        }

        // "FICHEIRO" keeps RUCs loaded from an uploaded file (permiteUpload = S). "PREENCHIMENTO"
        // keeps those filled in on screen (N).
        if ("FICHEIRO".equals(origemFilter)) {
            response.addFilter(new Filter("permiteUpload", FilterType.EQUALS, "S"));
        } else if ("PREENCHIMENTO".equals(origemFilter)) {
            response.addFilter(new Filter("permiteUpload", FilterType.EQUALS, "N"));
        }

        if (situacaoFilter != null && !"TODOS".equals(situacaoFilter)) {
            // Positive signal: the row has a positive-area situation, or no automatic
            // classification yet.
            if ("SINAL_POS".equals(situacaoFilter)) {
                response.addFilter(new Filter(FilterType.SQL, "(sitRelPositivaAreaId is not null or  classificacaoUcAuto is null)"));
            } else if ("SINAL_AGUA".equals(situacaoFilter)) {
                response.addFilter(new Filter("classificacaoUcAuto", FilterType.EQUALS, "A"));
            } else {
                // Any remaining value is a SituacaoRUC id. All of these first require a negative
                // manual or automatic classification, then narrow by improvement-plan state.
                response.addFilter(new Filter(FilterType.SQL, "(classificacaoUc = 'N' or classificacaoUcAuto = 'N')"));
                // For example, the APROVADO id matches rows whose estadoClassificacaoUc equals
                // that id. AGUARDA_PM and any unknown id both match rows with no
                // estadoClassificacaoUc.
                if (SituacaoRUC.APROVADO.getId().toString().equals(situacaoFilter)) {
                    response.addFilter(new Filter("estadoClassificacaoUc", FilterType.EQUALS, SituacaoRUC.APROVADO.getId().toString()));
                } else if (SituacaoRUC.PROPOSTO.getId().toString().equals(situacaoFilter)) {
                    response.addFilter(new Filter("estadoClassificacaoUc", FilterType.EQUALS, SituacaoRUC.PROPOSTO.getId().toString()));
                } else if (SituacaoRUC.AGUARDA_PM.getId().toString().equals(situacaoFilter)) {
                    response.addFilter(new Filter("estadoClassificacaoUc", FilterType.IS_NULL));
                } else {
                    response.addFilter(new Filter("estadoClassificacaoUc", FilterType.IS_NULL));
                }
            }
        }
    }

    /**
     * Starts or polls a background worker that refreshes the UC classification of every existing
     * RUC among the currently filtered records. It returns the worker's progress or final result.
     */
    @OnAJAX("atualizarRUC")
    public ServerProcessResult atualizarRUCs () throws Exception {

        HashMap<String, Object> paramsForProcess = new HashMap<String, Object>();

        // The records and request parameters are gathered only when no worker is registered under
        // this session key. Calls made while one is registered pass an empty map. The create
        // action registers under the same key.
        if (context.getSession().getAttribute("criaRucsWorker") == null) {
            paramsForProcess.putAll(context.getRequest().getParameters());
            // The whole filtered result set is loaded into memory here and handed to the worker as
            // its work list.
            paramsForProcess.put("records", getDisciplinas().getRawData(context).getResults());
            paramsForProcess.put("stageInstance", this);
        }

        // The worker is registered in the session under "criaRucsWorker". The returned result is
        // cleaned up once the run has finished.
        return GenericServerProcessWorker.getInstance(new IServerProcessExecutor() {

            @Override
            public void execute (GenericServerProcessWorker worker, Map<String, Object> params, String language) {

                // Reads the list stored by the starting request. total is its size and drives the
                // progress bar.
                List<GenericBeanAttributes> records = (List<GenericBeanAttributes>) params.get("records");
                Integer total = records.size();
                Integer i = 0;
                Integer atualizadas = 0;
                for (GenericBeanAttributes record : records) {
                    try {
                        String codeLetivo = record.getAttributeAsString("codeLectivo");
                        String codePeriodo = record.getAttributeAsString("codePeriodo");
                        // codeDiscip and id_MODELO must be present. A missing or non-numeric value
                        // throws here, and the catch below logs the record and moves on to the
                        // next one.
                        Long codeDiscip = new Long(record.getAttributeAsString("codeDiscip"));
                        Long modeloId = new Long(record.getAttributeAsString("id_MODELO"));
                        Long codeInstituic = null;
                        // Institution is tested with isNotEmpty while course, plan and ramo use
                        // isNotBlank. An institution value made only of spaces therefore reaches
                        // new Long and throws.
                        if (StringUtils.isNotEmpty(record.getAttributeAsString("codeInstituic"))) {
                            codeInstituic = new Long(record.getAttributeAsString("codeInstituic"));
                        }

                        Long codeCurso = null;
                        if (StringUtils.isNotBlank(record.getAttributeAsString("codeCurso"))) {
                            codeCurso = Long.valueOf(record.getAttributeAsString("codeCurso"));
                        }

                        Long codePlano = null;
                        if (StringUtils.isNotBlank(record.getAttributeAsString("codePlano"))) {
                            codePlano = Long.valueOf(record.getAttributeAsString("codePlano"));
                        }

                        Long codeRamo = null;
                        if (StringUtils.isNotBlank(record.getAttributeAsString("codeRamo"))) {
                            codeRamo = Long.valueOf(record.getAttributeAsString("codeRamo"));
                        }

                        // Looks up the RUC by its full key. Units without a RUC are skipped and
                        // not counted.
                        Ruc ruc = relatorioRules.getRUC(new Long(codeDiscip), codeInstituic, codeLetivo, codePeriodo, modeloId, codeCurso, codePlano, codeRamo);
                        if (ruc != null) {
                            FlowActionResult<Boolean> result = getRUCFlow().actualizarClassificacaoUC(getFuncionarioUser(), ruc, context.getLanguage());

                            // Only a SUCCESS result counts. Other results and exceptions leave the
                            // counter unchanged.
                            if (result.getResult().equals(FlowActionResults.SUCCESS)) {
                                atualizadas++;
                            }
                        }

                    } catch (Exception e) {
                        // Each failure is logged with the worker, the record and the params, so
                        // one bad record does not stop the batch.
                        new BusinessException("Erro a atualizar rucs.", e).addToExceptionContext("Worker", worker).addToExceptionContext(this.getClass().getSimpleName(), record)
                                .addToExceptionContext(params).log(LogLevel.ERROR);
                    }
                    // Progress advances for every record, including skipped and failed ones, so it
                    // always ends at total.
                    worker.notify("Executing...", ++i, total);
                }

                // Final counts are exposed as strings in the result props. For example, 40 records
                // with 35 refreshed gives atualizadas "35" and total "40".
                worker.getResult().getProps().put("atualizadas", atualizadas.toString());
                worker.getResult().getProps().put("total", total.toString());
            }
        }, context.getSession(), "criaRucsWorker", paramsForProcess, true).getResultAndCleanupAfterFinish();
    }

    /**
     * Background batch that creates a RUC for each filtered record that has none yet. It shares
     * the "criaRucsWorker" session key with the update action.
     */
    @OnAJAX("criar")
    public ServerProcessResult criarRUCs () throws Exception {

        HashMap<String, Object> paramsForProcess = new HashMap<String, Object>();

        if (context.getSession().getAttribute("criaRucsWorker") == null) {
            paramsForProcess.putAll(context.getRequest().getParameters());
            paramsForProcess.put("records", getDisciplinas().getRawData(context).getResults());
            paramsForProcess.put("stageInstance", this);
        }

        return GenericServerProcessWorker.getInstance(new IServerProcessExecutor() {

            @Override
            public void execute (GenericServerProcessWorker worker, Map<String, Object> params, String language) {

                List<GenericBeanAttributes> records = (List<GenericBeanAttributes>) params.get("records");
                Integer total = records.size();
                Integer i = 0;
                Integer criadas = 0;
                for (GenericBeanAttributes record : records) {
                    try {
                        String codeLetivo = record.getAttributeAsString("codeLectivo");
                        String codePeriodo = record.getAttributeAsString("codePeriodo");
                        Long codeDiscip = new Long(record.getAttributeAsString("codeDiscip"));
                        Long modeloId = new Long(record.getAttributeAsString("id_MODELO"));
                        Long codeInstituic = null;
                        if (StringUtils.isNotEmpty(record.getAttributeAsString("codeInstituic"))) {
                            codeInstituic = new Long(record.getAttributeAsString("codeInstituic"));
                        }

                        Long codeCurso = null;
                        if (StringUtils.isNotBlank(record.getAttributeAsString("codeCurso"))) {
                            codeCurso = Long.valueOf(record.getAttributeAsString("codeCurso"));
                        }

                        Long codePlano = null;
                        if (StringUtils.isNotBlank(record.getAttributeAsString("codePlano"))) {
                            codePlano = Long.valueOf(record.getAttributeAsString("codePlano"));
                        }

                        Long codeRamo = null;
                        if (StringUtils.isNotBlank(record.getAttributeAsString("codeRamo"))) {
                            codeRamo = Long.valueOf(record.getAttributeAsString("codeRamo"));
                        }

                        Ruc ruc = relatorioRules.getRUC(new Long(codeDiscip), codeInstituic, codeLetivo, codePeriodo, modeloId, codeCurso, codePlano, codeRamo);
                        // Only records with no existing RUC are created. Records that already have
                        // one are skipped silently and are not counted as created.
                        if (ruc == null) {
                            // All key parts parsed from the record, including nulls for a missing
                            // institution, course, plan or ramo, go to the flow, which decides the
                            // creation outcome.
                            FlowActionResult<Ruc> result = getRUCFlow().criaRUC(getFuncionarioUser(), codeDiscip, codeInstituic, codeLetivo, codePeriodo, modeloId, codeCurso, codePlano, codeRamo, context.getLanguage());

                            if (result.getResult().equals(FlowActionResults.SUCCESS)) {
                                criadas++;
                            }
                        }

                    } catch (Exception e) {
                        new BusinessException("Erro a publicar rucs.", e).addToExceptionContext("Worker", worker).addToExceptionContext(this.getClass().getSimpleName(), record)
                                .addToExceptionContext(params).log(LogLevel.ERROR);
                    }
                    worker.notify("Executing...", ++i, total);
                }

                worker.getResult().getProps().put("criadas", criadas.toString());
                worker.getResult().getProps().put("total", total.toString());
            }
        }, context.getSession(), "criaRucsWorker", paramsForProcess, true).getResultAndCleanupAfterFinish();
    }

    /**
     * Handles the upload form. An existing document id means the stored RUC file is replaced.
     * Otherwise, if a lectivo code was sent, a new RUC is created from the uploaded file.
     */
    @Override
    protected void customSubmit () throws NetpaUserPreferencesException, Exception {

        FlowActionResult<Ruc> result = null;

        // The modification branch is checked first, so a request that carries both a document id
        // and creation codes is treated as a modification.
        if (IDDocumentoUpload != null) {
            // modification
            result = getRUCFlow().modificarRUCUploadExterno(getFuncionarioUser(), IDDocumentoUpload, docEntry);
        } else if (codeLectivoDocumentoUpload != null) {
            // creation
            String userId = context.getSession().getUser().getID();
            // The current session user id is passed twice, filling both user arguments of the
            // external-upload creation.
            result = getRUCFlow().criaRUCUploadExterno(getFuncionarioUser(), codeDiscipDocumentoUpload, codeInstituicaoDocumentoUpload, codeLectivoDocumentoUpload, codePeriodoDocumentoUpload, modeloIdDocumentoUpload, codeCursoDocumentoUpload,
                    codePlanoDocumentoUpload, codeRamoDocumentoUpload, userId, userId, docEntry, context.getLanguage());
        }

        // result stays null when neither upload branch applies, and then no message is shown. Only
        // a non-SUCCESS result reports the flow exception's message as an error.
        if (result != null && !result.getResult().equals(FlowActionResults.SUCCESS)) {
            context.addResultMessage("error", messages.get("uploadError"), result.getException().getMessage(), true);
        }
    }

    /**
     * Runs the inherited stage logic first. Then, when criarAction is set, it creates the RUC for
     * the parameter key and redirects to its edit stage.
     */
    @Override
    @Execute
    public void execute () throws Exception {

        super.execute();
        if (criarAction) {
            FlowActionResult<Ruc> result = getRUCFlow().criaRUC(getFuncionarioUser(), codeDisciplina, codeInstituicao, codeLectivo, codePeriodo, modeloId, codeCurso, codePlano, codeRamo, context.getLanguage());

            Ruc ruc = null;
            // If creation fails, for example because a RUC already exists for that key, the
            // existing one is looked up so the user still lands on it.
            if (FlowActionResults.SUCCESS.equals(result.getResult())) {
                ruc = result.getValue();
            } else {
                ruc = getRelatorioRules().getRUC(codeDisciplina, codeInstituicao, codeLectivo, codePeriodo, modeloId, codeCurso, codePlano, codeRamo);
            }

            // The redirect carries the RUC id. The exception is only thrown when no RUC could be
            // obtained at all; a failure without an exception leaves the page as it is.
            if (ruc != null) {
                context.redirectTo(EdicaoRUC.class.getSimpleName(), "rucId=" + ruc.getId());
            } else if (result.getException() != null) {
                throw result.getException();
            }
        }
    }

    /**
     * Background batch that finalises every filtered RUC that is still in edition. It uses its own
     * session key, "finalizaRucsWorker".
     */
    @OnAJAX("finalizaCriadas")
    public ServerProcessResult finalizaRUCs () throws Exception {

        HashMap<String, Object> paramsForProcess = new HashMap<String, Object>();

        if (context.getSession().getAttribute("finalizaRucsWorker") == null) {
            paramsForProcess.putAll(context.getRequest().getParameters());
            paramsForProcess.put("records", getDisciplinas().getRawData(context).getResults());
            paramsForProcess.put("stageInstance", this);
        }

        return GenericServerProcessWorker.getInstance(new IServerProcessExecutor() {

            @Override
            public void execute (GenericServerProcessWorker worker, Map<String, Object> params, String language) {

                List<GenericBeanAttributes> records = (List<GenericBeanAttributes>) params.get("records");
                Integer total = records.size();
                Integer i = 0;
                Integer finalizadas = 0;
                for (GenericBeanAttributes record : records) {
                    try {
                        String codeLetivo = record.getAttributeAsString("codeLectivo");
                        String codePeriodo = record.getAttributeAsString("codePeriodo");
                        Long codeDiscip = new Long(record.getAttributeAsString("codeDiscip"));
                        Long modeloId = new Long(record.getAttributeAsString("id_MODELO"));
                        Long codeInstituic = null;
                        if (StringUtils.isNotEmpty(record.getAttributeAsString("codeInstituic"))) {
                            codeInstituic = new Long(record.getAttributeAsString("codeInstituic"));
                        }

                        Long codeCurso = null;
                        if (StringUtils.isNotBlank(record.getAttributeAsString("codeCurso"))) {
                            codeCurso = Long.valueOf(record.getAttributeAsString("codeCurso"));
                        }

                        Long codePlano = null;
                        if (StringUtils.isNotBlank(record.getAttributeAsString("codePlano"))) {
                            codePlano = Long.valueOf(record.getAttributeAsString("codePlano"));
                        }

                        Long codeRamo = null;
                        if (StringUtils.isNotBlank(record.getAttributeAsString("codeRamo"))) {
                            codeRamo = Long.valueOf(record.getAttributeAsString("codeRamo"));
                        }

                        Ruc ruc = relatorioRules.getRUC(new Long(codeDiscip), codeInstituic, codeLetivo, codePeriodo, modeloId, codeCurso, codePlano, codeRamo);
                        // Only RUCs in the EDICAO state are finalised. Others are skipped and not
                        // counted.
                        if (ruc != null && ruc.getEstado().equals(EstadoRUC.EDICAO.getId())) {
                            // The stage instance saved when the worker started is passed to the
                            // flow. The FUC attachment flag is true only when anexarFuc is "S".
                            FlowActionResult<Boolean> result = getRUCFlow().finalizarRUC(funcionarioUser, ruc, (IStageInstance) params.get("stageInstance"), StringUtils.equals(ruc.getAnexarFuc(), "S"));

                            if (result.getResult().equals(FlowActionResults.SUCCESS)) {
                                finalizadas++;
                            }
                        }

                    } catch (Exception e) {
                        new BusinessException("Erro a publicar rucs.", e).addToExceptionContext("Worker", worker).addToExceptionContext(this.getClass().getSimpleName(), record)
                                .addToExceptionContext(params).log(LogLevel.ERROR);
                    }
                    worker.notify("Executing...", ++i, total);
                }

                worker.getResult().getProps().put("finalizadas", finalizadas.toString());
                worker.getResult().getProps().put("total", total.toString());
            }
        }, context.getSession(), "finalizaRucsWorker", paramsForProcess, true).getResultAndCleanupAfterFinish();
    }

    /**
     * The five permission checks all delegate to the report rules with the current employee.
     */
    @Override
    protected Boolean funcionarioPodeAtualizar () throws DataSetException, Exception {

        return getRelatorioRules().funcionarioPodeAtualizar(funcionarioUser);
    }

    @Override
    protected Boolean funcionarioPodeCriar () throws DataSetException, Exception {

        return getRelatorioRules().funcionarioPodeCriar(funcionarioUser);
    }

    @Override
    protected Boolean funcionarioPodeFinalizar () throws DataSetException, Exception {

        return getRelatorioRules().funcionarioPodeFinalizar(funcionarioUser);
    }

    @Override
    protected Boolean funcionarioPodePublicar () throws DataSetException, Exception {

        return getRelatorioRules().funcionarioPodePublicar(funcionarioUser);
    }

    @Override
    protected Boolean funcionarioPodeValidar () throws DataSetException, Exception {

        return getRelatorioRules().funcionarioPodeValidar(funcionarioUser);
    }

    /**
     * Also returns true whenever an actual situação filter is chosen, since those filters test RUC
     * classification columns.
     */
    @Override
    protected boolean getComRegisto () {

        return super.getComRegisto() || (situacaoFilter != null && !"TODOS".equals(situacaoFilter));
    }

    protected ConfiguracaoRucRules getConfiguracaoRules () throws Exception {

        if (configuracaoRucRules == null) {
            configuracaoRucRules = ConfiguracaoRucRules.getInstance(siges);
        }
        return configuracaoRucRules;
    }

    /**
     * Estado codes and their translated descriptions come from EstadoRUC and are shown in the
     * estado filter.
     */
    @Override
    public Map<Character, String> getCustomEstados () {
        return EstadoRUC.getAllWithDescriptions(messages);
    }

    /**
     * Degree filter used by the listing, taken from the RUC configuration.
     */
    @Override
    protected String getFiltroGraus () throws ConfigurationException {
        return RUCConfiguration.getInstance().getGrausCursoComRUC();
    }

    /**
     * Checks the RUC lock for this key, the current employee and this session. handleRestActions
     * treats a null result as unlocked. "LOCKED_BY_ANOTHER_USER" and any other non-null value
     * block the action.
     */
    @Override
    public String getLockStatus (String anoLectivo, Long codInstituic, Long codeDiscip, Long codeCurso, Long codePlano, Long codeRamo, String codeDuracao) throws Exception {

        return RUCLockerPool.validateLockRuc(anoLectivo, codInstituic, codeDiscip, getFuncionarioUser().getCodeFuncionario(), codeCurso, codePlano, codeRamo, codeDuracao, context.getSession().getSessionID());
    }

    /**
     * Shows the origem filter when external RUC upload is enabled. Otherwise it is shown only if
     * at least one RUC already allows upload.
     */
    @Override
    public Boolean getMostrarFiltroOrigem () throws ConfigurationException {

        Boolean result = RUCConfiguration.getInstance().getPermiteCarregarRUCExternas();

        if (!result) {
            // The count is cached in the session, so the query runs once per session.
            Long totalRucsFicheiro = (Long) context.getSession().getAttribute("TOTAL_RUC_FICHEIRO");

            if (totalRucsFicheiro == null) {
                // When the count fails, the error is printed and nothing is cached. The filter is
                // then hidden and the count is retried on the next call.
                try {
                    Query<Ruc> query = siges.getRUC().getRucDataSet().query();
                    query.addFilter(new Filter("permiteUpload", FilterType.EQUALS, "S"));
                    totalRucsFicheiro = query.count();
                    context.getSession().addAttribute("TOTAL_RUC_FICHEIRO", totalRucsFicheiro);
                } catch (DataSetException e) {
                    e.printStackTrace();
                }
            }
            // For example, a cached count of 0 hides the filter and a count of 3 shows it.
            result = totalRucsFicheiro != null && totalRucsFicheiro > 0;
        }
        return result;
    }

    @Override
    protected Boolean getMostrarTodasExistentes () throws Exception {

        return getRelatorioRules().getMostrarTodasRUCsExistentes();
    }

    /**
     * Lazily obtains the flow for this siges instance and reuses it for later calls on this stage.
     */
    protected RUCFlow getRUCFlow () throws Exception {

        if (rucFlow == null) {
            rucFlow = RUCFlow.getInstance(siges);
        }
        return rucFlow;
    }

    protected RelatorioRules getRelatorioRules () throws Exception {

        if (relatorioRules == null) {
            relatorioRules = RelatorioRules.getInstance(siges);
        }
        return relatorioRules;
    }

    public List<Option<String>> getSituacoesOptionsFilter () {

        List<Option<String>> result = new ArrayList<Option<String>>();

        result.add(new Option<String>("TODOS", messages.get("todas"), messages.get("todas")));
        // The third argument is an HTML label with an icon and tooltip. The second is the plain
        // text.
        result.add(new Option<String>("SINAL_POS", messages.get("sinalizacaoPositiva"), "<img width=\"16px\" alt=\"" + messages.get("sinalizacoNegativa") + "\" src=\"img/positive.png\" data-qtip=\"" + messages.get("sinalizacoNegativa") + "\"> "
                + messages.get("sinalizacaoPositiva")));
        result.add(new Option<String>("SINAL_AGUA", messages.get("sinalizacaoAguardaDados"), "<img width=\"16px\" alt=\"" + messages.get("sinalizacaoAguardaDados") + "\" src=\"img/popup_warning.png\" data-qtip=\"" + messages.get("sinalizacaoAguardaDados")
                + "\"> " + messages.get("sinalizacaoAguardaDados")));
        // Each SituacaoRUC entry is keyed by its character id as a string, which matches the
        // getId().toString() comparisons in addCustomFilters.
        for (Map.Entry<Character, String> entry : SituacaoRUC.getAllWithDescriptions(messages).entrySet()) {
            result.add(new Option<String>(entry.getKey().toString(), entry.getValue(), "<img width=\"16px\" alt=\"" + messages.get("sinalizacoNegativa") + "\" src=\"img/pmelhoria_p.png\" data-qtip=\"" + messages.get("sinalizacoNegativa") + "\"> "
                    + entry.getValue()));
        }

        return result;
    }

    /**
     * Handles single-row PUT actions from the grid. The JSON body carries businessId (the RUC id),
     * action and an optional reason. After a successful action, the updated grid row is returned.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void handleRestActions (JSONResponseDataSetGrid<GenericBeanAttributes> response) {

        // Declares the REST handling settings and the attribute names read from the request body
        // below.
        response.setHandleRESTActions(false, false, true, false, "businessId,action,reason");
        if (context.getRequest().getRestAction() == RESTAction.PUT) {
            RESTfullResponse restFullResponse = null;

            try {
                Map<String, String> results = response.getBeanAttributesFromJSONRequestBody(context);
                String estado = (String) results.get("action");
                String rucIdStr = (String) results.get("businessId");

                // A blank businessId produces no action and leaves restFullResponse null.
                if (StringUtils.isNotBlank(rucIdStr)) {
                    FlowActionResult<Boolean> resultado = null;

                    // A RUC id with no matching RUC leads to an exception here, which the catch
                    // below turns into an error response.
                    Ruc ruc = getRelatorioRules().getRUC(new Long(rucIdStr));

                    Long codeCurso = null;
                    Long codePlano = null;
                    Long codeRamo = null;

                    // Course, plan and ramo come from the ramo's composite id when there is one.
                    // Otherwise only the course is taken, and plan and ramo stay null for the lock
                    // check.
                    if (ruc.getRamos() != null) {
                        codeCurso = ruc.getRamos().getId().getCodeCurso();
                        codePlano = ruc.getRamos().getId().getCodePlano();
                        codeRamo = ruc.getRamos().getId().getCodeRamo();
                    } else if (ruc.getCursos() != null) {
                        codeCurso = ruc.getCursos().getCodeCurso();
                    }

                    String status = getLockStatus(ruc.getTableLectivo().getCodeLectivo(), ruc.getTableInstituic() != null ? ruc.getTableInstituic().getCodeInstituic() : null, ruc.getTableDiscip().getCodeDiscip(), codeCurso, codePlano, codeRamo, ruc.getTablePeriodos()
                            .getCodePeriodo());

                    // A locked RUC returns a failure message and no action is run.
                    if (status != null) {
                        String message = messages.get("lockedByUser");

                        if (status.equals("LOCKED_BY_ANOTHER_USER")) {
                            message = messages.get("lockedByAnotherUser");
                        }

                        restFullResponse = new RESTfullResponse(message, false, null);
                    } else {
                        // This test must come before the "P" branch. A publish request on a RUC
                        // that is still being validated goes to validation instead. If the order
                        // were swapped, it would try to publish an unvalidated RUC.
                        if ("V".equals(estado) || (EstadoRUC.EM_VALIDACAO.getId().equals(ruc.getEstado()) && "P".equals(estado))) {
                            resultado = getRUCFlow().validarRUC(getFuncionarioUser(), ruc, this, true);

                        } else if ("F".equals(estado)) {
                            resultado = getRUCFlow().finalizarRUC(getFuncionarioUser(), ruc, this, StringUtils.equals(ruc.getAnexarFuc(), "S"));

                        } else if ("P".equals(estado)) {
                            resultado = getRUCFlow().publicarRUC(getFuncionarioUser(), ruc, this, StringUtils.equals(ruc.getAnexarFuc(), "S"));

                        } else if ("I".equals(estado)) {
                            String reason = (String) results.get("reason");
                            // Invalidation is the only action that uses the reason sent in the
                            // body.
                            resultado = getRUCFlow().invalidarRUC(getFuncionarioUser(), ruc, reason);

                        } else if ("R".equals(estado)) {
                            resultado = getRUCFlow().removerPublicacaoRUC(getFuncionarioUser(), ruc);
                        } else if ("D".equals(estado)) {
                            resultado = getRUCFlow().removerRuc(getFuncionarioUser(), ruc);
                        } else if ("REFRESH".equals(estado)) {
                            // An action code that matches none of these branches leaves resultado
                            // null, and the response stays null.
                            resultado = getRUCFlow().actualizarClassificacaoUC(getFuncionarioUser(), ruc, context.getLanguage());
                        }

                        if (resultado != null) {
                            if (!resultado.getResult().equals(FlowActionResults.SUCCESS)) {
                                // A failed action returns the flow exception's message, translated
                                // for the current language through HibernateUtil.
                                restFullResponse = new RESTfullResponse(HibernateUtil.getMessage(resultado.getException(), context.getLanguage()).getMessage(), false, null);
                            } else {
                                GenericBeanAttributes result = null;
                                // On success, the grid's own query is narrowed to this RUC's key
                                // so the client receives the refreshed row.
                                Query<GenericBeanAttributes> query = response.getRESTfulExecutor().getQuery();
                                query.addFilter(new Filter("codeDiscip", FilterType.EQUALS, ruc.getTableDiscip().getCodeDiscip().toString()));
                                query.addFilter(new Filter("codeLectivo", FilterType.EQUALS, ruc.getTableLectivo().getCodeLectivo()));
                                query.addFilter(new Filter("codePeriodo", FilterType.EQUALS, ruc.getTablePeriodos().getCodePeriodo()));
                                query.equals("id_MODELO", ruc.getConfiguracaoRuc().getId().toString());
                                // Absent course, plan, ramo or institution are matched with IS
                                // NULL, so the key identifies a single row.
                                if (ruc.getCursos() != null) {
                                    query.equals("codeCurso", ruc.getCursos().getCodeCurso().toString());
                                } else {
                                    query.isNull("codeCurso");
                                }
                                if (ruc.getRamos() != null) {
                                    // When the RUC has a ramo, the course from the ramo id is also
                                    // required, in addition to the course filter added above.
                                    query.equals("codeCurso", ruc.getRamos().getId().getCodeCurso() + "");
                                    query.equals("codePlano", ruc.getRamos().getId().getCodePlano() + "");
                                    query.equals("codeRamo", ruc.getRamos().getId().getCodeRamo() + "");
                                } else {
                                    query.isNull("codePlano");
                                    query.isNull("codeRamo");
                                }
                                if (ruc.getTableInstituic() == null) {
                                    query.addFilter(new Filter("codeInstituic", FilterType.IS_NULL));
                                } else {
                                    query.addFilter(new Filter("codeInstituic", FilterType.EQUALS, ruc.getTableInstituic().getCodeInstituic().toString()));
                                }
                                // singleValue expects the narrowed query to yield one row, which
                                // is returned as the action's data.
                                result = (GenericBeanAttributes) query.singleValue();
                                restFullResponse = new RESTfullResponse(true, result);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception becomes a failure response, using the cause's message when there
                // is a cause.
                restFullResponse = new RESTfullResponse(e.getCause() != null ? e.getCause().getMessage() : e.getMessage(), false, null);
            }

            // The response is set even when it is null. The inherited handling runs for every
            // request, PUT or not.
            response.setActionResponse(restFullResponse);
        }
        super.handleRestActions(response);
    }

    /**
     * Reads the configuration flag for creating RUCs for modules. If the configuration cannot be
     * read, the error is printed and false is returned.
     */
    @Override
    protected boolean isMostrarModulos () {

        try {
            return RUCConfiguration.getInstance().getCriarRUCsParaModulos();
        } catch (ConfigurationException e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public boolean isRUCMode () {

        return true;
    }

    /**
     * Background batch that publishes every filtered RUC in the VALIDA state. It uses the
     * "publicaRucsValidasWorker" session key.
     */
    @Override
    @OnAJAX("publicaValidas")
    public ServerProcessResult publicaValidas () throws Exception {

        HashMap<String, Object> paramsForProcess = new HashMap<String, Object>();

        if (context.getSession().getAttribute("publicaRucsValidasWorker") == null) {
            paramsForProcess.putAll(context.getRequest().getParameters());
            paramsForProcess.put("records", getDisciplinas().getRawData(context).getResults());
            paramsForProcess.put("stageInstance", this);
        }

        return GenericServerProcessWorker.getInstance(new IServerProcessExecutor() {

            @Override
            public void execute (GenericServerProcessWorker worker, Map<String, Object> params, String language) {

                List<GenericBeanAttributes> records = (List<GenericBeanAttributes>) params.get("records");
                Integer total = records.size();
                Integer i = 0;
                Integer publicadas = 0;
                for (GenericBeanAttributes record : records) {
                    try {
                        String codeLetivo = record.getAttributeAsString("codeLectivo");
                        String codePeriodo = record.getAttributeAsString("codePeriodo");
                        Long codeDiscip = new Long(record.getAttributeAsString("codeDiscip"));
                        Long modeloId = new Long(record.getAttributeAsString("id_MODELO"));
                        Long codeInstituic = null;
                        if (StringUtils.isNotEmpty(record.getAttributeAsString("codeInstituic"))) {
                            codeInstituic = new Long(record.getAttributeAsString("codeInstituic"));
                        }

                        Long codeCurso = null;
                        if (StringUtils.isNotBlank(record.getAttributeAsString("codeCurso"))) {
                            codeCurso = Long.valueOf(record.getAttributeAsString("codeCurso"));
                        }

                        Long codePlano = null;
                        if (StringUtils.isNotBlank(record.getAttributeAsString("codePlano"))) {
                            codePlano = Long.valueOf(record.getAttributeAsString("codePlano"));
                        }

                        Long codeRamo = null;
                        if (StringUtils.isNotBlank(record.getAttributeAsString("codeRamo"))) {
                            codeRamo = Long.valueOf(record.getAttributeAsString("codeRamo"));
                        }

                        Ruc ruc = relatorioRules.getRUC(new Long(codeDiscip), codeInstituic, codeLetivo, codePeriodo, modeloId, codeCurso, codePlano, codeRamo);
                        // Only RUCs in the VALIDA state are published. Others are skipped and not
                        // counted.
                        if (ruc != null && ruc.getEstado().equals(EstadoRUC.VALIDA.getId())) {
                            FlowActionResult<Boolean> result = getRUCFlow().publicarRUC(funcionarioUser, ruc, (IStageInstance) params.get("stageInstance"), StringUtils.equals(ruc.getAnexarFuc(), "S"));

                            if (result.getResult().equals(FlowActionResults.SUCCESS)) {
                                publicadas++;
                            }
                        }

                    } catch (Exception e) {
                        new BusinessException("Erro a publicar rucs.", e).addToExceptionContext("Worker", worker).addToExceptionContext(this.getClass().getSimpleName(), record)
                                .addToExceptionContext(params).log(LogLevel.ERROR);
                    }
                    worker.notify("Executing...", ++i, total);
                }

                worker.getResult().getProps().put("publicadas", publicadas.toString());
                worker.getResult().getProps().put("total", total.toString());
            }
        }, context.getSession(), "publicaRucsValidasWorker", paramsForProcess, true).getResultAndCleanupAfterFinish();
    }

    /**
     * Releases every RUC lock held by the current employee in this session.
     */
    @Override
    protected void removeLockersByUser () throws NetpaUserPreferencesException, Exception {

        RUCLockerPool.removeLockersByUser(getFuncionarioUser().getCodeFuncionario(), context.getSession().getSessionID());
    }

    /**
     * Background batch that validates every filtered RUC in the EM_VALIDACAO state. It uses the
     * "validaRucsWorker" session key.
     */
    @OnAJAX("validaFinalizadas")
    public ServerProcessResult validaRUCs () throws Exception {

        HashMap<String, Object> paramsForProcess = new HashMap<String, Object>();

        if (context.getSession().getAttribute("validaRucsWorker") == null) {
            paramsForProcess.putAll(context.getRequest().getParameters());
            paramsForProcess.put("records", getDisciplinas().getRawData(context).getResults());
            paramsForProcess.put("stageInstance", this);
        }

        return GenericServerProcessWorker.getInstance(new IServerProcessExecutor() {

            @Override
            public void execute (GenericServerProcessWorker worker, Map<String, Object> params, String language) {

                List<GenericBeanAttributes> records = (List<GenericBeanAttributes>) params.get("records");
                Integer total = records.size();
                Integer i = 0;
                Integer validadas = 0;
                for (GenericBeanAttributes record : records) {
                    try {
                        String codeLetivo = record.getAttributeAsString("codeLectivo");
                        String codePeriodo = record.getAttributeAsString("codePeriodo");
                        Long codeDiscip = new Long(record.getAttributeAsString("codeDiscip"));
                        Long modeloId = new Long(record.getAttributeAsString("id_MODELO"));
                        Long codeInstituic = null;
                        if (StringUtils.isNotEmpty(record.getAttributeAsString("codeInstituic"))) {
                            codeInstituic = new Long(record.getAttributeAsString("codeInstituic"));
                        }

                        Long codeCurso = null;
                        if (StringUtils.isNotBlank(record.getAttributeAsString("codeCurso"))) {
                            codeCurso = Long.valueOf(record.getAttributeAsString("codeCurso"));
                        }

                        Long codePlano = null;
                        if (StringUtils.isNotBlank(record.getAttributeAsString("codePlano"))) {
                            codePlano = Long.valueOf(record.getAttributeAsString("codePlano"));
                        }

                        Long codeRamo = null;
                        if (StringUtils.isNotBlank(record.getAttributeAsString("codeRamo"))) {
                            codeRamo = Long.valueOf(record.getAttributeAsString("codeRamo"));
                        }

                        Ruc ruc = relatorioRules.getRUC(new Long(codeDiscip), codeInstituic, codeLetivo, codePeriodo, modeloId, codeCurso, codePlano, codeRamo);
                        if (ruc != null && ruc.getEstado().equals(EstadoRUC.EM_VALIDACAO.getId())) {
                            // Passes false as the last validation argument, where the single-row
                            // REST path passes true.
                            FlowActionResult<Boolean> result = getRUCFlow().validarRUC(funcionarioUser, ruc, (IStageInstance) params.get("stageInstance"), false);
                            if (result.getResult().equals(FlowActionResults.SUCCESS)) {
                                validadas++;
                            }
                        }

                    } catch (Exception e) {
                        new BusinessException("Erro a publicar rucs.", e).addToExceptionContext("Worker", worker).addToExceptionContext(this.getClass().getSimpleName(), record)
                                .addToExceptionContext(params).log(LogLevel.ERROR);
                    }
                    worker.notify("Executing...", ++i, total);
                }

                worker.getResult().getProps().put("validadas", validadas.toString());
                worker.getResult().getProps().put("total", total.toString());
            }
        }, context.getSession(), "validaRucsWorker", paramsForProcess, true).getResultAndCleanupAfterFinish();
    }

}
