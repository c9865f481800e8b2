/*
 * Drives RelatorioAtividPedagogica records through the EstadoRAP states EDICAO, EM_VALIDACAO,
 * VALIDA and PUBLICADA, and keeps each record's repository documents and report instance in step
 * with its state. A flow instance is obtained through getInstance, which hands the directory to
 * the flow manager; every data-set lookup then goes through sigesDirectory. createRAP either
 * reuses the record already stored for an institution and year or inserts a new one. createPFDs
 * renders public, semi-private and private PDFs and sets their ids on the record, which the
 * calling action then persists. finalizarRAP can chain into validarRAP, which can chain into
 * publicarRAP, each step gated by a RAPRules check, while the removal actions delete every
 * document and report instance the record points to.
 */
package pt.bratevex.siges.rap.rules;

import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.hibernate.Session;

import pt.bratevex.dif.controller.security.objects.IDIFUser;
import pt.bratevex.dif.dem.interfaces.IStageInstance;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.presentation.entities.system.digitalsignature.institutional.business.IBusinessDigitalSignature;
import pt.bratevex.dif.reporting.engine.ReportGenerationConfig;
import pt.bratevex.dif.reporting.engine.ReportTemplateManager;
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
import pt.bratevex.dif.utils.logging.DIFLogger;
import pt.bratevex.siges.model.IRAPServiceDirectory;
import pt.bratevex.siges.model.ISIGESDirectory;
import pt.bratevex.siges.model.data.rap.ConfiguracaoRap;
import pt.bratevex.siges.model.data.rap.RelatorioAtividPedagogica;
import pt.bratevex.siges.model.data.siges.TableInstituic;
import pt.bratevex.siges.rap.config.RAPConfiguration;
import pt.bratevex.siges.rap.locker.RAPLockerPool;
import pt.bratevex.siges.rap.rules.utils.EstadoRAP;
import pt.bratevex.siges.users.IFuncionarioUser;
import pt.bratevex.utils.inspection.Named;

@Flow(name = "RAP", parentGroup = "NETPA")
public abstract class RAPFlow extends AbstractFlow {

    /**
     * Shared by every instance and resolved once, when the class is initialised, from the IoC
     * registry, so an IFlowManager implementation must be registered before this class is first
     * touched.
     */
    private static IFlowManager flowManager = (IFlowManager) DIFIoCRegistry.getRegistry().getImplementation(IFlowManager.class);

    /**
     * Filled in through the flow manager from the parameters given at creation; getRAP,
     * getRAPRules, getConfiguracaoRAPRules and createRAP all read it, so an instance without it
     * cannot reach any data set.
     */
    @ContextParameter
    ISIGESDirectory sigesDirectory;

    /**
     * Null until getConfiguracaoRAPRules first runs; read it only through that getter.
     */
    private ConfiguracaoRAPRules configuracaoRAPRules;

    /**
     * Null until getDocumentRepositoryManager first runs; every document add and delete in this
     * class goes through that getter, never this field directly.
     */
    private IDocumentRepositoryManager documentRepositoryManager;

    /**
     * The directory goes into the parameter map under the key "sigesdirectory", and the flow
     * manager builds and returns the instance, which is cast back to RAPFlow.
     */
    public static RAPFlow getInstance(ISIGESDirectory siges) throws MissingContextException, RuleGroupException, FlowException {
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("sigesdirectory", siges);
        return (RAPFlow) flowManager.getFlowInstance(RAPFlow.class, parameters);
    }

    /**
     * Regenerates all three PDFs of a report, leaves it PUBLICADA with no pending changes, and
     * only then deletes the documents it used to point to. Any exception is caught, printed and
     * stored in the result, which stays FAILED with no value.
     */
    @FlowAction(name = "atualizarConteudoDinamico", description = "Atualiza os conteudos, criando novos PDFs e eliminado os antigos", conditionRule = "netpa.RAP.canAtualizarConteudoDinamicoObj")
    public FlowActionResult<Boolean> atualizarConteudoDinamico(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("relatorioAtividPedagogica") RelatorioAtividPedagogica relatorioAtividPedagogica, @Named("stageInstance") IStageInstance stageInstance) {
        FlowActionResult<Boolean> result = new FlowActionResult<Boolean>(FlowActionResults.FAILED);
        try {
            // The three old ids must be read here, because createPFDs overwrites them on this same
            // object before the deletions below.
            Long oldIdDocumento = relatorioAtividPedagogica.getIdDocumento();
            Long oldIdDocumentoPrivado = relatorioAtividPedagogica.getIdDocumentoPrivado();
            Long oldIdDocumentoSemiprivado = relatorioAtividPedagogica.getIdDocumentoSemiprivado();

            relatorioAtividPedagogica = createPFDs(funcionarioUser, relatorioAtividPedagogica, stageInstance);

            relatorioAtividPedagogica.setEstado(EstadoRAP.PUBLICADA.getId());
            relatorioAtividPedagogica.setAlteracoes("N");

            // The record is saved with the new ids before the old documents are deleted, so a
            // failure in the update leaves the stored record still pointing at documents that
            // exist.
            getRAP().getRelatorioAtividPedagogicaDataSet().update(relatorioAtividPedagogica);

            // Each old id may be null, for example on a report that was never published, in which
            // case there is nothing to delete for that variant.
            if (oldIdDocumento != null) {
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
     * Generates the public, semi-private and private PDF versions of the report and stores them in the document
     * repository.
     */
    private RelatorioAtividPedagogica createPFDs(IFuncionarioUser funcionarioUser, RelatorioAtividPedagogica relatorioAtividPedagogica, IStageInstance stageInstance)
            throws Exception {
        // First render: the public variant, with private content excluded and no size limit on it.
        ReportGenerationConfig config = new ReportGenerationConfig(ReportOutputFormat.PDF, "PT");
        config.setIncludePrivateContent(false);
        config.setSizeLimitForPrivateContent(null);
        ByteArrayOutputStream output = ReportTemplateManager.getInstance().generate(relatorioAtividPedagogica.getReportInstanceId(), config, stageInstance);

        // The record id goes into each document's name and description, while file names use
        // anoCivil instead, so year 2023 yields 2023_publica.pdf, 2023_semiprivada.pdf and
        // 2023_privada.pdf.
        Long relatorioAtividPedagogicaId = relatorioAtividPedagogica.getId();

        IDIFUser user = funcionarioUser.getDIFUser();

        DocumentRepositoryEntry document = new DocumentRepositoryEntry();
        document.setBytes(output.toByteArray());
        document.setCreatorID(user.getID());
        document.setDescription("Modelo Publico RAP " + relatorioAtividPedagogicaId);
        document.setMimeType("PDF");
        document.setName("Modelo Publico RAP " + relatorioAtividPedagogicaId);
        document.setFileName(relatorioAtividPedagogica.getAnoCivil() + "_publica.pdf");
        // The repository assigns the id on add; only that id is kept from the returned entry.
        Long documentoPublico = getDocumentRepositoryManager().addDocument(document).getId();

        // Second render: the semi-private variant includes private content, with a watermark and a
        // character limit applied only when RAPConfiguration asks for them.
        config = new ReportGenerationConfig(ReportOutputFormat.PDF, "PT");
        config.setIncludePrivateContent(true);
        if (RAPConfiguration.getInstance().getMostrarMarcaAguaSemiPrivada())
            config.setWatermakerText(RAPConfiguration.getInstance().getTextoMarcaAgua());

        // When no limit is configured the setter is not called, so this config keeps whatever
        // limit a new ReportGenerationConfig starts with.
        if (RAPConfiguration.getInstance().getLimiteCaracteresSemiPrivada() != null)
            config.setSizeLimitForPrivateContent(RAPConfiguration.getInstance().getLimiteCaracteresSemiPrivada());
        output = ReportTemplateManager.getInstance().generate(relatorioAtividPedagogica.getReportInstanceId(), config, stageInstance);

        document = new DocumentRepositoryEntry();
        document.setBytes(output.toByteArray());
        document.setCreatorID(user.getID());
        document.setDescription("Modelo Semi-Privado RAP " + relatorioAtividPedagogicaId);
        document.setMimeType("PDF");
        document.setName("Modelo Semi-Privado RAP " + relatorioAtividPedagogicaId);
        document.setFileName(relatorioAtividPedagogica.getAnoCivil() + "_semiprivada.pdf");
        Long documentoSemiPrivado = getDocumentRepositoryManager().addDocument(document).getId();

        // Third render: the private variant is signed only when the named digital signature
        // reports it is ready and the certification setting equals "true" in any letter case;
        // otherwise it is a plain PDF.
        try {
            IBusinessDigitalSignature digitalSignature = (IBusinessDigitalSignature) DIFIoCRegistry.getRegistry().getImplementation(IBusinessDigitalSignature.class,
                    "RELATORIOSQUALIDADE-Accreditation");

            if (digitalSignature.getReadyToUse() && "true".equalsIgnoreCase(RAPConfiguration.getInstance().getCertificacaoActiva())) {
                config = new ReportGenerationConfig(ReportOutputFormat.PDF_SIGNED, "PT");
                config.setBusinessDigitalSignaturId("RELATORIOSQUALIDADE-Accreditation");
            }
            else {
                config = new ReportGenerationConfig(ReportOutputFormat.PDF, "PT");
            }

            config.setIncludePrivateContent(true);
            if (RAPConfiguration.getInstance().getMostrarMarcaAguaPrivada())
                config.setWatermakerText(RAPConfiguration.getInstance().getTextoMarcaAgua());
        }
        catch (Exception e) {
            // If looking up or querying the signature throws, the private PDF is still produced,
            // unsigned and without a watermark, and the exception is only logged at info level.
            config = new ReportGenerationConfig(ReportOutputFormat.PDF, "PT");
            config.setIncludePrivateContent(true);
            DIFLogger.getLogger().info(e);

        }
        // Set after both branches so that the private variant is never truncated, whichever config
        // was built.
        config.setSizeLimitForPrivateContent(null);
        output = ReportTemplateManager.getInstance().generate(relatorioAtividPedagogica.getReportInstanceId(), config, stageInstance);

        document = new DocumentRepositoryEntry();
        document.setBytes(output.toByteArray());
        document.setCreatorID(user.getID());
        document.setDescription("Modelo Privado RAP " + relatorioAtividPedagogicaId);
        document.setMimeType("PDF");
        document.setName("Modelo Privado RAP " + relatorioAtividPedagogicaId);
        document.setFileName(relatorioAtividPedagogica.getAnoCivil() + "_privada.pdf");
        Long documentoPrivado = getDocumentRepositoryManager().addDocument(document).getId();



        // The new ids are set on the in-memory object only; persisting them is left to the
        // caller's update.
        relatorioAtividPedagogica.setIdDocumento(documentoPublico);
        relatorioAtividPedagogica.setIdDocumentoSemiprivado(documentoSemiPrivado);
        relatorioAtividPedagogica.setIdDocumentoPrivado(documentoPrivado);

        return relatorioAtividPedagogica;
    }

    /**
     * Returns the stored report for the institution and year when RAPRules finds one, without
     * changing it; otherwise inserts a new report in EDICAO. The language argument is not read by
     * this method.
     */
    private RelatorioAtividPedagogica createRAP(Long codeInstituic, Long anoCivil, String docenteEdicao, String docenteResponsavel, boolean permiteUpload, String language, Long modeloId)
            throws Exception {
        RelatorioAtividPedagogica relatorioAtividPedagogica = null;
        relatorioAtividPedagogica = getRAPRules().getRAP(codeInstituic, anoCivil);

        if (relatorioAtividPedagogica == null) {

            Session sessionRAP = sigesDirectory.getRAP().getRelatorioAtividPedagogicaDataSet().getSession();
            // A transaction is begun only when none is active, and only a transaction begun here
            // is committed or rolled back, so the method can also run inside a caller's
            // transaction.
            boolean wasActiveRAP = sessionRAP.getTransaction().isActive();

            if (!wasActiveRAP) {
                sessionRAP.beginTransaction();
            }

            relatorioAtividPedagogica = new RelatorioAtividPedagogica();

            try {


                // A null institution code leaves the report without an institution.
                if (codeInstituic != null) {
                    TableInstituic tableInstituic = sigesDirectory.getSIGES().getTableInstituicDataSet().get(codeInstituic.toString());
                    relatorioAtividPedagogica.setTableInstituic(tableInstituic);
                }


                relatorioAtividPedagogica.setAnoCivil(anoCivil);
                relatorioAtividPedagogica.setDocenteEdicao(docenteEdicao);
                relatorioAtividPedagogica.setDocenteResponsavel(docenteResponsavel);
                relatorioAtividPedagogica.setEstado(EstadoRAP.EDICAO.getId());
                // The flag is stored as "S" or "N".
                relatorioAtividPedagogica.setPermiteUpload(permiteUpload ? "S" : "N");

                ConfiguracaoRap modelo = null;
                // With no model id the report gets no deadlines, no configuration and no report
                // instance, so its reportInstanceId stays unset.
                if (modeloId != null) {
                    modelo = getRAP().getConfiguracaoRapDataSet().get(modeloId.toString());
                    relatorioAtividPedagogica.setDateLimiteEditar(modelo.getDateLimiteEditar());
                    relatorioAtividPedagogica.setDateLimiteValidar(modelo.getDateLimiteValidar());
                    relatorioAtividPedagogica.setDateLimitePublicar(modelo.getDateLimitePublicar());
                    relatorioAtividPedagogica.setPermiteUploadDocumentos(modelo.getPermiteUploadDocumentos());
                    relatorioAtividPedagogica.setConfiguracaoRap(modelo);
                }

                // Inserted first because the report instance below is keyed by the new record's
                // id; a record given id 57 gets an instance keyed "57" of type "RAP".
                relatorioAtividPedagogica = getRAP().getRelatorioAtividPedagogicaDataSet().insert(relatorioAtividPedagogica);

                if (modelo != null) {
                    Long reportInstanceId = ReportTemplateManager.getInstance().newReportInstance(modelo.getReportTemplateId(), relatorioAtividPedagogica.getId().toString(), "RAP")
                            .getId();

                    relatorioAtividPedagogica.setReportInstanceId(reportInstanceId);

                    // A second update is needed to store the instance id, which did not exist at
                    // insert time.
                    relatorioAtividPedagogica = getRAP().getRelatorioAtividPedagogicaDataSet().update(relatorioAtividPedagogica);
                }

                if (!wasActiveRAP) {
                    sessionRAP.getTransaction().commit();
                }

            } catch (Exception e) {
                // The rollback applies only to a transaction begun here; the exception is then
                // rethrown to the caller.
                e.printStackTrace();
                if (!wasActiveRAP) {
                    sessionRAP.getTransaction().rollback();
                }
                throw e;
            }

        }
        return relatorioAtividPedagogica;
    }

    /**
     * The acting user's id serves as both editing and responsible teacher, and upload is not
     * allowed. If a report already exists for the institution and year, that report is returned as
     * a SUCCESS unchanged.
     */
    @FlowAction(name = "criaRAP", description = "Cria um novo RAP", conditionRule = "netpa.RAP.canCriarRAP")
    public FlowActionResult<RelatorioAtividPedagogica> criaRAP(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("codeInstituic") Long codeInstituic,
            @Named("anoCivil") Long anoCivil, @Named("language") String language, @Named("modeloId") Long modeloId) {
        FlowActionResult<RelatorioAtividPedagogica> result = new FlowActionResult<RelatorioAtividPedagogica>(FlowActionResults.FAILED);
        try {

            RelatorioAtividPedagogica relatorioAtividPedagogica = createRAP(codeInstituic, anoCivil, funcionarioUser.getDIFUser().getID(), funcionarioUser.getDIFUser().getID(), false,
                    language, modeloId);

            result.setResult(FlowActionResults.SUCCESS);
            result.setValue(relatorioAtividPedagogica);
        } catch (Exception e) {
            result.setException(e);
        }
        return result;

    }

    /**
     * Creates the report with upload allowed and the given teachers, stores the uploaded file, and
     * makes it the report's public document with the report marked PUBLICADA. A report already
     * stored for the institution and year is reused and receives the document.
     */
    @FlowAction(name = "criaRAPUploadExterno", description = "Cria um novo RAP com base no carregamento  de um ficheiro externo. A RAP ao ser criada fica automaticamente publicada", conditionRule = "netpa.RAP.canCriarRAPUploadExterno")
    public FlowActionResult<RelatorioAtividPedagogica> criaRAPUploadExterno(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("codeInstituic") Long codeInstituic,
            @Named("anoCivil") Long anoCivil, @Named("docenteEdicao") String docenteEdicao, @Named("docenteResponsavel") String docenteResponsavel,
            @Named("documento") DocumentRepositoryEntry documento, @Named("language") String language, @Named("modeloId") Long modeloId) {
        FlowActionResult<RelatorioAtividPedagogica> result = new FlowActionResult<RelatorioAtividPedagogica>(FlowActionResults.FAILED);

        try {
            RelatorioAtividPedagogica relatorioAtividPedagogica = createRAP(codeInstituic, anoCivil, docenteEdicao, docenteResponsavel, true, language, modeloId);

            // The document is stored first so the id it receives can be written to the report.
            documento = getDocumentRepositoryManager().addDocument(documento);
            relatorioAtividPedagogica.setEstado(EstadoRAP.PUBLICADA.getId());
            relatorioAtividPedagogica.setAlteracoes("N");
            relatorioAtividPedagogica.setIdDocumento(documento.getId());
            getRAP().getRelatorioAtividPedagogicaDataSet().update(relatorioAtividPedagogica);

            result.setResult(FlowActionResults.SUCCESS);
            result.setValue(relatorioAtividPedagogica);

        } catch (Exception e) {
            result.setResult(FlowActionResults.FAILED);
            result.setException(e);
        }
        return result;

    }

    /**
     * Moves the report to EM_VALIDACAO, clears any invalidation reason and saves it; if the user
     * may also validate, it continues straight into validarRAP with publicar set to true and
     * returns that result. Exceptions are not caught here and reach the caller.
     */
    @FlowAction(name = "finalizarRAPObj", conditionRule = "netpa.RAP.canFinalizarObj", description = "Colocar a RAP no estado de 'Finalizada'")
    public FlowActionResult<Boolean> finalizarRAP(@Named("funcionarioUser") IFuncionarioUser funcionarioUser,
            @Named("relatorioAtividPedagogica") RelatorioAtividPedagogica relatorioAtividPedagogica, @Named("stageInstance") IStageInstance stageInstance) throws Exception {
        FlowActionResult<Boolean> result = new FlowActionResult<Boolean>(FlowActionResults.FAILED);

        relatorioAtividPedagogica.setEstado(EstadoRAP.EM_VALIDACAO.getId());
        relatorioAtividPedagogica.setAlteracoes("N");
        relatorioAtividPedagogica.setRazaoInvalidacao(null);
        relatorioAtividPedagogica = getRAP().getRelatorioAtividPedagogicaDataSet().update(relatorioAtividPedagogica);
        if (getRAPRules().haveAccaoValidar(funcionarioUser, relatorioAtividPedagogica)) {
            result = validarRAP(funcionarioUser, relatorioAtividPedagogica, stageInstance, true);
        }
        else {
            result = new FlowActionResult<Boolean>(FlowActionResults.SUCCESS);
        }

        return result;
    }

    /**
     * Built from sigesDirectory on the first call and reused by this instance afterwards.
     */
    protected ConfiguracaoRAPRules getConfiguracaoRAPRules() throws Exception {
        if (configuracaoRAPRules == null)
            configuracaoRAPRules = ConfiguracaoRAPRules.getInstance(sigesDirectory);

        return configuracaoRAPRules;
    }

    private IDocumentRepositoryManager getDocumentRepositoryManager() {
        if (documentRepositoryManager == null)
            documentRepositoryManager = (IDocumentRepositoryManager) DIFIoCRegistry.getRegistry().getImplementation(IDocumentRepositoryManager.class);

        return documentRepositoryManager;
    }

    private IRAPServiceDirectory getRAP() {
        return sigesDirectory.getRAP();
    }

    /**
     * Asks RAPRules for an instance on every call; nothing is cached here.
     */
    private RAPRules getRAPRules() throws MissingContextException, RuleGroupException {
        return RAPRules.getInstance(sigesDirectory);
    }

    /**
     * Drops the edit lock that RAPLockerPool holds for the institution and year, and always
     * reports SUCCESS.
     */
    @FlowAction(description = "Invalida o lock da Relatorio Curso", conditionRule = "netpa.RAP.canInvalidarLockRAP")
    public FlowActionResult<Boolean> invalidarLockRAP(@Named("codeInstituicao") Long codeInstituicao, @Named("codeDocente") Long codeDocente, @Named("anoCivil") Long anoCivil) {
        RAPLockerPool.removeLocker(codeInstituicao, anoCivil);
        return new FlowActionResult<Boolean>(FlowActionResults.SUCCESS);
    }

    /**
     * A user who may finalize sends the report back to EDICAO; any other user sends it to
     * EM_VALIDACAO. The given reason is stored, the validation date is cleared, and failures are
     * returned in the FAILED result.
     */
    @FlowAction(name = "invalidarRAPObj", description = "Invalida uma RAP, opcionalmente pode colocar a razão", conditionRule = "netpa.RAP.canInvalidarRAPObj")
    public FlowActionResult<Boolean> invalidarRAP(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("relatorioAtividPedagogica") RelatorioAtividPedagogica relatorioAtividPedagogica,
            @Named("razaoInvalidacao") String razaoInvalidacao) {
        FlowActionResult<Boolean> result = new FlowActionResult<Boolean>(FlowActionResults.FAILED);

        try {
            if (getRAPRules().haveAccaoFinalizar(funcionarioUser, relatorioAtividPedagogica)) {
                relatorioAtividPedagogica.setEstado(EstadoRAP.EDICAO.getId());
            }
            else {
                relatorioAtividPedagogica.setEstado(EstadoRAP.EM_VALIDACAO.getId());
            }
            relatorioAtividPedagogica.setRazaoInvalidacao(razaoInvalidacao);
            relatorioAtividPedagogica.setDateValidacao(null);
            getRAP().getRelatorioAtividPedagogicaDataSet().update(relatorioAtividPedagogica);
            result.setResult(FlowActionResults.SUCCESS);
        } catch (Exception e) {
            result.setException(e);
        }
        return result;
    }

    /**
     * Replaces the public document of an existing report with the uploaded file and marks the
     * report PUBLICADA. The previous public document is deleted after the record has been updated.
     */
    @FlowAction(name = "modificarRAPUploadExterno", description = "Edita uma nova RAP com base no carregamento  de um ficheiro externo.", conditionRule = "netpa.RAP.canModificarRAPUploadExterno")
    public FlowActionResult<RelatorioAtividPedagogica> modificarRAPUploadExterno(@Named("funcionarioUser") IFuncionarioUser funcionarioUser,
            @Named("relatorioAtividPedagogicaId") Long relatorioAtividPedagogicaID, @Named("documento") DocumentRepositoryEntry documento) {
        FlowActionResult<RelatorioAtividPedagogica> result = new FlowActionResult<RelatorioAtividPedagogica>(FlowActionResults.FAILED);

        try {
            // The report is loaded by id through RAPRules rather than taken from the caller.
            RelatorioAtividPedagogica relatorioAtividPedagogica = getRAPRules().getRAP(relatorioAtividPedagogicaID);

            Long oldIdDocumento = relatorioAtividPedagogica.getIdDocumento();

            // The new file is stored before the record is touched, and the old document is deleted
            // only after the update, so a failure during the update leaves the old document in
            // place.
            documento = getDocumentRepositoryManager().addDocument(documento);

            relatorioAtividPedagogica.setEstado(EstadoRAP.PUBLICADA.getId());
            relatorioAtividPedagogica.setAlteracoes("N");
            relatorioAtividPedagogica.setIdDocumento(documento.getId());
            getRAP().getRelatorioAtividPedagogicaDataSet().update(relatorioAtividPedagogica);

            if (oldIdDocumento != null) {
                getDocumentRepositoryManager().deleteDocument(oldIdDocumento);
            }

            result.setResult(FlowActionResults.SUCCESS);
            result.setValue(relatorioAtividPedagogica);

        } catch (Exception e) {
            result.setResult(FlowActionResults.FAILED);
            result.setException(e);
        }
        return result;
    }

    /**
     * Renders and stores the three PDFs, then saves the report as PUBLICADA. Unlike
     * atualizarConteudoDinamico it deletes no earlier documents, and exceptions are not caught
     * here.
     */
    @FlowAction(name = "publicarRAPObj", conditionRule = "netpa.RAP.canPublicarObj", description = "Publicação da RAP gerando um documento HTML com base no template.")
    public FlowActionResult<Boolean> publicarRAP(@Named("funcionarioUser") IFuncionarioUser funcionarioUser,
            @Named("relatorioAtividPedagogica") RelatorioAtividPedagogica relatorioAtividPedagogica, @Named("stageInstance") IStageInstance stageInstance) throws Exception {
        FlowActionResult<Boolean> result = new FlowActionResult<Boolean>(FlowActionResults.FAILED);
        relatorioAtividPedagogica = createPFDs(funcionarioUser, relatorioAtividPedagogica, stageInstance);
        relatorioAtividPedagogica.setEstado(EstadoRAP.PUBLICADA.getId());
        relatorioAtividPedagogica.setAlteracoes("N");
        getRAP().getRelatorioAtividPedagogicaDataSet().update(relatorioAtividPedagogica);
        result.setResult(FlowActionResults.SUCCESS);
        result.setValue(true);
        return result;
    }

    /**
     * Deletes the report's documents, clears their ids and the validation date, and picks the new
     * state from the user's permissions.
     */
    @FlowAction(name = "removerPublicacaoRAPObj", description = "Remove a publicação da RAP", conditionRule = "netpa.RAP.canRemoverPublicacaoRAPObj")
    public FlowActionResult<Boolean> removerPublicacaoRAP(@Named("funcionarioUser") IFuncionarioUser funcionarioUser,
            @Named("relatorioAtividPedagogica") RelatorioAtividPedagogica relatorioAtividPedagogica) throws Exception {
        FlowActionResult<Boolean> result = new FlowActionResult<Boolean>(FlowActionResults.FAILED);
        if (relatorioAtividPedagogica.getIdDocumento() != null) {
            getDocumentRepositoryManager().deleteDocument(relatorioAtividPedagogica.getIdDocumento());
        }
        // With both the finalize and validate actions the report returns to EDICAO; with validate
        // alone it goes to EM_VALIDACAO; with neither it stays VALIDA.
        if (getRAPRules().haveAccaoFinalizar(funcionarioUser, relatorioAtividPedagogica) && getRAPRules().haveAccaoValidar(funcionarioUser, relatorioAtividPedagogica)) {
            relatorioAtividPedagogica.setEstado(EstadoRAP.EDICAO.getId());
        }
        else if (getRAPRules().haveAccaoValidar(funcionarioUser, relatorioAtividPedagogica)) {
            relatorioAtividPedagogica.setEstado(EstadoRAP.EM_VALIDACAO.getId());
        }
        else {
            relatorioAtividPedagogica.setEstado(EstadoRAP.VALIDA.getId());
        }
        relatorioAtividPedagogica.setAlteracoes("N");
        relatorioAtividPedagogica.setDateValidacao(null);

        if (relatorioAtividPedagogica.getIdDocumento() != null) {
            getDocumentRepositoryManager().deleteDocument(relatorioAtividPedagogica.getIdDocumento());
        }

        if (relatorioAtividPedagogica.getIdDocumentoPrivado() != null) {
            getDocumentRepositoryManager().deleteDocument(relatorioAtividPedagogica.getIdDocumentoPrivado());
        }

        if (relatorioAtividPedagogica.getIdDocumentoSemiprivado() != null) {
            getDocumentRepositoryManager().deleteDocument(relatorioAtividPedagogica.getIdDocumentoSemiprivado());
        }

        // The ids are cleared so the saved record no longer refers to documents that were just
        // deleted.
        relatorioAtividPedagogica.setIdDocumento(null);
        relatorioAtividPedagogica.setIdDocumentoPrivado(null);
        relatorioAtividPedagogica.setIdDocumentoSemiprivado(null);

        getRAP().getRelatorioAtividPedagogicaDataSet().update(relatorioAtividPedagogica);
        result.setResult(FlowActionResults.SUCCESS);
        return result;
    }

    /**
     * Loads the report by id and hands it to the overload below; both actions share the name
     * removerRAP but are gated by different condition rules.
     */
    @FlowAction(name = "removerRAP", description = "Elimina uma RAP", conditionRule = "netpa.RAP.canRemoverRAP")
    public FlowActionResult<Boolean> removerRAP(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("relatorioAtividPedagogicaID") Long relatorioAtividPedagogicaID)
            throws Exception {
        RelatorioAtividPedagogica relatorioAtividPedagogica = getRAP().getRelatorioAtividPedagogicaDataSet().get(relatorioAtividPedagogicaID.toString());
        return removerRAP(funcionarioUser, relatorioAtividPedagogica);
    }

    @FlowAction(name = "removerRAP", description = "Elimina uma RAP", conditionRule = "netpa.RAP.canRemoverRAPObj")
    public FlowActionResult<Boolean> removerRAP(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("relatorioAtividPedagogica") RelatorioAtividPedagogica relatorioAtividPedagogica)
            throws Exception {
        FlowActionResult<Boolean> result = new FlowActionResult<Boolean>(FlowActionResults.FAILED);
        try {
            // The report instance and the documents are removed before the row itself. A
            // null id is skipped.
            if (relatorioAtividPedagogica.getReportInstanceId() != null) {
                ReportTemplateManager.getInstance().deleteReportInstance(relatorioAtividPedagogica.getReportInstanceId());
            }

            if (relatorioAtividPedagogica.getIdDocumento() != null) {
                getDocumentRepositoryManager().deleteDocument(relatorioAtividPedagogica.getIdDocumento());
            }

            if (relatorioAtividPedagogica.getIdDocumentoPrivado() != null) {
                getDocumentRepositoryManager().deleteDocument(relatorioAtividPedagogica.getIdDocumentoPrivado());
            }

            if (relatorioAtividPedagogica.getIdDocumentoSemiprivado() != null) {
                getDocumentRepositoryManager().deleteDocument(relatorioAtividPedagogica.getIdDocumentoSemiprivado());
            }

            getRAP().getRelatorioAtividPedagogicaDataSet().delete(relatorioAtividPedagogica.getId().toString());

            result.setResult(FlowActionResults.SUCCESS);
        } catch (Exception e) {
            // A failure partway through leaves any deletions already done in place, and the
            // exception is returned in the FAILED result.
            result.setException(e);
        }
        return result;
    }

    /**
     * Marks the report VALIDA, stamps the validation date with the current time, clears the
     * invalidation reason and saves it. It goes on to publicarRAP only when publicar is true and
     * the user may publish; finalizarRAP always calls it with true.
     */
    @FlowAction(name = "validarRAPObj", conditionRule = "netpa.RAP.canValidarRAPObj", description = "Colocar a RAP no estado de 'Validada'")
    public FlowActionResult<Boolean> validarRAP(@Named("funcionarioUser") IFuncionarioUser funcionarioUser,
            @Named("relatorioAtividPedagogica") RelatorioAtividPedagogica relatorioAtividPedagogica, @Named("stageInstance") IStageInstance stageInstance, @Named("publicar") boolean publicar)
            throws Exception {
        FlowActionResult<Boolean> result = new FlowActionResult<Boolean>(FlowActionResults.FAILED);

        relatorioAtividPedagogica.setEstado(EstadoRAP.VALIDA.getId());
        relatorioAtividPedagogica.setAlteracoes("N");
        relatorioAtividPedagogica.setRazaoInvalidacao(null);
        relatorioAtividPedagogica.setDateValidacao(new Date());
        relatorioAtividPedagogica = getRAP().getRelatorioAtividPedagogicaDataSet().update(relatorioAtividPedagogica);
        // Both conditions are needed; with publicar false the report stays VALIDA even for a user
        // who may publish.
        if (publicar && getRAPRules().haveAccaoPublicar(funcionarioUser, relatorioAtividPedagogica)) {
            result = publicarRAP(funcionarioUser, relatorioAtividPedagogica, stageInstance);
        }
        else {
            result = new FlowActionResult<Boolean>(FlowActionResults.SUCCESS);
        }
        return result;
    }
}
