/*
 * Moves an organic-unit report (RUO) record through its states (editing, in validation, valid,
 * published) as flow actions, each guarded by the condition rule named in its annotation. Creation
 * goes through createRUO. It inserts the record inside a Hibernate transaction that it opens only
 * when none is active, and links a new report instance when a configuration model is given.
 * Publishing goes through createPFDs, which renders the record's report instance into public,
 * semi-private and private PDFs and stores them in the document repository. finalizarRUO can chain
 * into validarRUO, which can chain into publicarRUO, depending on what the rules allow the user.
 */
package pt.bratevex.siges.ruo.rules;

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
import pt.bratevex.siges.model.IRUOServiceDirectory;
import pt.bratevex.siges.model.ISIGESDirectory;
import pt.bratevex.siges.model.data.ruo.ConfiguracaoRuo;
import pt.bratevex.siges.model.data.ruo.RelatorioUnidadeOrganica;
import pt.bratevex.siges.model.data.siges.TableInstituic;
import pt.bratevex.siges.ruo.config.RUOConfiguration;
import pt.bratevex.siges.ruo.locker.RUOLockerPool;
import pt.bratevex.siges.ruo.rules.utils.EstadoRUO;
import pt.bratevex.siges.users.IFuncionarioUser;
import pt.bratevex.utils.inspection.Named;

/**
 * RUOFlow - ações sobre o Relatório da Unidade Orgânica
 */
@Flow(name = "RUO", parentGroup = "NETPA")
public abstract class RUOFlow extends AbstractFlow {

	/**
	 * Resolved once from the IoC registry when the class loads and shared by every instance;
	 * getInstance is the only shown user.
	 */
	private static IFlowManager flowManager = (IFlowManager) DIFIoCRegistry.getRegistry().getImplementation(IFlowManager.class);

	/**
	 * Puts the directory into the parameter map under the key "sigesdirectory" and lets the flow
	 * manager build the object. The class is abstract, so the returned object is whatever RUOFlow
	 * subtype the manager supplies; the cast throws ClassCastException if it returns another type.
	 */
	public static RUOFlow getInstance(ISIGESDirectory siges) throws MissingContextException, RuleGroupException, FlowException {

		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("sigesdirectory", siges);

		return (RUOFlow) flowManager.getFlowInstance(RUOFlow.class, parameters);
	}

	/**
	 * Context supplied by the flow manager. getRUO, getRUORules, getConfiguracaoRUORules and
	 * createRUO all dereference it, so every action depends on it being set before any call.
	 */
	@ContextParameter
	ISIGESDirectory	sigesDirectory;
	/**
	 * Cached on first use by getConfiguracaoRUORules; stays null until that getter runs.
	 */
	private ConfiguracaoRUORules		configuracaoRUORules;
	/**
	 * Cached on first use by getDocumentRepositoryManager, so every document call goes through
	 * that getter, never through this field directly.
	 */
	private IDocumentRepositoryManager	documentRepositoryManager;

	/**
	 * Atualiza os conteudos, criando novos PDFs e eliminado os antigos
	 * 
	 * @param funcionarioUser
	 * @param relatorioUnidadeOrganica
	 * @param stageInstance
	 * @return
	 */
	@FlowAction(name = "atualizarConteudoDinamico", description = "Atualiza os conteudos, criando novos PDFs e eliminado os antigos", conditionRule = "netpa.RUO.relatorioUnidadeOrganica.canAtualizarConteudoDinamicoObj")
	public FlowActionResult<Boolean> atualizarConteudoDinamico(
																@Named("funcionarioUser") IFuncionarioUser funcionarioUser,
																@Named("relatorioUnidadeOrganica") RelatorioUnidadeOrganica relatorioUnidadeOrganica,
																@Named("stageInstance") IStageInstance stageInstance)

	{

		// Starts as FAILED, so any exception caught below returns a failed result with no value
		// set.
		FlowActionResult<Boolean> result = new FlowActionResult<Boolean>(FlowActionResults.FAILED);
		try
		{
			// The three old document ids are read before createPFDs overwrites them on the record.
			// The old files are deleted only after the new PDFs are stored and the record update
			// has run, so a failure during generation never leaves the record pointing at
			// documents that were already removed.
			Long oldIdDocumento = relatorioUnidadeOrganica.getIdDocumento();
			Long oldIdDocumentoPrivado = relatorioUnidadeOrganica.getIdDocumentoPrivado();
			Long oldIdDocumentoSemiprivado = relatorioUnidadeOrganica.getIdDocumentoSemiprivado();

			// createPFDs only sets the new ids on the object; the update two lines down is what
			// persists them together with the PUBLICADA state.
			relatorioUnidadeOrganica = createPFDs(funcionarioUser, relatorioUnidadeOrganica, stageInstance);
			relatorioUnidadeOrganica.setEstado(EstadoRUO.PUBLICADA.getId());
			relatorioUnidadeOrganica.setAlteracoes("N");
			getRUO().getRelatorioUnidadeOrganicaDataSet().update(relatorioUnidadeOrganica);

			// Each old id is checked on its own, because a record can have any subset of the three
			// documents, for example only the public one after an external upload.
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
		}
		catch (Exception e)
		{
			// The exception is stored in the result instead of being rethrown, so the flow caller
			// must inspect the result to detect failure.
			e.printStackTrace();
			result.setException(e);

		}

		return result;
	}

	/**
	 * cria PFDs público, semipublico e privado e guarda em base dados
	 * 
	 * @param funcionarioUser
	 * @param relatorioUnidadeOrganica
	 * @return
	 * @throws Exception
	 */
	private RelatorioUnidadeOrganica createPFDs(	IFuncionarioUser funcionarioUser,
													RelatorioUnidadeOrganica relatorioUnidadeOrganica,
													IStageInstance stageInstance) throws Exception
	{

		// Public variant: the report is rendered without private content, and no size limit is
		// needed because there is no private text to cut.
		ReportGenerationConfig config = new ReportGenerationConfig(ReportOutputFormat.PDF, "PT");

		config.setIncludePrivateContent(false);
		config.setSizeLimitForPrivateContent(null);
		// All three renderings use the same report instance id and stage instance; only the config
		// changes between them.
		ByteArrayOutputStream output = ReportTemplateManager.getInstance().generate(relatorioUnidadeOrganica.getReportInstanceId(), config, stageInstance);

		// Read once and reused in all three entries. The description and name embed the record id,
		// so a record with id 42 gives "Modelo Publico RUO 42". File names are anoCivil followed
		// by the variant suffix.
		Long relatorioUnidadeOrganicaId = relatorioUnidadeOrganica.getId();
		IDIFUser user = funcionarioUser.getDIFUser();

		DocumentRepositoryEntry document = new DocumentRepositoryEntry();
		document.setBytes(output.toByteArray());
		document.setCreatorID(user.getID());
		document.setDescription("Modelo Publico RUO " + relatorioUnidadeOrganicaId);
		document.setMimeType("PDF");
		document.setName("Modelo Publico RUO " + relatorioUnidadeOrganicaId);
		document.setFileName(relatorioUnidadeOrganica.getAnoCivil() + "_publica.pdf");
		// addDocument returns the stored entry, and its generated id is kept for the record. This
		// document is already stored even if a later rendering fails.
		Long documentoPublico = getDocumentRepositoryManager().addDocument(document).getId();

		// semi-privada

		config = new ReportGenerationConfig(ReportOutputFormat.PDF, "PT");

		// Semi-private variant: private content is included, with the watermark added only when
		// the configuration asks for it on semi-private output. When the configured character
		// limit is null, the setter is skipped and the fresh config keeps its own default.
		config.setIncludePrivateContent(true);
		if (RUOConfiguration.getInstance().getMostrarMarcaAguaSemiPrivada()) {
			config.setWatermakerText(RUOConfiguration.getInstance().getTextoMarcaAgua());
		}
		if (RUOConfiguration.getInstance().getLimiteCaracteresSemiPrivada() != null) {
			config.setSizeLimitForPrivateContent(RUOConfiguration.getInstance().getLimiteCaracteresSemiPrivada());
		}

		// The stream is rebuilt from a new config, so no setting from the public rendering carries
		// over.
		output = ReportTemplateManager.getInstance().generate(relatorioUnidadeOrganica.getReportInstanceId(), config, stageInstance);

		document = new DocumentRepositoryEntry();
		document.setBytes(output.toByteArray());
		document.setCreatorID(user.getID());
		document.setDescription("Modelo Semi-Privado RUO " + relatorioUnidadeOrganicaId);
		document.setMimeType("PDF");
		document.setName("Modelo Semi-Privado RUO " + relatorioUnidadeOrganicaId);
		document.setFileName(relatorioUnidadeOrganica.getAnoCivil() + "_semiprivada.pdf");

		Long documentoSemiPrivado = getDocumentRepositoryManager().addDocument(document).getId();

		// privada

		try
		{
			// The signature is looked up by the id "RELATORIOSQUALIDADE-Accreditation". A signed
			// PDF is produced only when that signature reports ready and the certification setting
			// equals "true", ignoring case. Any other value, or any exception during the lookup,
			// gives a plain PDF. The exception is logged at info level, so the private document is
			// still generated.
			IBusinessDigitalSignature digitalSignature = DIFIoCRegistry.getRegistry().getImplementation(IBusinessDigitalSignature.class,
					"RELATORIOSQUALIDADE-Accreditation");
			if (digitalSignature.getReadyToUse() && "true".equalsIgnoreCase(RUOConfiguration.getInstance().getCertificacaoActiva())) {
				config = new ReportGenerationConfig(ReportOutputFormat.PDF_SIGNED, "PT");
				config.setBusinessDigitalSignaturId("RELATORIOSQUALIDADE-Accreditation");
			} else
				config = new ReportGenerationConfig(ReportOutputFormat.PDF, "PT");
		}
		catch (Exception e)
		{

			config = new ReportGenerationConfig(ReportOutputFormat.PDF, "PT");
			DIFLogger.getLogger().info(e);
		}

		// Applied after the format choice, so the signed and unsigned configs get the same content
		// settings.
		config.setIncludePrivateContent(true);
		// Uses its own flag, separate from the semi-private one, but shares the same watermark
		// text.
		if (RUOConfiguration.getInstance().getMostrarMarcaAguaPrivada()) {
			config.setWatermakerText(RUOConfiguration.getInstance().getTextoMarcaAgua());
		}
		// Explicitly no limit: the private document carries the full private content, unlike the
		// semi-private one.
		config.setSizeLimitForPrivateContent(null);
		output = ReportTemplateManager.getInstance().generate(relatorioUnidadeOrganica.getReportInstanceId(), config, stageInstance);

		document = new DocumentRepositoryEntry();
		document.setBytes(output.toByteArray());
		document.setCreatorID(user.getID());
		document.setDescription("Modelo Privado RUO " + relatorioUnidadeOrganicaId);
		document.setMimeType("PDF");
		document.setName("Modelo Privado RUO " + relatorioUnidadeOrganicaId);
		document.setFileName(relatorioUnidadeOrganica.getAnoCivil() + "_privada.pdf");
		Long documentoPrivado = getDocumentRepositoryManager().addDocument(document).getId();
		// The ids are assigned only after all three documents are stored. Nothing is persisted
		// here; each caller runs the update itself.
		relatorioUnidadeOrganica.setIdDocumento(documentoPublico);
		relatorioUnidadeOrganica.setIdDocumentoSemiprivado(documentoSemiPrivado);

		relatorioUnidadeOrganica.setIdDocumentoPrivado(documentoPrivado);

		return relatorioUnidadeOrganica;
	}

	/**
	 * Get-or-create keyed by institution code and year. When a record already exists, it is
	 * returned untouched and the remaining arguments are ignored.
	 */
	private RelatorioUnidadeOrganica createRUO(	Long codeInstituic,
												Long anoCivil,
												String docenteEdicao,
												String docenteResponsavel,
												boolean permiteUpload,
												String language,
												Long modeloId) throws Exception
	{

		RelatorioUnidadeOrganica relatorioUnidadeOrganica = getRUORules().getRUO(codeInstituic, anoCivil);

		if (relatorioUnidadeOrganica == null)
		{

			// wasActiveRUO records whether a caller already holds an open transaction on this
			// session. Commit and rollback below run only when this method began the transaction,
			// which leaves an outer transaction under the caller's control.
			Session sessionRUO = sigesDirectory.getRUO().getRelatorioUnidadeOrganicaDataSet().getSession();
			boolean wasActiveRUO = sessionRUO.getTransaction().isActive();
			if (!wasActiveRUO) {
				sessionRUO.beginTransaction();
			}

			relatorioUnidadeOrganica = new RelatorioUnidadeOrganica();

			try
			{

				// A null institution code leaves the institution unset instead of attempting a
				// lookup.
				if (codeInstituic != null)
				{
					TableInstituic tableInstituic = sigesDirectory.getSIGES().getTableInstituicDataSet().get(codeInstituic.toString());

					relatorioUnidadeOrganica.setTableInstituic(tableInstituic);
				}

				relatorioUnidadeOrganica.setAnoCivil(anoCivil);

				relatorioUnidadeOrganica.setDocenteEdicao(docenteEdicao);

				relatorioUnidadeOrganica.setDocenteResponsavel(docenteResponsavel);

				// New records always start in EDICAO, whatever the caller does next.
				relatorioUnidadeOrganica.setEstado(EstadoRUO.EDICAO.getId());

				// The boolean is stored as the flag "S" or "N".
				relatorioUnidadeOrganica.setPermiteUpload(permiteUpload ? "S" : "N");

				ConfiguracaoRuo modelo = null;
				// Without a model id, the record gets no deadlines, no upload setting and no
				// configuration, and later no report instance.
				if (modeloId != null)
				{

					// The deadlines and the document-upload setting are copied from the model onto
					// the record, so later edits to the model do not change this record.
					modelo = (ConfiguracaoRuo) getRUO().getConfiguracaoRuoDataSet().get(modeloId.toString());

					relatorioUnidadeOrganica.setDateLimiteEditar(modelo.getDateLimiteEditar());
					relatorioUnidadeOrganica.setDateLimiteValidar(modelo.getDateLimiteValidar());
					relatorioUnidadeOrganica.setDateLimitePublicar(modelo.getDateLimitePublicar());
					relatorioUnidadeOrganica.setPermiteUploadDocumentos(modelo.getPermiteUploadDocumentos());

					relatorioUnidadeOrganica.setConfiguracaoRuo(modelo);
				}

				// The insert must come first because the report instance is created with the
				// record's generated id as its key string. The second update then stores the
				// instance id back on the record.
				relatorioUnidadeOrganica = getRUO().getRelatorioUnidadeOrganicaDataSet().insert(relatorioUnidadeOrganica);

				if (modelo != null)
				{
					Long reportInstanceId = ReportTemplateManager.getInstance()
							.newReportInstance(modelo.getReportTemplateId(), relatorioUnidadeOrganica.getId().toString(), "RUO").getId();
					relatorioUnidadeOrganica.setReportInstanceId(reportInstanceId);
					relatorioUnidadeOrganica = getRUO().getRelatorioUnidadeOrganicaDataSet().update(relatorioUnidadeOrganica);
				}

				// When an outer transaction was active, nothing is committed here, and the record
				// becomes durable only when the caller commits.
				if (!wasActiveRUO) {
					sessionRUO.getTransaction().commit();
				}

			}
			catch (Exception e)
			{
				e.printStackTrace();
				// This rolls back the session's current transaction only when it was started
				// here, then rethrows the exception.
				if (!wasActiveRUO) {
					sessionRUO.getTransaction().rollback();
				}
				// Rethrown so criaRUO and criaRUOUploadExterno record the failure in their
				// results.
				throw e;
			}

		}

		return relatorioUnidadeOrganica;

	}

	/**
	 * Cria um RUO
	 * 
	 * @param funcionarioUser
	 * @param codeInstituic
	 * @param anoCivil
	 * @param language
	 * @param modeloId
	 * @return
	 */
	@FlowAction(name = "criaRUO", description = "Cria um novo RUO", conditionRule = "netpa.RUO.relatorioUnidadeOrganica.canCriarRUO")
	public FlowActionResult<RelatorioUnidadeOrganica> criaRUO(

																@Named("funcionarioUser") IFuncionarioUser funcionarioUser,
																@Named("codeInstituic") Long codeInstituic,
																@Named("anoCivil") Long anoCivil,

	@Named("language") String language,
	@Named("modeloId") Long modeloId)

	{

		// FAILED until createRUO returns; an exception from it is stored in the result and nothing
		// else is changed here.
		FlowActionResult<RelatorioUnidadeOrganica> result = new FlowActionResult<RelatorioUnidadeOrganica>(FlowActionResults.FAILED);

		try
		{

			// The acting user's id fills both the editor and the responsible person, and uploads
			// are disabled.
			RelatorioUnidadeOrganica relatorioUnidadeOrganica = createRUO(codeInstituic, anoCivil,
					funcionarioUser.getDIFUser().getID(), funcionarioUser.getDIFUser().getID(), false, language, modeloId);

			result.setResult(FlowActionResults.SUCCESS);
			result.setValue(relatorioUnidadeOrganica);

		}
		catch (Exception e)
		{
			result.setException(e);
		}

		return result;
	}

	/**
	 * Cria uma RUO com um ficheiro externo.
	 * 
	 * @param funcionarioUser
	 * @param codeInstituic
	 * @param anoCivil
	 * @param modeloId
	 * @param language
	 * @return
	 */
	@FlowAction(name = "criaRUOUploadExterno", description = "Cria um novo RUO com base no carregamento  de um ficheiro externo. A RUO ao ser criada fica automaticamente publicada", conditionRule = "netpa.RUO.relatorioUnidadeOrganica.canCriarRUOUploadExterno")
	public FlowActionResult<RelatorioUnidadeOrganica> criaRUOUploadExterno(

																			@Named("funcionarioUser") IFuncionarioUser funcionarioUser,
																			@Named("codeInstituic") Long codeInstituic,
																			@Named("anoCivil") Long anoCivil,
																			@Named("docenteEdicao") String docenteEdicao,
																			@Named("docenteResponsavel") String docenteResponsavel,

	@Named("documento") DocumentRepositoryEntry documento,

	@Named("language") String language,
																			@Named("modeloId") Long modeloId)

	{

		FlowActionResult<RelatorioUnidadeOrganica> result = new FlowActionResult<RelatorioUnidadeOrganica>(FlowActionResults.FAILED);

		try
		{

			// Uploads are enabled. The uploaded file becomes the public document and the record
			// goes straight to PUBLICADA without any PDF generation. When createRUO opened its own
			// transaction, the new record is already committed before the upload, so an upload
			// failure leaves it in EDICAO.
			RelatorioUnidadeOrganica relatorioUnidadeOrganica = createRUO(codeInstituic, anoCivil, docenteEdicao, docenteResponsavel, true,
					language, modeloId);

			documento = getDocumentRepositoryManager().addDocument(documento);

			relatorioUnidadeOrganica.setEstado(EstadoRUO.PUBLICADA.getId());
			relatorioUnidadeOrganica.setAlteracoes("N");
			// Only the public document id is set; the private and semi-private ids stay as
			// createRUO left them.
			relatorioUnidadeOrganica.setIdDocumento(documento.getId());
			getRUO().getRelatorioUnidadeOrganicaDataSet().update(relatorioUnidadeOrganica);

			result.setResult(FlowActionResults.SUCCESS);
			result.setValue(relatorioUnidadeOrganica);

		}
		catch (Exception e)
		{
			result.setResult(FlowActionResults.FAILED);
			result.setException(e);

		}

		return result;
	}

	@FlowAction(name = "finalizarRUOObj", conditionRule = "netpa.RUO.relatorioUnidadeOrganica.canFinalizarObj", description = "Colocar a RUO no estado de 'Finalizada'")
	public FlowActionResult<Boolean> finalizarRUO(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("relatorioUnidadeOrganica") RelatorioUnidadeOrganica relatorioUnidadeOrganica, @Named("stageInstance") IStageInstance stageInstance)
			throws Exception
	{
		// Sets EM_VALIDACAO, clears any earlier invalidation reason and persists the record before
		// consulting the rules, so haveAccaoValidar sees the updated state.
		FlowActionResult<Boolean> result = new FlowActionResult<Boolean>(FlowActionResults.FAILED);

		relatorioUnidadeOrganica.setEstado(EstadoRUO.EM_VALIDACAO.getId());
		relatorioUnidadeOrganica.setAlteracoes("N");
		relatorioUnidadeOrganica.setRazaoInvalidacao(null);
		relatorioUnidadeOrganica = getRUO().getRelatorioUnidadeOrganicaDataSet().update(relatorioUnidadeOrganica);

		// If the user may also validate, validation runs at once with publicar true, so a single
		// call can take the record through validation to publication. Otherwise the result is
		// SUCCESS with no value set. Exceptions are not caught here.
		if (getRUORules().haveAccaoValidar(funcionarioUser, relatorioUnidadeOrganica))
		{
			result = validarRUO(funcionarioUser, relatorioUnidadeOrganica, stageInstance, true);
		} else
			result = new FlowActionResult<Boolean>(FlowActionResults.SUCCESS);

		return result;

	}

	/**
	 * Lazily creates and caches the configuration rules bound to this flow's directory.
	 */
	protected ConfiguracaoRUORules getConfiguracaoRUORules() throws Exception
	{
		if (configuracaoRUORules == null) {
			configuracaoRUORules = ConfiguracaoRUORules.getInstance(sigesDirectory);
		}
		return configuracaoRUORules;
	}

	/**
	 * Looked up from the IoC registry on first call and cached in the field afterwards.
	 */
	private IDocumentRepositoryManager getDocumentRepositoryManager()
	{
		if (documentRepositoryManager == null) {
			documentRepositoryManager = DIFIoCRegistry.getRegistry().getImplementation(IDocumentRepositoryManager.class);
		}
		return documentRepositoryManager;
	}

	private IRUOServiceDirectory getRUO()
	{

		return sigesDirectory.getRUO();
	}

	/**
	 * Fetched through getInstance on every call rather than held in a field.
	 */
	private RelatorioUnidadeOrganicaRules getRUORules() throws MissingContextException, RuleGroupException
	{
		return RelatorioUnidadeOrganicaRules.getInstance(sigesDirectory);
	}

	@FlowAction(description = "Invalida o lock da Relatorio Curso",

	conditionRule = "netpa.RUO.relatorioUnidadeOrganica.canInvalidarLockRUO")
	public FlowActionResult<Boolean> invalidarLockRUO(
														@Named("codeInstituicao") Long codeInstituicao,
														@Named("codeDocente") Long codeDocente,
														@Named("anoCivil") Long anoCivil)

	{
		// The lock is identified by institution and year only.
		RUOLockerPool.removeLocker(codeInstituicao, anoCivil);
		return new FlowActionResult(FlowActionResults.SUCCESS);
	}

	/**
	 * Invalida uma RUO
	 * 
	 * @param funcionarioUser
	 * @param relatorioUnidadeOrganica
	 * @param razaoInvalidacao
	 * @return
	 */
	@FlowAction(name = "invalidarRUOObj", description = "Invalida uma RUO, opcionalmente pode colocar a razão", conditionRule = "netpa.RUO.relatorioUnidadeOrganica.canInvalidarRUOObj")
	public FlowActionResult<Boolean> invalidarRUO(
													@Named("funcionarioUser") IFuncionarioUser funcionarioUser,
													@Named("relatorioUnidadeOrganica") RelatorioUnidadeOrganica relatorioUnidadeOrganica,
													@Named("razaoInvalidacao") String razaoInvalidacao)

	{

		FlowActionResult<Boolean> result = new FlowActionResult<Boolean>(FlowActionResults.FAILED);
		try
		{

			// Invalidation sends the record back to EDICAO when the user can finalize, and to
			// EM_VALIDACAO otherwise. In both cases the reason, which may be null, is stored and
			// the validation date is cleared.
			if (getRUORules().haveAccaoFinalizar(funcionarioUser, relatorioUnidadeOrganica))
			{
				relatorioUnidadeOrganica.setEstado(EstadoRUO.EDICAO.getId());
			} else
			{
				relatorioUnidadeOrganica.setEstado(EstadoRUO.EM_VALIDACAO.getId());
			}

			relatorioUnidadeOrganica.setRazaoInvalidacao(razaoInvalidacao);
			relatorioUnidadeOrganica.setDateValidacao(null);

			getRUO().getRelatorioUnidadeOrganicaDataSet().update(relatorioUnidadeOrganica);

			result.setResult(FlowActionResults.SUCCESS);

		}
		catch (Exception e)
		{
			result.setException(e);
		}

		return result;
	}

	/**
	 * edita uma RUO com o conteudo do ficheiro
	 * 
	 * @param funcionarioUser
	 * @param relatorioUnidadeOrganicaID
	 * @param documento
	 * @return
	 */
	@FlowAction(name = "modificarRUOUploadExterno", description = "Edita uma nova RUO com base no carregamento  de um ficheiro externo.", conditionRule = "netpa.RUO.relatorioUnidadeOrganica.canModificarRUOUploadExterno")
	public FlowActionResult<RelatorioUnidadeOrganica> modificarRUOUploadExterno(

																				@Named("funcionarioUser") IFuncionarioUser funcionarioUser,
																				@Named("relatorioUnidadeOrganicaId") Long relatorioUnidadeOrganicaID,
																				@Named("documento") DocumentRepositoryEntry documento)

	{

		FlowActionResult<RelatorioUnidadeOrganica> result = new FlowActionResult<RelatorioUnidadeOrganica>(FlowActionResults.FAILED);

		try
		{

			// Loaded by id, then the old public document id is captured so that file is deleted
			// only after the new one is stored and the record updated.
			RelatorioUnidadeOrganica relatorioUnidadeOrganica = getRUORules().getRUO(relatorioUnidadeOrganicaID);

			Long oldIdDocumento = relatorioUnidadeOrganica.getIdDocumento();
			documento = getDocumentRepositoryManager().addDocument(documento);

			// As in criaRUOUploadExterno, the upload goes straight to PUBLICADA and only the
			// public document id is replaced.
			relatorioUnidadeOrganica.setEstado(EstadoRUO.PUBLICADA.getId());
			relatorioUnidadeOrganica.setAlteracoes("N");

			relatorioUnidadeOrganica.setIdDocumento(documento.getId());
			getRUO().getRelatorioUnidadeOrganicaDataSet().update(relatorioUnidadeOrganica);

			if (oldIdDocumento != null) {
				getDocumentRepositoryManager().deleteDocument(oldIdDocumento);
			}

			result.setResult(FlowActionResults.SUCCESS);
			result.setValue(relatorioUnidadeOrganica);

		}
		catch (Exception e)
		{
			result.setResult(FlowActionResults.FAILED);
			result.setException(e);
		}

		return result;
	}

	@FlowAction(name = "publicarRUOObj", conditionRule = "netpa.RUO.relatorioUnidadeOrganica.canPublicarObj", description = "Publicação da RUO gerando um documento HTML com base no template.")
	public FlowActionResult<Boolean> publicarRUO(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("relatorioUnidadeOrganica") RelatorioUnidadeOrganica relatorioUnidadeOrganica, @Named("stageInstance") IStageInstance stageInstance)
			throws Exception
	{

		// No try/catch: rendering or storage errors propagate to the caller, for example up
		// through validarRUO and finalizarRUO.
		FlowActionResult<Boolean> result = new FlowActionResult<Boolean>(FlowActionResults.FAILED);

		// Same sequence as atualizarConteudoDinamico, except that old document ids are not read or
		// deleted here.
		relatorioUnidadeOrganica = createPFDs(funcionarioUser, relatorioUnidadeOrganica, stageInstance);
		relatorioUnidadeOrganica.setEstado(EstadoRUO.PUBLICADA.getId());
		relatorioUnidadeOrganica.setAlteracoes("N");
		getRUO().getRelatorioUnidadeOrganicaDataSet().update(relatorioUnidadeOrganica);

		result.setResult(FlowActionResults.SUCCESS);
		result.setValue(true);

		return result;
	}

	/**
	 * Remove a publicação de uma RUO, eliminando os documentos gerados
	 * 
	 * @param funcionarioUser
	 * @param relatorioUnidadeOrganica
	 * @return
	 */
	@FlowAction(name = "removerPublicacaoRUOObj", description = "Remove a publicação da RUO", conditionRule = "netpa.RUO.relatorioUnidadeOrganica.canRemoverPublicacaoRUOObj")
	public FlowActionResult<Boolean> removerPublicacaoRUO(
															@Named("funcionarioUser") IFuncionarioUser funcionarioUser,
															@Named("relatorioUnidadeOrganica") RelatorioUnidadeOrganica relatorioUnidadeOrganica)
			throws Exception
	{

		FlowActionResult<Boolean> result = new FlowActionResult<Boolean>(FlowActionResults.FAILED);

		// The target state depends on both rules. A user who can finalize and validate sends the
		// record to EDICAO; one who can only validate sends it to EM_VALIDACAO; one with neither
		// action sends it to VALIDA.
		if (relatorioUnidadeOrganica.getIdDocumento() != null) {
			getDocumentRepositoryManager().deleteDocument(relatorioUnidadeOrganica.getIdDocumento());
		}

		if (getRUORules().haveAccaoFinalizar(funcionarioUser, relatorioUnidadeOrganica) && getRUORules().haveAccaoValidar(funcionarioUser, relatorioUnidadeOrganica))
		{
			relatorioUnidadeOrganica.setEstado(EstadoRUO.EDICAO.getId());

		} else if (getRUORules().haveAccaoValidar(funcionarioUser, relatorioUnidadeOrganica))
		{
			relatorioUnidadeOrganica.setEstado(EstadoRUO.EM_VALIDACAO.getId());

		} else {
			relatorioUnidadeOrganica.setEstado(EstadoRUO.VALIDA.getId());
		}

		// The validation date is cleared in every branch, including the VALIDA one.
		relatorioUnidadeOrganica.setAlteracoes("N");

		relatorioUnidadeOrganica.setDateValidacao(null);

		if (relatorioUnidadeOrganica.getIdDocumento() != null) {
			getDocumentRepositoryManager().deleteDocument(relatorioUnidadeOrganica.getIdDocumento());
		}
		// All three stored documents are removed, each only when its id is set.
		if (relatorioUnidadeOrganica.getIdDocumentoPrivado() != null) {
			getDocumentRepositoryManager().deleteDocument(relatorioUnidadeOrganica.getIdDocumentoPrivado());
		}

		if (relatorioUnidadeOrganica.getIdDocumentoSemiprivado() != null) {
			getDocumentRepositoryManager().deleteDocument(relatorioUnidadeOrganica.getIdDocumentoSemiprivado());
		}

		// The ids are nulled before the update, so the persisted record no longer references the
		// removed documents.
		relatorioUnidadeOrganica.setIdDocumento(null);

		relatorioUnidadeOrganica.setIdDocumentoPrivado(null);

		relatorioUnidadeOrganica.setIdDocumentoSemiprivado(null);

		getRUO().getRelatorioUnidadeOrganicaDataSet().update(relatorioUnidadeOrganica);

		result.setResult(FlowActionResults.SUCCESS);

		return result;
	}

	/**
	 * remove uma RUO
	 * 
	 * @param funcionarioUser
	 * @param relatorioUnidadeOrganicaID
	 * @return
	 * @throws Exception
	 */
	@FlowAction(name = "removerRUO", description = "Elimina uma RUO", conditionRule = "netpa.RUO.relatorioUnidadeOrganica.canRemoverRUO")
	public FlowActionResult<Boolean> removerRUO(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("relatorioUnidadeOrganicaID") Long relatorioUnidadeOrganicaID)
			throws Exception
	{
		// Loads the record by its id as a string and delegates to the object overload. An
		// exception from this lookup propagates, because this overload has no try/catch.
		RelatorioUnidadeOrganica relatorioUnidadeOrganica = getRUO().getRelatorioUnidadeOrganicaDataSet().get(relatorioUnidadeOrganicaID.toString());

		return removerRUO(funcionarioUser, relatorioUnidadeOrganica);

	}

	/**
	 * remove uma RUO
	 * 
	 * @param funcionarioUser
	 * @param relatorioUnidadeOrganica
	 * @return
	 * @throws Exception
	 */
	@FlowAction(name = "removerRUO", description = "Elimina uma RUO", conditionRule = "netpa.RUO.relatorioUnidadeOrganica.canRemoverRUOObj")
	public FlowActionResult<Boolean> removerRUO(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("relatorioUnidadeOrganica") RelatorioUnidadeOrganica relatorioUnidadeOrganica)
			throws Exception
	{

		FlowActionResult<Boolean> result = new FlowActionResult<Boolean>(FlowActionResults.FAILED);
		try
		{

			// The report instance and the documents are removed before the RUO row is
			// deleted.
			if (relatorioUnidadeOrganica.getReportInstanceId() != null) {
				// The report instance is deleted only when one was created, which createRUO does
				// only when a model was given.
				ReportTemplateManager.getInstance().deleteReportInstance(relatorioUnidadeOrganica.getReportInstanceId());
			}

			if (relatorioUnidadeOrganica.getIdDocumento() != null) {
				getDocumentRepositoryManager().deleteDocument(relatorioUnidadeOrganica.getIdDocumento());
			}

			if (relatorioUnidadeOrganica.getIdDocumentoPrivado() != null) {
				getDocumentRepositoryManager().deleteDocument(relatorioUnidadeOrganica.getIdDocumentoPrivado());
			}

			if (relatorioUnidadeOrganica.getIdDocumentoSemiprivado() != null) {
				getDocumentRepositoryManager().deleteDocument(relatorioUnidadeOrganica.getIdDocumentoSemiprivado());
			}

			// Deleted by id string, after the linked report instance and documents. An exception
			// at any step is stored in the result, and steps already done are not undone here.
			getRUO().getRelatorioUnidadeOrganicaDataSet().delete(relatorioUnidadeOrganica.getId().toString());
			result.setResult(FlowActionResults.SUCCESS);

		}
		catch (Exception e)
		{
			result.setException(e);
		}

		return result;
	}

	@FlowAction(name = "validarRUOObj", conditionRule = "netpa.RUO.relatorioUnidadeOrganica.canValidarRUOObj", description = "Colocar a RUO no estado de 'Validada'")
	public FlowActionResult<Boolean> validarRUO(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("relatorioUnidadeOrganica") RelatorioUnidadeOrganica relatorioUnidadeOrganica, @Named("stageInstance") IStageInstance stageInstance,
												@Named("publicar") boolean publicar) throws Exception
	{
		FlowActionResult<Boolean> result = new FlowActionResult<Boolean>(FlowActionResults.FAILED);

		// Sets VALIDA, clears the invalidation reason and stamps the current time as the
		// validation date, then persists the record.
		relatorioUnidadeOrganica.setEstado(EstadoRUO.VALIDA.getId());
		relatorioUnidadeOrganica.setAlteracoes("N");
		relatorioUnidadeOrganica.setRazaoInvalidacao(null);
		relatorioUnidadeOrganica.setDateValidacao(new Date());
		relatorioUnidadeOrganica = getRUO().getRelatorioUnidadeOrganicaDataSet().update(relatorioUnidadeOrganica);

		// Publishing runs only when the caller asks for it and the rules allow the user to
		// publish. If publicarRUO throws, the exception propagates after the VALIDA update has
		// already been issued.
		if (publicar && getRUORules().haveAccaoPublicar(funcionarioUser, relatorioUnidadeOrganica))
		{
			result = publicarRUO(funcionarioUser, relatorioUnidadeOrganica, stageInstance);

		} else
			result = new FlowActionResult<Boolean>(FlowActionResults.SUCCESS);

		return result;

	}

}
