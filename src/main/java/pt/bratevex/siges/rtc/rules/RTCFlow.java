/*
 * Drives a technical-scientific report record (RelatorioTecnicoCientifico) through its life cycle
 * as a rules-engine flow: creation, finalizing, validating, invalidating, publishing, unpublishing
 * and removal. Each action sets an EstadoRTC state and persists the record through the RTC data
 * set reached via the sigesDirectory context parameter. Publishing renders three PDF variants
 * (public, semi-private, private) from the record's report instance, stores them in the document
 * repository and keeps their ids on the record. finalizarRTC can chain into validarRTC, which can
 * chain into publicarRTC, depending on which actions the rules grant the user. Some actions catch
 * exceptions into the returned FlowActionResult; finalizarRTC, publicarRTC, removerPublicacaoRTC
 * and validarRTC let them propagate.
 */
package pt.bratevex.siges.rtc.rules;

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
import pt.bratevex.siges.model.IRTCServiceDirectory;
import pt.bratevex.siges.model.ISIGESDirectory;
import pt.bratevex.siges.model.data.rtc.ConfiguracaoRtc;
import pt.bratevex.siges.model.data.rtc.RelatorioTecnicoCientifico;
import pt.bratevex.siges.model.data.siges.TableInstituic;
import pt.bratevex.siges.rtc.config.RTCConfiguration;
import pt.bratevex.siges.rtc.locker.RTCLockerPool;
import pt.bratevex.siges.rtc.rules.utils.EstadoRTC;
import pt.bratevex.siges.users.IFuncionarioUser;
import pt.bratevex.utils.inspection.Named;

@Flow(name = "RTC", parentGroup = "NETPA")
public abstract class RTCFlow extends AbstractFlow {

	/**
	 * Resolved once, when the class is initialised, from the IoC registry; getInstance depends on
	 * it being available at that point.
	 */
	private static IFlowManager flowManager = (IFlowManager) DIFIoCRegistry.getRegistry()
			.getImplementation(IFlowManager.class);

	public static RTCFlow getInstance(ISIGESDirectory siges)
			throws MissingContextException, RuleGroupException, FlowException {
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("sigesdirectory", siges);
		return (RTCFlow) flowManager.getFlowInstance(RTCFlow.class, parameters);
	}

	/**
	 * Context parameter set from the "sigesdirectory" entry. getRTC, getRTCRules,
	 * getConfiguracaoRTCRules and createRTC all dereference it, so an instance built without it
	 * fails on its first data access.
	 */
	@ContextParameter
	ISIGESDirectory					 sigesDirectory;

	/**
	 * Cached on first use by getConfiguracaoRTCRules and reused for the life of this flow
	 * instance.
	 */
	private ConfiguracaoRTCRules	 configuracaoRTCRules;

	/**
	 * Looked up lazily from the IoC registry by getDocumentRepositoryManager; always read through
	 * that getter, never directly.
	 */
	private IDocumentRepositoryManager documentRepositoryManager;

	/**
	 * Regenerates all three PDFs and republishes. The previous document ids are captured before
	 * createPFDs overwrites them, and the old documents are deleted only after the record update
	 * succeeds, so a failure during rendering or saving leaves the record still pointing at
	 * documents that exist. Any exception is printed and attached to the FAILED result rather than
	 * thrown.
	 */
	@FlowAction(name = "atualizarConteudoDinamico", description = "Atualiza os conteudos, criando novos PDFs e eliminado os antigos", conditionRule = "netpa.RTC.relatorioTecnicoCientifico.canAtualizarConteudoDinamicoObj")
	public FlowActionResult<Boolean> atualizarConteudoDinamico(@Named("funcionarioUser") IFuncionarioUser funcionarioUser,
			@Named("relatorioTecnicoCientifico") RelatorioTecnicoCientifico relatorioTecnicoCientifico,
			@Named("stageInstance") IStageInstance stageInstance) {

		FlowActionResult<Boolean> result = new FlowActionResult<Boolean>(FlowActionResults.FAILED);
		try {
			// Must be read before createPFDs, which replaces all three id fields on the same
			// object.
			Long oldIdDocumento = relatorioTecnicoCientifico.getIdDocumento();
			Long oldIdDocumentoPrivado = relatorioTecnicoCientifico.getIdDocumentoPrivado();
			Long oldIdDocumentoSemiprivado = relatorioTecnicoCientifico.getIdDocumentoSemiprivado();

			relatorioTecnicoCientifico = createPFDs(funcionarioUser, relatorioTecnicoCientifico, stageInstance);

			// createPFDs only changes the record in memory; this update is what persists the new
			// ids together with the PUBLICADA state.
			relatorioTecnicoCientifico.setEstado(EstadoRTC.PUBLICADA.getId());
			relatorioTecnicoCientifico.setAlteracoes("N");
			getRTC().getRelatorioTecnicoCientificoDataSet().update(relatorioTecnicoCientifico);

			// Each old id is checked separately because a record can have only some of the three,
			// for example after an external upload that sets only the public id.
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
	 * Renders the record's report instance three times with different settings and stores each PDF
	 * in the repository with the user's DIF id as creator. The public variant excludes private
	 * content. The semi-private variant includes it, with the optional watermark and character
	 * limit taken from RTCConfiguration. The private variant includes it with no limit and is
	 * signed when signing is available. For a record with id 15, the names are "Modelo Publico RTC
	 * 15", "Modelo Semi-Privado RTC 15" and "Modelo Privado RTC 15", and the file names are
	 * anoCivil followed by "_publica.pdf", "_semiprivada.pdf" or "_privada.pdf". The returned
	 * record is not persisted here.
	 */
	private RelatorioTecnicoCientifico createPFDs(IFuncionarioUser funcionarioUser,
			RelatorioTecnicoCientifico relatorioTecnicoCientifico, IStageInstance stageInstance) throws Exception {
		Long documentoPublico;
		Long documentoPrivado;
		Long documentoSemiPrivado;
		ByteArrayOutputStream output;
		ReportGenerationConfig config;

		// Public variant: private content off and the size limit explicitly null, so no truncation
		// setting applies.
		config = new ReportGenerationConfig(ReportOutputFormat.PDF, "PT");
		config.setIncludePrivateContent(false);
		config.setSizeLimitForPrivateContent(null);

		// All three renderings use the same report instance and stage instance; only the config
		// differs.
		output = ReportTemplateManager.getInstance().generate(relatorioTecnicoCientifico.getReportInstanceId(), config,
				stageInstance);
		Long relatorioTecnicoCientificoId = relatorioTecnicoCientifico.getId();
		IDIFUser user = funcionarioUser.getDIFUser();
		DocumentRepositoryEntry document = new DocumentRepositoryEntry();
		document.setBytes(output.toByteArray());
		document.setCreatorID(user.getID());
		document.setDescription("Modelo Publico RTC " + relatorioTecnicoCientificoId);
		document.setMimeType("PDF");
		document.setName("Modelo Publico RTC " + relatorioTecnicoCientificoId);
		document.setFileName(relatorioTecnicoCientifico.getAnoCivil() + "_publica.pdf");

		// addDocument returns the stored entry, and its id is what the record will reference.
		documentoPublico = getDocumentRepositoryManager().addDocument(document).getId();

		// A fresh config is built rather than reusing the public one, so no setting carries over
		// between variants.
		config = new ReportGenerationConfig(ReportOutputFormat.PDF, "PT");
		config.setIncludePrivateContent(true);
		// The watermark is applied only when the semi-private flag is on; the same watermark text
		// is shared with the private variant.
		if (RTCConfiguration.getInstance().getMostrarMarcaAguaSemiPrivada())
			config.setWatermakerText(RTCConfiguration.getInstance().getTextoMarcaAgua());
		// The limit is set only when configured; otherwise the fresh config keeps whatever it
		// starts with.
		if (RTCConfiguration.getInstance().getLimiteCaracteresSemiPrivada() != null)
			config.setSizeLimitForPrivateContent(RTCConfiguration.getInstance().getLimiteCaracteresSemiPrivada());

		output = ReportTemplateManager.getInstance().generate(relatorioTecnicoCientifico.getReportInstanceId(), config,
				stageInstance);
		document = new DocumentRepositoryEntry();
		document.setBytes(output.toByteArray());
		document.setCreatorID(user.getID());
		document.setDescription("Modelo Semi-Privado RTC " + relatorioTecnicoCientificoId);
		document.setMimeType("PDF");
		document.setName("Modelo Semi-Privado RTC " + relatorioTecnicoCientificoId);
		document.setFileName(relatorioTecnicoCientifico.getAnoCivil() + "_semiprivada.pdf");

		documentoSemiPrivado = getDocumentRepositoryManager().addDocument(document).getId();

		// The signature implementation is looked up under a fixed id, and that same id is passed
		// to the signed config so signing uses the implementation that was checked here.
		IBusinessDigitalSignature digitalSignature = (IBusinessDigitalSignature) DIFIoCRegistry.getRegistry()
				.getImplementation(IBusinessDigitalSignature.class, "RELATORIOSQUALIDADE-Accreditation");
		// Signing needs both conditions: the signature reports it is ready, and the certification
		// setting equals "true" ignoring case. Any other value, including null, falls back to
		// plain PDF.
		if (digitalSignature.getReadyToUse()
				&& "true".equalsIgnoreCase(RTCConfiguration.getInstance().getCertificacaoActiva())) {
			config = new ReportGenerationConfig(ReportOutputFormat.PDF_SIGNED, "PT");
			config.setBusinessDigitalSignaturId("RELATORIOSQUALIDADE-Accreditation");
		} else {
			config = new ReportGenerationConfig(ReportOutputFormat.PDF, "PT");
		}
		// Set after the if/else because both branches build a new config without private content.
		config.setIncludePrivateContent(true);
		if (RTCConfiguration.getInstance().getMostrarMarcaAguaPrivada())
			config.setWatermakerText(RTCConfiguration.getInstance().getTextoMarcaAgua());
		// The private variant carries the full private content, unlike the semi-private one.
		config.setSizeLimitForPrivateContent(null);
		output = ReportTemplateManager.getInstance().generate(relatorioTecnicoCientifico.getReportInstanceId(), config,
				stageInstance);
		document = new DocumentRepositoryEntry();
		document.setBytes(output.toByteArray());
		document.setCreatorID(user.getID());
		document.setDescription("Modelo Privado RTC " + relatorioTecnicoCientificoId);
		document.setMimeType("PDF");
		document.setName("Modelo Privado RTC " + relatorioTecnicoCientificoId);
		document.setFileName(relatorioTecnicoCientifico.getAnoCivil() + "_privada.pdf");

		documentoPrivado = getDocumentRepositoryManager().addDocument(document).getId();

		// Ids are assigned only after all three documents were stored; if any step throws, the
		// record keeps its previous ids, although documents already added stay in the repository.
		relatorioTecnicoCientifico.setIdDocumento(documentoPublico);
		relatorioTecnicoCientifico.setIdDocumentoSemiprivado(documentoSemiPrivado);
		relatorioTecnicoCientifico.setIdDocumentoPrivado(documentoPrivado);

		return relatorioTecnicoCientifico;
	}

	/**
	 * Returns the existing record for the institution and year when getRTCRules finds one,
	 * untouched and ignoring the other arguments, so repeated calls do not create duplicates.
	 * Otherwise it builds a record in EDICAO state, optionally tied to an institution and to a
	 * template (ConfiguracaoRtc) whose deadlines and upload setting it copies. It then inserts the
	 * record and, when a template is given, creates its report instance.
	 */
	private RelatorioTecnicoCientifico createRTC(Long codeInstituic, Long anoCivil, String docenteEdicao,
			String docenteResponsavel, boolean permiteUpload, String language, Long modeloId) throws Exception {

		RelatorioTecnicoCientifico relatorioTecnicoCientifico = getRTCRules().getRTC(codeInstituic, anoCivil);

		if (relatorioTecnicoCientifico == null) {
			Session sessionRTC = sigesDirectory.getRTC().getRelatorioTecnicoCientificoDataSet().getSession();
			// A transaction is begun, committed or rolled back here only when none was already
			// active, so a caller's surrounding transaction stays under the caller's control.
			boolean wasActiveRTC = sessionRTC.getTransaction().isActive();
			if (!(wasActiveRTC)) {
				sessionRTC.beginTransaction();
			}
			relatorioTecnicoCientifico = new RelatorioTecnicoCientifico();
			try {

				// A null codeInstituic leaves the institution unset instead of failing.
				if (codeInstituic != null) {
					TableInstituic tableInstituic = (TableInstituic) sigesDirectory.getSIGES()
							.getTableInstituicDataSet().get(codeInstituic.toString());
					relatorioTecnicoCientifico.setTableInstituic(tableInstituic);
				}
				relatorioTecnicoCientifico.setAnoCivil(anoCivil);
				relatorioTecnicoCientifico.setDocenteEdicao(docenteEdicao);
				relatorioTecnicoCientifico.setDocenteResponsavel(docenteResponsavel);
				relatorioTecnicoCientifico.setEstado(EstadoRTC.EDICAO.getId());
				// The boolean is stored as "S" or "N".
				relatorioTecnicoCientifico.setPermiteUpload(permiteUpload ? "S" : "N");

				ConfiguracaoRtc modelo = null;

				// Without a modeloId the record has no deadlines, no template and, later, no
				// report instance id.
				if (modeloId != null) {
					modelo = (ConfiguracaoRtc) getRTC().getConfiguracaoRtcDataSet().get(modeloId.toString());
					relatorioTecnicoCientifico.setDateLimiteEditar(modelo.getDateLimiteEditar());
					relatorioTecnicoCientifico.setDateLimiteValidar(modelo.getDateLimiteValidar());
					relatorioTecnicoCientifico.setDateLimitePublicar(modelo.getDateLimitePublicar());
					relatorioTecnicoCientifico.setPermiteUploadDocumentos(modelo.getPermiteUploadDocumentos());
					relatorioTecnicoCientifico.setConfiguracaoRtc(modelo);
				}

				// The insert has to come first because the report instance is keyed by the new
				// record's id string; the insert's return value replaces the local object.
				relatorioTecnicoCientifico = (RelatorioTecnicoCientifico) getRTC()
						.getRelatorioTecnicoCientificoDataSet().insert(relatorioTecnicoCientifico);

				// The report instance is created from the template's report template id with the
				// tag "RTC", and the record is updated a second time to store its id.
				if (modelo != null) {
					Long reportInstanceId = ReportTemplateManager.getInstance()
							.newReportInstance(modelo.getReportTemplateId(),
									relatorioTecnicoCientifico.getId().toString(), "RTC")
							.getId();
					relatorioTecnicoCientifico.setReportInstanceId(reportInstanceId);
					relatorioTecnicoCientifico = (RelatorioTecnicoCientifico) getRTC()
							.getRelatorioTecnicoCientificoDataSet().update(relatorioTecnicoCientifico);
				}

				if (!(wasActiveRTC)) {
					sessionRTC.getTransaction().commit();
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Rolls back only when the transaction was begun here, then rethrows so
				// the action reports the failure.
				if (!(wasActiveRTC)) {
					sessionRTC.getTransaction().rollback();
				}
				throw e;
			}

		}

		return relatorioTecnicoCientifico;
	}

	/**
	 * Creates a record with the acting user's DIF id as both the editing and the responsible
	 * teacher, and with upload disabled. If a record already exists for that institution and year,
	 * it is returned as a SUCCESS value. Exceptions are caught into the result.
	 */
	@FlowAction(name = "criaRTC", description = "Cria um novo RTC", conditionRule = "netpa.RTC.relatorioTecnicoCientifico.canCriarRTC")
	public FlowActionResult<RelatorioTecnicoCientifico> criaRTC(@Named("funcionarioUser") IFuncionarioUser funcionarioUser,
			@Named("codeInstituic") Long codeInstituic, @Named("anoCivil") Long anoCivil,
			@Named("language") String language, @Named("modeloId") Long modeloId) {
		FlowActionResult<RelatorioTecnicoCientifico> result = new FlowActionResult<RelatorioTecnicoCientifico>(
				FlowActionResults.FAILED);
		try {
			RelatorioTecnicoCientifico relatorioTecnicoCientifico = createRTC(codeInstituic, anoCivil,
					funcionarioUser.getDIFUser().getID(), funcionarioUser.getDIFUser().getID(), false, language,
					modeloId);
			result.setResult(FlowActionResults.SUCCESS);
			result.setValue(relatorioTecnicoCientifico);
		} catch (Exception e) {
			result.setException(e);
		}
		return result;

	}

	/**
	 * Creates the record with upload enabled, stores the supplied document and publishes at once,
	 * setting only the public document id. createRTC commits its own transaction when none was
	 * active, so a failure after that point leaves the record created in EDICAO state.
	 */
	@FlowAction(name = "criaRTCUploadExterno", description = "Cria um novo RTC com base no carregamento  de um ficheiro externo. A RTC ao ser criada fica automaticamente publicada", conditionRule = "netpa.RTC.relatorioTecnicoCientifico.canCriarRTCUploadExterno")
	public FlowActionResult<RelatorioTecnicoCientifico> criaRTCUploadExterno(
			@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("codeInstituic") Long codeInstituic,
			@Named("anoCivil") Long anoCivil, @Named("docenteEdicao") String docenteEdicao,
			@Named("docenteResponsavel") String docenteResponsavel, @Named("documento") DocumentRepositoryEntry documento,
			@Named("language") String language, @Named("modeloId") Long modeloId) {
		FlowActionResult<RelatorioTecnicoCientifico> result = new FlowActionResult<RelatorioTecnicoCientifico>(
				FlowActionResults.FAILED);
		try {
			RelatorioTecnicoCientifico relatorioTecnicoCientifico = createRTC(codeInstituic, anoCivil, docenteEdicao,
					docenteResponsavel, true, language, modeloId);

			// The stored entry replaces the parameter so its repository id can be read.
			documento = getDocumentRepositoryManager().addDocument(documento);

			relatorioTecnicoCientifico.setEstado(EstadoRTC.PUBLICADA.getId());
			relatorioTecnicoCientifico.setAlteracoes("N");
			relatorioTecnicoCientifico.setIdDocumento(documento.getId());
			getRTC().getRelatorioTecnicoCientificoDataSet().update(relatorioTecnicoCientifico);

			result.setResult(FlowActionResults.SUCCESS);
			result.setValue(relatorioTecnicoCientifico);
		} catch (Exception e) {
			result.setResult(FlowActionResults.FAILED);
			result.setException(e);
		}
		return result;

	}

	/**
	 * Moves the record to EM_VALIDACAO and clears any earlier invalidation reason. If the rules
	 * also grant this user the validate action, it continues straight into validarRTC with
	 * publicar set to true and returns that result. Exceptions are thrown, not caught.
	 */
	@FlowAction(name = "finalizarRTCObj", conditionRule = "netpa.RTC.relatorioTecnicoCientifico.canFinalizarObj", description =

			"Colocar a RTC no estado de 'Finalizada'")
	public FlowActionResult<Boolean> finalizarRTC(@Named("funcionarioUser") IFuncionarioUser funcionarioUser,
			@Named("relatorioTecnicoCientifico") RelatorioTecnicoCientifico relatorioTecnicoCientifico,
			@Named("stageInstance") IStageInstance stageInstance) throws Exception {
		FlowActionResult<Boolean> result = new FlowActionResult<Boolean>(FlowActionResults.FAILED);
		relatorioTecnicoCientifico.setEstado(EstadoRTC.EM_VALIDACAO.getId());
		relatorioTecnicoCientifico.setAlteracoes("N");
		relatorioTecnicoCientifico.setRazaoInvalidacao(null);

		// The value returned by update is used for the rule check and the chained call.
		relatorioTecnicoCientifico = (RelatorioTecnicoCientifico) getRTC().getRelatorioTecnicoCientificoDataSet()
				.update(relatorioTecnicoCientifico);

		if (this.getRTCRules().haveAccaoValidar(funcionarioUser, relatorioTecnicoCientifico)) {
			result = validarRTC(funcionarioUser, relatorioTecnicoCientifico, stageInstance, true);
		} else
			result = new FlowActionResult<Boolean>(FlowActionResults.SUCCESS);
		return result;
	}

	/**
	 * Built from sigesDirectory on the first call and then cached in the field.
	 */
	protected ConfiguracaoRTCRules getConfiguracaoRTCRules() throws Exception {

		if (this.configuracaoRTCRules == null)
			this.configuracaoRTCRules = ConfiguracaoRTCRules.getInstance(this.sigesDirectory);
		return this.configuracaoRTCRules;
	}

	/**
	 * Not synchronised; the first call resolves the manager and later calls reuse the field.
	 */
	private IDocumentRepositoryManager getDocumentRepositoryManager() {
		if (documentRepositoryManager == null)
			documentRepositoryManager = (IDocumentRepositoryManager) DIFIoCRegistry.getRegistry()
					.getImplementation(IDocumentRepositoryManager.class);
		return documentRepositoryManager;
	}

	/**
	 * Read through sigesDirectory on each call rather than cached.
	 */
	private IRTCServiceDirectory getRTC() {
		return this.sigesDirectory.getRTC();
	}

	/**
	 * Fetched on every call; not kept in a field like configuracaoRTCRules.
	 */
	private RelatorioTecnicoCientificoRules getRTCRules() throws MissingContextException, RuleGroupException {
		return RelatorioTecnicoCientificoRules.getInstance(this.sigesDirectory);
	}

	/**
	 * Releases the edit lock for an institution and year via RTCLockerPool and always returns
	 * SUCCESS.
	 */
	@FlowAction(description = "Invalida o lock da Relatorio Curso", conditionRule = "netpa.RTC.relatorioTecnicoCientifico.canInvalidarLockRTC")
	public FlowActionResult<Boolean> invalidarLockRTC(@Named("codeInstituicao") Long codeInstituicao,
			@Named("codeDocente") Long codeDocente, @Named("anoCivil") Long anoCivil) {
		// o codeDocente não é usado
		RTCLockerPool.removeLocker(codeInstituicao, anoCivil);
		return new FlowActionResult<Boolean>(FlowActionResults.SUCCESS);
	}

	/**
	 * Sends the record back: to EDICAO if the user may finalize it, otherwise to EM_VALIDACAO.
	 * Stores the given reason, which may be null, and clears the validation date. Published
	 * documents are left as they are, and the result value is never set.
	 */
	@FlowAction(name = "invalidarRTCObj", description = "Invalida uma RTC, opcionalmente pode colocar a razão", conditionRule = "netpa.RTC.relatorioTecnicoCientifico.canInvalidarRTCObj")
	public FlowActionResult<Boolean> invalidarRTC(@Named("funcionarioUser") IFuncionarioUser funcionarioUser,
			@Named("relatorioTecnicoCientifico") RelatorioTecnicoCientifico relatorioTecnicoCientifico,
			@Named("razaoInvalidacao") String razaoInvalidacao) {

		FlowActionResult<Boolean> result = new FlowActionResult<Boolean>(FlowActionResults.FAILED);

		try {
			if (this.getRTCRules().haveAccaoFinalizar(funcionarioUser, relatorioTecnicoCientifico)) {
				relatorioTecnicoCientifico.setEstado(EstadoRTC.EDICAO.getId());
			} else
				relatorioTecnicoCientifico.setEstado(EstadoRTC.EM_VALIDACAO.getId());
			relatorioTecnicoCientifico.setRazaoInvalidacao(razaoInvalidacao);
			relatorioTecnicoCientifico.setDateValidacao(null);
			getRTC().getRelatorioTecnicoCientificoDataSet().update(relatorioTecnicoCientifico);
			result.setResult(FlowActionResults.SUCCESS);
		} catch (Exception e) {
			result.setException(e);
		}
		return result;
	}

	/**
	 * Works from the id, loading the record through the rules rather than receiving the object.
	 */
	@FlowAction(name = "modificarRTCUploadExterno", description = "Edita uma nova RTC com base no carregamento  de um ficheiro externo.", conditionRule = "netpa.RTC.relatorioTecnicoCientifico.canModificarRTCUploadExterno")
	public FlowActionResult<RelatorioTecnicoCientifico> modificarRTCUploadExterno(
			@Named("funcionarioUser") IFuncionarioUser funcionarioUser,
			@Named("relatorioTecnicoCientificoId") Long relatorioTecnicoCientificoID,
			@Named("documento") DocumentRepositoryEntry documento) {
		FlowActionResult<RelatorioTecnicoCientifico> result = new FlowActionResult<RelatorioTecnicoCientifico>(
				FlowActionResults.FAILED);
		try {
			// The previous public document is deleted after the record has been updated. The private and
			// semi-private ids are left as they are.
			RelatorioTecnicoCientifico relatorioTecnicoCientifico = getRTCRules().getRTC(relatorioTecnicoCientificoID);

			Long oldIdDocumento = relatorioTecnicoCientifico.getIdDocumento();
			// The new document is stored before the record changes, so its id is available for
			// setIdDocumento.
			documento = getDocumentRepositoryManager().addDocument(documento);
			relatorioTecnicoCientifico.setEstado(EstadoRTC.PUBLICADA.getId());
			relatorioTecnicoCientifico.setAlteracoes("N");
			relatorioTecnicoCientifico.setIdDocumento(documento.getId());
			getRTC().getRelatorioTecnicoCientificoDataSet().update(relatorioTecnicoCientifico);

			if (oldIdDocumento != null) {
				getDocumentRepositoryManager().deleteDocument(oldIdDocumento);
			}

			result.setResult(FlowActionResults.SUCCESS);
			result.setValue(relatorioTecnicoCientifico);
		} catch (Exception e) {
			result.setResult(FlowActionResults.FAILED);
			result.setException(e);
		}
		return result;
	}

	/**
	 * Renders and stores the three PDFs, then marks the record PUBLICADA. Unlike
	 * atualizarConteudoDinamico it reads no previous ids and deletes nothing. Exceptions propagate
	 * to the caller.
	 */
	@FlowAction(name = "publicarRTCObj", conditionRule = "netpa.RTC.relatorioTecnicoCientifico.canPublicarObj", description =

			"Publicação da RTC gerando um documento HTML com base no template.")
	public FlowActionResult<Boolean> publicarRTC(@Named("funcionarioUser") IFuncionarioUser funcionarioUser,
			@Named("relatorioTecnicoCientifico") RelatorioTecnicoCientifico relatorioTecnicoCientifico,
			@Named("stageInstance") IStageInstance stageInstance) throws Exception {
		FlowActionResult<Boolean> result = new FlowActionResult<Boolean>(FlowActionResults.FAILED);

		relatorioTecnicoCientifico = createPFDs(funcionarioUser, relatorioTecnicoCientifico, stageInstance);
		relatorioTecnicoCientifico.setEstado(EstadoRTC.PUBLICADA.getId());
		relatorioTecnicoCientifico.setAlteracoes("N");
		getRTC().getRelatorioTecnicoCientificoDataSet().update(relatorioTecnicoCientifico);
		result.setResult(FlowActionResults.SUCCESS);
		result.setValue(true);
		return result;
	}

	/**
	 * Unpublishes by deleting the stored documents and clearing their ids. The target state
	 * depends on the rules: finalize and validate rights give EDICAO, validate rights alone give
	 * EM_VALIDACAO, and neither gives VALIDA. The validation date is cleared in every case.
	 */
	@FlowAction(name = "removerPublicacaoRTCObj", description = "Remove a publicação da RTC", conditionRule = "netpa.RTC.relatorioTecnicoCientifico.canRemoverPublicacaoRTCObj")
	public FlowActionResult<Boolean> removerPublicacaoRTC(@Named("funcionarioUser") IFuncionarioUser funcionarioUser,
			@Named("relatorioTecnicoCientifico") RelatorioTecnicoCientifico relatorioTecnicoCientifico)
			throws Exception {
		FlowActionResult<Boolean> result = new FlowActionResult<Boolean>(FlowActionResults.FAILED);
		if (relatorioTecnicoCientifico.getIdDocumento() != null) {
			getDocumentRepositoryManager().deleteDocument(relatorioTecnicoCientifico.getIdDocumento());
		}

		// The combined check must come before the validate-only check, otherwise a user with both
		// rights would land in EM_VALIDACAO.
		if (this.getRTCRules().haveAccaoFinalizar(funcionarioUser, relatorioTecnicoCientifico)
				&& this.getRTCRules().haveAccaoValidar(funcionarioUser, relatorioTecnicoCientifico))
			relatorioTecnicoCientifico.setEstado(EstadoRTC.EDICAO.getId());
		else if (this.getRTCRules().haveAccaoValidar(funcionarioUser, relatorioTecnicoCientifico))
			relatorioTecnicoCientifico.setEstado(EstadoRTC.EM_VALIDACAO.getId());
		else
			relatorioTecnicoCientifico.setEstado(EstadoRTC.VALIDA.getId());
		relatorioTecnicoCientifico.setAlteracoes("N");
		relatorioTecnicoCientifico.setDateValidacao(null);
		if (relatorioTecnicoCientifico.getIdDocumento() != null)
			getDocumentRepositoryManager().deleteDocument(relatorioTecnicoCientifico.getIdDocumento());
		if (relatorioTecnicoCientifico.getIdDocumentoPrivado() != null)
			getDocumentRepositoryManager().deleteDocument(relatorioTecnicoCientifico.getIdDocumentoPrivado());
		if (relatorioTecnicoCientifico.getIdDocumentoSemiprivado() != null)
			getDocumentRepositoryManager().deleteDocument(relatorioTecnicoCientifico.getIdDocumentoSemiprivado());
		// Clearing the ids keeps the record from referring to documents deleted above; the update
		// on the next lines persists this.
		relatorioTecnicoCientifico.setIdDocumento(null);
		relatorioTecnicoCientifico.setIdDocumentoPrivado(null);
		relatorioTecnicoCientifico.setIdDocumentoSemiprivado(null);

		getRTC().getRelatorioTecnicoCientificoDataSet().update(relatorioTecnicoCientifico);
		result.setResult(FlowActionResults.SUCCESS);

		return result;
	}

	/**
	 * Loads the record by id from the data set and delegates to the object overload below, which
	 * has the same action name but a different condition rule.
	 */
	@FlowAction(name = "removerRTC", description = "Elimina uma RTC", conditionRule = "netpa.RTC.relatorioTecnicoCientifico.canRemoverRTC")
	public FlowActionResult<Boolean> removerRTC(@Named("funcionarioUser") IFuncionarioUser funcionarioUser,
			@Named("relatorioTecnicoCientificoID") Long relatorioTecnicoCientificoID) throws Exception {

		RelatorioTecnicoCientifico relatorioTecnicoCientifico = (RelatorioTecnicoCientifico) getRTC()
				.getRelatorioTecnicoCientificoDataSet().get(relatorioTecnicoCientificoID.toString());
		return removerRTC(funcionarioUser, relatorioTecnicoCientifico);
	}

	/**
	 * Each id is checked for null before deletion, so a record that was never published is removed
	 * without repository calls. Any exception is attached to the FAILED result.
	 */
	@FlowAction(name = "removerRTC", description = "Elimina uma RTC", conditionRule = "netpa.RTC.relatorioTecnicoCientifico.canRemoverRTCObj")
	public FlowActionResult<Boolean> removerRTC(@Named("funcionarioUser") IFuncionarioUser funcionarioUser,
			@Named("relatorioTecnicoCientifico") RelatorioTecnicoCientifico relatorioTecnicoCientifico)
			throws Exception {

		FlowActionResult<Boolean> result = new FlowActionResult<Boolean>(FlowActionResults.FAILED);
		try {
			// The report instance and the documents are removed before the entity is
			// deleted, while their ids can still be read from it.
			if (relatorioTecnicoCientifico.getReportInstanceId() != null) {
				ReportTemplateManager.getInstance()
						.deleteReportInstance(relatorioTecnicoCientifico.getReportInstanceId());
			}
			if (relatorioTecnicoCientifico.getIdDocumento() != null) {
				getDocumentRepositoryManager().deleteDocument(relatorioTecnicoCientifico.getIdDocumento());
			}
			if (relatorioTecnicoCientifico.getIdDocumentoPrivado() != null) {
				getDocumentRepositoryManager().deleteDocument(relatorioTecnicoCientifico.getIdDocumentoPrivado());
			}
			if (relatorioTecnicoCientifico.getIdDocumentoSemiprivado() != null) {
				getDocumentRepositoryManager().deleteDocument(relatorioTecnicoCientifico.getIdDocumentoSemiprivado());
			}
			// The record itself is deleted by its id string, last, after its report instance and
			// documents.
			getRTC().getRelatorioTecnicoCientificoDataSet().delete(relatorioTecnicoCientifico.getId().toString());

			result.setResult(FlowActionResults.SUCCESS);
		} catch (Exception e) {
			result.setException(e);
		}
		return result;
	}

	/**
	 * Marks the record VALIDA, stamps the validation date with the current time and clears any
	 * invalidation reason. When publicar is true and the rules grant the publish action, it
	 * continues into publicarRTC, regenerating the PDFs; finalizarRTC always passes true.
	 * Exceptions propagate.
	 */
	@FlowAction(name = "validarRTCObj", conditionRule = "netpa.RTC.relatorioTecnicoCientifico.canValidarRTCObj", description =

			"Colocar a RTC no estado de 'Validada'")
	public FlowActionResult<Boolean> validarRTC(@Named("funcionarioUser") IFuncionarioUser funcionarioUser,
			@Named("relatorioTecnicoCientifico") RelatorioTecnicoCientifico relatorioTecnicoCientifico,
			@Named("stageInstance") IStageInstance stageInstance, @Named("publicar") boolean publicar)
			throws Exception {
		FlowActionResult<Boolean> result = new FlowActionResult<Boolean>(FlowActionResults.FAILED);
		relatorioTecnicoCientifico.setEstado(EstadoRTC.VALIDA.getId());
		relatorioTecnicoCientifico.setAlteracoes("N");
		relatorioTecnicoCientifico.setRazaoInvalidacao(null);
		relatorioTecnicoCientifico.setDateValidacao(new Date());
		relatorioTecnicoCientifico = (RelatorioTecnicoCientifico) getRTC().getRelatorioTecnicoCientificoDataSet()
				.update(relatorioTecnicoCientifico);

		// publicar is checked first, so the rules lookup is skipped when publishing was not
		// requested.
		if (publicar && this.getRTCRules().haveAccaoPublicar(funcionarioUser, relatorioTecnicoCientifico)) {
			result = publicarRTC(funcionarioUser, relatorioTecnicoCientifico, stageInstance);
		} else
			result = new FlowActionResult<Boolean>(FlowActionResults.SUCCESS);
		return result;
	}

}
