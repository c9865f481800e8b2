/*
 * Moves a course report record (RelatorioCurso) through its lifecycle as flow actions: creation
 * with a generated report instance or from an uploaded file, finalization, validation,
 * invalidation, publication, unpublishing and deletion. Each action sets the estado field from
 * EstadoRAC and persists through the RAC data set reached via the context-injected sigesDirectory.
 * Publishing renders the report instance three times (public, semi-private, private and optionally
 * signed), stores each PDF in the document repository and links the three ids on the record.
 * Actions chain by permission: finalizarRAC may call validarRAC, which may call publicarRAC, as
 * RelatorioCursoRules allows for the user. Most actions turn exceptions into a FAILED result, but
 * finalizarRAC, publicarRAC, validarRAC and removerPublicacaoRAC have no catch and let them
 * propagate.
 */
package pt.bratevex.siges.rac.rules;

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
import pt.bratevex.siges.model.IRACServiceDirectory;
import pt.bratevex.siges.model.ISIGESDirectory;
import pt.bratevex.siges.model.data.cse.Cursos;
import pt.bratevex.siges.model.data.cse.TableLectivo;
import pt.bratevex.siges.model.data.rac.ConfiguracaoRelatorioCurso;
import pt.bratevex.siges.model.data.rac.RelatorioCurso;
import pt.bratevex.siges.model.data.siges.TableInstituic;
import pt.bratevex.siges.rac.config.RACConfiguration;
import pt.bratevex.siges.rac.locker.RACLockerPool;
import pt.bratevex.siges.rac.rules.utils.EstadoRAC;
import pt.bratevex.siges.users.IFuncionarioUser;
import pt.bratevex.utils.inspection.Named;

/**
 * Registered with the flow manager as flow "RAC" under parent group "NETPA". The class is
 * abstract, so callers get instances from getInstance through the flow manager rather than with
 * new.
 */
@Flow(name = "RAC", parentGroup = "NETPA")
public abstract class RACFlow extends AbstractFlow {

	/**
	 * Static, so all instances share it; it is resolved from the IoC registry once, when the class
	 * is initialised.
	 */
	private static IFlowManager flowManager = (IFlowManager) DIFIoCRegistry
			.getRegistry().getImplementation(IFlowManager.class);

	/**
	 * Filled in by the flow manager from the parameters map, which getInstance supplies. Every
	 * data-set, rules and configuration lookup below goes through this directory, so it must be
	 * set before any action runs.
	 */
	@ContextParameter
	ISIGESDirectory sigesDirectory;

	/**
	 * Lazy cache filled on the first call to getConfiguracaoRACRules and reused by this instance
	 * afterwards.
	 */
	private ConfiguracaoRACRules configuracaoRACRules;

	/**
	 * Lazy per-instance cache of the repository manager. Read it only through
	 * getDocumentRepositoryManager, because the field stays null until that method's first call.
	 */
	private IDocumentRepositoryManager documentRepositoryManager;


	/**
	 * Entry point for callers: builds the context map and asks the flow manager for a configured
	 * flow instance. The manager's exceptions propagate unchanged.
	 */
	public static RACFlow getInstance( ISIGESDirectory siges) throws MissingContextException, RuleGroupException,
			FlowException {
		Map<String, Object> parameters = new HashMap<String, Object>();
		// The directory is passed under the key "sigesdirectory", so the flow manager has it to
		// inject into the sigesDirectory context parameter.
		parameters.put("sigesdirectory", siges);
		return (RACFlow) flowManager.getFlowInstance(RACFlow.class, parameters);
	}

	/**
	 * Regenerates the three PDFs of an existing report, leaves it PUBLICADA with no pending
	 * changes, and only then deletes the documents it replaced. Any exception is printed and
	 * attached to the result, which stays FAILED with no value.
	 */
	@FlowAction(name = "atualizarConteudoDinamico", description = "Atualiza os conteudos, criando novos PDFs e eliminado os antigos", conditionRule = "netpa.RAC.relatorioCurso.canAtualizarConteudoDinamicoObj")
	public FlowActionResult<Boolean> atualizarConteudoDinamico(
			@Named("funcionarioUser") IFuncionarioUser funcionarioUser,
			@Named("relatorioCurso") RelatorioCurso relatorioCurso,@Named("stageInstance") IStageInstance stageInstance) {

		FlowActionResult<Boolean> result = new FlowActionResult<Boolean>(FlowActionResults.FAILED);
		
		try {
			
			// The old ids must be read before createPFDs runs, because createPFDs overwrites all
			// three ids on the entity.
			Long oldIdDocumento = relatorioCurso.getIdDocumento();
			Long oldIdDocumentoPrivado = relatorioCurso.getIdDocumentoPrivado();
			Long oldIdDocumentoSemiprivado = relatorioCurso.getIdDocumentoSemiprivado();
			
			relatorioCurso=createPFDs( funcionarioUser,  relatorioCurso,  stageInstance);
			
			relatorioCurso.setEstado(EstadoRAC.PUBLICADA.getId());

			
			relatorioCurso.setAlteracoes("N");
		
			// The record is updated with the new ids before any old document is deleted, so a
			// failed update leaves the old documents in place and the catch returns FAILED.
			getRacService().getRelatorioCursoDataSet().update(relatorioCurso);
			
			// eliminar documento anterior
			if (oldIdDocumento != null)
				getDocumentRepositoryManager().deleteDocument(oldIdDocumento);
			
			if (oldIdDocumentoPrivado != null)
				getDocumentRepositoryManager().deleteDocument(oldIdDocumentoPrivado);
			
			if (oldIdDocumentoSemiprivado != null)
				getDocumentRepositoryManager().deleteDocument(oldIdDocumentoSemiprivado);
			
			result.setResult(FlowActionResults.SUCCESS);
			result.setValue(true);
		} catch (Exception e) {
			e.printStackTrace();
			result.setException(e);
		}
		return result;
	}

	/**
	 * Renders the same report instance three times with different configs and stores each output
	 * as a repository document: public, with no private content; semi-private, with private
	 * content, an optional watermark and an optional character limit; private, with private
	 * content, an optional watermark, no limit, and a signature when enabled. It sets the three
	 * ids on the entity but does not persist it, so every caller follows it with an update.
	 */
	private RelatorioCurso createPFDs(
			IFuncionarioUser funcionarioUser, RelatorioCurso relatorioCurso, IStageInstance stageInstance)
			throws Exception {
		ReportGenerationConfig config = new ReportGenerationConfig(ReportOutputFormat.PDF,
				"PT");
		// The public copy leaves out private content, so it has no need of a size limit.
		config.setIncludePrivateContent(false);
		config.setSizeLimitForPrivateContent(null);

		// The render needs reportInstanceId. createRAC sets that id only for records made with
		// permiteUpload false, so records created from an upload have no instance to render.
		ByteArrayOutputStream output = ReportTemplateManager.getInstance().generate(
				relatorioCurso.getReportInstanceId(), config,stageInstance);

		Long relatorioCursoId = relatorioCurso.getId();
		IDIFUser user = funcionarioUser.getDIFUser();

		// Gravar PDF (Publico)
		DocumentRepositoryEntry document = new DocumentRepositoryEntry();
		document.setBytes(output.toByteArray());
		document.setCreatorID(user.getID());
		document.setDescription("Modelo Publico RAC " + relatorioCursoId);
		document.setMimeType("PDF");
		document.setName("Modelo Publico RAC " + relatorioCursoId);
		// The file name joins the lectivo code, the course code and a suffix. For codeLectivo "L1"
		// and codeCurso 42 it gives "L1_42_publica.pdf", and the other two copies end in
		// _semiprivada.pdf and _privada.pdf.
		document.setFileName(relatorioCurso.getTableLectivo().getCodeLectivo()
				+ "_" + relatorioCurso.getCursos().getCodeCurso()
				+ "_publica.pdf");

		Long documentoPublico = getDocumentRepositoryManager()
				.addDocument(document).getId();
		
		
		
		// Gravar PDF (Semi Privado - Controlo)

		config = new ReportGenerationConfig(ReportOutputFormat.PDF,
				"PT");
		// The semi-private copy uses a new config, so none of the public copy's settings carry
		// over.
		config.setIncludePrivateContent(true);
		if (RACConfiguration.getInstance().getMostrarMarcaAguaPrivada())
				config.setWatermakerText(RACConfiguration.getInstance().getTextoMarcaAgua());
		
		// The character limit is applied only when configured. Otherwise the new config's own
		// default stays in place.
		if(RACConfiguration.getInstance().getLimiteCaracteresSemiPrivada()!=null )
				config.setSizeLimitForPrivateContent(RACConfiguration.getInstance().getLimiteCaracteresSemiPrivada());
		output = ReportTemplateManager.getInstance().generate(relatorioCurso.getReportInstanceId(), config, stageInstance);

		document = new DocumentRepositoryEntry();
		document.setBytes(output.toByteArray());
		document.setCreatorID(user.getID());
		document.setDescription("Modelo Semi-Privado RAC " + relatorioCursoId);
		document.setMimeType("PDF");
		document.setName("Modelo Semi-Privado RAC " + relatorioCursoId);
		document.setFileName(relatorioCurso.getTableLectivo().getCodeLectivo()
				+ "_" + relatorioCurso.getCursos().getCodeCurso()
				+ "_semiprivada.pdf");
		Long documentoSemiPrivado = getDocumentRepositoryManager()
				.addDocument(document)
				.getId(); 
		
		
		Long documentoPrivado = null;
		
		// The signature service is looked up by the named implementation
		// "RELATORIOSQUALIDADE-Accreditation", the same id that is passed to the signed config
		// below.
		IBusinessDigitalSignature digitalSignature = (IBusinessDigitalSignature) DIFIoCRegistry
				.getRegistry().getImplementation(
						IBusinessDigitalSignature.class, "RELATORIOSQUALIDADE-Accreditation");
		// Both conditions must hold for a signed PDF: the signature service must report it is
		// ready, and the certificacaoActiva setting must equal "true" ignoring case. Any other
		// value, including null, falls back to a plain PDF.
		if ( digitalSignature.getReadyToUse() && ("true".equalsIgnoreCase(RACConfiguration.getInstance().getCertificacaoActiva()))) {
			config = new ReportGenerationConfig(ReportOutputFormat.PDF_SIGNED,
					"PT");
			config.setBusinessDigitalSignaturId("RELATORIOSQUALIDADE-Accreditation");
		}
		else
			config = new ReportGenerationConfig(ReportOutputFormat.PDF,
					"PT");
		
		// The private copy gets the same private-content and watermark settings as the
		// semi-private one. The size limit is set to null explicitly, so the private content is
		// rendered in full.
		config.setIncludePrivateContent(true);
		if (RACConfiguration.getInstance().getMostrarMarcaAguaPrivada())
				config.setWatermakerText(RACConfiguration.getInstance().getTextoMarcaAgua());
			
		config.setSizeLimitForPrivateContent(null);
		
		
		
		output = ReportTemplateManager.getInstance().generate(
				relatorioCurso.getReportInstanceId(), config, stageInstance);

		// Gravar PDF (Privado)

		document = new DocumentRepositoryEntry();
		document.setBytes(output.toByteArray());
		document.setCreatorID(user.getID());
		document.setDescription("Modelo Privado RAC " + relatorioCursoId);
		document.setMimeType("PDF");
		document.setName("Modelo Privado RAC " + relatorioCursoId);
		document.setFileName(relatorioCurso.getTableLectivo().getCodeLectivo()
				+ "_" + relatorioCurso.getCursos().getCodeCurso()
				+ "_privada.pdf");

		documentoPrivado = getDocumentRepositoryManager()
				.addDocument(document).getId();
		
		
		// The ids are assigned only after all three documents are stored. A failure during any
		// render or store throws before the entity is touched.
		relatorioCurso.setIdDocumento(documentoPublico);
		
		relatorioCurso.setIdDocumentoSemiprivado(documentoSemiPrivado);
		relatorioCurso.setIdDocumentoPrivado(documentoPrivado);
		
		return relatorioCurso;
	}

	/**
	 * Returns the existing report for the (institution, lectivo, course, model) key when getRAC
	 * finds one, so a repeated call creates nothing. Otherwise it builds, inserts and returns a
	 * new record in EDICAO state.
	 */
	private RelatorioCurso createRAC(Long codeInstituic, String codeLectivo,
			Long codeCurso, Long modeloId, String docenteEdicao, String docenteResponsavel,
			boolean permiteUpload, String language) throws Exception {

		RelatorioCurso relatorioCurso = getRACRules().getRAC(codeInstituic,
				codeLectivo, codeCurso, modeloId);

		if (relatorioCurso == null) {

			Session sessionRAC = sigesDirectory.getRAC()
					.getRelatorioCursoDataSet().getSession();

			// If a transaction is already active, this code joins it and leaves commit and
			// rollback to the code that owns it. It begins and later ends a transaction only when
			// none was active.
			boolean wasActiveRAC = sessionRAC.getTransaction().isActive();
			if (!wasActiveRAC)
				sessionRAC.beginTransaction();
			relatorioCurso = new RelatorioCurso();
			try {
				// If no model exists for modeloId, the later modelo.getDateLimiteEditar() call
				// throws, and that exception reaches the rollback in the catch below.
				ConfiguracaoRelatorioCurso modelo = (ConfiguracaoRelatorioCurso) sigesDirectory
						.getRAC().getConfiguracaoRelatorioCursoDataSet()
						.get(modeloId);

				TableLectivo anoLectivo = (TableLectivo) sigesDirectory
						.getCSE().getTableLectivoDataSet().get(codeLectivo);
				relatorioCurso.setTableLectivo(anoLectivo);

				// The institution is optional. With a null codeInstituic the record is saved with
				// no institution set.
				if (codeInstituic != null) {
					TableInstituic tableInstituic = (TableInstituic) sigesDirectory
							.getSIGES().getTableInstituicDataSet()
							.get(codeInstituic.toString());
					relatorioCurso.setTableInstituic(tableInstituic);

				}

				// The course key is the string form of codeCurso, so a null codeCurso throws here
				// and triggers the rollback.
				Cursos curso = (Cursos) sigesDirectory.getCSE()
						.getCursosDataSet().get(codeCurso.toString());
				relatorioCurso.setCursos(curso);
				relatorioCurso.setDocenteEdicao(docenteEdicao);
				relatorioCurso.setDocenteResponsavel(docenteResponsavel);
				relatorioCurso.setEstado(EstadoRAC.EDICAO.getId());
				// The boolean is stored as the flag "S" or "N". The edit, validate and publish
				// deadlines and the upload permission are then copied from the model.
				relatorioCurso.setPermiteUpload((permiteUpload) ? "S" : "N");
				relatorioCurso.setDateLimiteEditar(modelo.getDateLimiteEditar());
				relatorioCurso.setDateLimiteValidar(modelo
						.getDateLimiteValidar());
				relatorioCurso.setDateLimitePublicar(modelo
						.getDateLimitePublicar());
				relatorioCurso.setPermiteUploadDocumentos(modelo
						.getPermiteUploadDocumentos());
				relatorioCurso.setConfiguracaoRelatorioCurso(modelo);
				// insert returns the persisted entity, and its generated id is needed below to
				// name the report instance.
				relatorioCurso = (RelatorioCurso) getRAC()
						.getRelatorioCursoDataSet().insert(relatorioCurso);



					
				// Only records without an external upload get a report instance, created from the
				// model's template and keyed by the new record id with the "RAC" tag. A second
				// update stores the instance id, because it cannot exist before the insert.
				if (!permiteUpload) {
				
					Long reportInstanceId =	ReportTemplateManager.getInstance().newReportInstance(modelo.getReportTemplateId(), 
								relatorioCurso.getId().toString(), "RAC")
								.getId();

						relatorioCurso.setReportInstanceId(reportInstanceId);
						getRacService().getRelatorioCursoDataSet().update(relatorioCurso);

				}
				// The commit happens only when the transaction was begun here, matching the
				// rollback rule in the catch.
				if (!wasActiveRAC)
					sessionRAC.getTransaction().commit();

			} catch (Exception e) {
				e.printStackTrace();
				// This rolls back the session's transaction only when it was begun here, then
				// rethrows to the caller.
				if (!wasActiveRAC)
					sessionRAC.getTransaction().rollback();
				throw e;
			}
		}
		return relatorioCurso;
	}

	/**
	 * Creates a generated-content report. The calling user's DIF id is used as both docenteEdicao
	 * and docenteResponsavel, with permiteUpload false. Exceptions are only attached to the FAILED
	 * result.
	 */
	@FlowAction(name = "criaRAC", description = "Cria um novo RAC", conditionRule = "netpa.RAC.relatorioCurso.canCriarRAC")
	public FlowActionResult<RelatorioCurso> criaRAC(
			@Named("funcionarioUser") IFuncionarioUser funcionarioUser,
			@Named("codeInstituic") Long codeInstituic,
			@Named("codeLectivo") String codeLectivo,
			@Named("codeCurso") Long codeCurso,
			@Named("modeloId") Long modeloId,
			@Named("language") String language) {

		FlowActionResult<RelatorioCurso> result = new FlowActionResult<RelatorioCurso>(
				FlowActionResults.FAILED);

		try {
			RelatorioCurso relatorioCurso = createRAC(codeInstituic,
					codeLectivo, codeCurso, modeloId, funcionarioUser
							.getDIFUser().getID(), funcionarioUser
							.getDIFUser().getID(), false, language);

			result.setResult(FlowActionResults.SUCCESS);
			result.setValue(relatorioCurso);

		} catch (Exception e) {
			result.setException(e);
			
		}
		return result;
	}

	/**
	 * Creates a record with permiteUpload true, so it has no report instance. It then stores the
	 * uploaded file as the public document and publishes the record at once.
	 */
	@FlowAction(name = "criaRACUploadExterno", description = "Cria um novo RAC com base no carregamento  de um ficheiro externo. A RAC ao ser criada fica automaticamente publicada", conditionRule = "netpa.RAC.relatorioCurso.canCriarRACUploadExterno")
	public FlowActionResult<RelatorioCurso> criaRACUploadExterno(
			@Named("funcionarioUser") IFuncionarioUser funcionarioUser,
			@Named("codeInstituic") Long codeInstituic,
			@Named("codeLectivo") String codeLectivo,
			@Named("codeCurso") Long codeCurso,
			@Named("modeloId") Long modeloId,
			@Named("docenteEdicao") String docenteEdicao,
			@Named("docenteResponsavel") String docenteResponsavel,
			@Named("documento") DocumentRepositoryEntry documento,
			@Named("language") String language) {

		FlowActionResult<RelatorioCurso> result = new FlowActionResult<RelatorioCurso>(
				FlowActionResults.FAILED);
		try {
			RelatorioCurso relatorioCurso = createRAC(codeInstituic,
					codeLectivo, codeCurso, modeloId,docenteEdicao, docenteResponsavel, true,
					language);
			// addDocument returns the stored entry, and that entry's id is what gets linked on the
			// record.
			documento = getDocumentRepositoryManager().addDocument(documento);
			relatorioCurso.setEstado(EstadoRAC.PUBLICADA.getId());
			relatorioCurso.setAlteracoes("N");
			relatorioCurso.setIdDocumento(documento.getId());

			getRAC().getRelatorioCursoDataSet().update(relatorioCurso);
			result.setResult(FlowActionResults.SUCCESS);
			result.setValue(relatorioCurso);
		} catch (Exception e) {
			result.setResult(FlowActionResults.FAILED);
			result.setException(e);
		}

		return result;
	}

	
	/**
	 * Moves the report to EM_VALIDACAO, clears pending changes and any invalidation reason, and
	 * persists it. If the user may also validate, it chains to validarRAC with publicar true. For
	 * a user allowed to validate and publish, the report ends PUBLICADA with three new PDFs.
	 */
	@FlowAction(name = "finalizarRACObj", conditionRule = "netpa.RAC.relatorioCurso.canFinalizarObj", description = "Colocar a RAC no estado de 'Finalizada'")
	public FlowActionResult<Boolean> finalizarRAC(
			@Named("funcionarioUser") IFuncionarioUser funcionarioUser,
			@Named("relatorioCurso") RelatorioCurso relatorioCurso,
			@Named("stageInstance") IStageInstance stageInstance)
			throws Exception {
		
		FlowActionResult<Boolean> result = new FlowActionResult<Boolean>(FlowActionResults.FAILED);
		
		
		relatorioCurso.setEstado(EstadoRAC.EM_VALIDACAO.getId());
		relatorioCurso.setAlteracoes("N");
		relatorioCurso.setRazaoInvalidacao(null);


		// The entity returned by update replaces the local one, so any chained validation and
		// publication work on the persisted instance.
		relatorioCurso = (RelatorioCurso) getRAC().getRelatorioCursoDataSet()
				.update(relatorioCurso);

		if (getRACRules().haveAccaoValidar(funcionarioUser, relatorioCurso))
			result = validarRAC(funcionarioUser, relatorioCurso, stageInstance, true);
		else
			result = new FlowActionResult<Boolean>(FlowActionResults.SUCCESS);

		return result;
	}

	/**
	 * Created on the first call from sigesDirectory and reused by this instance afterwards.
	 */
	protected ConfiguracaoRACRules getConfiguracaoRACRules() throws Exception{
		if (configuracaoRACRules == null) {
			configuracaoRACRules = ConfiguracaoRACRules
					.getInstance(sigesDirectory);
		}
		return configuracaoRACRules;
	}

	/**
	 * Resolved from the IoC registry on first use and cached in the field.
	 */
	private IDocumentRepositoryManager getDocumentRepositoryManager() {
		if (documentRepositoryManager == null) {
			documentRepositoryManager = (IDocumentRepositoryManager) DIFIoCRegistry
					.getRegistry().getImplementation(
							IDocumentRepositoryManager.class);
		}
		return documentRepositoryManager;
	}

	/**
	 * Returns the same RAC service directory as getRacService, and both are used for the same data
	 * set in this class.
	 */
	private IRACServiceDirectory getRAC() {
		return sigesDirectory.getRAC();
	}

	/**
	 * Not cached: each call asks RelatorioCursoRules.getInstance with the current sigesDirectory.
	 */
	private RelatorioCursoRules getRACRules()
			throws MissingContextException, RuleGroupException {
		return RelatorioCursoRules.getInstance(sigesDirectory);
	}

	private IRACServiceDirectory getRacService(){
		return sigesDirectory.getRAC();

	}

	/**
	 * Drops the edit lock for the report identified by lectivo, institution and course, and always
	 * reports SUCCESS.
	 */
	@FlowAction(description = "Invalida o lock da Relatorio Curso", conditionRule = "netpa.RAC.relatorioCurso.canInvalidarLockRAC")
	public FlowActionResult<Boolean> invalidarLockRAC(
			@Named("codeLectivo") String codeLectivo,
			@Named("codeInstituicao") Long codeInstituicao,
			@Named("codeDocente") Long codeDocente,
			@Named("codeCurso") Long codeCurso) {

		// codeDocente is not part of the lock key, so one call clears the lock whatever teacher
		// held it.
		RACLockerPool.removeLocker(codeLectivo, codeInstituicao, codeCurso);
		return new FlowActionResult<Boolean>(FlowActionResults.SUCCESS);

	}

	/**
	 * Sends the report back one step, depending on the user's permissions, records the optional
	 * reason (which may be null) and clears the validation date. Documents and the alteracoes flag
	 * are not touched.
	 */
	@FlowAction(name = "invalidarRACObj", description = "Invalida uma RAC, opcionalmente pode colocar a razão", conditionRule = "netpa.RAC.relatorioCurso.canInvalidarRACObj")
	public FlowActionResult<Boolean> invalidarRAC(
			@Named("funcionarioUser") IFuncionarioUser funcionarioUser,
			@Named("relatorioCurso") RelatorioCurso relatorioCurso,
			@Named("razaoInvalidacao") String razaoInvalidacao) {

		FlowActionResult<Boolean> result = new FlowActionResult<Boolean>(
				FlowActionResults.FAILED);

		try {
			// A user who may finalize gets the report back in EDICAO, so it can be edited again.
			// Any other user leaves it in EM_VALIDACAO.
			if (getRACRules().haveAccaoFinalizar(funcionarioUser,
					relatorioCurso)) {
				relatorioCurso.setEstado(EstadoRAC.EDICAO.getId());
			} else {
				relatorioCurso.setEstado(EstadoRAC.EM_VALIDACAO.getId());
			}
			relatorioCurso.setRazaoInvalidacao(razaoInvalidacao);
			relatorioCurso.setDateValidacao(null);
			getRAC().getRelatorioCursoDataSet().update(relatorioCurso);
			
			result.setResult(FlowActionResults.SUCCESS);
		} catch (Exception e) {
			result.setException(e);
		}
		return result;
	}

	/**
	 * Replaces the uploaded public document of an existing report and marks the report PUBLICADA.
	 * An unknown id makes the lookup result null, and the resulting exception is returned as
	 * FAILED.
	 */
	@FlowAction(name = "modificarRACUploadExterno", description = "Edita uma nova RAC com base no carregamento  de um ficheiro externo.", conditionRule = "netpa.RAC.relatorioCurso.canModificarRACUploadExterno")
	public FlowActionResult<RelatorioCurso> modificarRACUploadExterno(
			@Named("funcionarioUser") IFuncionarioUser funcionarioUser,
			@Named("relatorioCursoId") Long relatorioCursoID,
			@Named("documento") DocumentRepositoryEntry documento) {
		

		FlowActionResult<RelatorioCurso> result = new FlowActionResult<RelatorioCurso>(FlowActionResults.FAILED);

		try {
			
			// eliminar as antigas
			
			RelatorioCurso relatorioCurso = getRACRules().getRAC(relatorioCursoID);

			
			// The previous public document is deleted after the new file is stored and linked.
			Long oldIdDocumento = relatorioCurso.getIdDocumento();
				// adicionar novo documento 
			documento = getDocumentRepositoryManager().addDocument(documento);
			relatorioCurso.setEstado(EstadoRAC.PUBLICADA.getId());
			relatorioCurso.setAlteracoes("N");
			relatorioCurso.setIdDocumento(documento.getId());
			getRAC().getRelatorioCursoDataSet().update(relatorioCurso);

			// Only the public document is swapped. The private and semi-private ids on the record
			// stay as they were.
			if (oldIdDocumento != null)
				getDocumentRepositoryManager().deleteDocument(oldIdDocumento);

			result.setResult(FlowActionResults.SUCCESS);
			result.setValue(relatorioCurso);
			
		} catch (Exception e) {
			result.setResult(FlowActionResults.FAILED);
			result.setException(e);
		}

		return result;
	}


	/**
	 * Renders and stores the three PDFs, then marks the report PUBLICADA with no pending changes.
	 * There is no catch, so a render or storage failure propagates to the caller, which may be
	 * validarRAC.
	 */
	@FlowAction(name = "publicarRACObj", conditionRule = "netpa.RAC.relatorioCurso.canPublicarObj", description = "Publicação da RAC gerando um documento HTML com base no template.")
	public FlowActionResult<Boolean> publicarRAC(
			@Named("funcionarioUser") IFuncionarioUser funcionarioUser,
			@Named("relatorioCurso") RelatorioCurso relatorioCurso,
			@Named("stageInstance") IStageInstance stageInstance)
			throws Exception {

		FlowActionResult<Boolean> result = new FlowActionResult<Boolean>(FlowActionResults.FAILED);
		
		relatorioCurso=createPFDs( funcionarioUser,  relatorioCurso, stageInstance);
		
		relatorioCurso.setEstado(EstadoRAC.PUBLICADA.getId());
		relatorioCurso.setAlteracoes("N");
		getRAC().getRelatorioCursoDataSet().update(relatorioCurso);
		result.setResult(FlowActionResults.SUCCESS);
		result.setValue(true);
		return result;
	}


	/**
	 * Withdraws publication: it deletes the linked documents, picks a lower state from the user's
	 * permissions, clears the ids and persists the record.
	 */
	@FlowAction(name = "removerPublicacaoRACObj", description = "Remove a publicação da RAC", conditionRule = "netpa.RAC.relatorioCurso.canRemoverPublicacaoRACObj")
	public FlowActionResult<Boolean> removerPublicacaoRAC(
			@Named("funcionarioUser") IFuncionarioUser funcionarioUser,
			@Named("relatorioCurso") RelatorioCurso relatorioCurso)
			throws Exception {

		// eliminar o documento publico PDF e atualizar
		// estado
		FlowActionResult<Boolean> result = new FlowActionResult<Boolean>(FlowActionResults.FAILED);
				
		
		if (relatorioCurso.getIdDocumento() != null)
			getDocumentRepositoryManager().deleteDocument(
					relatorioCurso.getIdDocumento());

		// The state depends on the user's permissions. A user who may finalize and validate gets
		// EDICAO, one who may only validate gets EM_VALIDACAO, and anyone else gets VALIDA. For
		// example, a user with only the validate action leaves the report in EM_VALIDACAO.
		if (getRACRules().haveAccaoFinalizar(funcionarioUser, relatorioCurso)
				&& getRACRules().haveAccaoValidar(funcionarioUser,
						relatorioCurso
								)) {
			relatorioCurso.setEstado(EstadoRAC.EDICAO.getId());
		} else if (getRACRules().haveAccaoValidar(funcionarioUser,
				relatorioCurso)) {
			relatorioCurso.setEstado(EstadoRAC.EM_VALIDACAO.getId());

		} else {
			relatorioCurso.setEstado(EstadoRAC.VALIDA.getId());
		}

		relatorioCurso.setAlteracoes("N");
		relatorioCurso.setDateValidacao(null);

		if (relatorioCurso.getIdDocumento() != null)
			getDocumentRepositoryManager().deleteDocument(
					relatorioCurso.getIdDocumento());
		
		if (relatorioCurso.getIdDocumentoPrivado() != null)
			getDocumentRepositoryManager().deleteDocument(
					relatorioCurso.getIdDocumentoPrivado());
		
		if (relatorioCurso.getIdDocumentoSemiprivado() != null)
			getDocumentRepositoryManager().deleteDocument(
					relatorioCurso.getIdDocumentoSemiprivado());
		
		
		// The ids are cleared so the record no longer points at the deleted documents, and the
		// next publication stores fresh ones.
		relatorioCurso.setIdDocumento(null);
		relatorioCurso.setIdDocumentoPrivado(null);
		relatorioCurso.setIdDocumentoSemiprivado(null);
		getRAC().getRelatorioCursoDataSet().update(relatorioCurso);
		
		result.setResult(FlowActionResults.SUCCESS);

		return result;
	}

	/**
	 * Looks up the record by the string form of its id and delegates to the entity overload. A
	 * null id throws here, outside that overload's catch.
	 */
	@FlowAction(name = "removerRAC", description = "Elimina uma RAC", conditionRule = "netpa.RAC.relatorioCurso.canRemoverRAC")
	public FlowActionResult<Boolean> removerRAC(
			@Named("funcionarioUser") IFuncionarioUser funcionarioUser,
			@Named("relatorioCursoID") Long relatorioCursoID)
			throws Exception {

		RelatorioCurso relatorioCurso = (RelatorioCurso) getRAC()
				.getRelatorioCursoDataSet().get(relatorioCursoID.toString());

		return removerRAC(funcionarioUser, relatorioCurso);

	}
	
	/**
	 * Deletes the report instance, the three documents and finally the row. Each step runs as soon
	 * as it is reached, so an exception part-way leaves the earlier deletions done and returns
	 * FAILED with the exception attached.
	 */
	@FlowAction(name = "removerRAC", description = "Elimina uma RAC", conditionRule = "netpa.RAC.relatorioCurso.canRemoverRACObj")
	public FlowActionResult<Boolean> removerRAC(
			@Named("funcionarioUser") IFuncionarioUser funcionarioUser,
			@Named("relatorioCurso") RelatorioCurso relatorioCurso)
			throws Exception {

		
		FlowActionResult<Boolean> result = new FlowActionResult<Boolean>(FlowActionResults.FAILED);
		
		try {
			
			// The report instance and documents are removed before the row itself is
			// deleted.
			if (relatorioCurso.getReportInstanceId() != null)
				ReportTemplateManager.getInstance().deleteReportInstance(
						relatorioCurso.getReportInstanceId());
	
			if (relatorioCurso.getIdDocumento() != null)
				getDocumentRepositoryManager().deleteDocument(
						relatorioCurso.getIdDocumento());
	
			if (relatorioCurso.getIdDocumentoPrivado() != null)
				getDocumentRepositoryManager().deleteDocument(
						relatorioCurso.getIdDocumentoPrivado());
	
			if (relatorioCurso.getIdDocumentoSemiprivado() != null)
				getDocumentRepositoryManager().deleteDocument(
						relatorioCurso.getIdDocumentoSemiprivado());
	
			// The row is deleted by the string form of its id, after everything it referenced.
			getRAC().getRelatorioCursoDataSet().delete(
					relatorioCurso.getId().toString());
			
			result.setResult(FlowActionResults.SUCCESS);
		}
		catch(Exception e){
			result.setException(e);
		}

		return result;

	}

	/**
	 * Marks the report VALIDA, clears pending changes and the invalidation reason, and stamps the
	 * validation date. It publishes in the same call only when publicar is true and the user may
	 * publish, and in that case it returns publicarRAC's result.
	 */
	@FlowAction(name = "validarRACObj", conditionRule = "netpa.RAC.relatorioCurso.canValidarRACObj", description = "Colocar a RAC no estado de 'Validada'")
	public FlowActionResult<Boolean> validarRAC(
			@Named("funcionarioUser") IFuncionarioUser funcionarioUser,
			@Named("relatorioCurso") RelatorioCurso relatorioCurso,
			@Named("stageInstance") IStageInstance stageInstance,
			@Named("publicar") boolean publicar) throws Exception {
		
		FlowActionResult<Boolean> result = new FlowActionResult<Boolean>(FlowActionResults.FAILED);
		
		relatorioCurso.setEstado(EstadoRAC.VALIDA.getId());
		relatorioCurso.setAlteracoes("N");
		relatorioCurso.setRazaoInvalidacao(null);
		relatorioCurso.setDateValidacao(new Date());
		relatorioCurso = (RelatorioCurso) getRAC().getRelatorioCursoDataSet()
				.update(relatorioCurso);

		// Both conditions must hold. With publicar false, or without the publish action, the
		// report stays VALIDA and a plain SUCCESS result is returned.
		if (publicar
				&& getRACRules().haveAccaoPublicar(funcionarioUser,
						relatorioCurso))
			result = publicarRAC(funcionarioUser, relatorioCurso,stageInstance);
		else
			result = new FlowActionResult<Boolean>(FlowActionResults.SUCCESS);

		return result;
	}

}
