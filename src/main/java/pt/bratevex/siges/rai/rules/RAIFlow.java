/*
 * Drives a RelatorioAvaInst record through its life cycle as flow actions: creating it for a civil
 * year, finalizing, validating, invalidating, publishing, unpublishing and deleting it. Publishing
 * renders the record's report instance three times through ReportTemplateManager into public,
 * semi-private and private PDFs. Each PDF is stored in the document repository, and the three new
 * ids are written onto the record before it is updated. Actions chain: finalizarRAI may call
 * validarRAI, which may call publicarRAI, and each persists its state change before passing on.
 * The data set and rule groups are reached through the injected sigesDirectory, while the
 * repository manager and configuration rules are fetched lazily and cached in fields.
 */
package pt.bratevex.siges.rai.rules;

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
import pt.bratevex.siges.model.IRAIServiceDirectory;
import pt.bratevex.siges.model.ISIGESDirectory;
import pt.bratevex.siges.model.data.rai.ConfiguracaoRai;
import pt.bratevex.siges.model.data.rai.RelatorioAvaInst;
import pt.bratevex.siges.rai.config.RAIConfiguration;
import pt.bratevex.siges.rai.locker.RAILockerPool;
import pt.bratevex.siges.rai.rules.utils.EstadoRAI;
import pt.bratevex.siges.users.IFuncionarioUser;
import pt.bratevex.utils.inspection.Named;

/**
 * Registered as flow "RAI" under the "NETPA" group; the class is abstract, so getInstance obtains
 * an instance from the flow manager instead of constructing one.
 */
@Flow (name = "RAI", parentGroup = "NETPA")
public abstract class RAIFlow extends AbstractFlow {

  // Resolved once, when the class is loaded, from the IoC registry; getInstance uses it to obtain
  // flow instances.
  private static IFlowManager                flowManager         = DIFIoCRegistry.getRegistry().getImplementation(IFlowManager.class);

  // Context parameter read by getRAI, getRAIRules, createRAI and getConfiguracaoRAIRules;
  // getInstance passes it in the parameter map under the key "sigesdirectory".
  @ContextParameter
  ISIGESDirectory sigesDirectory;

  // Null until getConfiguracaoRAIRules first builds and caches it.
  private ConfiguracaoRAIRules           configuracaoRAIRules;
  // Null until getDocumentRepositoryManager first fetches it from the IoC registry.
  private IDocumentRepositoryManager     documentRepositoryManager;


  // Builds the context map with the given directory and asks the flow manager for an instance of
  // this flow; the cast holds because the request names RAIFlow.class, and context or rule-group
  // problems surface as the declared exceptions.
  public static RAIFlow getInstance(ISIGESDirectory siges) throws MissingContextException, RuleGroupException, FlowException {
    Map<String, Object> parameters = new HashMap<String, Object>();
    parameters.put("sigesdirectory", siges);

    return (RAIFlow) flowManager.getFlowInstance(RAIFlow.class, parameters);
  }

  // Regenerates all three PDFs for the record and marks it published with no pending changes. Old
  // files are deleted only after the record update succeeds, so a failure in rendering or updating
  // leaves the old documents stored and still referenced. Any exception is printed and returned
  // inside a FAILED result instead of being thrown.
  @FlowAction(
      name = "atualizarConteudoDinamico",
      description = "Atualiza os conteudos, criando novos PDFs e eliminado os antigos",
      conditionRule = "netpa.RAI.canAtualizarConteudoDinamicoObj")
  public FlowActionResult<Boolean> atualizarConteudoDinamico(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, 
      @Named("relatorioAvaInst") RelatorioAvaInst relatorioAvaInst, @Named("stageInstance") IStageInstance stageInstance) {
    FlowActionResult<Boolean> result = new FlowActionResult<Boolean>(FlowActionResults.FAILED);

    try {

      // Read before createPFDs, which overwrites all three ids on the same object.
      Long oldIdDocumento = relatorioAvaInst.getIdDocumento();
      Long oldIdDocumentoPrivado = relatorioAvaInst.getIdDocumentoPrivado();
      Long oldIdDocumentoSemiprivado = relatorioAvaInst.getIdDocumentoSemiprivado();

      relatorioAvaInst = createPFDs(funcionarioUser, relatorioAvaInst, stageInstance);

      relatorioAvaInst.setEstado(EstadoRAI.PUBLICADA.getId());
      relatorioAvaInst.setAlteracoes("N");
      getRAI().getRelatorioAvaInstDataSet().update(relatorioAvaInst);


      // If a delete throws here, the record already points at the new documents, but the result is
      // still returned as FAILED.
      if(oldIdDocumento != null) {
        getDocumentRepositoryManager().deleteDocument(oldIdDocumento);
      }

      if(oldIdDocumentoPrivado != null) {
        getDocumentRepositoryManager().deleteDocument(oldIdDocumentoPrivado);
      }

      if(oldIdDocumentoSemiprivado != null) {
        getDocumentRepositoryManager().deleteDocument(oldIdDocumentoSemiprivado);
      }

      result.setResult(FlowActionResults.SUCCESS);
      result.setValue(true);


    }
    catch (Exception e) {
      e.printStackTrace();
      result.setException(e);
    }

    return result;
  }

  // Renders the report instance three times, each time with different ReportGenerationConfig
  // settings, adds each PDF to the repository, then sets the public, semi-private and private ids
  // on the record without persisting it; the caller must update the record. Documents are added in
  // the order public, semi-private, private. An exception midway leaves the earlier documents in
  // the repository with no record pointing at them.
  private RelatorioAvaInst createPFDs(IFuncionarioUser funcionarioUser, RelatorioAvaInst relatorioAvaInst, IStageInstance stageInstance) throws Exception{

    //FALA PUBLICO
    ReportGenerationConfig config = new ReportGenerationConfig(ReportOutputFormat.PDF, "PT");
    // Public version: private content is excluded and any size limit is cleared.
    config.setIncludePrivateContent(false);
    config.setSizeLimitForPrivateContent(null);

    // All three renders use the same report instance id and stage instance; only the config
    // differs.
    ByteArrayOutputStream output = ReportTemplateManager.getInstance().generate(relatorioAvaInst.getReportInstanceId(), config, stageInstance);

    Long relatorioAvaInstId = relatorioAvaInst.getId();
    IDIFUser user = funcionarioUser.getDIFUser();

    DocumentRepositoryEntry document = new DocumentRepositoryEntry();
    document.setBytes(output.toByteArray());
    document.setCreatorID(user.getID());
    // Name and description combine a fixed label with the record id, and the file name is the
    // civil year plus a suffix; for example, record id 42 gives the name "Modelo Publico RAI 42".
    document.setDescription("Modelo Publico RAI " + relatorioAvaInstId);
    document.setMimeType("PDF");
    document.setName("Modelo Publico RAI " + relatorioAvaInstId);
    document.setFileName(relatorioAvaInst.getAnoCivil() + "_publica.pdf");

    // Only the stored entry's id is kept; it is written onto the record after all three documents
    // are added.
    Long documentoPublico = getDocumentRepositoryManager().addDocument(document).getId();


    //FALA SEMI PUBLICO

    config = new ReportGenerationConfig(ReportOutputFormat.PDF, "PT");
    // Semi-private version: private content is included, and it is optionally watermarked and
    // truncated according to RAIConfiguration.
    config.setIncludePrivateContent(true);

    if(RAIConfiguration.getInstance().getMostrarMarcaAguaSemiPrivada()) {
      config.setWatermakerText(RAIConfiguration.getInstance().getTextoMarcaAgua());
    }

    // When no limit is configured, setSizeLimitForPrivateContent is not called on this fresh
    // config at all.
    if(RAIConfiguration.getInstance().getLimiteCaracteresSemiPrivada() != null) {
      config.setSizeLimitForPrivateContent(RAIConfiguration.getInstance().getLimiteCaracteresSemiPrivada());
    }

    output = ReportTemplateManager.getInstance().generate(relatorioAvaInst.getReportInstanceId(), config, stageInstance);

    document = new DocumentRepositoryEntry();
    document.setBytes(output.toByteArray());
    document.setCreatorID(user.getID());
    document.setDescription("Modelo Semi-Privado RAI " + relatorioAvaInstId);
    document.setMimeType("PDF");
    document.setName("Modelo Semi-Privado RAI " + relatorioAvaInstId);
    document.setFileName(relatorioAvaInst.getAnoCivil() + "_semiprivada.pdf");

    Long documentoSemiPrivado = getDocumentRepositoryManager().addDocument(document).getId();


    // FALA PRIVADA

    try {
      // Private version: any exception thrown by the signature lookup, getReadyToUse or the
      // configuration calls falls through to the catch, which produces a plain unsigned PDF.
      IBusinessDigitalSignature digitalSignature = ((IBusinessDigitalSignature) DIFIoCRegistry.getRegistry().getImplementation(IBusinessDigitalSignature.class, "RELATORIOSQUALIDADE-Accreditation"));

      // Signed output requires both a ready signature and a certification flag equal to "true" in
      // any letter case; otherwise a plain PDF is built.
      if(digitalSignature.getReadyToUse() && "true".equalsIgnoreCase(RAIConfiguration.getInstance().getCertificacaoActiva())) {
        config = new ReportGenerationConfig(ReportOutputFormat.PDF_SIGNED, "PT");
        config.setBusinessDigitalSignaturId("RELATORIOSQUALIDADE-Accreditation");
      }
      else {
        config = new ReportGenerationConfig(ReportOutputFormat.PDF, "PT");
      }

      config.setIncludePrivateContent(true);

      if(RAIConfiguration.getInstance().getMostrarMarcaAguaPrivada().booleanValue()) {
        config.setWatermakerText(RAIConfiguration.getInstance().getTextoMarcaAgua());
      }
    }

    catch(Exception e) {
      // The fallback drops the watermark as well as the signature, and the exception is only
      // logged at info level.
      config = new ReportGenerationConfig(ReportOutputFormat.PDF, "PT");
      config.setIncludePrivateContent(true);
      DIFLogger.getLogger().info(e);
    }

    // Applies to both branches, so the private version is never truncated.
    config.setSizeLimitForPrivateContent(null);
    output = ReportTemplateManager.getInstance().generate(relatorioAvaInst.getReportInstanceId(), config, stageInstance);

    document = new DocumentRepositoryEntry();
    document.setBytes(output.toByteArray());
    document.setCreatorID(user.getID());
    document.setDescription("Modelo Privado RAI " + relatorioAvaInstId);
    document.setMimeType("PDF");
    document.setName("Modelo Privado RAI " + relatorioAvaInstId);
    document.setFileName(relatorioAvaInst.getAnoCivil() + "_privada.pdf");

    Long documentoPrivado = getDocumentRepositoryManager().addDocument(document).getId();

    // The ids are set only after all three adds succeed, so the record object is left unchanged if
    // any earlier step throws.
    relatorioAvaInst.setIdDocumento(documentoPublico);
    relatorioAvaInst.setIdDocumentoSemiprivado(documentoSemiPrivado);
    relatorioAvaInst.setIdDocumentoPrivado(documentoPrivado);

    return relatorioAvaInst;
  }

  // Returns the existing record for anoCivil when getRAIRules finds one, without applying the
  // other arguments; otherwise it inserts a new record in EDICAO state. It joins a transaction
  // already active on the data set's session. It begins, commits or rolls back only a transaction
  // it started itself, so a caller's transaction stays under the caller's control.
  private RelatorioAvaInst createRAI(Long anoCivil, String docenteEdicao, String docenteResponsavel, boolean permiteUpload, String language, Long modeloId) throws Exception {
   
    ConfiguracaoRai modelo = null;

    RelatorioAvaInst relatorioAvaInst = getRAIRules().getRAIAno(anoCivil);

    if (relatorioAvaInst == null) {
      
      Session sessionRAI = sigesDirectory.getRAI().getRelatorioAvaInstDataSet().getSession();
      boolean wasActiveRAI = sessionRAI.getTransaction().isActive();
      
      if (!wasActiveRAI) {
        sessionRAI.beginTransaction();
      }     
      relatorioAvaInst = new RelatorioAvaInst();
      
      try {
        relatorioAvaInst.setAnoCivil(anoCivil); 
        relatorioAvaInst.setDocenteEdicao(docenteEdicao);
        relatorioAvaInst.setDocenteResponsavel(docenteResponsavel);
        relatorioAvaInst.setEstado(EstadoRAI.EDICAO.getId());
        // Stored as the flag "S" or "N".
        relatorioAvaInst.setPermiteUpload(permiteUpload ? "S" : "N");
        
        
        // With a model id, the model's deadlines and document-upload setting are copied onto the
        // record, and the record is linked to the model.
        if (modeloId != null) {
          modelo = (ConfiguracaoRai) getRAI().getConfiguracaoRaiDataSet().get(modeloId.toString());
          relatorioAvaInst.setDateLimiteEditar(modelo.getDateLimiteEditar());
          relatorioAvaInst.setDateLimiteValidar(modelo.getDateLimiteValidar());
          relatorioAvaInst.setDateLimitePublicar(modelo.getDateLimitePublicar());
          relatorioAvaInst.setPermiteUploadDocumentos(modelo.getPermiteUploadDocumentos());
          relatorioAvaInst.setConfiguracaoRai(modelo);
        }
        
        // The insert comes first because the new record's id is the key for the report instance
        // created next.
        relatorioAvaInst = (RelatorioAvaInst) getRAI().getRelatorioAvaInstDataSet().insert(relatorioAvaInst);
        
        if (modelo  != null) {
          // Creates a report instance from the model's template, keyed by the record id and "RAI",
          // and stores its id with a second update; without a model the record has no report
          // instance id.
          Long reportInstanceId = ReportTemplateManager.getInstance().newReportInstance(modelo.getReportTemplateId(), relatorioAvaInst.getId().toString(), "RAI").getId();
          relatorioAvaInst.setReportInstanceId(reportInstanceId);
          relatorioAvaInst = (RelatorioAvaInst) getRAI().getRelatorioAvaInstDataSet().update(relatorioAvaInst);
        }
        
        if (!wasActiveRAI) {
          sessionRAI.getTransaction().commit();
        }     
        
      } catch  (Exception e) {
        // The exception is rethrown after rollback so the calling action receives the failure.
        e.printStackTrace();
        if (!wasActiveRAI) {
          sessionRAI.getTransaction().rollback();
        }
        throw e;
      }
    
    }

    return relatorioAvaInst;
  }

  // Creates the record for the year with the calling user's id as both editor and responsible,
  // with upload disabled; if a record for the year already exists, that record is returned with
  // SUCCESS. Failures go into the result instead of being thrown.
  @FlowAction(
      name = "criaRAI", 
      description = "Cria um novo RAI", 
      conditionRule = "netpa.RAI.canCriarRAI")
  public FlowActionResult<RelatorioAvaInst> criaRAI(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, 
      @Named("anoCivil") Long anoCivil, @Named("language") String language, @Named("modeloId") Long modeloId) {


    FlowActionResult<RelatorioAvaInst> result = new FlowActionResult<RelatorioAvaInst>(FlowActionResults.FAILED);

    try {
      RelatorioAvaInst relatorioAvaInst = createRAI(anoCivil, funcionarioUser.getDIFUser().getID(), funcionarioUser.getDIFUser().getID(), false, language, modeloId);

      result.setResult(FlowActionResults.SUCCESS);
      result.setValue(relatorioAvaInst);
    }
    catch (Exception e) {
      result.setException(e);
    }

    return result;

  }

  // Creates or reuses the record for the year with upload allowed, stores the supplied document,
  // and marks the record published with that document as its public one. When createRAI committed
  // its own transaction and the add or update then fails, the record remains in EDICAO state.
  @FlowAction(
      name = "criaRAIUploadExterno", 
      description = "Cria um novo RAI com base no carregamento  de um ficheiro externo. A RAI ao ser criada fica automaticamente publicada", 
      conditionRule = "netpa.RAI.canCriarRAIUploadExterno")
  public FlowActionResult<RelatorioAvaInst> criaRAIUploadExterno(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, 
      @Named("anoCivil") Long anoCivil, @Named("docenteEdicao") String docenteEdicao, @Named("docenteResponsavel") String docenteResponsavel,
      @Named("documento") DocumentRepositoryEntry documento, @Named("language") String language, @Named("modeloId") Long modeloId) {

    FlowActionResult<RelatorioAvaInst> result = new FlowActionResult<RelatorioAvaInst>(FlowActionResults.FAILED);

    try {
      RelatorioAvaInst relatorioAvaInst = createRAI(anoCivil, docenteEdicao, docenteResponsavel, true, language, modeloId);

      // addDocument returns the stored entry; its id is written onto the record below.
      documento = getDocumentRepositoryManager().addDocument(documento);

      relatorioAvaInst.setEstado(EstadoRAI.PUBLICADA.getId());
      relatorioAvaInst.setAlteracoes("N");
      relatorioAvaInst.setIdDocumento(documento.getId());
      getRAI().getRelatorioAvaInstDataSet().update(relatorioAvaInst);
      
      result.setResult(FlowActionResults.SUCCESS);
      result.setValue(relatorioAvaInst);
    }
    catch (Exception e) {
      result.setResult(FlowActionResults.FAILED);
      result.setException(e);
    }

    return result;
  }

  // Moves the record to EM_VALIDACAO, clears the invalidation reason and persists it. If this user
  // may also validate, validarRAI is called immediately with publicar true, so one action can
  // validate and publish. Exceptions propagate to the caller instead of being placed in the
  // result.
  @FlowAction(
      name = "finalizarRAIObj", 
      conditionRule = "netpa.RAI.canFinalizarObj", 
      description = "Colocar a RAI no estado de 'Finalizada'")
  public FlowActionResult<Boolean> finalizarRAI(@Named("funcionarioUser") IFuncionarioUser funcionarioUser,
      @Named("relatorioAvaInst") RelatorioAvaInst relatorioAvaInst, @Named("stageInstance") IStageInstance stageInstance) throws Exception {

    FlowActionResult<Boolean> result = new FlowActionResult<Boolean>(FlowActionResults.FAILED);

    relatorioAvaInst.setEstado(EstadoRAI.EM_VALIDACAO.getId());
    relatorioAvaInst.setAlteracoes("N");
    relatorioAvaInst.setRazaoInvalidacao(null);    
    
    relatorioAvaInst = (RelatorioAvaInst) getRAI().getRelatorioAvaInstDataSet().update(relatorioAvaInst);
    
    // The rule receives the record as returned by update, which is already in EM_VALIDACAO.
    if (getRAIRules().haveAccaoValidar(funcionarioUser, relatorioAvaInst)) {
      result = validarRAI(funcionarioUser, relatorioAvaInst, stageInstance, true);
    } else  {
      result = new FlowActionResult<>(FlowActionResults.SUCCESS);
    }
    
    return  result;
  }

  // Builds the configuration rule group for this instance's directory on first use and reuses it
  // afterwards.
  protected ConfiguracaoRAIRules getConfiguracaoRAIRules() throws Exception {

    if(configuracaoRAIRules == null) {
      configuracaoRAIRules = ConfiguracaoRAIRules.getInstance(sigesDirectory);
    }

    return configuracaoRAIRules;

  }

  // Fetched once per flow instance from the IoC registry and then reused.
  private IDocumentRepositoryManager getDocumentRepositoryManager() {
    if(documentRepositoryManager == null) {
      documentRepositoryManager = DIFIoCRegistry.getRegistry().getImplementation(IDocumentRepositoryManager.class);
    }

    return documentRepositoryManager;

  }

  private IRAIServiceDirectory getRAI() {
    return sigesDirectory.getRAI();
  }

  // Not cached: RAIRules is asked for an instance on every call.
  private RAIRules getRAIRules() throws MissingContextException, RuleGroupException{
    return  RAIRules.getInstance(sigesDirectory);
  }


  // Removes the lock entry for the given year from RAILockerPool and always reports SUCCESS.
  @FlowAction(
      description = "Invalida o lock da Relatorio Curso", 
      conditionRule = "netpa.RAI.canInvalidarLockRAI")
  public FlowActionResult<Boolean> invalidarLockRAI(@Named("codeDocente") Long codeDocente, @Named("anoCivil")  Long anoCivil){
    RAILockerPool.removeLocker(anoCivil);
    return new FlowActionResult<Boolean>(FlowActionResults.SUCCESS);
  }

  // Sends the record back to EDICAO when this user could finalize it, otherwise to EM_VALIDACAO.
  // It stores the given reason, which may be null, and clears the validation date. Failures are
  // returned in the result.
  @FlowAction(
      name = "invalidarRAIObj", 
      description = "Invalida uma RAI, opcionalmente pode colocar a razão", 
      conditionRule = "netpa.RAI.canInvalidarRAIObj")
  public FlowActionResult<Boolean> invalidarRAI(@Named("funcionarioUser") IFuncionarioUser funcionarioUser,
      @Named("relatorioAvaInst") RelatorioAvaInst relatorioAvaInst, @Named("razaoInvalidacao") String razaoInvalidacao) {

    FlowActionResult<Boolean> result = new FlowActionResult<Boolean>(FlowActionResults.FAILED);


    try {

      if (getRAIRules().haveAccaoFinalizar(funcionarioUser, relatorioAvaInst)) {
        relatorioAvaInst.setEstado(EstadoRAI.EDICAO.getId());
      } else {
        relatorioAvaInst.setEstado(EstadoRAI.EM_VALIDACAO.getId());
      }
      
      relatorioAvaInst.setRazaoInvalidacao(razaoInvalidacao);
      relatorioAvaInst.setDateValidacao(null);      
      getRAI().getRelatorioAvaInstDataSet().update(relatorioAvaInst);

      result.setResult(FlowActionResults.SUCCESS);

    } catch(Exception e) {
      result.setException(e);
    }

    return result;
  }

  // Replaces the public document of the record with the given id by an uploaded one and marks the
  // record published with no pending changes.
  @FlowAction(
      name = "modificarRAIUploadExterno",
      description = "Edita uma nova RAI com base no carregamento  de um ficheiro externo.",
      conditionRule = "netpa.RAI.canModificarRAIUploadExterno")
  public FlowActionResult<RelatorioAvaInst> modificarRAIUploadExterno(@Named("funcionarioUser") IFuncionarioUser funcionarioUser,
      @Named("relatorioAvaInstId") Long relatorioAvaInstID, @Named("documento") DocumentRepositoryEntry documento) {

    FlowActionResult<RelatorioAvaInst> result = new FlowActionResult<RelatorioAvaInst>(FlowActionResults.FAILED);

    try {
      RelatorioAvaInst relatorioAvaInst = getRAIRules().getRAI(relatorioAvaInstID);

      

      // The previous public document is deleted after the record has been updated. If adding or
      // the update fails, the old document is left in place.
      Long oldIdDocumento = relatorioAvaInst.getIdDocumento();

      documento = getDocumentRepositoryManager().addDocument(documento);
      relatorioAvaInst.setEstado(EstadoRAI.PUBLICADA.getId());
      relatorioAvaInst.setAlteracoes("N");
      relatorioAvaInst.setIdDocumento(documento.getId());
      getRAI().getRelatorioAvaInstDataSet().update(relatorioAvaInst);

      if(oldIdDocumento != null) {
        getDocumentRepositoryManager().deleteDocument(oldIdDocumento);
      }

      result.setResult(FlowActionResults.SUCCESS);
      result.setValue(relatorioAvaInst);
    }
    catch (Exception e) {
      result.setResult(FlowActionResults.FAILED);
      result.setException(e);
    }

    return result;

  }

  // Renders and stores the three PDFs, then persists the record as PUBLICADA. Exceptions are
  // thrown to the caller, so when validarRAI or finalizarRAI reach this method, a rendering
  // failure ends their whole action.
  @FlowAction(
      name = "publicarRAIObj",
      conditionRule = "netpa.RAI.canPublicarObj",
      description = "Publicação da RAI gerando um documento HTML com base no template.")
  public FlowActionResult<Boolean> publicarRAI(@Named("funcionarioUser") IFuncionarioUser funcionarioUser,
      @Named("relatorioAvaInst") RelatorioAvaInst relatorioAvaInst, @Named("stageInstance") IStageInstance stageInstance) throws Exception {
    FlowActionResult<Boolean> result = new FlowActionResult<Boolean>(FlowActionResults.FAILED);

    relatorioAvaInst = createPFDs(funcionarioUser, relatorioAvaInst, stageInstance);

    relatorioAvaInst.setEstado(EstadoRAI.PUBLICADA.getId());
    relatorioAvaInst.setAlteracoes("N");
    getRAI().getRelatorioAvaInstDataSet().update(relatorioAvaInst);

    result.setResult(FlowActionResults.SUCCESS);
    result.setValue(true);

    return result;
  }


  // Unpublishes the record: deletes its stored documents, clears their ids and the validation
  // date, and picks the state to return to from the user's permissions. Exceptions propagate to
  // the caller.
  @FlowAction(
      name = "removerPublicacaoRAIObj", 
      description = "Remove a publicação da RAI", 
      conditionRule = "netpa.RAI.canRemoverPublicacaoRAIObj")
  public FlowActionResult<Boolean> removerPublicacaoRAI(@Named("funcionarioUser") IFuncionarioUser funcionarioUser,
      @Named("relatorioAvaInst") RelatorioAvaInst relatorioAvaInst) throws Exception {

    FlowActionResult<Boolean> result = new FlowActionResult<Boolean>(FlowActionResults.FAILED);

    if(relatorioAvaInst.getIdDocumento() != null) {
      getDocumentRepositoryManager().deleteDocument(relatorioAvaInst.getIdDocumento());
    }

    // A user who can both finalize and validate sends the record to EDICAO; a user who can only
    // validate sends it to EM_VALIDACAO; any other user leaves it VALIDA. For example, a user
    // allowed to validate but not to finalize gets EM_VALIDACAO.
    if (getRAIRules().haveAccaoFinalizar(funcionarioUser, relatorioAvaInst) && getRAIRules().haveAccaoValidar(funcionarioUser, relatorioAvaInst)) {
      relatorioAvaInst.setEstado(EstadoRAI.EDICAO.getId());
    } else if (getRAIRules().haveAccaoValidar(funcionarioUser, relatorioAvaInst)) {
      relatorioAvaInst.setEstado(EstadoRAI.EM_VALIDACAO.getId());
    } else {
      relatorioAvaInst.setEstado(EstadoRAI.VALIDA.getId());
    }

    

    relatorioAvaInst.setAlteracoes("N");
    relatorioAvaInst.setDateValidacao(null);
    
    if (relatorioAvaInst.getIdDocumento() != null) {
      getDocumentRepositoryManager().deleteDocument(relatorioAvaInst.getIdDocumento());
    }
    
    if (relatorioAvaInst.getIdDocumentoPrivado() != null) {
      getDocumentRepositoryManager().deleteDocument(relatorioAvaInst.getIdDocumentoPrivado());
    }

    if (relatorioAvaInst.getIdDocumentoSemiprivado() != null) {
      getDocumentRepositoryManager().deleteDocument(relatorioAvaInst.getIdDocumentoSemiprivado());
    }
    
    // The ids are cleared only after the deletions, and the record update comes last, so a failed
    // delete leaves the stored record still pointing at its documents.
    relatorioAvaInst.setIdDocumento(null);
    relatorioAvaInst.setIdDocumentoPrivado(null);
    relatorioAvaInst.setIdDocumentoSemiprivado(null);
    
    getRAI().getRelatorioAvaInstDataSet().update(relatorioAvaInst);

    result.setResult(FlowActionResults.SUCCESS);

    return result;

  }

  // Overload taking an id: loads the record from the data set by its string key and delegates to
  // the object overload, which catches exceptions from the deletions.
  @FlowAction(
      name = "removerRAI",
      description = "Elimina uma RAI",
      conditionRule = "netpa.RAI.canRemoverRAI")
  public FlowActionResult<Boolean> removerRAI(@Named("funcionarioUser") IFuncionarioUser funcionarioUser,
      @Named("relatorioAvaInstID") Long relatorioAvaInstID) throws Exception {
    RelatorioAvaInst relatorioAvaInst = (RelatorioAvaInst) getRAI().getRelatorioAvaInstDataSet().get(relatorioAvaInstID.toString());

    return removerRAI(funcionarioUser, relatorioAvaInst);
  }

  // Deletes the report instance and then the three documents, skipping each one whose id is null.
  // A failure partway leaves the earlier deletions done and the record in place, and is reported
  // as FAILED.
  @FlowAction(
      name = "removerRAI",
      description = "Elimina uma RAI",
      conditionRule = "netpa.RAI.canRemoverRAIObj")
  public FlowActionResult<Boolean> removerRAI(@Named("funcionarioUser") IFuncionarioUser funcionarioUser,
      @Named("relatorioAvaInst") RelatorioAvaInst relatorioAvaInst) throws Exception {
    FlowActionResult<Boolean> result = new FlowActionResult<Boolean>(FlowActionResults.FAILED);

    try {
      
      if (relatorioAvaInst.getReportInstanceId() != null) {
        ReportTemplateManager.getInstance().deleteReportInstance(relatorioAvaInst.getReportInstanceId());
      }

      if (relatorioAvaInst.getIdDocumento() != null) {
        getDocumentRepositoryManager().deleteDocument(relatorioAvaInst.getIdDocumento());
      }

      if (relatorioAvaInst.getIdDocumentoPrivado() != null) {
        getDocumentRepositoryManager().deleteDocument(relatorioAvaInst.getIdDocumentoPrivado());
      }

      if (relatorioAvaInst.getIdDocumentoSemiprivado() != null) {
        getDocumentRepositoryManager().deleteDocument(relatorioAvaInst.getIdDocumentoSemiprivado());
      }

      // The record is deleted last, so if an earlier step fails it still exists and still holds
      // the ids of anything not yet removed.
      getRAI().getRelatorioAvaInstDataSet().delete(relatorioAvaInst.getId().toString());

      result.setResult(FlowActionResults.SUCCESS);

    } catch (Exception e) {
      result.setException(e);
    }

    return result;
  }

  // Marks the record VALIDA with the current time as its validation date, clears the invalidation
  // reason and persists it. If publicar is true and the user may publish, it continues into
  // publicarRAI and returns that result. Exceptions propagate to the caller.
  @FlowAction(
      name = "validarRAIObj", 
      conditionRule = "netpa.RAI.canValidarRAIObj", 
      description = "Colocar a RAI no estado de 'Validada'")
  public FlowActionResult<Boolean> validarRAI(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, 
      @Named("relatorioAvaInst") RelatorioAvaInst relatorioAvaInst, @Named("stageInstance") IStageInstance stageInstance,
      @Named("publicar") boolean publicar) throws Exception {
    
    FlowActionResult<Boolean> result = new FlowActionResult<Boolean>(FlowActionResults.FAILED);
 
    relatorioAvaInst.setEstado(EstadoRAI.VALIDA.getId());
    relatorioAvaInst.setAlteracoes("N");
    relatorioAvaInst.setRazaoInvalidacao(null);
    relatorioAvaInst.setDateValidacao(new Date());
    relatorioAvaInst  = (RelatorioAvaInst) getRAI().getRelatorioAvaInstDataSet().update(relatorioAvaInst);
    
    if (publicar && getRAIRules().haveAccaoPublicar(funcionarioUser, relatorioAvaInst)) {
      result = publicarRAI(funcionarioUser, relatorioAvaInst, stageInstance);
    } else {
      result = new FlowActionResult<>(FlowActionResults.SUCCESS);
    }
    
    return result;
  }

}
