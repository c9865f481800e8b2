/*
 * Drives the lifecycle of a FUC record. Flow actions create it in one of three ways: empty, with
 * content copied from another FUC's report areas, or from an uploaded document. Other actions move
 * its estado among EDICAO, FINALIZADA, VALIDA and PUBLICADA, and each action is gated by a
 * FichaRules condition rule. State changes chain: finalizarFUC calls validarFUC when the user has
 * VALIDAR, and validarFUC calls publicarFUC when the user has PUBLICAR. Publication goes through
 * createPDFs, which renders the FUC's report instance three times, stores each PDF in the document
 * repository and keeps only the ids on the FUC. Every data access goes through the sigesDirectory
 * context parameter, so instances must come from getInstance.
 */
package pt.bratevex.siges.model.rules.fuc;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;

import pt.bratevex.dif.controller.security.objects.IDIFUser;
import pt.bratevex.dif.dem.interfaces.IStageInstance;
import pt.bratevex.dif.dem.managers.impl.model.DIFRepositoryFactory;
import pt.bratevex.dif.dem.managers.impl.model.IReportManagerService;
import pt.bratevex.dif.dem.managers.impl.model.data.ReportInstanceArea;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.model.dataset.JoinType;
import pt.bratevex.dif.model.dataset.Query;
import pt.bratevex.dif.model.dataset.SortMode;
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
import pt.bratevex.siges.model.IFUCService;
import pt.bratevex.siges.model.ISIGESDirectory;
import pt.bratevex.siges.model.data.fuc.AreasFuc;
import pt.bratevex.siges.model.data.fuc.Configuracao;
import pt.bratevex.siges.model.data.fuc.Fuc;
import pt.bratevex.siges.model.rules.fuc.locker.FUCLockerPool;
import pt.bratevex.siges.model.rules.fuc.util.FUCResultadoCopia;
import pt.bratevex.siges.users.IFuncionarioUser;
import pt.bratevex.utils.inspection.Named;

/**
 * Flow of the FUC (curricular unit sheet): creation (empty, copied from an earlier FUC, or from an
 * uploaded PDF) and the state changes EDICAO → FINALIZADA → VALIDA → PUBLICADA and back. Each action
 * runs only when its condition rule of FichaRules ("netpa.FUC.ficha.&lt;rule&gt;") allows it.
 */
@Flow(parentGroup = "NETPA", name = "fuc")
public abstract class FUCFlow extends AbstractFlow {

	/**
	 * Resolved once from the IoC registry when the class loads and shared by every instance;
	 * getInstance depends on it.
	 */
	private static IFlowManager flowManager = (IFlowManager) DIFIoCRegistry.getRegistry().getImplementation(IFlowManager.class);

	/**
	 * The signature of the private PDF (bound in FUCAppModule).
	 */
	private static final String ASSINATURA_PRIVADA = "FUC-Privada-Accreditation";

	/**
	 * The instance comes from the flow manager, with the directory as "sigesdirectory" and the group
	 * as "group".
	 */
	public static FUCFlow getInstance(ISIGESDirectory siges, String group) throws MissingContextException, RuleGroupException, FlowException {
		// The flow manager builds the instance from this map. FichaRules.getInstance uses the same
		// two keys, so both objects see the same directory and group.
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("sigesdirectory", siges);
		parameters.put("group", group);
		return (FUCFlow) flowManager.getFlowInstance(FUCFlow.class, parameters);
	}

	/**
	 * Source of every data set used here: the FUC service for Fuc, AreasFuc and Configuracao, the
	 * CSE data sets for year, unit, course and branch, and the SIGES data sets for institution and
	 * period.
	 */
	@ContextParameter
	ISIGESDirectory sigesDirectory;

	/**
	 * The user group the flow is used for ("docentes").
	 */
	@ContextParameter
	String group;

	/**
	 * Filled lazily by getDocumentRepositoryManager and kept for the life of this instance.
	 */
	private IDocumentRepositoryManager documentRepositoryManager;

	// ------------------------------------------------------------------------------------------ helpers

	private IFUCService getFucService() {
		// A new lookup on every call, so each action sees whatever FUC service the directory
		// currently returns.
		return sigesDirectory.getFUC();
	}

	private FichaRules getFichaRules() throws MissingContextException, RuleGroupException {
		// A FichaRules instance is requested on each call rather than cached here. It shares the
		// directory and group, so its checks use the same access context as this flow.
		return FichaRules.getInstance(sigesDirectory, group);
	}

	private ConfiguracaoRules getConfiguracaoRules() throws MissingContextException, RuleGroupException {
		return ConfiguracaoRules.getInstance(sigesDirectory, group);
	}

	private IDocumentRepositoryManager getDocumentRepositoryManager() {
		// Looked up on first use only. Later calls within the same instance reuse the stored
		// manager.
		if (documentRepositoryManager == null) {
			documentRepositoryManager = (IDocumentRepositoryManager) DIFIoCRegistry.getRegistry().getImplementation(IDocumentRepositoryManager.class);
		}
		return documentRepositoryManager;
	}

	private static IReportManagerService getReportService() {
		// Unlike the document manager, this service is resolved from the registry on every call
		// and is not cached.
		return (IReportManagerService) DIFIoCRegistry.getRegistry().getImplementation(IReportManagerService.class);
	}

	/**
	 * Creates a FUC in EDICAO for the keys, with the model given (or, when null, the model of the
	 * year and institution). A report-based FUC (no upload) gets a report instance of the model's
	 * template. The creating user is the responsible lecturer, the other user the editor.
	 */
	private Fuc createFUC(Long codeDiscip, Long codeInstituic, String codeLectivo, Long modeloId, Long codeCurso, Long codePlano, Long codeRamo,
			String codePeriodo, String docenteResponsavel, String docenteEdicao, boolean permiteUpload) throws Exception {

		// A given modeloId is looked up directly by id. Otherwise ConfiguracaoRules chooses the
		// model for the year and institution. If neither yields a model, the exception is thrown
		// before any transaction is begun.
		Configuracao modelo = modeloId != null ? getFucService().getConfiguracaoDataSet().get(modeloId.toString())
				: getConfiguracaoRules().getConfiguracao(codeLectivo, codeInstituic);
		if (modelo == null) {
			throw new Exception("Não existe modelo de FUC para o ano lectivo " + codeLectivo);
		}

		// Joins a transaction the caller already has open. This method only begins, commits or
		// rolls back a transaction it started itself, so an outer caller keeps control of its own.
		Session session = getFucService().getFucDataSet().getSession();
		boolean wasActive = session.getTransaction() != null && session.getTransaction().isActive();
		if (!wasActive) {
			session.beginTransaction();
		}

		Fuc fuc = new Fuc();
		try {
			// Year and unit are mandatory. If either is not found, the exception below rolls back
			// this method's own transaction and nothing is inserted.
			fuc.setTableLectivo(sigesDirectory.getCSE().getTableLectivoDataSet().get(codeLectivo));
			fuc.setTableDiscip(sigesDirectory.getCSE().getTableDiscipDataSet().get(codeDiscip.toString()));
			if (fuc.getTableLectivo() == null || fuc.getTableDiscip() == null) {
				throw new Exception("Ano lectivo " + codeLectivo + " ou unidade curricular " + codeDiscip + " inexistente");
			}
			// Optional keys are set only when given, and a missing key leaves the relation null.
			// FichaRules.addKeyFilters matches a missing key against a null column, so getFUC
			// finds this FUC again with the same arguments.
			if (codeInstituic != null) {
				fuc.setTableInstituic(sigesDirectory.getSIGES().getTableInstituicDataSet().get(codeInstituic.toString()));
			}
			if (codePeriodo != null) {
				fuc.setTablePeriodos(sigesDirectory.getSIGES().getTablePeriodosDataSet().get(codePeriodo));
			}
			if (codeCurso != null) {
				fuc.setCursos(sigesDirectory.getCSE().getCursosDataSet().get(codeCurso.toString()));
			}
			// The branch id is the composite "curso:plano:ramo", for example 12:3:1. It is set
			// only when all three parts are given, which is the same rule addKeyFilters applies
			// when searching.
			if (codeCurso != null && codePlano != null && codeRamo != null) {
				fuc.setRamos(sigesDirectory.getCSE().getRamosDataSet().get(codeCurso + ":" + codePlano + ":" + codeRamo));
			}

			// A new FUC always starts in EDICAO with alteracoes "N". The upload-documents flag and
			// the three deadlines are copied from the model at this point.
			fuc.setDocenteResponsavel(docenteResponsavel);
			fuc.setDocenteEdicao(docenteEdicao);
			fuc.setEstado(EstadoFUC.EDICAO.getId());
			fuc.setAlteracoes("N");
			fuc.setPermiteUpload(permiteUpload ? "S" : "N");
			fuc.setPermiteUploadDocumentos(modelo.getPermiteUploadDocumentos());
			fuc.setDateLimiteEditar(modelo.getDateLimiteEditar());
			fuc.setDateLimiteValidar(modelo.getDateLimiteValidar());
			fuc.setDateLimitePublicar(modelo.getDateLimitePublicar());
			fuc.setConfiguracao(modelo);

			// The insert returns the stored entity. Its generated id is needed next, because it
			// becomes the report instance key.
			fuc = getFucService().getFucDataSet().insert(fuc);

			// Only a report-based FUC whose model has a template gets a report instance. The
			// instance is keyed by the FUC id and titled "FUC - " plus the unit description, and
			// the second update stores its id. An upload FUC keeps reportInstanceId null, which
			// makes copyReportContent return an empty list for it.
			if (!permiteUpload && modelo.getReportTemplateId() != null) {
				Long reportInstanceId = ReportTemplateManager.getInstance()
						.newReportInstance(modelo.getReportTemplateId(), fuc.getId().toString(), "FUC - " + fuc.getTableDiscip().getDescDiscip())
						.getId();
				fuc.setReportInstanceId(reportInstanceId);
				fuc = getFucService().getFucDataSet().update(fuc);
			}

			if (!wasActive) {
				session.getTransaction().commit();
			}
		} catch (Exception e) {
			// Rolls back only a transaction begun here and still active, then rethrows so the
			// calling action can report the failure.
			if (!wasActive && session.getTransaction() != null && session.getTransaction().isActive()) {
				session.getTransaction().rollback();
			}
			throw e;
		}

		return fuc;
	}

	/**
	 * The most recent published FUC of an earlier school year for the same unit and institution.
	 */
	private Fuc getFUCAnterior(Fuc fuc) throws Exception {
		// Finds the source for copiarFUC's copy from an earlier year. It keeps FUCs of the same
		// unit that are PUBLICADA, have a strictly lower year code and have the same institution
		// (or none). It sorts them by year code descending and takes the first row, so the latest
		// earlier published year wins.
		Query<Fuc> query = getFucService().getFucDataSet().query();
		query.equals(Fuc.FK().tableDiscip().CODEDISCIP(), fuc.getTableDiscip().getCodeDiscip().toString());
		query.equals("estado", EstadoFUC.PUBLICADA.getId().toString());
		query.lesserThan(Fuc.FK().tableLectivo().CODELECTIVO(), fuc.getTableLectivo().getCodeLectivo());
		if (fuc.getTableInstituic() != null) {
			query.equals(Fuc.FK().tableInstituic().CODEINSTITUIC(), fuc.getTableInstituic().getCodeInstituic().toString());
		} else {
			// The left outer join keeps FUCs that have no institution in the result, so the isNull
			// filter can select them instead of losing them to an inner join.
			query.addJoin(Fuc.FK().tableInstituic(), JoinType.LEFT_OUTER_JOIN);
			query.isNull(Fuc.FK().tableInstituic().CODEINSTITUIC());
		}
		query.sortBy(Fuc.FK().tableLectivo().CODELECTIVO(), SortMode.DESCENDING);
		List<Fuc> result = query.filterResults(0, 1).asList();
		return result.isEmpty() ? null : result.get(0);
	}

	/**
	 * Copies the content of the origin FUC's report areas into the customizable areas of the same
	 * title of the target FUC.
	 *
	 * @return the titles of the areas copied
	 */
	private List<String> copyReportContent(Fuc origem, Fuc destino) throws Exception {
		// Areas are matched by title, not by position. An empty list is returned, and nothing is
		// touched, when either FUC has no report instance.
		List<String> copied = new ArrayList<String>();

		if (origem.getReportInstanceId() == null || destino.getReportInstanceId() == null) {
			return copied;
		}

		// The result is treated as "a transaction was already active", so this method commits or
		// rolls back only when it opened the transaction itself.
		boolean wasActive = DIFRepositoryFactory.openTransaction();
		try {
			Map<String, ReportInstanceArea> origemAreas = new HashMap<String, ReportInstanceArea>();
			for (ReportInstanceArea area : getInstanceAreas(origem.getReportInstanceId())) {
				// Areas come ordered by position, so when two origin areas share a title the one
				// with the lowest position is used. Areas with a null title are never copied from.
				if (area.getTitle() != null && !origemAreas.containsKey(area.getTitle())) {
					origemAreas.put(area.getTitle(), area);
				}
			}

			for (ReportInstanceArea area : getInstanceAreas(destino.getReportInstanceId())) {
				ReportInstanceArea source = origemAreas.get(area.getTitle());
				// Only customizable target areas are overwritten, and only when the origin has
				// non-null content. For example, if titles A and B exist on both sides but only A
				// is customizable on the target, the result is [A].
				if (area.isCustomizable() && source != null && source.getContent() != null) {
					area.setContent(source.getContent());
					getReportService().getReportInstanceAreaDataSet().update(area);
					copied.add(area.getTitle());
				}
			}

			if (!wasActive) {
				DIFRepositoryFactory.getSession().getTransaction().commit();
			}
		} catch (Exception e) {
			if (!wasActive) {
				DIFRepositoryFactory.getSession().getTransaction().rollback();
			}
			throw e;
		}

		return copied;
	}

	/**
	 * Returns the areas of one report instance in ascending position. copyReportContent relies on
	 * this order to resolve duplicate titles.
	 */
	private static List<ReportInstanceArea> getInstanceAreas(Long reportInstanceId) throws Exception {
		Query<ReportInstanceArea> query = getReportService().getReportInstanceAreaDataSet().query();
		query.equals(ReportInstanceArea.FK().reportInstance().ID(), reportInstanceId.toString());
		query.sortBy("position", SortMode.ASCENDING);
		return query.asList();
	}

	/**
	 * Stores one rendered PDF and returns its repository id. The file name is
	 * "<year>_<unit>_<sufixo>.pdf", and the creator is null when there is no user.
	 */
	private Long storePDF(ByteArrayOutputStream output, IDIFUser user, Fuc fuc, String visibilidade, String sufixo) throws Exception {
		DocumentRepositoryEntry document = new DocumentRepositoryEntry();
		document.setBytes(output.toByteArray());
		document.setCreatorID(user != null ? user.getID() : null);
		document.setDescription("Modelo " + visibilidade + " FUC " + fuc.getId());
		document.setMimeType("application/pdf");
		document.setName("Modelo " + visibilidade + " FUC " + fuc.getId());
		document.setFileName(fuc.getTableLectivo().getCodeLectivo() + "_" + fuc.getTableDiscip().getCodeDiscip() + "_" + sufixo + ".pdf");
		return getDocumentRepositoryManager().addDocument(document).getId();
	}

	/**
	 * Generates the public (no private content), semi-private and private (signed when the signature
	 * is ready) PDFs of the FUC's report and stores them in the document repository. Only the ids on
	 * the FUC are set; the caller stores the FUC.
	 */
	private Fuc createPDFs(IFuncionarioUser funcionarioUser, Fuc fuc, IStageInstance stageInstance) throws Exception {
		// A null employee user is accepted; the stored documents then have no creator id.
		IDIFUser user = funcionarioUser != null ? funcionarioUser.getDIFUser() : null;

		// First pass: the public PDF, with private content excluded and no size limit.
		ReportGenerationConfig config = new ReportGenerationConfig(ReportOutputFormat.PDF, "PT");
		config.setIncludePrivateContent(false);
		config.setSizeLimitForPrivateContent(null);
		Long documentoPublico = storePDF(ReportTemplateManager.getInstance().generate(fuc.getReportInstanceId(), config, stageInstance), user, fuc,
				"Publico", "publica");

		// Second pass: the semi-private PDF, which includes private content and is always a plain
		// PDF.
		config = new ReportGenerationConfig(ReportOutputFormat.PDF, "PT");
		config.setIncludePrivateContent(true);
		config.setSizeLimitForPrivateContent(null);
		Long documentoSemiPrivado = storePDF(ReportTemplateManager.getInstance().generate(fuc.getReportInstanceId(), config, stageInstance), user,
				fuc, "Semi-Privado", "semiprivada");

		// The signature is looked up under ASSINATURA_PRIVADA. If the registry throws a
		// RuntimeException because nothing is bound under that name, the private PDF is rendered
		// unsigned.
		IBusinessDigitalSignature digitalSignature = null;
		try {
			digitalSignature = DIFIoCRegistry.getRegistry().getImplementation(IBusinessDigitalSignature.class, ASSINATURA_PRIVADA);
		} catch (RuntimeException e) {
			// not bound: the private PDF is not signed
		}
		// The signed format is used only when a signature exists and reports itself ready to use;
		// otherwise the private PDF is a plain PDF as well.
		if (digitalSignature != null && digitalSignature.getReadyToUse()) {
			config = new ReportGenerationConfig(ReportOutputFormat.PDF_SIGNED, "PT");
			config.setBusinessDigitalSignaturId(ASSINATURA_PRIVADA);
		} else {
			config = new ReportGenerationConfig(ReportOutputFormat.PDF, "PT");
		}
		config.setIncludePrivateContent(true);
		config.setSizeLimitForPrivateContent(null);
		Long documentoPrivado = storePDF(ReportTemplateManager.getInstance().generate(fuc.getReportInstanceId(), config, stageInstance), user, fuc,
				"Privado", "privada");

		// The ids are only set on the entity here. publicarFUC and atualizarConteudoDinamico store
		// the FUC afterwards.
		fuc.setIdDocumento(documentoPublico);
		fuc.setIdDocumentoSemiprivado(documentoSemiPrivado);
		fuc.setIdDocumentoPrivado(documentoPrivado);

		return fuc;
	}

	/**
	 * Deletes each of the three documents whose id is set. The ids themselves stay on the FUC;
	 * removerPublicacaoFUC clears them after calling this.
	 */
	private void deleteDocuments(Fuc fuc) throws Exception {
		if (fuc.getIdDocumento() != null) {
			getDocumentRepositoryManager().deleteDocument(fuc.getIdDocumento());
		}
		if (fuc.getIdDocumentoPrivado() != null) {
			getDocumentRepositoryManager().deleteDocument(fuc.getIdDocumentoPrivado());
		}
		if (fuc.getIdDocumentoSemiprivado() != null) {
			getDocumentRepositoryManager().deleteDocument(fuc.getIdDocumentoSemiprivado());
		}
	}

	// ------------------------------------------------------------------------------------------ actions

	/**
	 * Regenerates the PDFs of a published FUC and then deletes the old ones.
	 */
	@FlowAction(name = "atualizarConteudoDinamico", description = "Atualiza os conteudos, criando novos PDFs e eliminado os antigos", conditionRule = "netpa.FUC.ficha.canAtualizarConteudoDinamicoObj")
	public FlowActionResult<Boolean> atualizarConteudoDinamico(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("fuc") Fuc fuc,
			@Named("stageInstance") IStageInstance stageInstance) throws Exception {

		// Starts as FAILED; any exception below is printed and attached to the result instead of
		// being thrown.
		FlowActionResult<Boolean> result = new FlowActionResult<Boolean>(FlowActionResults.FAILED);

		try {
			// The old ids are saved before createPDFs overwrites them. The new PDFs and the
			// updated FUC are stored first and the old documents deleted afterwards, so the stored
			// FUC never refers to a document already removed.
			Long oldIdDocumento = fuc.getIdDocumento();
			Long oldIdDocumentoPrivado = fuc.getIdDocumentoPrivado();
			Long oldIdDocumentoSemiprivado = fuc.getIdDocumentoSemiprivado();

			fuc = createPDFs(funcionarioUser, fuc, stageInstance);
			// The state is set to PUBLICADA again and alteracoes reset to "N" together with the
			// new document ids.
			fuc.setEstado(EstadoFUC.PUBLICADA.getId());
			fuc.setAlteracoes("N");
			getFucService().getFucDataSet().update(fuc);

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
	 * Creates a new FUC (or answers the existing one of the same keys and model) in EDICAO.
	 */
	@FlowAction(name = "criaFUC", description = "Cria uma nova FUC", conditionRule = "netpa.FUC.ficha.canCriarFUC")
	public FlowActionResult<Fuc> criaFUC(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("codeDiscip") Long codeDiscip,
			@Named("codeInstituic") Long codeInstituic, @Named("codeLectivo") String codeLectivo, @Named("modeloId") Long modeloId,
			@Named("codeCurso") Long codeCurso, @Named("codePlano") Long codePlano, @Named("codeRamo") Long codeRamo,
			@Named("codePeriodo") String codePeriodo, @Named("userIdCriacao") String userIdCriacao, @Named("userIdAlteracao") String userIdAlteracao) {

		// Returns the existing FUC for the same keys and model when there is one, so repeating the
		// action does not create a second FUC. A new FUC is always report-based (permiteUpload
		// false).
		FlowActionResult<Fuc> result = new FlowActionResult<Fuc>(FlowActionResults.FAILED);
		try {
			Fuc fuc = getFichaRules().getFUC(codeDiscip, codeInstituic, codeLectivo, modeloId, codeCurso, codePlano, codeRamo, codePeriodo);
			if (fuc == null) {
				fuc = createFUC(codeDiscip, codeInstituic, codeLectivo, modeloId, codeCurso, codePlano, codeRamo, codePeriodo, userIdCriacao,
						userIdAlteracao, false);
			}

			result.setResult(FlowActionResults.SUCCESS);
			result.setValue(fuc);
		} catch (Exception e) {
			result.setException(e);
		}

		return result;
	}

	/**
	 * Creates a new FUC (as criaFUC) and copies into it the content of an earlier FUC: the one given
	 * (fucIdCopiar) or, when copiarDeAnterior, the most recent published FUC of an earlier year. The
	 * value tells whether there was something to copy from and which areas were copied. An existing FUC
	 * of the same keys is answered as it is, with nothing copied.
	 */
	@FlowAction(name = "copiarFUC", description = "Cria uma nova FUC copiando os conteúdos de uma FUC anterior", conditionRule = "netpa.FUC.ficha.canCriarFUC")
	public FlowActionResult<FUCResultadoCopia> copiarFUC(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("codeDiscip") Long codeDiscip,
			@Named("codeInstituic") Long codeInstituic, @Named("codeLectivo") String codeLectivo, @Named("modeloId") Long modeloId,
			@Named("codeCurso") Long codeCurso, @Named("codePlano") Long codePlano, @Named("codeRamo") Long codeRamo,
			@Named("codePeriodo") String codePeriodo, @Named("userIdCriacao") String userIdCriacao, @Named("userIdAlteracao") String userIdAlteracao,
			@Named("copiarDeAnterior") boolean copiarDeAnterior, @Named("fucIdCopiar") Long fucIdCopiar) {

		FlowActionResult<FUCResultadoCopia> result = new FlowActionResult<FUCResultadoCopia>(FlowActionResults.FAILED);
		try {
			FUCResultadoCopia copia;
			// An existing FUC with the same keys is answered unchanged: no origin and the copy
			// flag false.
			Fuc fuc = getFichaRules().getFUC(codeDiscip, codeInstituic, codeLectivo, modeloId, codeCurso, codePlano, codeRamo, codePeriodo);

			if (fuc != null) {
				copia = new FUCResultadoCopia(fuc, null, false);
			} else {
				// The FUC is created before choosing the origin because getFUCAnterior needs its
				// year and unit, and copyReportContent needs its report instance id.
				fuc = createFUC(codeDiscip, codeInstituic, codeLectivo, modeloId, codeCurso, codePlano, codeRamo, codePeriodo, userIdCriacao,
						userIdAlteracao, false);

				Fuc origem = null;
				// An explicit fucIdCopiar takes precedence over copiarDeAnterior. When neither is
				// given, or no origin is found, the result reports no copy and no areas.
				if (fucIdCopiar != null) {
					origem = getFichaRules().getFUC(fucIdCopiar);
				} else if (copiarDeAnterior) {
					origem = getFUCAnterior(fuc);
				}

				copia = new FUCResultadoCopia(fuc, origem, origem != null);
				if (origem != null) {
					copia.setAreasCopiadas(copyReportContent(origem, fuc));
				}
			}

			result.setResult(FlowActionResults.SUCCESS);
			result.setValue(copia);
		} catch (Exception e) {
			result.setException(e);
		}

		return result;
	}

	/**
	 * Creates a FUC from an uploaded PDF; it is published at once, the file being its public
	 * document.
	 */
	@FlowAction(name = "criaFUCUploadExterno", description = "Cria uma nova FUC com base no carregamento de um ficheiro externo. A FUC ao ser criada fica automaticamente publicada", conditionRule = "netpa.FUC.ficha.canCriarFUCUploadExterno")
	public FlowActionResult<Fuc> criaFUCUploadExterno(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("codeDiscip") Long codeDiscip,
			@Named("codeInstituic") Long codeInstituic, @Named("codeLectivo") String codeLectivo, @Named("modeloId") Long modeloId,
			@Named("codeCurso") Long codeCurso, @Named("codePlano") Long codePlano, @Named("codeRamo") Long codeRamo,
			@Named("codePeriodo") String codePeriodo, @Named("userIdCriacao") String userIdCriacao, @Named("userIdAlteracao") String userIdAlteracao,
			@Named("documento") DocumentRepositoryEntry documento) {

		// Unlike criaFUC, this does not look for an existing FUC first. createFUC is called with
		// permiteUpload true, so no report instance is created.
		FlowActionResult<Fuc> result = new FlowActionResult<Fuc>(FlowActionResults.FAILED);
		try {
			Fuc fuc = createFUC(codeDiscip, codeInstituic, codeLectivo, modeloId, codeCurso, codePlano, codeRamo, codePeriodo, userIdCriacao,
					userIdAlteracao, true);

			// The uploaded entry is stored as given, and its repository id becomes the FUC's
			// public document. The FUC goes straight to PUBLICADA without passing through
			// FINALIZADA or VALIDA.
			documento = getDocumentRepositoryManager().addDocument(documento);

			fuc.setEstado(EstadoFUC.PUBLICADA.getId());
			fuc.setAlteracoes("N");
			fuc.setIdDocumento(documento.getId());
			fuc = getFucService().getFucDataSet().update(fuc);

			result.setResult(FlowActionResults.SUCCESS);
			result.setValue(fuc);
		} catch (Exception e) {
			result.setException(e);
		}

		return result;
	}

	/**
	 * Finalises the FUC (state FINALIZADA) and chains into validation when the user may validate.
	 */
	@FlowAction(name = "finalizarFUCObj", description = "Colocar a FUC no estado de 'Em Validação'", conditionRule = "netpa.FUC.ficha.canFinalizarObj")
	public FlowActionResult<Boolean> finalizarFUC(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("fuc") Fuc fuc,
			@Named("stageInstance") IStageInstance stageInstance) throws Exception {
		// Same as the four-argument form with validar true, so finalising may go on to validation
		// and publication.
		return finalizarFUC(funcionarioUser, fuc, stageInstance, true);
	}

	/**
	 * Finalises the FUC (state FINALIZADA); with validar, chains into validation (and publication)
	 * when the user may validate.
	 */
	@FlowAction(name = "finalizarFUCObj", description = "Colocar a FUC no estado de 'Em Validação'", conditionRule = "netpa.FUC.ficha.canFinalizarObj")
	public FlowActionResult<Boolean> finalizarFUC(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("fuc") Fuc fuc,
			@Named("stageInstance") IStageInstance stageInstance, @Named("validar") boolean validar) throws Exception {

		FlowActionResult<Boolean> result;

		// The reason for an earlier invalidation is cleared. The FUC is stored before the VALIDAR
		// check, so the chained validation works on the updated entity.
		fuc.setEstado(EstadoFUC.FINALIZADA.getId());
		fuc.setAlteracoes("N");
		fuc.setRazaoInvalidacao(null);
		fuc = getFucService().getFucDataSet().update(fuc);

		// Only the user's VALIDAR action is checked here, not canValidarFUC; validarFUC is then
		// called directly with publicar true. Exceptions from the chain propagate to the caller.
		if (validar && getFichaRules().haveAccaoValidar(funcionarioUser, fuc)) {
			result = validarFUC(funcionarioUser, fuc, stageInstance, true);
		} else {
			result = new FlowActionResult<Boolean>(FlowActionResults.SUCCESS);
			result.setValue(true);
		}

		return result;
	}

	/**
	 * Only the lecturer who holds the lock (in another session) may release it.
	 */
	@FlowAction(description = "Invalida o lock da FUC", conditionRule = "netpa.FUC.ficha.canInvalidarLockFuc")
	public FlowActionResult<Boolean> invalidarLockFUC(@Named("codeLectivo") String codeLectivo, @Named("codeInstituic") Long codeInstituic,
			@Named("codeDiscip") Long codeDiscip, @Named("codeCurso") Long codeCurso, @Named("codePlano") Long codePlano,
			@Named("codeRamo") Long codeRamo, @Named("codePeriodo") String codePeriodo, @Named("codeDocente") Long codeDocente) {

		// Removes the lock entry for these seven keys and always answers SUCCESS. The condition
		// rule canInvalidarLockFuc compares codeDocente with the lock holder.
		FUCLockerPool.removeLocker(codeLectivo, codeInstituic, codeDiscip, codeCurso, codePlano, codeRamo, codePeriodo);

		return new FlowActionResult<Boolean>(FlowActionResults.SUCCESS);
	}

	/**
	 * Sends the FUC back to EDICAO when the user may finalise it (else to FINALIZADA), with the
	 * reason.
	 */
	@FlowAction(name = "invalidarFUCObj", description = "Invalida uma FUC, opcionalmente pode colocar a razão", conditionRule = "netpa.FUC.ficha.canInvalidarFUCObj")
	public FlowActionResult<Boolean> invalidarFUC(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("fuc") Fuc fuc,
			@Named("razaoInvalidacao") String razaoInvalidacao) {

		FlowActionResult<Boolean> result = new FlowActionResult<Boolean>(FlowActionResults.FAILED);
		try {
			// A user with FINALIZAR sends the FUC back to EDICAO, while any other user sends it to
			// FINALIZADA. In both cases the validation date is cleared and the reason, which may
			// be null, is stored.
			if (getFichaRules().haveAccaoFinalizar(funcionarioUser, fuc)) {
				fuc.setEstado(EstadoFUC.EDICAO.getId());
			} else {
				fuc.setEstado(EstadoFUC.FINALIZADA.getId());
			}
			fuc.setRazaoInvalidacao(razaoInvalidacao);
			fuc.setDateValidacao(null);
			getFucService().getFucDataSet().update(fuc);
			result.setResult(FlowActionResults.SUCCESS);
		} catch (Exception e) {
			result.setException(e);
		}
		return result;
	}

	/**
	 * Replaces the uploaded PDF of a FUC created from an upload.
	 */
	@FlowAction(name = "modificarFUCUploadExterno", description = "Substitui o ficheiro externo de uma FUC.", conditionRule = "netpa.FUC.ficha.canModificarFUCUploadExterno")
	public FlowActionResult<Fuc> modificarFUCUploadExterno(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("fucId") Long fucId,
			@Named("documento") DocumentRepositoryEntry documento) {

		FlowActionResult<Fuc> result = new FlowActionResult<Fuc>(FlowActionResults.FAILED);
		try {
			// If no FUC has this id, the null FUC leads to an exception that is reported as
			// FAILED.
			Fuc fuc = getFichaRules().getFUC(fucId);

			Long oldIdDocumento = fuc.getIdDocumento();

			// The new document and the updated FUC are stored before the old document is deleted,
			// so the FUC always points to an existing file.
			documento = getDocumentRepositoryManager().addDocument(documento);

			fuc.setEstado(EstadoFUC.PUBLICADA.getId());
			fuc.setAlteracoes("N");
			fuc.setIdDocumento(documento.getId());
			fuc = getFucService().getFucDataSet().update(fuc);

			if (oldIdDocumento != null) {
				getDocumentRepositoryManager().deleteDocument(oldIdDocumento);
			}

			result.setResult(FlowActionResults.SUCCESS);
			result.setValue(fuc);
		} catch (Exception e) {
			result.setException(e);
		}

		return result;
	}

	/**
	 * Publishes the FUC: generates and stores its three PDFs. Failures of the generation propagate.
	 */
	@FlowAction(name = "publicarFUCObj", description = "Publicação da FUC gerando os documentos PDF com base no modelo.", conditionRule = "netpa.FUC.ficha.canPublicarObj")
	public FlowActionResult<Boolean> publicarFUC(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("fuc") Fuc fuc,
			@Named("stageInstance") IStageInstance stageInstance) throws Exception {

		// No try block here: failures in rendering, storing or updating propagate to the caller,
		// and through validarFUC and finalizarFUC when publication is reached by chaining.
		FlowActionResult<Boolean> result = new FlowActionResult<Boolean>(FlowActionResults.FAILED);

		fuc = createPDFs(funcionarioUser, fuc, stageInstance);
		fuc.setEstado(EstadoFUC.PUBLICADA.getId());
		fuc.setAlteracoes("N");
		getFucService().getFucDataSet().update(fuc);

		result.setResult(FlowActionResults.SUCCESS);
		result.setValue(true);

		return result;
	}

	/**
	 * Deletes the FUC with its areas, report instance and documents.
	 */
	@FlowAction(name = "removerFucObj", description = "Elimina uma FUC", conditionRule = "netpa.FUC.ficha.canRemoverFUCObj")
	public FlowActionResult<Boolean> removerFucObj(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("fuc") Fuc fuc) {

		FlowActionResult<Boolean> result = new FlowActionResult<Boolean>(FlowActionResults.FAILED);

		// Same transaction pattern as createFUC: it joins an active transaction and otherwise
		// begins its own.
		Session session = getFucService().getFucDataSet().getSession();
		boolean wasActive = session.getTransaction() != null && session.getTransaction().isActive();
		if (!wasActive) {
			session.beginTransaction();
		}
		try {
			// The FUC's stored areas are deleted before the FUC row itself, inside the
			// transaction.
			Query<AreasFuc> query = getFucService().getAreasFucDataSet().query();
			query.equals(AreasFuc.FK().fuc().ID(), fuc.getId().toString());
			for (AreasFuc area : query.asList()) {
				getFucService().getAreasFucDataSet().delete(area.getId().toString());
			}

			getFucService().getFucDataSet().delete(fuc.getId().toString());

			if (!wasActive) {
				session.getTransaction().commit();
			}

			// The report instance and the documents are removed only after the commit. Because the
			// rollback below acts only while the transaction is active, a failure at this point is
			// reported as FAILED but nothing is undone.
			if (fuc.getReportInstanceId() != null) {
				ReportTemplateManager.getInstance().deleteReportInstance(fuc.getReportInstanceId());
			}
			deleteDocuments(fuc);

			result.setResult(FlowActionResults.SUCCESS);
			result.setValue(true);
		} catch (Exception e) {
			if (!wasActive && session.getTransaction() != null && session.getTransaction().isActive()) {
				session.getTransaction().rollback();
			}
			result.setException(e);
		}
		return result;
	}

	/**
	 * Deletes the PDFs of a published FUC. The new state depends on the user: finalise and validate
	 * gives EDICAO, validate only gives FINALIZADA, anything else VALIDA.
	 */
	@FlowAction(name = "removerPublicacaoFUCObj", description = "Remove a publicação da FUC", conditionRule = "netpa.FUC.ficha.canRemoverPublicacaoFUCObj")
	public FlowActionResult<Boolean> removerPublicacaoFUC(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("fuc") Fuc fuc)
			throws Exception {

		FlowActionResult<Boolean> result = new FlowActionResult<Boolean>(FlowActionResults.FAILED);

		// The documents are deleted first, and their ids are cleared on the FUC below.
		deleteDocuments(fuc);

		// The new state depends on the user's actions. With FINALIZAR and VALIDAR the FUC returns
		// to EDICAO; with VALIDAR only it goes to FINALIZADA; with neither it goes to VALIDA, from
		// which canPublicar can allow publishing again.
		if (getFichaRules().haveAccaoFinalizar(funcionarioUser, fuc) && getFichaRules().haveAccaoValidar(funcionarioUser, fuc)) {
			fuc.setEstado(EstadoFUC.EDICAO.getId());
		} else if (getFichaRules().haveAccaoValidar(funcionarioUser, fuc)) {
			fuc.setEstado(EstadoFUC.FINALIZADA.getId());
		} else {
			fuc.setEstado(EstadoFUC.VALIDA.getId());
		}
		fuc.setAlteracoes("N");
		fuc.setDateValidacao(null);
		fuc.setIdDocumento(null);
		fuc.setIdDocumentoPrivado(null);
		fuc.setIdDocumentoSemiprivado(null);
		getFucService().getFucDataSet().update(fuc);

		result.setResult(FlowActionResults.SUCCESS);
		return result;
	}

	/**
	 * Validates the FUC (state VALIDA) and chains into publication when the user may publish.
	 */
	@FlowAction(name = "validarFUCObj", description = "Colocar a FUC no estado de 'Validada'", conditionRule = "netpa.FUC.ficha.canValidarFUCObj")
	public FlowActionResult<Boolean> validarFUC(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("fuc") Fuc fuc,
			@Named("stageInstance") IStageInstance stageInstance) throws Exception {
		// Same as the four-argument form with publicar true.
		return validarFUC(funcionarioUser, fuc, stageInstance, true);
	}

	/**
	 * Validates the FUC (state VALIDA); with publicar, chains into publication when the user may
	 * publish.
	 */
	@FlowAction(name = "validarFUCObj", description = "Colocar a FUC no estado de 'Validada'", conditionRule = "netpa.FUC.ficha.canValidarFUCObj")
	public FlowActionResult<Boolean> validarFUC(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("fuc") Fuc fuc,
			@Named("stageInstance") IStageInstance stageInstance, @Named("publicar") boolean publicar) throws Exception {

		FlowActionResult<Boolean> result;

		// Sets VALIDA, clears the invalidation reason and stamps the validation date with the
		// current time, then stores the FUC before deciding whether to publish.
		fuc.setEstado(EstadoFUC.VALIDA.getId());
		fuc.setAlteracoes("N");
		fuc.setRazaoInvalidacao(null);
		fuc.setDateValidacao(new Date());
		fuc = getFucService().getFucDataSet().update(fuc);

		// Only the user's PUBLICAR action is checked, not canPublicar. When it holds, publicarFUC
		// generates and stores the three PDFs.
		if (publicar && getFichaRules().haveAccaoPublicar(funcionarioUser, fuc)) {
			result = publicarFUC(funcionarioUser, fuc, stageInstance);
		} else {
			result = new FlowActionResult<Boolean>(FlowActionResults.SUCCESS);
			result.setValue(true);
		}

		return result;
	}
}
