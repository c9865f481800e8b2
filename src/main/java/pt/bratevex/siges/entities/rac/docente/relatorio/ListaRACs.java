/*
 * Lists course reports (RelatorioCurso) in a data grid and drives their workflow, either in bulk
 * or one row at a time. Grid rows come from the inherited getCursos dataset, and
 * addCustomCalcFields adds computed columns to them. Each bulk AJAX action copies those rows into
 * a background worker kept in the session under its own key, then runs one RACFlow call per row
 * and reports progress. A REST PUT on the grid checks the report's lock and then applies a single
 * transition, and execute handles the create-and-redirect request. The rules and flow helpers are
 * fetched lazily and cached in fields, but the worker bodies read relatorioRules directly, so
 * getRelatorioCursoRules must already have run on this instance.
 */
package pt.bratevex.siges.entities.rac.docente.relatorio;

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
import pt.bratevex.dif.model.hibernate.HibernateUtil;
import pt.bratevex.dif.model.sql.GenericBeanAttributes;
import pt.bratevex.dif.presentation.restfull.RESTfullResponse;
import pt.bratevex.dif.presentation.views.jsp.objects.ajax.GenericServerProcessWorker;
import pt.bratevex.dif.presentation.views.jsp.objects.ajax.IServerProcessExecutor;
import pt.bratevex.dif.presentation.views.jsp.objects.ajax.JSONResponseDataSetGrid;
import pt.bratevex.dif.presentation.views.jsp.objects.ajax.ServerProcessResult;
import pt.bratevex.dif.presentation.views.jsp.taglibs.layout.panels.grid.ConcatenateFields;
import pt.bratevex.dif.rules.objects.flow.FlowActionResult;
import pt.bratevex.dif.rules.objects.flow.FlowActionResults;
import pt.bratevex.log.LogLevel;
import pt.bratevex.siges.entities.rac.docente.relatorio.calcfields.DadosRacCalcField;
import pt.bratevex.siges.model.data.cse.Cursos;
import pt.bratevex.siges.model.data.cse.Histalun;
import pt.bratevex.siges.model.data.rac.RelatorioCurso;
import pt.bratevex.siges.rac.config.RACConfiguration;
import pt.bratevex.siges.rac.locker.RACLockerPool;
import pt.bratevex.siges.rac.rules.ConfiguracaoRACRules;
import pt.bratevex.siges.rac.rules.RACFlow;
import pt.bratevex.siges.rac.rules.RelatorioCursoRules;
import pt.bratevex.siges.rac.rules.utils.EstadoRAC;
import pt.bratevex.siges.users.preferences.NetpaUserPreferencesException;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.config.ConfigurationException;

@StageDefinition(name = "Lista de RACs", service = "ManutencaoRACsService")
@View(target = "rac/listaracs.jsp")
@Callback
public class ListaRACs extends AbstractListaRACs {

    /**
     * Together with modeloId, codeInstituicao and codeLectivo, this names the report that execute
     * creates or opens when criarAction is set.
     */
    @Parameter
    protected Long                     codeCurso;
    @Parameter
    protected Long                     modeloId;
    @Parameter
    protected Long                     codeInstituicao;
    @Parameter
    protected String                   codeLectivo;
    /**
     * Cache filled on first use by getConfiguracaoRules.
     */
    protected ConfiguracaoRACRules     configuracaoRacRules;
    /**
     * Defaults to false, so execute only runs its create-and-redirect branch when the request asks
     * for it.
     */
    @Parameter
    protected Boolean                  criarAction = false;
    @Parameter
    protected Long                     racId;

    /**
     * Cache filled by getRelatorioCursoRules; the batch worker bodies read this field without
     * going through the getter.
     */
    protected RelatorioCursoRules      relatorioRules;
    Boolean                            canAtualizar = null;
    /**
     * Cache filled on first use by getRACFlow and shared by every workflow call in this stage.
     */
    private RACFlow                    racFlow;

    @Override
    protected void addCustomCalcFields(JSONResponseDataSetGrid<GenericBeanAttributes> response) throws Exception {
        // The four row attributes that make up a report's identity; they are joined with "-" to
        // form the grid's "id" column.
        String idFields = "codeCurso,codeLectivo,codeInstituic,MODELO_ID";
        List<String> sep = new ArrayList<String>();
        sep.add("-");
      	response.addCalculatedField("id", new ConcatenateFields(idFields, sep));

        // A single calculated-field instance produces all three of the state, action and view
        // columns, using the current employee and the report rules.
        DadosRacCalcField dadosRacCalcField = new DadosRacCalcField(messages, context, siges, getRelatorioCursoRules(), getFuncionarioUser());
        response.addCalculatedField("estado", dadosRacCalcField);
        response.addCalculatedField("accao", dadosRacCalcField);
        response.addCalculatedField("visualizar", dadosRacCalcField);
        // Passes one comma-joined string naming the two action columns that are left out of
        // exports.
        response.setFieldsToExcludeFromExport(Arrays.asList("accao,visualizar"));
    }

    /**
     * Background job that refreshes dynamic content on every listed report that is already
     * published, counting how many succeed.
     */
    @OnAJAX("atualizaPublicadas")
    public ServerProcessResult atualizaPublicadas() throws Exception {
        HashMap<String, Object> paramsForProcess = new HashMap<String, Object>();
        // Parameters are gathered only when no worker is registered under this session key. A
        // repeat request while one exists passes an empty map, and the grid rows are not read
        // again.
        if (context.getSession().getAttribute("atualizaFucsWorker") == null) {
            paramsForProcess.putAll(context.getRequest().getParameters());
            // Snapshot of the course rows for the current request's grid query; the worker
            // iterates this list, not live data.
            paramsForProcess.put("records", getCursos().getRawData(context).getResults());
            paramsForProcess.put("stageInstance", this);
        }

        return GenericServerProcessWorker.getInstance(new IServerProcessExecutor() {
            public void execute(GenericServerProcessWorker worker, Map<String, Object> params, String language) {
                List<GenericBeanAttributes> records = (List<GenericBeanAttributes>) params.get("records");
                // The total counts every row, including rows that are skipped because they have no
                // report or are in the wrong state.
                Integer total = records.size();
                Integer i = 0;
                Integer atualizadas = 0;

                for (GenericBeanAttributes record : records) {
                    try {
                        List<RelatorioCurso> racs = new ArrayList<RelatorioCurso>();
                        String codeLectivo = record.getAttributeAsString("codeLectivo");
                        // An empty institution code stays null, and getRAC receives it as the
                        // report with no institution.
                        Long codeInstituic = null;
                        if (StringUtils.isNotEmpty(record.getAttributeAsString("codeInstituic"))) {
                            codeInstituic = new Long(record.getAttributeAsString("codeInstituic"));
                        }
                        // Course and model codes must be numeric. A parse failure throws, is
                        // caught below, and the row is skipped but still counted in progress.
                        Long codeCurso = new Long(record.getAttributeAsString("codeCurso"));
                        Long modeloId = new Long(record.getAttributeAsString("MODELO_ID"));

                        @SuppressWarnings("unused")
                        String racKey = getRACKey(codeLectivo, codeInstituic, codeCurso, modeloId);
                        RelatorioCurso rac = relatorioRules.getRAC(codeInstituic, codeLectivo, codeCurso, modeloId);
                        // Only reports in the published state are refreshed; missing reports and
                        // other states are passed over.
                        if (rac != null && rac.getEstado().equals(EstadoRAC.PUBLICADA.getId())) {
                            FlowActionResult<Boolean> resultRac = getRACFlow().atualizarConteudoDinamico(getFuncionarioUser(), rac,
                                    (IStageInstance) params.get("stageInstance"));
                            // Only a SUCCESS result counts. A flow failure that returns rather
                            // than throws is neither counted nor logged.
                            if (resultRac.getResult().equals(FlowActionResults.SUCCESS)) {
                                atualizadas++;
                            }
                        }

                    } catch (Exception e) {
                        // Failures are logged with the worker, the row and the parameters
                        // attached, and the loop moves on to the next row.
                        new BusinessException("Erro a atualizar fucs.", e).addToExceptionContext("Worker", worker)
                                .addToExceptionContext(this.getClass().getSimpleName(), record).addToExceptionContext(params)
                                .log(LogLevel.ERROR);
                    }
                    // Progress advances after every row whatever the outcome; with 40 rows the
                    // last call reports 40 of 40.
                    worker.notify("Executing...", ++i, total);
                }

                // Counts are stored as strings; for example, 3 refreshed out of 40 rows gives
                // atualizadas "3" and total "40".
                worker.getResult().getProps().put("atualizadas", atualizadas.toString());
                worker.getResult().getProps().put("total", total.toString());
            }
        }, context.getSession(), "atualizaFucsWorker", paramsForProcess, true).getResultAndCleanupAfterFinish();
    }

    @SuppressWarnings("unchecked")
    @OnAJAX("criar")
    public ServerProcessResult criarRACs() throws Exception {

        HashMap<String, Object> paramsForProcess = new HashMap<String, Object>();
        if (context.getSession().getAttribute("criaRacsWorker") == null) {
            paramsForProcess.putAll(context.getRequest().getParameters());
            paramsForProcess.put("records", getCursos().getRawData(context).getResults());
            paramsForProcess.put("stageInstance", this);
        }

        return GenericServerProcessWorker.getInstance(new IServerProcessExecutor() {
            public void execute(GenericServerProcessWorker worker, Map<String, Object> params, String language) {
                List<GenericBeanAttributes> records = (List<GenericBeanAttributes>) params.get("records");
                Integer total = records.size();
                Integer i = 0;
                Integer criadas = 0;

                for (GenericBeanAttributes record : records) {
                    try {

                        String codeLetivo = record.getAttributeAsString("codeLectivo");
                        Long codeInstituic = null;
                        if (StringUtils.isNotEmpty(record.getAttributeAsString("codeInstituic"))) {
                            codeInstituic = new Long(record.getAttributeAsString("codeInstituic"));
                        }
                        Long codeCurso = new Long(record.getAttributeAsString("codeCurso"));
                        Long modeloId = new Long(record.getAttributeAsString("MODELO_ID"));

                        // Only a null lookup leads to creation, so running the job again skips
                        // rows that already have a report.
                        RelatorioCurso rac = relatorioRules.getRAC(codeInstituic, codeLetivo, codeCurso, modeloId);
                        if (rac == null) {
                            // Creation uses the request's language, captured from the stage
                            // context rather than the worker's language argument.
                            FlowActionResult<RelatorioCurso> result = getRACFlow().criaRAC(getFuncionarioUser(), codeInstituic,
                                    codeLetivo, codeCurso, modeloId, context.getLanguage());
                            if (result.getResult().equals(FlowActionResults.SUCCESS)) {
                                criadas++;
                            }
                        }
                    } catch (Exception e) {
                        new BusinessException("Erro a publicar racs.", e).addToExceptionContext("Worker", worker)
                                .addToExceptionContext(this.getClass().getSimpleName(), record).addToExceptionContext(params)
                                .log(LogLevel.ERROR);
                    }
                    worker.notify("Executing...", ++i, total);
                }

                worker.getResult().getProps().put("criadas", criadas.toString());
                worker.getResult().getProps().put("total", total.toString());
            }
        }, context.getSession(), "criaRacsWorker", paramsForProcess, true).getResultAndCleanupAfterFinish();
    }

    @Override
    protected void customSubmit() throws NetpaUserPreferencesException, Exception {
        FlowActionResult<RelatorioCurso> result = null;
        // If neither upload field is set, result stays null and nothing is reported.
        if (IDDocumentoUpload != null) {
            result = getRACFlow().modificarRACUploadExterno(getFuncionarioUser(), IDDocumentoUpload, docEntry);
        } else if (codeLectivoDocumentoUpload != null) {
            String userId = context.getSession().getUser().getID();
            // The session user's id is passed for both user arguments of the creation call.
            result = getRACFlow().criaRACUploadExterno(getFuncionarioUser(), codeInstituicaoDocumentoUpload,
                    codeLectivoDocumentoUpload, codeCursoDocumentoUpload, modeloIdDocumentoUpload, userId, userId, docEntry,
                    context.getLanguage());
        }

        // Only a non-success result adds an error message, and its detail text comes from the
        // flow's exception.
        if (result != null && !result.getResult().equals(FlowActionResults.SUCCESS)) {
            context.addResultMessage("error", messages.get("uploadError"), result.getException().getMessage(), true);
        }
    }

    @Override
    @Execute
    public void execute() throws Exception {
        super.execute();

        // Tries to create the requested report. If creation does not succeed, it looks the report
        // up instead, so an existing one is still opened.
        if (criarAction) {
            FlowActionResult<RelatorioCurso> result = getRACFlow().criaRAC(getFuncionarioUser(), codeInstituicao, codeLectivo,
                    codeCurso, modeloId, context.getLanguage());
            RelatorioCurso rac = null;
            if (FlowActionResults.SUCCESS.equals(result.getResult())) {
                rac = result.getValue();
            } else {
                rac = getRelatorioCursoRules().getRAC(codeInstituicao, codeLectivo, codeCurso, modeloId);
            }

            // Found or created, the report is opened in the edit stage by id. If there is none,
            // the flow's exception is rethrown; with no exception either, the stage simply
            // renders.
            if (rac != null) {
                context.redirectTo(EdicaoRAC.class.getSimpleName(), "racId=" + rac.getId());
            } else if (result.getException() != null) {
                throw result.getException();
            }

        }

        // Exposes to the view whether the current employee may run the refresh of published
        // reports.
        context.addStageResult("funcionarioPodeAtualizar", funcionarioPodeAtualizar());
    }

    /**
     * Permission checks here and below delegate to the report rules with the funcionarioUser
     * field.
     */
    protected Boolean funcionarioPodeAtualizar() throws DataSetException, Exception {
        return getRelatorioCursoRules().funcionarioPodeAtualizar(funcionarioUser);
    }
   

    @Override
    protected Boolean funcionarioPodeCriar() throws DataSetException, Exception {
        return getRelatorioCursoRules().funcionarioPodeCriar(funcionarioUser);
    }

    @Override
    protected Boolean funcionarioPodePublicar() throws DataSetException, Exception {
        return getRelatorioCursoRules().funcionarioPodePublicar(funcionarioUser);
    }

    @Override
    protected Boolean funcionarioPodeValidar() throws DataSetException, Exception {
        return getRelatorioCursoRules().funcionarioPodeValidar(funcionarioUser);
    }

    /**
     * Lazily fetches and caches the configuration rules for this stage's siges instance.
     */
    protected ConfiguracaoRACRules getConfiguracaoRules() throws Exception {
        if (configuracaoRacRules == null) {
            configuracaoRacRules = ConfiguracaoRACRules.getInstance(siges);
        }
        return configuracaoRacRules;
    }

    @Override
    public Map<Character, String> getCustomEstados() {
        return EstadoRAC.getAllWithDescriptions(messages);
    }

    @Override
    protected String getFiltroGraus() throws ConfigurationException {

        return RACConfiguration.getInstance().getGrausCursoComRAC();
    }

    @Override
    public String getLockStatus(String anoLectivo, Long codInstituic, Long codeCurso) throws Exception {
        return RACLockerPool.validateLock(anoLectivo, codInstituic, getFuncionarioUser().getCodeFuncionario(), codeCurso, context.getSession().getSessionID());
    }

    @Override
    public Boolean getMostrarFiltroOrigem() throws ConfigurationException {
        Boolean result = RACConfiguration.getInstance().getPermiteCarregarRACExternas();
        if (!result) {
            // The count is cached in the session, so the query runs once per session. A zero count
            // is cached too, so reports that later allow upload do not show the filter until a new
            // session.
            Long totalRacsFicheiro = ((Long) context.getSession().getAttribute("TOTAL_RAC_FICHEIRO"));
            if (totalRacsFicheiro == null) {
                try {
                    Query<RelatorioCurso> query = siges.getRAC().getRelatorioCursoDataSet().query();
                    query.addFilter(new Filter(RelatorioCurso.FK().PERMITEUPLOAD(), FilterType.EQUALS, "S"));
                    totalRacsFicheiro = query.count();
                    context.getSession().addAttribute("TOTAL_RAC_FICHEIRO", totalRacsFicheiro);
                } catch (DataSetException e) {
                    // A failed count leaves the value null and uncached, so the filter is hidden
                    // and the query is retried on the next call.
                    e.printStackTrace();
                }
            }

            result = (totalRacsFicheiro != null && totalRacsFicheiro > 0);
        }
        return result;
    }

    /**
     * Lazily fetches and caches the flow object used for every state transition.
     */
    protected RACFlow getRACFlow() throws Exception {
        if (racFlow == null) {
            racFlow = RACFlow.getInstance(siges);
        }
        return racFlow;
    }

    /**
     * Builds an underscore key with empty text for a null institution or course; for example,
     * "201920", null, 12, 5 gives "201920__12_5".
     */
    private String getRACKey(String codeLectivo, Long codeInstituic, Long codeCurso, Long modeloId) {
        return codeLectivo + "_" + (codeInstituic == null ? "" : codeInstituic) + "_"
                + (codeCurso == null ? "" : codeCurso) + "_" + modeloId;
    }

    @Override
    protected RelatorioCursoRules getRelatorioCursoRules() throws Exception {
        if (relatorioRules == null) {
            relatorioRules = RelatorioCursoRules.getInstance(siges);
        }
        return relatorioRules;
    }

    @Override
    protected void handleRestActions(JSONResponseDataSetGrid<GenericBeanAttributes> response) {
        response.setHandleRESTActions(false, false, true, false, "businessId,action,reason");
        // Only PUT requests are handled here, while the base handler runs afterwards for every
        // request.
        if (context.getRequest().getRestAction() == RESTAction.PUT) {
            RESTfullResponse restFullResponse = null;
            try {
                // The JSON body carries businessId (the report id), action (a one-letter
                // transition code) and, for invalidation, reason.
                Map<String, String> results = response.getBeanAttributesFromJSONRequestBody(context);
                String estado = results.get("action");
                String racIdStr = results.get("businessId");
                if (StringUtils.isNotBlank(racIdStr)) {
                    FlowActionResult<Boolean> resultado = null;
                    // A non-numeric id throws and ends in the error response built in the catch
                    // below.
                    RelatorioCurso rac = getRelatorioCursoRules().getRAC(new Long(racIdStr));
                    // The lock is checked against the report's year plus its institution and
                    // course, either of which may be null.
                    String status = getLockStatus(rac.getTableLectivo().getCodeLectivo(),
                            rac.getTableInstituic() != null ? rac.getTableInstituic().getCodeInstituic() : null,
                            rac.getCursos() != null ? rac.getCursos().getCodeCurso() : null);

                    // Any lock blocks the transition; the message defaults to "locked by user" and
                    // switches for another user's lock.
                    if (status != null) {
                        String message = messages.get("lockedByUser");
                        if (status.equals("LOCKED_BY_ANOTHER_USER")) {
                            message = messages.get("lockedByAnotherUser");
                        }

                        restFullResponse = new RESTfullResponse(message, false, null);

                    } else {
                        // "V" validates. "P" also validates when the report is still in
                        // validation, so a report only gets published by "P" once it has left that
                        // state. For example, EM_VALIDACAO with "P" calls validarRAC, while VALIDA
                        // with "P" calls publicarRAC.
                        if ("V".equals(estado) || (EstadoRAC.EM_VALIDACAO.getId().equals(rac.getEstado()) && "P".equals(estado))) {
                            resultado = getRACFlow().validarRAC(getFuncionarioUser(), rac, (IStageInstance) this, true);
                        } else if ("F".equals(estado)) {
                            resultado = getRACFlow().finalizarRAC(getFuncionarioUser(), rac, (IStageInstance) this);
                        } else if ("P".equals(estado)) {
                            resultado = getRACFlow().publicarRAC(getFuncionarioUser(), rac, (IStageInstance) this);
                        } else if ("I".equals(estado)) {
                            String reason = results.get("reason");
                            resultado = getRACFlow().invalidarRAC(getFuncionarioUser(), rac, reason);
                        } else if ("R".equals(estado)) {
                            resultado = getRACFlow().removerPublicacaoRAC(getFuncionarioUser(), rac);
                        } else if ("D".equals(estado)) {
                            resultado = getRACFlow().removerRAC(getFuncionarioUser(), rac);
                        }

                        // An unknown action code leaves resultado null, so no action response is
                        // built and null is passed on.
                        if (resultado != null) {
                            if (resultado.getResult().equals(FlowActionResults.SUCCESS)) {
                                GenericBeanAttributes result = null;
                                Query<GenericBeanAttributes> query = response.getRESTfulExecutor().getQuery();
                                // Drops the first filter on the report's state, so the re-query
                                // below still finds the row now that its state has changed.
                                for (int i = 0; i < query.getFilters().size(); i++) {
                                    Filter filter = query.getFilters().get(i);
                                    if (Cursos.FK().relatorioCursos().ESTADO().toString().equals(filter.getAttributeName())) {
                                        query.getFilters().remove(filter);
                                        break;
                                    }
                                }
                                // Narrows the grid query to this report's four key attributes,
                                // matching a missing institution with isNull, so singleValue
                                // returns the refreshed row.
                                query.equals("codeLectivo", rac.getTableLectivo().getCodeLectivo().toString());
                                query.equals("codeCurso", rac.getCursos().getCodeCurso().toString());
                                query.equals("MODELO_ID", rac.getConfiguracaoRelatorioCurso().getId().toString());
                                if (rac.getTableInstituic() == null) {
                                    query.isNull("codeInstituic");
                                } else {
                                    query.equals("codeInstituic", rac.getTableInstituic().getCodeInstituic().toString());
                                }
                                result = query.singleValue();
                                restFullResponse = new RESTfullResponse(true, result);
                            } else {
                                // The failure message is translated through HibernateUtil into the
                                // request's language.
                                restFullResponse = new RESTfullResponse(HibernateUtil.getMessage(resultado.getException(),
                                        context.getLanguage()).getMessage(), false, null);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Prefers the cause's message, since the outer exception may only wrap it.
                restFullResponse = new RESTfullResponse(e.getCause() != null ? e.getCause().getMessage() : e.getMessage(),
                        false, null);
            }
            response.setActionResponse(restFullResponse);
        }
        super.handleRestActions(response);
    }

    @Override
    @OnAJAX("publicaValidas")
    public ServerProcessResult publicaValidas() throws Exception {

        HashMap<String, Object> paramsForProcess = new HashMap<String, Object>();
        // Same gather-once pattern as the other jobs, under its own session key, so different jobs
        // do not share a worker.
        if (context.getSession().getAttribute("publicaRacsValidasWorker") == null) {
            paramsForProcess.putAll(context.getRequest().getParameters());
            paramsForProcess.put("records", getCursos().getRawData(context).getResults());
            paramsForProcess.put("stageInstance", this);
        }

        return GenericServerProcessWorker.getInstance(new IServerProcessExecutor() {
            public void execute(GenericServerProcessWorker worker, Map<String, Object> params, String language) {
                List<GenericBeanAttributes> records = (List<GenericBeanAttributes>) params.get("records");
                Integer total = records.size();
                Integer i = 0;
                Integer publicadas = 0;

                for (GenericBeanAttributes record : records) {
                    try {
                        String codeLetivo = record.getAttributeAsString("codeLectivo");
                        Long codeInstituic = null;
                        if (StringUtils.isNotEmpty(record.getAttributeAsString("codeInstituic"))) {
                            codeInstituic = new Long(record.getAttributeAsString("codeInstituic"));
                        }
                        Long codeCurso = new Long(record.getAttributeAsString("codeCurso"));
                        Long modeloId = new Long(record.getAttributeAsString("MODELO_ID"));

                        RelatorioCurso rac = relatorioRules.getRAC(codeInstituic, codeLetivo, codeCurso, modeloId);
                        // Missing reports and reports in any other state are skipped without
                        // counting.
                        if (rac != null && rac.getEstado().equals(EstadoRAC.VALIDA.getId())) {

                            // Uses the funcionarioUser field directly, unlike the other jobs,
                            // which call getFuncionarioUser.
                            FlowActionResult<Boolean> result = getRACFlow().publicarRAC(funcionarioUser, rac,
                                    (IStageInstance) params.get("stageInstance"));
                            if (result.getResult().equals(FlowActionResults.SUCCESS)) {
                                publicadas++;
                            }
                        }
                    } catch (Exception e) {
                        new BusinessException("Erro a publicar racs.", e).addToExceptionContext("Worker", worker)
                                .addToExceptionContext(this.getClass().getSimpleName(), record).addToExceptionContext(params)
                                .log(LogLevel.ERROR);
                    }
                    worker.notify("Executing...", ++i, total);
                }

                worker.getResult().getProps().put("publicadas", publicadas.toString());
                worker.getResult().getProps().put("total", total.toString());
            }
        }, context.getSession(), "publicaRacsValidasWorker", paramsForProcess, true).getResultAndCleanupAfterFinish();
    }

    @Override
    protected void removeLockersByUser() throws NetpaUserPreferencesException, Exception {
        RACLockerPool.removeLockersByUser(getFuncionarioUser().getCodeFuncionario(), context.getSession().getSessionID());
    }

    @OnAJAX("validaFinalizadas")
    public ServerProcessResult validaRACs() throws Exception {

        HashMap<String, Object> paramsForProcess = new HashMap<String, Object>();
        if (context.getSession().getAttribute("validaRacsWorker") == null) {
            paramsForProcess.putAll(context.getRequest().getParameters());
            paramsForProcess.put("records", getCursos().getRawData(context).getResults());
            paramsForProcess.put("stageInstance", this);
        }

        return GenericServerProcessWorker.getInstance(new IServerProcessExecutor() {
            public void execute(GenericServerProcessWorker worker, Map<String, Object> params, String language) {
                List<GenericBeanAttributes> records = (List<GenericBeanAttributes>) params.get("records");
                Integer total = records.size();
                Integer i = 0;
                Integer validadas = 0;

                for (GenericBeanAttributes record : records) {
                    try {
                        String codeLetivo = record.getAttributeAsString("codeLectivo");
                        Long codeInstituic = null;
                        if (StringUtils.isNotEmpty(record.getAttributeAsString("codeInstituic"))) {
                            codeInstituic = new Long(record.getAttributeAsString("codeInstituic"));
                        }
                        Long codeCurso = new Long(record.getAttributeAsString("codeCurso"));
                        Long modeloId = new Long(record.getAttributeAsString("MODELO_ID"));

                        RelatorioCurso rac = relatorioRules.getRAC(codeInstituic, codeLetivo, codeCurso, modeloId);
                        if (rac != null && rac.getEstado().equals(EstadoRAC.EM_VALIDACAO.getId())) {

                            // Passes false as the last argument, where the single-row REST
                            // validation passes true.
                            FlowActionResult<Boolean> result = getRACFlow().validarRAC(funcionarioUser, rac,
                                    (IStageInstance) params.get("stageInstance"), false);
                            if (result.getResult().equals(FlowActionResults.SUCCESS)) {
                                validadas++;
                            }
                        }
                    } catch (Exception e) {
                        new BusinessException("Erro a publicar racs.", e).addToExceptionContext("Worker", worker)
                                .addToExceptionContext(this.getClass().getSimpleName(), record).addToExceptionContext(params)
                                .log(LogLevel.ERROR);
                    }
                    // As in the other jobs, progress moves on once per row, whether it succeeded,
                    // was skipped or failed.
                    worker.notify("Executing...", ++i, total);
                }

                // Stores the validated count and the total row count as strings in the worker's
                // result.
                worker.getResult().getProps().put("validadas", validadas.toString());
                worker.getResult().getProps().put("total", total.toString());
            }
        }, context.getSession(), "validaRacsWorker", paramsForProcess, true).getResultAndCleanupAfterFinish();
    }

}
