/*
 * Manages the life of a RUC record through flow actions: creating it from a report template or
 * from an uploaded file, classifying it automatically with a database function, moving it between
 * the EDICAO, EM_VALIDACAO, VALIDA and PUBLICADA states, generating its PDFs and removing it. Each
 * action changes fields on the Ruc it receives and persists the record through the RUC data set
 * reached from sigesDirectory. It reports the outcome in a FlowActionResult, although some actions
 * let exceptions escape. Actions can chain into one another: finalizarRUC may call validarRUC,
 * validarRUC may call publicarRUC, and rejeitarPlanoMelhoria may call invalidarRUC. Generated and
 * uploaded files are stored in the document repository and the Ruc holds only their ids, so any
 * action that replaces or removes files must keep those ids and the repository consistent.
 */
package pt.bratevex.siges.entities.ruc.rules;

import java.io.ByteArrayOutputStream;
import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.math.NumberUtils;
import org.hibernate.Session;

import pt.bratevex.dif.controller.security.objects.IDIFUser;
import pt.bratevex.dif.dem.interfaces.IStageInstance;
import pt.bratevex.dif.dem.managers.IDEMManager;
import pt.bratevex.dif.dem.managers.IMessageManager;
import pt.bratevex.dif.dem.managers.impl.model.IReportManagerService;
import pt.bratevex.dif.dem.managers.impl.model.data.ReportInstance;
import pt.bratevex.dif.dem.managers.impl.model.data.ReportInstanceArea;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.presentation.entities.system.digitalsignature.institutional.business.IBusinessDigitalSignature;
import pt.bratevex.dif.reporting.engine.ReportGenerationConfig;
import pt.bratevex.dif.reporting.engine.ReportTemplateManager;
import pt.bratevex.dif.reporting.engine.types.AreaType;
import pt.bratevex.dif.reporting.engine.types.ReportOutputFormat;
import pt.bratevex.dif.rules.IFlowManager;
import pt.bratevex.dif.rules.annotations.ContextParameter;
import pt.bratevex.dif.rules.annotations.Flow;
import pt.bratevex.dif.rules.annotations.FlowAction;
import pt.bratevex.dif.rules.exceptions.MissingContextException;
import pt.bratevex.dif.rules.exceptions.flow.FlowException;
import pt.bratevex.dif.rules.exceptions.rules.RuleGroupException;
import pt.bratevex.dif.rules.objects.flow.AbstractFlow;
import pt.bratevex.dif.rules.objects.flow.FlowActionResult;
import pt.bratevex.dif.rules.objects.flow.FlowActionResults;
import pt.bratevex.dif.utils.extensions.document.DocumentRepositoryEntry;
import pt.bratevex.dif.utils.extensions.document.IDocumentRepositoryManager;
import pt.bratevex.siges.model.IRUCServiceDirectory;
import pt.bratevex.siges.model.ISIGESDirectory;
import pt.bratevex.siges.model.data.cse.Cursos;
import pt.bratevex.siges.model.data.cse.Ramos;
import pt.bratevex.siges.model.data.cse.TableDiscip;
import pt.bratevex.siges.model.data.cse.TableLectivo;
import pt.bratevex.siges.model.data.fuc.Fuc;
import pt.bratevex.siges.model.data.ruc.ConfiguracaoRuc;
import pt.bratevex.siges.model.data.ruc.Ruc;
import pt.bratevex.siges.model.data.siges.TableInstituic;
import pt.bratevex.siges.model.data.siges.TablePeriodos;
import pt.bratevex.siges.model.rules.ruc.EstadoRUC;
import pt.bratevex.siges.model.rules.ruc.config.RUCConfiguration;
import pt.bratevex.siges.model.rules.ruc.locker.RUCLockerPool;
import pt.bratevex.siges.users.IFuncionarioUser;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.inspection.Named;

/**
 * Registered as the flow "ruc" under the NETPA group. The class is abstract, so callers get an
 * instance through getInstance, which asks the flow manager for it, and never construct one
 * directly.
 */
@Flow(parentGroup = "NETPA", name = "ruc")
public abstract class RUCFlow extends AbstractFlow {

    /**
     * Resolved once when the class loads and shared by every instance. It is used only to obtain
     * flow instances in getInstance.
     */
    private static IFlowManager             flowManager = (IFlowManager) DIFIoCRegistry.getRegistry().getImplementation(IFlowManager.class);

    /**
     * The only input is the SIGES directory, which is passed to the flow manager in the parameter
     * map under the key sigesdirectory. The returned object is cast to RUCFlow, so the manager
     * must hand back an instance of this flow type.
     */
    public static RUCFlow getInstance(ISIGESDirectory siges) throws MissingContextException, RuleGroupException, FlowException {

        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("sigesdirectory", siges);

        return (RUCFlow) flowManager.getFlowInstance(RUCFlow.class, parameters);
    }

    /**
     * Every data access in this class goes through this directory, including the RUC data sets,
     * the CSE and SIGES lookup tables and the rule helpers. getInstance supplies it under the key
     * sigesdirectory.
     */
    @ContextParameter
    ISIGESDirectory         sigesDirectory;

    /**
     * Built lazily by getConfiguracaoRucRules on first use and then kept for the life of this flow
     * instance.
     */
    private ConfiguracaoRucRules   configuracaoRucRules;

    /**
     * Filled lazily by getDocumentRepositoryManager. Every add, get and delete of a PDF or
     * uploaded document goes through this instance.
     */
    private IDocumentRepositoryManager documentRepositoryManager;

    /**
     * Calcula a sinalização automática da UC através da função de BD SINALIZAR_RUC e atualiza a área de sinalização do
     * relatório e a classificação automática da RUC.
     */
    private Ruc processClassificacaoUC(Ruc ruc, ReportInstance reportInstance, Session sessionRUC, String codeLectivo, Long codeInstituic, Long codeDiscip, String language) throws Exception {

        // Builds one anonymous PL/SQL block. The block checks whether the function exists, calls
        // SINALIZAR_RUC only if it does, and always returns the RESULT collection through the last
        // bind parameter. If the function is absent, RESULT stays the empty collection it was
        // initialised to.
        StringBuffer sql = new StringBuffer();

        sql.append("DECLARE \n");
        sql.append(" NTOTAL NUMBER; \n");
        sql.append(" RESULT SINALIZACAO_RUC_RESULT := SINALIZACAO_RUC_RESULT(); \n");
        sql.append("BEGIN \n");

        // Counts functions named F_SINALIZAR_RUC owned by RUC in ALL_OBJECTS. Only a positive
        // count lets the IF below run SINALIZAR_RUC.
        sql.append(" SELECT COUNT(*) INTO NTOTAL \n");
        sql.append(" FROM ALL_OBJECTS \n");
        sql.append(" WHERE OWNER = 'RUC' \n");
        sql.append(" AND OBJECT_TYPE = 'FUNCTION' \n");
        sql.append(" AND OBJECT_NAME = 'F_SINALIZAR_RUC'; \n");
        // The codeLectivo, codeInstituic and codeDiscip arguments are overwritten here from the
        // Ruc. The bound values therefore come from the Ruc, except that codeInstituic keeps the
        // caller's value when the Ruc has no institution.
        codeLectivo = ruc.getTableLectivo().getCodeLectivo();

        if (ruc.getTableInstituic() != null) {
            codeInstituic = ruc.getTableInstituic().getCodeInstituic();
        }

        codeDiscip = ruc.getTableDiscip().getCodeDiscip();
        String codePerido = ruc.getTablePeriodos().getCodePeriodo();

        Long codeCurso = null;
        if (ruc.getCursos() != null) {
            codeCurso = ruc.getCursos().getCodeCurso();
        }

        // When the Ruc has a Ramos, its composite id supplies curso, plano and ramo, and that
        // curso replaces the one taken from getCursos. Without a Ramos, plano and ramo are bound
        // as SQL NULL.
        Long codePlano = null;
        Long codeRamo = null;
        if (ruc.getRamos() != null) {
            codeCurso = ruc.getRamos().getId().getCodeCurso();
            codePlano = ruc.getRamos().getId().getCodePlano();
            codeRamo = ruc.getRamos().getId().getCodeRamo();
        }

        sql.append(" IF NTOTAL > 0 THEN \n");

        sql.append("    RESULT := SINALIZAR_RUC(?, ?, ?, ?, ?, ?, ?)");
        sql.append("; \n");

        sql.append(" END IF; \n");

        // The output placeholder is the eighth question mark in the block: seven inputs for
        // SINALIZAR_RUC come first, then this one. That ordering is what the setters and
        // registerOutParameter below rely on.
        sql.append(" ? := RESULT;\n");

        sql.append("END; ");

        // The statement runs on the JDBC connection behind the Hibernate session, so it shares
        // whatever transaction the caller has opened on sessionRUC.
        CallableStatement call = sessionRUC.connection().prepareCall(sql.toString());
        String[] resultSinalizacao;
        try {
            call.setString(1, codeLectivo);
            setLongParameter(call, 2, codeInstituic);
            setLongParameter(call, 3, codeDiscip);
            call.setString(4, codePerido);
            setLongParameter(call, 5, codeCurso);
            setLongParameter(call, 6, codePlano);
            setLongParameter(call, 7, codeRamo);
            // The out parameter is registered as a JDBC ARRAY of the database type
            // SINALIZACAO_RUC_RESULT. getArray then yields a String[], which the cast on the next
            // lines assumes.
            call.registerOutParameter(8, 2003, "SINALIZACAO_RUC_RESULT");
            call.execute();
            Array result = call.getArray(8);
            resultSinalizacao = (String[]) (String[]) result.getArray();
        } finally {
            // The statement is closed whether the call succeeds or throws. Any SQLException still
            // propagates to the caller.
            call.close();
        }

        String classificacaoUC = null;
        List<String> sinalizacaoPositivas = new ArrayList<String>();
        List<String> sinalizacaoNegativas = new ArrayList<String>();

        // The returned array is a flat sequence. Each one-character entry marks the kind of the
        // entries that follow it, and each longer entry is filed under the most recent marker.
        // Example: [N, x, y, P, z] gives negatives [x, y] and positives [z]. Entries before the
        // first marker, or after an unknown marker, are dropped. Only the last message after an A
        // marker is kept.
        String aguardaDadosMsg = null;
        String lastResultado = null;
        for (String res : resultSinalizacao) {
            if (res.length() == 1) {
                lastResultado = res;
            } else {
                if ("A".equals(lastResultado)) {
                    aguardaDadosMsg = res;
                } else if ("P".equals(lastResultado)) {
                    sinalizacaoPositivas.add(res);
                } else if ("N".equals(lastResultado)) {
                    sinalizacaoNegativas.add(res);
                }
            }
        }

        // The order of precedence is A, then N, then P. For example, one A message plus any number
        // of N or P messages still gives A. An empty array leaves classificacaoUC null, which
        // takes the deletion branch below.
        if (aguardaDadosMsg != null) {
            classificacaoUC = "A";
        } else if (sinalizacaoNegativas.size() > 0) {
            classificacaoUC = "N";
        } else if (sinalizacaoPositivas.size() > 0) {
            classificacaoUC = "P";
        }

        IReportManagerService reportService = (IReportManagerService) DIFIoCRegistry.getRegistry().getImplementation(IReportManagerService.class);
        ReportInstanceArea area = null;

        if (classificacaoUC != null) {
            // An existing area is reused only when the stored id consists solely of digits.
            // NumberUtils.isDigits returns false for null or empty input, so in those cases a new
            // area is created instead.
            if (ruc.getSinalizacaoAutoAreaId() != null && NumberUtils.isDigits(ruc.getSinalizacaoAutoAreaId())) {
                area = reportService.getReportInstanceAreaDataSet().get(ruc.getSinalizacaoAutoAreaId());
            } else {
                // The new area is HTML, mandatory and not customizable. It is titled with the
                // sinalizacaoAutomatica message in the requested language and placed at the next
                // free position of the report instance. Inserting it yields the persisted area
                // whose id is stored on the Ruc below.
                area = new ReportInstanceArea();
                String title = getMessages(language).get("sinalizacaoAutomatica");
                area.setTitle(title);
                area.setReportInstance(reportInstance);
                area.setShowTitle(true);
                area.setType(AreaType.HTML.getDBRepresentation());
                area.setCustomizable(false);
                area.setMandatory(true);
                area.setPosition(ReportTemplateManager.getInstance().getReportInstanceNextPosition(reportInstance.getId()));
                area.setPrivate_(false);
                area = reportService.getReportInstanceAreaDataSet().insert(area);
            }

            // For N or P the content is HTML: a negatives list, then a positives list, with two
            // line breaks between them only when both lists are present. For A the content is the
            // plain message text.
            if ("N".equals(classificacaoUC) || "P".equals(classificacaoUC)) {
                StringBuffer content = new StringBuffer();

                if (sinalizacaoNegativas.size() > 0) {
                    content.append("<p class=\"marginbottom10\">" + getMessages(language).get("sinalizacoNegativa") + "</p>");
                    content.append("<ul>");
                    for (String sin : sinalizacaoNegativas) {
                        content.append("<li>");
                        content.append(sin);
                        content.append("</li>");
                    }
                    content.append("</ul>");
                }

                if (sinalizacaoPositivas.size() > 0) {
                    if (sinalizacaoNegativas.size() > 0) {
                        content.append("<br />");
                        content.append("<br />");
                    }
                    content.append("<p class=\"marginbottom10\">" + getMessages(language).get("sinalizacaoPositiva") + "</p>");
                    content.append("<ul>");
                    for (String sin : sinalizacaoPositivas) {
                        content.append("<li>");
                        content.append(sin);
                        content.append("</li>");
                    }
                    content.append("</ul>");
                }

                area.setContent(content.toString());
            } else {
                area.setContent(aguardaDadosMsg);
            }

            // The content is written with a separate update, because both the reused and the newly
            // inserted area need it. The id of the area this update returns is what the Ruc
            // records.
            area = reportService.getReportInstanceAreaDataSet().update(area);

            ruc.setClassificacaoUcAuto(classificacaoUC);
            ruc.setSinalizacaoAutoAreaId(area.getId().toString());
        } else {
            // When no classification was produced, the automatic value is cleared and any
            // previously created area is deleted, so the report no longer shows stale signalling.
            // The Ruc is only changed in memory here; callers persist it.
            ruc.setClassificacaoUcAuto(null);
            if (ruc.getSinalizacaoAutoAreaId() != null) {
                reportService.getReportInstanceAreaDataSet().delete(ruc.getSinalizacaoAutoAreaId());
                ruc.setSinalizacaoAutoAreaId(null);
            }
        }

        return ruc;
    }

    /**
     * Binds a nullable Long. Passing null straight to setLong would fail on unboxing, so null is
     * sent as an SQL NULL of type NUMERIC instead.
     */
    private static void setLongParameter(CallableStatement call, int index, Long value) throws SQLException {

        if (value == null) {
            call.setNull(index, Types.NUMERIC);
        } else {
            call.setLong(index, value);
        }
    }

    /**
     * Generates three PDFs from the Ruc's report instance and stores each in the document
     * repository: public, semi-private and private. The new ids are set on the Ruc but not
     * persisted; callers must update the Ruc and delete any documents it referenced before. Each
     * PDF is merged with the matching FUC document when the FUC has one and anexarFuc is "S".
     */
    private Ruc createPFDs(IFuncionarioUser funcionarioUser, Ruc ruc, IStageInstance stageInstance) throws Exception {

        Fuc fuc = getRelatorioRules().getFUC(ruc);
        DocumentRepositoryEntry docFUC;

        // The public version excludes private content and has no size limit. All three versions
        // are generated with the "PT" locale.
        ReportGenerationConfig config = new ReportGenerationConfig(ReportOutputFormat.PDF, "PT");
        config.setIncludePrivateContent(false);
        config.setSizeLimitForPrivateContent(null);
        // The report is generated from the Ruc's report instance, so the Ruc must have a report
        // instance id. A Ruc created by file upload has none.
        ByteArrayOutputStream output = ReportTemplateManager.getInstance().generate(ruc.getReportInstanceId(), config, stageInstance);

        if (fuc != null && fuc.getIdDocumento() != null && StringUtils.equals(ruc.getAnexarFuc(), "S")) {
            docFUC = getDocumentRepositoryManager().getDocument(fuc.getIdDocumento());
            output = RelatorioRules.mergeFUCWithRUC(output.toByteArray(), docFUC);
        }

        // create PDF to public (without private content)
        Long rucId = ruc.getId();
        IDIFUser user = funcionarioUser.getDIFUser();
        DocumentRepositoryEntry document = new DocumentRepositoryEntry();
        document.setBytes(output.toByteArray());
        document.setCreatorID(user.getID());
        document.setDescription("Modelo Publico RUC " + rucId);
        document.setMimeType("PDF");
        document.setName("Modelo Publico RUC " + rucId);
        // File names follow the pattern lectivo_discip_publica.pdf. The semi-private and private
        // versions use the same prefix with _semiprivada and _privada.
        document.setFileName(ruc.getTableLectivo().getCodeLectivo() + "_" + ruc.getTableDiscip().getCodeDiscip() + "_publica.pdf");
        Long documentoPublico = getDocumentRepositoryManager().addDocument(document).getId();

        // create PDF to semi-private
        config = new ReportGenerationConfig(ReportOutputFormat.PDF, "PT");
        // The semi-private version includes private content, with an optional watermark and, when
        // one is configured, a character limit on that content. That limit is the only thing that
        // distinguishes it from the private version.
        config.setIncludePrivateContent(true);
        if (RUCConfiguration.getInstance().getMostrarMarcaAguaPrivada()) {
            config.setWatermakerText(RUCConfiguration.getInstance().getTextoMarcaAgua());
        }

        if (RUCConfiguration.getInstance().getLimiteCaracteresSemiPrivada() != null) {
            config.setSizeLimitForPrivateContent(RUCConfiguration.getInstance().getLimiteCaracteresSemiPrivada());
        }
        output = ReportTemplateManager.getInstance().generate(ruc.getReportInstanceId(), config, stageInstance);

        if (fuc != null && fuc.getIdDocumentoSemiprivado() != null && StringUtils.equals(ruc.getAnexarFuc(), "S")) {
            docFUC = getDocumentRepositoryManager().getDocument(fuc.getIdDocumentoSemiprivado());
            output = RelatorioRules.mergeFUCWithRUC(output.toByteArray(), docFUC);
        }

        document = new DocumentRepositoryEntry();
        document.setBytes(output.toByteArray());
        document.setCreatorID(user.getID());
        document.setDescription("Modelo Semi-Privado RUC " + rucId);
        document.setMimeType("PDF");
        document.setName("Modelo Semi-Privado RUC " + rucId);
        document.setFileName(ruc.getTableLectivo().getCodeLectivo() + "_" + ruc.getTableDiscip().getCodeDiscip() + "_semiprivada.pdf");
        Long documentoSemiPrivado = getDocumentRepositoryManager().addDocument(document).getId();

        // etapa para assinar digitalmente o documento
        IBusinessDigitalSignature digitalSignature = (IBusinessDigitalSignature) DIFIoCRegistry.getRegistry().getImplementation(IBusinessDigitalSignature.class,
            "RELATORIOSQUALIDADE-Accreditation");

        // create PDF to private
        if (digitalSignature.getReadyToUse() && "true".equalsIgnoreCase(RUCConfiguration.getInstance().getCertificacaoActiva())) {
            // A signed PDF is produced only when the signature service is ready and the
            // certification setting equals "true", ignoring case. Otherwise the private copy is an
            // ordinary PDF with the same content.
            config = new ReportGenerationConfig(ReportOutputFormat.PDF_SIGNED, "PT");
            config.setBusinessDigitalSignaturId("RELATORIOSQUALIDADE-Accreditation");
        } else {
            config = new ReportGenerationConfig(ReportOutputFormat.PDF, "PT");
        }

        config.setIncludePrivateContent(true);
        if (RUCConfiguration.getInstance().getMostrarMarcaAguaPrivada()) {
            config.setWatermakerText(RUCConfiguration.getInstance().getTextoMarcaAgua());
        }
        // The size limit is reset explicitly so the private version always carries its private
        // content in full.
        config.setSizeLimitForPrivateContent(null);
        output = ReportTemplateManager.getInstance().generate(ruc.getReportInstanceId(), config, stageInstance);

        if (fuc != null && fuc.getIdDocumentoPrivado() != null && StringUtils.equals(ruc.getAnexarFuc(), "S")) {
            docFUC = getDocumentRepositoryManager().getDocument(fuc.getIdDocumentoPrivado());
            output = RelatorioRules.mergeFUCWithRUC(output.toByteArray(), docFUC);
        }

        document = new DocumentRepositoryEntry();
        document.setBytes(output.toByteArray());
        document.setCreatorID(user.getID());
        document.setDescription("Modelo Privado RUC " + rucId);
        document.setMimeType("PDF");
        document.setName("Modelo Privado RUC " + rucId);
        document.setFileName(ruc.getTableLectivo().getCodeLectivo() + "_" + ruc.getTableDiscip().getCodeDiscip() + "_privada.pdf");
        Long documentoPrivado = getDocumentRepositoryManager().addDocument(document).getId();

        ruc.setIdDocumento(documentoPublico);
        ruc.setIdDocumentoSemiprivado(documentoSemiPrivado);
        ruc.setIdDocumentoPrivado(documentoPrivado);

        return ruc;
    }

    /**
     * Returns the existing Ruc for the given key if getRUC finds one, without changing it.
     * Otherwise it creates the Ruc in two steps. The first transaction inserts the Ruc and, unless
     * the RUC is an upload, attaches a new report instance. The second transaction runs the
     * automatic classification. Each transaction is committed here only if this method began it.
     */
    private Ruc createRUC(Long codeDiscip, Long codeInstituic, String codeLectivo, String codePeriodo, Long modeloId, Long codeCurso, Long codePlano, Long codeRamo, String docenteEdicao,
        String docenteResponsavel, boolean permiteUpload, String language) throws Exception {

        Ruc ruc = getRelatorioRules().getRUC(codeDiscip, codeInstituic, codeLectivo, codePeriodo, modeloId, codeCurso, codePlano, codeRamo);
        if (ruc == null) {
            ReportInstance reportInstance = null;
            Session sessionRUC = sigesDirectory.getRUC().getRucDataSet().getSession();
            // A transaction that is already active belongs to the caller, so this method neither
            // commits nor rolls it back.
            boolean wasActiveRUC = sessionRUC.getTransaction().isActive();
            if (!wasActiveRUC)
                sessionRUC.beginTransaction();

            ruc = new Ruc();

            try {
                // The configuration row supplies the deadlines, the upload settings, the template
                // and the description. If modeloId is not found, the dereferences below fail and
                // the catch block rolls back.
                ConfiguracaoRuc modelo = sigesDirectory.getRUC().getConfiguracaoRucDataSet().get(modeloId);

                TableLectivo anoLectivo = sigesDirectory.getCSE().getTableLectivoDataSet().get(codeLectivo);
                ruc.setTableLectivo(anoLectivo);

                if (codeInstituic != null) {
                    TableInstituic tableInstituic = sigesDirectory.getSIGES().getTableInstituicDataSet().get(codeInstituic.toString());
                    ruc.setTableInstituic(tableInstituic);
                }

                TableDiscip tableDiscip = sigesDirectory.getCSE().getTableDiscipDataSet().get(codeDiscip.toString());
                ruc.setTableDiscip(tableDiscip);

                TablePeriodos tablePeriodo = sigesDirectory.getSIGES().getTablePeriodosDataSet().get(codePeriodo);
                ruc.setTablePeriodos(tablePeriodo);

                if (codeCurso != null) {
                    Cursos curso = sigesDirectory.getCSE().getCursosDataSet().get(codeCurso.toString());
                    ruc.setCursos(curso);
                }
                if (codeCurso != null && codePlano != null && codeRamo != null) {
                    // The Ramos key is composite, in the form curso:plano:ramo, for example
                    // 12:3:1. It is set only when all three codes are present.
                    ruc.setRamos(sigesDirectory.getCSE().getRamosDataSet().get(codeCurso + ":" + codePlano + ":" + codeRamo));
                }

                ruc.setDocenteEdicao(docenteEdicao);
                ruc.setDocenteResponsavel(docenteResponsavel);
                ruc.setEstado(EstadoRUC.EDICAO.getId());
                ruc.setPermiteUpload(permiteUpload ? "S" : "N");
                ruc.setDateLimiteEditar(modelo.getDateLimiteEditar());
                ruc.setDateLimiteValidar(modelo.getDateLimiteValidar());
                ruc.setDateLimitePublicar(modelo.getDateLimitePublicar());
                ruc.setPermiteUploadDocumentos(modelo.getPermiteUploadDocumentos());
                ruc.setEscolherAnexarFuc(modelo.getEscolherAnexarFuc());
                // anexarFuc always starts as "S". finalizarRUC and publicarRUC can later change
                // it.
                ruc.setAnexarFuc("S");
                ruc.setConfiguracaoRuc(modelo);

                // The insert must come before the report instance is created, because the instance
                // is keyed by the Ruc's generated id. The id is then stored back with a second
                // update.
                ruc = getRucService().getRucDataSet().insert(ruc);

                if (!permiteUpload) {
                    IReportManagerService reportService = (IReportManagerService) DIFIoCRegistry.getRegistry().getImplementation(IReportManagerService.class);

                    Long reportInstanceId = ReportTemplateManager.getInstance()
                        .newReportInstance(modelo.getReportTemplateId(), ruc.getId().toString(), modelo.getDescricao()).getId();
                    reportInstance = reportService.getReportInstanceDataSet().get(reportInstanceId.toString());

                    ruc.setReportInstanceId(reportInstanceId);
                    getRucService().getRucDataSet().update(ruc);
                }

                if (!wasActiveRUC) {
                    sessionRUC.getTransaction().commit();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                // The rollback runs only if this method opened the transaction, and the
                // exception is rethrown.
                if (!wasActiveRUC) {
                    sessionRUC.getTransaction().rollback();
                }
                throw ex;
            }

            // Classification runs only after the first transaction has committed. When this method
            // began that transaction, a failure in processClassificacaoUC therefore leaves the new
            // Ruc saved. reportInstance is always set at this point, because both steps depend on
            // permiteUpload being false.
            if (!permiteUpload) {
                // auto process the sinalizacao area
                sessionRUC = sigesDirectory.getRUC().getRucDataSet().getSession();
                wasActiveRUC = sessionRUC.getTransaction().isActive();
                if (!wasActiveRUC)
                    sessionRUC.beginTransaction();
               
                ruc = processClassificacaoUC(ruc, reportInstance, sessionRUC, codeLectivo, codeInstituic, codeDiscip, language);
                getRucService().getRucDataSet().update(ruc);

                if (!wasActiveRUC) {
                    sessionRUC.getTransaction().commit();
                }
            }
        }
        return ruc;
    }

    /**
     * Re-runs the automatic classification for an existing Ruc, creating its report instance first
     * if it has none, all in one transaction on the RUC session. Errors are stored in the returned
     * result and are not thrown. On failure the transaction is rolled back only if this action
     * began it and it is still active.
     */
    @FlowAction(name = "actualizarClassificacaoUC", description = "Actualiza a classificação da UC para uma RUC", conditionRule = "netpa.RUC.relatorio.canActualizarClassificacaoUC")
    public FlowActionResult<Boolean> actualizarClassificacaoUC(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("ruc") Ruc ruc, @Named("language") String language)
        throws Exception {

        FlowActionResult<Boolean> result = new FlowActionResult<Boolean>(FlowActionResults.FAILED);
        Session sessionRUC = null;
        boolean wasActiveRUC = true;
        try {
            sessionRUC = sigesDirectory.getRUC().getRucDataSet().getSession();
            wasActiveRUC = sessionRUC.getTransaction().isActive();
            if (!wasActiveRUC)
                sessionRUC.beginTransaction();

            String codeLectivo = ruc.getTableLectivo().getCodeLectivo();

            Long codeDiscip = ruc.getTableDiscip().getCodeDiscip();

            Long codeInstituic = null;
            if (ruc.getTableInstituic() != null) {
                codeInstituic = ruc.getTableInstituic().getCodeInstituic();
            }

            IReportManagerService reportService = (IReportManagerService) DIFIoCRegistry.getRegistry().getImplementation(IReportManagerService.class);

            ConfiguracaoRuc modelo = ruc.getConfiguracaoRuc();
            String reportInstanceId;
            if (ruc.getReportInstanceId() == null) {
                // An instance created here is described as "RUC", unlike createRUC, which uses the
                // configuration description. Its id is put on the Ruc and saved by the update that
                // follows classification.
                reportInstanceId = ReportTemplateManager.getInstance().newReportInstance(modelo.getReportTemplateId(), ruc.getId().toString(), "RUC").getId().toString();
                ruc.setReportInstanceId(Long.valueOf(reportInstanceId));
            } else {
                reportInstanceId = ruc.getReportInstanceId().toString();
            }

            ReportInstance reportInstance = reportService.getReportInstanceDataSet().get(reportInstanceId);

            ruc = processClassificacaoUC(ruc, reportInstance, sessionRUC, codeLectivo, codeInstituic, codeDiscip, language);
            getRucService().getRucDataSet().update(ruc);
           
            if (!wasActiveRUC)
                sessionRUC.getTransaction().commit();

            result.setResult(FlowActionResults.SUCCESS);
        } catch (Exception e) {
            if (!wasActiveRUC && sessionRUC.getTransaction().isActive())
                sessionRUC.getTransaction().rollback();
            result.setException(e);
        }

        return result;
    }

    /**
     * Sets the improvement-plan state to "A" and saves it. It returns SUCCESS as a new result, or
     * FAILED carrying the exception. The Ruc's main estado is left unchanged.
     */
    @FlowAction(name = "aprovarPlanoMelhoriaObj", conditionRule = "netpa.RUC.relatorio.canAprovarPlanoMelhoria", description = "Colocar a RUC no estado de 'Validada'")
    public FlowActionResult<Boolean> aprovarPlanoMelhoria(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("ruc") Ruc ruc,
        @Named("stageInstance") IStageInstance stageInstance) {

        FlowActionResult<Boolean> result = new FlowActionResult<Boolean>(FlowActionResults.FAILED);

        ruc.setEstadoClassificacaoUc("A");
        try {
            ruc = getRucService().getRucDataSet().update(ruc);
            result = new FlowActionResult<Boolean>(FlowActionResults.SUCCESS);
        } catch (DataSetException e) {
            result.setException(e);
        } catch (Exception e) {
            result.setException(e);
        }

        return result;
    }

    /**
     * Regenerates the three PDFs and marks the Ruc PUBLICADA. The old document ids are captured
     * first and deleted only after the Ruc has been saved with the new ids. If generation or the
     * update fails, the Ruc keeps pointing at documents that still exist.
     */
    @FlowAction(description = "Atualiza os conteudos, criando novos PDFs e eliminado os antigos", name = "atualizarConteudoDinamico", conditionRule = "netpa.RUC.relatorio.canAtualizarConteudoDinamicoObj")
    public FlowActionResult<Boolean> atualizarConteudoDinamico(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("ruc") Ruc ruc,
        @Named("stageInstance") IStageInstance stageInstance) throws Exception {

        FlowActionResult<Boolean> result = new FlowActionResult<Boolean>(FlowActionResults.FAILED);

        try {
            Long oldIdDocumento = ruc.getIdDocumento();
            Long oldIdDocumentoPrivado = ruc.getIdDocumentoPrivado();
            Long oldIdDocumentoSemiprivado = ruc.getIdDocumentoSemiprivado();

            ruc = createPFDs(funcionarioUser, ruc, stageInstance);

            ruc.setEstado(EstadoRUC.PUBLICADA.getId());
            ruc.setAlteracoes("N");
            getRucService().getRucDataSet().update(ruc);

            // remove old documents
            if (oldIdDocumento != null) {
                // A failure while deleting here is reported as FAILED even though the Ruc has
                // already been updated to the new documents.
                getDocumentRepositoryManager().deleteDocument(oldIdDocumento);
            }
            if (oldIdDocumentoPrivado != null) {
                getDocumentRepositoryManager().deleteDocument(oldIdDocumentoPrivado);
            }
            if (oldIdDocumentoSemiprivado != null) {
                getDocumentRepositoryManager().deleteDocument(oldIdDocumentoSemiprivado);
            }

            result.setResult(FlowActionResults.SUCCESS);
            result.setValue(true);
        } catch (Exception e) {
            e.printStackTrace();

            result.setException(e);
        }

        return result;
    }

    /**
     * Creates a template-based Ruc, with the acting user as both editor and responsible teacher.
     * permiteUpload is false, so a report instance is created and the classification runs. If a
     * Ruc already exists for the key, that Ruc is returned unchanged.
     */
    @FlowAction(name = "criaRUC", description = "Cria uma nova RUC ", conditionRule = "netpa.RUC.relatorio.canCriarRUC")
    public FlowActionResult<Ruc> criaRUC(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("codeDiscip") Long codeDiscip, @Named("codeInstituic") Long codeInstituic,
        @Named("codeLectivo") String codeLectivo, @Named("codePeriodo") String codePeriodo, @Named("modeloId") Long modeloId, @Named("codeCurso") Long codeCurso,
        @Named("codePlano") Long codePlano, @Named("codeRamo") Long codeRamo, @Named("language") String language) {

        FlowActionResult<Ruc> result = new FlowActionResult<Ruc>(FlowActionResults.FAILED);
        try {
            Ruc ruc = createRUC(codeDiscip, codeInstituic, codeLectivo, codePeriodo, modeloId, codeCurso, codePlano, codeRamo, funcionarioUser.getDIFUser().getID(),
                funcionarioUser.getDIFUser().getID(), false, language);

            result.setResult(FlowActionResults.SUCCESS);
            result.setValue(ruc);
        } catch (Exception e) {
            result.setException(e);
        }

        return result;
    }

    /**
     * Creates a Ruc with permiteUpload true, which means no report instance and no classification.
     * It then stores the supplied file and publishes the Ruc straight away, pointing only the
     * public document id at the file. If createRUC returns an existing Ruc, its public document id
     * is replaced the same way.
     */
    @FlowAction(name = "criaRUCUploadExterno", description = "Cria uma nova RUC com base no carregamento  de um ficheiro externo. A RUC ao ser criada fica automaticamente publicada", conditionRule = "netpa.RUC.relatorio.canCriarRUCUploadExterno")
    public FlowActionResult<Ruc> criaRUCUploadExterno(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("codeDiscip") Long codeDiscip,
        @Named("codeInstituic") Long codeInstituic, @Named("codeLectivo") String codeLectivo, @Named("codePeriodo") String codePeriodo, @Named("modeloId") Long modeloId,
        @Named("codeCurso") Long codeCurso, @Named("codePlano") Long codePlano, @Named("codeRamo") Long codeRamo, @Named("docenteEdicao") String docenteEdicao,
        @Named("docenteResponsavel") String docenteResponsavel, @Named("documento") DocumentRepositoryEntry documento, @Named("language") String language) {

        FlowActionResult<Ruc> result = new FlowActionResult<Ruc>(FlowActionResults.FAILED);
        try {
            Ruc ruc = createRUC(codeDiscip, codeInstituic, codeLectivo, codePeriodo, modeloId, codeCurso, codePlano, codeRamo, docenteEdicao, docenteResponsavel, true, language);

            documento = getDocumentRepositoryManager().addDocument(documento);

            ruc.setEstado(EstadoRUC.PUBLICADA.getId());
            ruc.setAlteracoes("N");
            ruc.setIdDocumento(documento.getId());
            getRucService().getRucDataSet().update(ruc);

            result.setResult(FlowActionResults.SUCCESS);
            result.setValue(ruc);
        } catch (Exception e) {
            result.setResult(FlowActionResults.FAILED);
            result.setException(e);
        }

        return result;
    }

    /**
     * Moves the Ruc to EM_VALIDACAO, clears the invalidation reason and saves. A null anexarFuc
     * counts as true. If the user may also validate, it continues into validarRUC with publicar
     * true, which can in turn publish, and that result is returned. Exceptions from saving or
     * chaining propagate.
     */
    @FlowAction(name = "finalizarRUCObj", conditionRule = "netpa.ruc.relatorio.canFinalizarObj", description = "Colocar a RUC no estado de 'Finalizada'")
    public FlowActionResult<Boolean> finalizarRUC(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("ruc") Ruc ruc,
        @Named("stageInstance") IStageInstance stageInstance, @Named("anexarFuc") Boolean anexarFuc) throws Exception {

        FlowActionResult<Boolean> result = new FlowActionResult<Boolean>(FlowActionResults.FAILED);

        ruc.setEstado(EstadoRUC.EM_VALIDACAO.getId());
        ruc.setAlteracoes("N");
        ruc.setRazaoInvalidacao(null);
        ruc.setAnexarFuc(anexarFuc == null || anexarFuc ? "S" : "N");
        ruc = getRucService().getRucDataSet().update(ruc);

        if (getRelatorioRules().haveAccaoValidar(funcionarioUser, ruc)) {
            result = validarRUC(funcionarioUser, ruc, stageInstance, true);
        } else {
            result = new FlowActionResult<Boolean>(FlowActionResults.SUCCESS);
        }

        return result;
    }

    /**
     * Built on first use from sigesDirectory and cached in the field for later calls.
     */
    protected ConfiguracaoRucRules getConfiguracaoRucRules() throws Exception {

        if (configuracaoRucRules == null) {
            configuracaoRucRules = ConfiguracaoRucRules.getInstance(sigesDirectory);
        }
        return configuracaoRucRules;
    }
    
    private IDocumentRepositoryManager getDocumentRepositoryManager() {

        if (documentRepositoryManager == null) {
            documentRepositoryManager = (IDocumentRepositoryManager) DIFIoCRegistry.getRegistry().getImplementation(IDocumentRepositoryManager.class);
        }

        return documentRepositoryManager;
    }

    /**
     * Looks up the message managers on every call and returns the messages of the rucnet
     * application for the given language. processClassificacaoUC reads its titles from this map by
     * key.
     */
    private Map<String, String> getMessages(String language) {

        IDEMManager demManager = (IDEMManager) DIFIoCRegistry.getRegistry().getImplementation(IDEMManager.class);
        IMessageManager messageManager = (IMessageManager) DIFIoCRegistry.getRegistry().getImplementation(IMessageManager.class);

        return messageManager.getMessages(demManager.getApplication("rucnet"), language);
    }

    /**
     * A RelatorioRules instance is requested on every call, not cached. It supplies the Ruc
     * lookups and the permission checks used by the state-changing actions.
     */
    private RelatorioRules getRelatorioRules() throws MissingContextException, RuleGroupException {

        return RelatorioRules.getInstance(sigesDirectory);
    }

    private IRUCServiceDirectory getRucService() {

        return sigesDirectory.getRUC();
    }

    /**
     * Removes the edit lock held in RUCLockerPool for the given lectivo, institution, discipline,
     * course, plan, branch and duration key. Always returns SUCCESS.
     */
    @FlowAction(description = "Invalida o lock da pauta", conditionRule = "netpa.RUC.relatorio.canInvalidarLockRuc")
    public FlowActionResult<Boolean> invalidarLockRUC(@Named("codeLectivo") String codeLectivo, @Named("codeInstituicao") Long codeInstituicao,
        @Named("codeDisciplina") Long codeDisciplina, @Named("codeDocente") Long codeDocente, @Named("codeCurso") Long codeCurso, @Named("codePlano") Long codePlano,
        @Named("codeRamo") Long codeRamo, @Named("codeDuracao") String codeDuracao) {

        RUCLockerPool.removeLocker(codeLectivo, codeInstituicao, codeDisciplina, codeCurso, codePlano, codeRamo, codeDuracao);

        return new FlowActionResult<Boolean>(FlowActionResults.SUCCESS);
    }

    /**
     * Sends the Ruc back to EDICAO if the user may finalize, otherwise to EM_VALIDACAO. It stores
     * the reason, which may be null, and clears the validation date. Errors end up in the result.
     */
    @FlowAction(name = "invalidarRUCObj", description = "Invalida uma RUC, opcionalmente pode colocar a razão", conditionRule = "netpa.RUC.relatorio.canInvalidarRUCObj")
    public FlowActionResult<Boolean> invalidarRUC(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("ruc") Ruc ruc,
        @Named("razaoInvalidacao") String razaoInvalidacao) {

        FlowActionResult<Boolean> result = new FlowActionResult<Boolean>(FlowActionResults.FAILED);
        try {
            if (getRelatorioRules().haveAccaoFinalizar(funcionarioUser, ruc)) {
                ruc.setEstado(EstadoRUC.EDICAO.getId());
            } else {
                ruc.setEstado(EstadoRUC.EM_VALIDACAO.getId());
            }
            ruc.setRazaoInvalidacao(razaoInvalidacao);
            ruc.setDateValidacao(null);
            getRucService().getRucDataSet().update(ruc);
            result.setResult(FlowActionResults.SUCCESS);
        } catch (Exception e) {
            result.setException(e);
        }
        return result;
    }

    @FlowAction(name = "modificarRUCUploadExterno", description = "Edita uma nova RUC com base no carregamento  de um ficheiro externo.", conditionRule = "netpa.RUC.relatorio.canModificarRUCUploadExterno")
    public FlowActionResult<Ruc> modificarRUCUploadExterno(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("rucId") Long rucID,
        @Named("documento") DocumentRepositoryEntry documento) {

        FlowActionResult<Ruc> result = new FlowActionResult<Ruc>(FlowActionResults.FAILED);
        try {
            Ruc ruc = getRelatorioRules().getRUC(rucID);

            // The previous public document is deleted after the RUC has been updated; the RUC ends
            // up PUBLICADA pointing at the new id.
            Long oldIdDocumento = ruc.getIdDocumento();

            // The new file is stored before the Ruc is touched. A failure here therefore leaves
            // the Ruc and its old document unchanged.
            documento = getDocumentRepositoryManager().addDocument(documento);

            ruc.setEstado(EstadoRUC.PUBLICADA.getId());
            ruc.setAlteracoes("N");
            ruc.setIdDocumento(documento.getId());
            getRucService().getRucDataSet().update(ruc);

            if (oldIdDocumento != null) {
                getDocumentRepositoryManager().deleteDocument(oldIdDocumento);
            }

            result.setResult(FlowActionResults.SUCCESS);
            result.setValue(ruc);
        } catch (Exception e) {
            result.setResult(FlowActionResults.FAILED);
            result.setException(e);
        }

        return result;
    }

    /**
     * Propõe o plano de melhoria da RUC. Os campos Plano Melhoria e Recursos são obrigatórios.
     */
    @FlowAction(name = "proporPlanoMelhoriaObj", conditionRule = "netpa.RUC.relatorio.canProporPlanoMelhoria", description = "Colocar a RUC no estado de 'Validada'")
    public FlowActionResult<Boolean> proporPlanoMelhoria(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("ruc") Ruc ruc,
        @Named("stageInstance") IStageInstance stageInstance) {

        FlowActionResult<Boolean> result = new FlowActionResult<Boolean>(FlowActionResults.FAILED);

        try {
            // Both areas must already exist. When either is missing, the action returns FAILED
            // with value false and the Ruc is not saved.
            if (ruc.getPlanoMelhoriaAreaId() == null || ruc.getRecursosNecessariosAreaId() == null) {
                throw new Exception("Os campos Plano Melhoria e Recursos, são de preecnhimento obrigatório");
            }

            ruc.setEstadoClassificacaoUc("P");
            ruc = getRucService().getRucDataSet().update(ruc);
            result.setResult(FlowActionResults.SUCCESS);
        } catch (Exception e) {
            result.setValue(false);
            result.setException(e);
        }

        return result;
    }

    /**
     * Publicação da RUC gerando os documentos PDF com base no template.
     */
    @FlowAction(name = "publicarRUCObj", conditionRule = "netpa.RUC.relatorio.canPublicarObj", description = "Publicação da RUC gerando um documento HTML com base no template.")
    public FlowActionResult<Boolean> publicarRUC(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("ruc") Ruc ruc,
        @Named("stageInstance") IStageInstance stageInstance, @Named("anexarFuc") Boolean anexarFuc) throws Exception {

        FlowActionResult<Boolean> result = new FlowActionResult<Boolean>(FlowActionResults.FAILED);

        // A null anexarFuc counts as true. The flag is set before createPFDs because it decides
        // whether FUC documents are merged into the PDFs.
        ruc.setAnexarFuc(anexarFuc == null || anexarFuc ? "S" : "N");
        ruc = createPFDs(funcionarioUser, ruc, stageInstance);

        ruc.setEstado(EstadoRUC.PUBLICADA.getId());
        ruc.setAlteracoes("N");
        getRucService().getRucDataSet().update(ruc);

        result.setResult(FlowActionResults.SUCCESS);
        result.setValue(true);

        return result;
    }

    /**
     * Rejeita o plano de melhoria da RUC e, se estiver em validação, invalida-a.
     */
    @FlowAction(name = "rejeitarPlanoMelhoriaObj", conditionRule = "netpa.RUC.relatorio.canRejeitarPlanoMelhoria", description = "Colocar a RUC no estado de 'Validada'")
    public FlowActionResult<Boolean> rejeitarPlanoMelhoria(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("ruc") Ruc ruc) {

        // Clears the improvement-plan state and saves. If the Ruc is EM_VALIDACAO after saving,
        // the result of invalidarRUC with a null reason is returned instead. Only DataSetException
        // is caught here.
        FlowActionResult<Boolean> result = new FlowActionResult<Boolean>(FlowActionResults.FAILED);

        ruc.setEstadoClassificacaoUc(null);
        try {
            ruc = getRucService().getRucDataSet().update(ruc);
            if (EstadoRUC.EM_VALIDACAO.getId().equals(ruc.getEstado())) {
                result = invalidarRUC(funcionarioUser, ruc, null);
            } else {
                result = new FlowActionResult<Boolean>(FlowActionResults.SUCCESS);
            }
        } catch (DataSetException e) {
            result.setException(e);
        }

        return result;
    }

    /**
     * Deletes the stored documents, clears their ids and returns the Ruc to an earlier state
     * chosen by the user's permissions. With both finalize and validate rights it goes to EDICAO,
     * with validate only to EM_VALIDACAO, and otherwise to VALIDA. Exceptions propagate.
     */
    @FlowAction(description = "Remove a publicação da RUC", name = "removerPublicacaoRUCObj", conditionRule = "netpa.RUC.relatorio.canRemoverPublicacaoRUCObj")
    public FlowActionResult<Boolean> removerPublicacaoRUC(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("ruc") Ruc ruc) throws Exception {
        FlowActionResult<Boolean> result = new FlowActionResult<Boolean>(FlowActionResults.FAILED);

        // apagar o documento público caso exista
        if (ruc.getIdDocumento() != null) {
            getDocumentRepositoryManager().deleteDocument(ruc.getIdDocumento());
        }

        // The permission checks run against the Ruc before its estado is changed here.
        if (getRelatorioRules().haveAccaoFinalizar(funcionarioUser, ruc) && getRelatorioRules().haveAccaoValidar(funcionarioUser, ruc)) {
            ruc.setEstado(EstadoRUC.EDICAO.getId());
        }
        else if (getRelatorioRules().haveAccaoValidar(funcionarioUser, ruc)) {
            ruc.setEstado(EstadoRUC.EM_VALIDACAO.getId());
        }
        else {
            ruc.setEstado(EstadoRUC.VALIDA.getId());
        }
        ruc.setAlteracoes("N");
        ruc.setDateValidacao(null);

        if (ruc.getIdDocumento() != null) {
            getDocumentRepositoryManager().deleteDocument(ruc.getIdDocumento());
        }

        if (ruc.getIdDocumentoPrivado() != null) {
            getDocumentRepositoryManager().deleteDocument(ruc.getIdDocumentoPrivado());
        }

        if (ruc.getIdDocumentoSemiprivado() != null) {
            getDocumentRepositoryManager().deleteDocument(ruc.getIdDocumentoSemiprivado());
        }

        // The ids are cleared only after all the deletes have been attempted, and they are saved
        // together with the new estado in a single update.
        ruc.setIdDocumento(null);
        ruc.setIdDocumentoPrivado(null);
        ruc.setIdDocumentoSemiprivado(null);
        getRucService().getRucDataSet().update(ruc);
        result.setResult(FlowActionResults.SUCCESS);
        return result;
    }

    @FlowAction(description = "Elimina uma RUC", name = "removerRuc", conditionRule = "netpa.RUC.relatorio.canRemoverRUC")
    public FlowActionResult<Boolean> removerRuc(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("rucID") Long rucID) throws Exception {

        // Loads the Ruc by id and delegates to the Ruc overload. An unknown id is not checked
        // here, so any failure comes from the overload.
        Ruc ruc = getRucService().getRucDataSet().get(rucID.toString());
        return removerRuc(funcionarioUser, ruc);
    }

    @FlowAction(description = "Elimina uma RUC", name = "removerRuc", conditionRule = "netpa.RUC.relatorio.canRemoverRUCObj")
    public FlowActionResult<Boolean> removerRuc(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("ruc") Ruc ruc) throws Exception {
        FlowActionResult<Boolean> result = new FlowActionResult<Boolean>(FlowActionResults.FAILED);

        try {
            // The report instance and documents are removed before the RUC row itself.
            if (ruc.getReportInstanceId() != null) {
                ReportTemplateManager.getInstance().deleteReportInstance(ruc.getReportInstanceId());
            }
            if (ruc.getIdDocumento() != null) {
                getDocumentRepositoryManager().deleteDocument(ruc.getIdDocumento());
            }
            if (ruc.getIdDocumentoPrivado() != null) {
                getDocumentRepositoryManager().deleteDocument(ruc.getIdDocumentoPrivado());
            }
            if (ruc.getIdDocumentoSemiprivado() != null) {
                getDocumentRepositoryManager().deleteDocument(ruc.getIdDocumentoSemiprivado());
            }
            // If any earlier delete fails, the catch block stops the removal and the Ruc row is
            // kept, though resources deleted before the failure stay deleted.
            getRucService().getRucDataSet().delete(ruc.getId().toString());
            result.setResult(FlowActionResults.SUCCESS);
        } catch (Exception e) {
            result.setException(e);
        }
        return result;
    }

    /**
     * Coloca a RUC no estado de 'Validada' e caso seja necessário executa a ação de publicação.
     */
    @FlowAction(name = "validarRUCObj", conditionRule = "netpa.RUC.relatorio.canValidarRUCObj", description = "Colocar a RUC no estado de 'Validada'")
    public FlowActionResult<Boolean> validarRUC(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("ruc") Ruc ruc,
        @Named("stageInstance") IStageInstance stageInstance, @Named("publicar") boolean publicar) throws Exception {

        // Marks the Ruc VALIDA with the current time as its validation date and saves it. When
        // publicar is true and the user may publish, it then calls publicarRUC using the anexarFuc
        // flag already stored on the Ruc, and that result is returned. Exceptions propagate.
        FlowActionResult<Boolean> result = new FlowActionResult<Boolean>(FlowActionResults.FAILED);

        ruc.setEstado(EstadoRUC.VALIDA.getId());
        ruc.setAlteracoes("N");
        ruc.setRazaoInvalidacao(null);
        ruc.setDateValidacao(new Date());
        ruc = getRucService().getRucDataSet().update(ruc);

        if (publicar && getRelatorioRules().haveAccaoPublicar(funcionarioUser, ruc)) {
            result = publicarRUC(funcionarioUser, ruc, stageInstance, StringUtils.equals(ruc.getAnexarFuc(), "S"));
        } else {
            result = new FlowActionResult<Boolean>(FlowActionResults.SUCCESS);
        }

        return result;
    }

}
