/*
 * Decides, for a user and an RUC record, which workflow actions are allowed (create, edit,
 * finalize, validate, invalidate, publish, improvement-plan steps, uploads, viewing), and also
 * loads RUCs, builds their PDFs and merges them with the matching FUC. Almost every check combines
 * the RUC's estado and classification fields with the list of action ids that
 * GestaoAcessosRules.getAccoes returns for the RUC's school year, discipline, course and period.
 * Some transitions add survey gates that ask the ComQuest API whether the required surveys are
 * answered. Notification maps and the union flag are cached in static fields shared by all
 * instances. Access rules and configuration rules are created lazily per instance from the
 * injected SIGES directory.
 */
package pt.bratevex.siges.entities.ruc.rules;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pt.bratevex.comquest.business.implementations.siges.ComQuestSIGESAPI;
import pt.bratevex.comquest.business.rules.PendingSurveyStatus;
import pt.bratevex.dif.dem.interfaces.IStageInstance;
import pt.bratevex.dif.dem.managers.impl.model.data.ReportInstanceArea;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.dataset.JoinType;
import pt.bratevex.dif.model.dataset.Query;
import pt.bratevex.dif.model.dataset.SortMode;
import pt.bratevex.dif.reporting.engine.ReportGenerationConfig;
import pt.bratevex.dif.reporting.engine.ReportTemplateManager;
import pt.bratevex.dif.reporting.engine.types.ReportOutputFormat;
import pt.bratevex.dif.rules.IRulesManager;
import pt.bratevex.dif.rules.annotations.ContextParameter;
import pt.bratevex.dif.rules.annotations.RuleEvaluation;
import pt.bratevex.dif.rules.annotations.RuleExecution;
import pt.bratevex.dif.rules.annotations.RuleGroup;
import pt.bratevex.dif.rules.exceptions.MissingContextException;
import pt.bratevex.dif.rules.exceptions.rules.RuleGroupException;
import pt.bratevex.dif.rules.objects.rules.AbstractRuleGroup;
import pt.bratevex.dif.rules.objects.rules.RuleResult;
import pt.bratevex.dif.utils.extensions.cms.exception.ContentManagerException;
import pt.bratevex.dif.utils.extensions.document.DocumentRepositoryEntry;
import pt.bratevex.dif.utils.extensions.document.DocumentRepositoryException;
import pt.bratevex.siges.entities.config.NetpaComQuestIntegrationConfiguration;
import pt.bratevex.siges.model.IRUCServiceDirectory;
import pt.bratevex.siges.model.ISIGESDirectory;
import pt.bratevex.siges.model.data.fuc.Fuc;
import pt.bratevex.siges.model.data.ruc.ConfiguracaoRuc;
import pt.bratevex.siges.model.data.ruc.NotificacaoRuc;
import pt.bratevex.siges.model.data.ruc.Ruc;
import pt.bratevex.siges.model.data.ruc.SurveysConfiguracao;
import pt.bratevex.siges.model.data.web_csd.AccoesPerfis;
import pt.bratevex.siges.model.rules.csd.AcessosAplicationId;
import pt.bratevex.siges.model.rules.csd.GestaoAcessosRules;
import pt.bratevex.siges.model.rules.fuc.FichaRules;
import pt.bratevex.siges.model.rules.fuc.config.FUCConfiguration;
import pt.bratevex.siges.model.rules.ruc.AccoesRUC;
import pt.bratevex.siges.model.rules.ruc.EstadoRUC;
import pt.bratevex.siges.model.rules.ruc.SituacaoRUC;
import pt.bratevex.siges.model.rules.ruc.config.RUCConfiguration;
import pt.bratevex.siges.model.rules.ruc.locker.RUCLockerData;
import pt.bratevex.siges.model.rules.ruc.locker.RUCLockerPool;
import pt.bratevex.siges.users.IFuncionarioUser;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.config.ConfigurationException;
import pt.bratevex.utils.inspection.Named;

/**
 * Rule group registered as "relatorio" under the "NETPA.RUC" parent; it is abstract, so callers
 * obtain a usable instance through getInstance, which asks the rules manager to build it. Boolean
 * rule evaluations catch every exception, print it and answer false. The RuleResult executions
 * report failures as an exception whose message is a short code such as STATUS_INVALIDO or
 * INQUERITOS_PENDENTES.
 */
@RuleGroup(name = "relatorio", parentGroup = "NETPA.RUC")
abstract public class RelatorioRules extends AbstractRuleGroup {
	
	/**
	 * Cached answer of getMostrarTodasRUCsExistentes; null means not yet computed. It is static,
	 * so the first computed value is shared by every instance for the life of the class.
	 */
	private static Boolean fazerUnionRUCs = null;
	
	/**
	 * Notification rows keyed by their estado value, shared by all instances; null means the next
	 * getAllNotificacoesEstados call reloads them from the data set. It is volatile, so a thread
	 * that reads the reference sees a map that was filled completely before it was assigned.
	 */
	private static volatile Map<String, NotificacaoRuc> notificacoesEstado = null;
	
	/**
	 * Same cache as notificacoesEstado, but keyed by the situacao column; it is reloaded the same
	 * way after invalidateCache.
	 */
	private static volatile Map<String, NotificacaoRuc> notificacoesSituacao = null;
	
	/**
	 * Resolved once from the IoC registry when the class loads and used by getInstance to create
	 * rule group instances.
	 */
	private static IRulesManager 		ruleManager 			= (IRulesManager) DIFIoCRegistry.getRegistry().getImplementation(IRulesManager.class);
	
	/**
	 * Injected directory through which every data set used here is reached (RUC, web CSD); the
	 * data lookups and the lazily built helper rules all dereference it.
	 */
	@ContextParameter
	ISIGESDirectory						sigesDirectory;
	/**
	 * Created on first use by getConfiguracaoRules and then reused by this instance; the survey
	 * checks obtain their survey configuration lists through it.
	 */
	private ConfiguracaoRucRules 		configuracaoRucRules;
	/**
	 * Created on first use by getGestaoAcessosRules; every permission check asks it for the user's
	 * action ids.
	 */
	private GestaoAcessosRules			gestaoAcessosRules;
	
	/**
	 * Builds the parameter map with the single key "sigesdirectory" and lets the rules manager
	 * return the instance, which is cast to this abstract type.
	 */
	public static RelatorioRules getInstance(ISIGESDirectory siges) throws MissingContextException, RuleGroupException {
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("sigesdirectory", siges);
		return (RelatorioRules) ruleManager.getRuleGroupInstance(RelatorioRules.class, parameters);
	}
	
	/**
	 * Drops both notification maps, so the next read of each queries the data set again; the
	 * cached union flag of getMostrarTodasRUCsExistentes is not reset here.
	 */
	public static void invalidateCache() {
		notificacoesEstado = null;
		notificacoesSituacao = null;
	}
	
	/**
	 * Concatenates two PDFs into a new one: all RUC pages first, then all pages read from the FUC
	 * repository entry. Each source page is imported and drawn at the origin of a fresh page. For
	 * example, a 2-page RUC and a 3-page FUC give 5 pages: RUC pages 1–2, then FUC pages 3–5.
	 */
	public static ByteArrayOutputStream mergeFUCWithRUC(byte[] ruc, DocumentRepositoryEntry docFUC) throws FileNotFoundException, IOException, DocumentException, DocumentRepositoryException {
		byte[] fuc = docFUC.getBytes();
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		List<byte[]> list = new ArrayList<byte[]>();
		list.add(ruc);
		list.add(fuc);
		// A Document built without arguments uses the library's default page size for every output
		// page, whatever the size of the imported pages.
		Document document = new Document();
		PdfWriter writer = PdfWriter.getInstance(document, outputStream);
		document.open();
		PdfContentByte cb = writer.getDirectContent();

		// The list order fixes the page order of the result, so the RUC bytes are added before the
		// FUC bytes.
		for (byte[] in : list) {
		    PdfReader reader = new PdfReader(in);
		    // PdfReader numbers pages from 1, so the loop runs from 1 to getNumberOfPages
		    // inclusive.
		    for (int i = 1; i <= reader.getNumberOfPages(); i++) {
		        // A new page is started before each import, so every source page lands on its own
		        // output page.
		        document.newPage();
		        //import the page from source pdf
		        PdfImportedPage page = writer.getImportedPage(reader, i);
		        //add the page to the destination pdf
		        cb.addTemplate(page, 0.0F, 0.0F);
		    }
		}
		outputStream.flush();
		// Closing the document writes the rest of the PDF into the stream; the bytes are only a
		// complete PDF after this call.
		document.close();
		// Closing a ByteArrayOutputStream does not discard its buffer, so the caller can still
		// read the merged bytes from the returned stream.
		outputStream.close();
		return outputStream;
	}

	/**
	 * Allowed only while the automatic UC classification is "A" and the user holds the CRIAR
	 * action for this RUC's context; canClassificarRUC requires the opposite on that field.
	 */
	@RuleEvaluation(
		name = "canActualizarClassificacaoUC",
		description = "Verifica se para uma RUC é possivel actualizar a classificacao da UC")
	public boolean canActualizarClassificacaoUC(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("ruc") Ruc ruc) {
		boolean result = false;
		try {
			// The getAccoes arguments repeat across this class: school year, discipline, user, the
			// RUC application id, the course code or null when the RUC has no course, the period
			// code and the configured mode for combining functions across profiles. The && chain
			// only queries access data after the cheaper field tests pass.
			result =  "A".equals(ruc.getClassificacaoUcAuto()) && getGestaoAcessosRules().getAccoes(
					ruc.getTableLectivo().getCodeLectivo(), ruc.getTableDiscip().getCodeDiscip(), funcionarioUser, AcessosAplicationId.RUC.getId(),
					ruc.getCursos() != null ? ruc.getCursos().getCodeCurso() : null,
					ruc.getTablePeriodos().getCodePeriodo(),
					RUCConfiguration.getInstance().getModoFuncoesEntreVariosPerfis()).contains(AccoesRUC.CRIAR.getId());
		} catch (Exception e) {
			// Any failure, for example a null tableLectivo, tableDiscip or tablePeriodos
			// reference, is printed and leaves the answer false.
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Approving requires the RUC to be in EDICAO or EM_VALIDACAO, its classification state to be
	 * "P" (case-insensitive), an improvement-plan area to exist, and the CLASSIFICAR_UC action.
	 * canRejeitarPlanoMelhoria also accepts "P"; canReabrirPlanoMelhoria needs "A".
	 */
	@RuleEvaluation(
		name = "canAprovarPlanoMelhoria",
		description = "Verifica se o utilizador tem permissões para Aprovar Plano Melhoria uma RUC.")
	public boolean canAprovarPlanoMelhoria(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("ruc") Ruc ruc) {
		boolean result = false;
		try {
			result = (EstadoRUC.EDICAO.getId().equals(ruc.getEstado()) || EstadoRUC.EM_VALIDACAO.getId().equals(ruc.getEstado())) && "P".equalsIgnoreCase(ruc.getEstadoClassificacaoUc()) && ruc.getPlanoMelhoriaAreaId() != null && getGestaoAcessosRules().getAccoes(
					ruc.getTableLectivo().getCodeLectivo(), ruc.getTableDiscip().getCodeDiscip(), funcionarioUser, AcessosAplicationId.RUC.getId(),
					ruc.getCursos() != null ? ruc.getCursos().getCodeCurso() : null,
					ruc.getTablePeriodos().getCodePeriodo(),
					RUCConfiguration.getInstance().getModoFuncoesEntreVariosPerfis()).contains(AccoesRUC.CLASSIFICAR_UC.getId());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Loads the RUC by id and delegates to the object version; a failed load answers false.
	 */
	@RuleEvaluation(
		name = "canAtualizarConteudoDinamico",
		description = "Verifica se é possivel atualizar os conteudos de um RUC publicado.")
	public boolean canAtualizarConteudoDinamico(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("rucID") Long rucID) {
		boolean result = false;
		try {
			Ruc ruc = getRUC(rucID);
			result = canAtualizarConteudoDinamico(funcionarioUser, ruc);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Only a PUBLICADA RUC whose user holds ATUALIZAR_CONTEUDO_DINAMICO qualifies.
	 */
	@RuleEvaluation(
		name = "canAtualizarConteudoDinamicoObj",
		description = "Verifica se é possivel atualizar os conteudos de um RUC publicado.")
	public boolean canAtualizarConteudoDinamico(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("ruc") Ruc ruc) {
		boolean result = false;
		try {
			// Unlike the other checks, a missing period is passed on as null instead of failing,
			// and null is sent for the multi-profile mode instead of the configured value.
			result = EstadoRUC.PUBLICADA.getId().equals(ruc.getEstado()) && getGestaoAcessosRules().getAccoes(
					ruc.getTableLectivo().getCodeLectivo(), ruc.getTableDiscip().getCodeDiscip(), funcionarioUser, AcessosAplicationId.RUC.getId(),
					ruc.getCursos() != null ? ruc.getCursos().getCodeCurso() : null,
					ruc.getTablePeriodos() != null ? ruc.getTablePeriodos().getCodePeriodo() : null,
					null)
					.contains(AccoesRUC.ATUALIZAR_CONTEUDO_DINAMICO.getId());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Same state test as canEditarRUC (EDICAO or EM_VALIDACAO), but it needs the
	 * EDITAR_PLANO_MELHORIA action instead of GRAVAR_AREA.
	 */
	@RuleEvaluation(
		name = "canAvaliarPlanoMelhoria",
		description = "Verifica se o utilizador tem permissões para Editar Plano Melhoria de uma RUC.")
	public boolean canAvaliarPlanoMelhoria(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("ruc") Ruc ruc) {
		boolean result = false;
		try {
			result = (EstadoRUC.EDICAO.getId().equals(ruc.getEstado()) || EstadoRUC.EM_VALIDACAO.getId().equals(ruc.getEstado())) && 
				 getGestaoAcessosRules().getAccoes(
						ruc.getTableLectivo().getCodeLectivo(), ruc.getTableDiscip().getCodeDiscip(), funcionarioUser, AcessosAplicationId.RUC.getId(),
						ruc.getCursos() != null ? ruc.getCursos().getCodeCurso() : null,
						ruc.getTablePeriodos().getCodePeriodo(),
						RUCConfiguration.getInstance().getModoFuncoesEntreVariosPerfis()).contains(AccoesRUC.EDITAR_PLANO_MELHORIA.getId());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Classifying needs the RUC in EDICAO, no classification state yet, an automatic
	 * classification other than "A", and the CLASSIFICAR_UC action.
	 */
	@RuleEvaluation(
			name = "canClassificar",
			description = "Verifica se o utilizador tem permissões para Classificar uma RUC.")
	public boolean canClassificarRUC(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("ruc") Ruc ruc) {
		boolean result = false;
		try {
			// For example, an RUC in EDICAO with estadoClassificacaoUc null and
			// classificacaoUcAuto null passes the field tests; with classificacaoUcAuto "A" it
			// fails before getAccoes is called. The "A" test is case-sensitive here.
			result = EstadoRUC.EDICAO.getId().equals(ruc.getEstado()) && ruc.getEstadoClassificacaoUc() == null && !"A".equals(ruc.getClassificacaoUcAuto()) && getGestaoAcessosRules().getAccoes(
					ruc.getTableLectivo().getCodeLectivo(), ruc.getTableDiscip().getCodeDiscip(), funcionarioUser, AcessosAplicationId.RUC.getId(),
							ruc.getCursos() != null ? ruc.getCursos().getCodeCurso() : null,
							ruc.getTablePeriodos().getCodePeriodo(),
							RUCConfiguration.getInstance().getModoFuncoesEntreVariosPerfis()).contains(AccoesRUC.CLASSIFICAR_UC.getId());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Works from raw context codes because no RUC exists yet; the answer depends only on the CRIAR
	 * action being present for that context.
	 */
	@RuleEvaluation(
		name = "canCriarRUC",
		description = "Verifica se é possivel criar uma RUC.")
	public boolean canCriarRUC(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("codeLectivo") String codeLectivo, @Named("codeDiscip") Long codeDiscip, @Named("codePeriodo") String codePeriodo, @Named("codeCurso") Long codeCurso) {
		boolean result = false;
		try {
			result = getGestaoAcessosRules().getAccoes(
					codeLectivo, codeDiscip, funcionarioUser, AcessosAplicationId.RUC.getId(), codeCurso,
					codePeriodo,
					RUCConfiguration.getInstance()
							.getModoFuncoesEntreVariosPerfis()).contains(AccoesRUC.CRIAR.getId());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Three gates in order: the global permiteCarregarRUCExternas option, the chosen model's
	 * permiteUpload flag equal to "S", and the UPLOAD_FICHEIRO_EXTERNO action. Each later gate
	 * runs only if the earlier ones passed.
	 */
	@RuleEvaluation(
		name = "canCriarRUCUploadExterno",
		description = "Verifica se para uma RUC é possivel o carregamento de um ficheiro externo. Só é possivel se o parâmetro de aplicação \"permiteCarregarRUCExternas\" estiver activo e se para o modelo a utilizar tambem permita o carregamento.")
	public boolean canCriarRUCUploadExterno(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("codeLectivo") String codeLectivo, @Named("codeDiscip") Long codeDiscip, @Named("codeInstituic") Long codeInstituic, @Named("codePeriodo") String codePeriodo, @Named("modeloId") Long modeloId, @Named("codeCurso") Long codeCurso ) throws ConfigurationException {
		// Read outside the try block, so a ConfigurationException from this first read reaches the
		// caller instead of becoming false.
		boolean result = RUCConfiguration.getInstance().getPermiteCarregarRUCExternas();
		try {
			if (result) {
				// A model id with no configuration row gives null, which makes the result false.
				ConfiguracaoRuc configuracao = (ConfiguracaoRuc) sigesDirectory.getRUC().getConfiguracaoRucDataSet().get(modeloId);
				result = configuracao != null && "S".equals(configuracao.getPermiteUpload());
			}	
			if (result) {
				result = getGestaoAcessosRules().getAccoes(
						codeLectivo,
						codeDiscip,
						funcionarioUser,
						AcessosAplicationId.RUC.getId(),
						codeCurso,
						codePeriodo,
						RUCConfiguration.getInstance().getModoFuncoesEntreVariosPerfis())
						.contains(AccoesRUC.UPLOAD_FICHEIRO_EXTERNO.getId());
			}
		} catch (Exception e) {
			// Set explicitly because result may already be true from the configuration read when
			// the exception occurs.
			result = false;
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Editing the improvement plan needs EDICAO or EM_VALIDACAO, a classification state that is
	 * null or the PROPOSTO situacao, a classificacaoUc of "N", and the EDITAR_PLANO_MELHORIA
	 * action.
	 */
	@RuleEvaluation(
		name = "canEditarPlanoMelhoria",
		description = "Verifica se o utilizador tem permissões para Editar Plano Melhoria de uma RUC.")
	public boolean canEditarPlanoMelhoria(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("ruc") Ruc ruc) {
		boolean result = false;
		try {
			// The "N" comparison here is case-sensitive and looks only at the manual
			// classification, not the automatic one.
			result = (EstadoRUC.EDICAO.getId().equals(ruc.getEstado()) || EstadoRUC.EM_VALIDACAO.getId().equals(ruc.getEstado())) && (ruc.getEstadoClassificacaoUc() == null || SituacaoRUC.PROPOSTO.toString().equals(ruc.getEstadoClassificacaoUc())) && "N".equals(ruc.getClassificacaoUc()) && getGestaoAcessosRules().getAccoes(
					ruc.getTableLectivo().getCodeLectivo(), ruc.getTableDiscip().getCodeDiscip(), funcionarioUser, AcessosAplicationId.RUC.getId(),
					ruc.getCursos() != null ? ruc.getCursos().getCodeCurso() : null,
					ruc.getTablePeriodos().getCodePeriodo(),
					RUCConfiguration.getInstance().getModoFuncoesEntreVariosPerfis()).contains(AccoesRUC.EDITAR_PLANO_MELHORIA.getId());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Editing areas is allowed in EDICAO or EM_VALIDACAO for a user holding GRAVAR_AREA.
	 */
	@RuleEvaluation(
		name = "canEditarRUC",
		description = "Verifica se é possivel editar uma RUC.")
	public boolean canEditarRUC(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("ruc") Ruc ruc) {
		boolean result = false;
		try {
			result = (EstadoRUC.EDICAO.getId().equals(ruc.getEstado()) || EstadoRUC.EM_VALIDACAO.getId().equals(ruc.getEstado())) && 
				 getGestaoAcessosRules().getAccoes(
						ruc.getTableLectivo().getCodeLectivo(), ruc.getTableDiscip().getCodeDiscip(), funcionarioUser, AcessosAplicationId.RUC.getId(),
						ruc.getCursos() != null ? ruc.getCursos().getCodeCurso() : null,
						ruc.getTablePeriodos().getCodePeriodo(),
						RUCConfiguration.getInstance().getModoFuncoesEntreVariosPerfis()).contains(AccoesRUC.GRAVAR_AREA.getId());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;

	}
	
	/**
	 * Runs the finalization gates in order and stops at the first failure: the RUC must be in
	 * EDICAO, the surveys flagged for finalization must be complete, the classification must not
	 * still await data or lack an improvement plan, all mandatory report areas must be filled, and
	 * the user needs FINALIZAR. The result string carries the titles of any unfilled areas.
	 */
	@RuleExecution(
		name= "canFinalizarObj",
		description = "Verifica se uma RUC pode ser finalizada e colocada no estado 'Em Validação'.")
	public RuleResult<String> canFinalizar(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("ruc") Ruc ruc) {
		// Starts as success so each gate below only runs while every earlier one passed.
		RuleResult<String> result = new RuleResult<String>(true);
		String mandatoryAreas = "";
		try {
			
			// A wrong state sets success false without setting an exception, unlike the later
			// gates.
			result.setSuccess(EstadoRUC.EDICAO.getId().equals(ruc.getEstado()));
			if (result.isSuccess() && !hasSurveysPermiteFinalizacao(funcionarioUser, ruc)) {
				result.setSuccess(false);
				result.setException(new Exception("INQUERITOS_PENDENTES"));
			}
			if (result.isSuccess()) {
				
				// An automatic classification of "A" (any case) always stops finalization with
				// AGUARDA_DADOS.
				if ("A".equalsIgnoreCase(ruc.getClassificacaoUcAuto())) {
					result.setSuccess(false);
					result.setException(new Exception("AGUARDA_DADOS"));
				} else {
			
					// Passes when neither classification is "N", or when the plan state is "P" or
					// "A". Example: classificacaoUc "N" with estadoClassificacaoUc "P" passes; the
					// same with estadoClassificacaoUc null fails with PLANO_MELHORIA_POR_PROPOR.
					result.setSuccess(
							( (!"N".equalsIgnoreCase(ruc.getClassificacaoUc()) &&  !"N".equalsIgnoreCase(ruc.getClassificacaoUcAuto())) )
							|| "P".equalsIgnoreCase(ruc.getEstadoClassificacaoUc())
							|| "A".equalsIgnoreCase(ruc.getEstadoClassificacaoUc()));
					if (!result.isSuccess()) {
						result.setException(new Exception("PLANO_MELHORIA_POR_PROPOR"));
					}
				}
			}
			if (result.isSuccess()) {
				// The template manager returns the mandatory areas still empty for this report
				// instance; an empty list means all are filled. Each title is appended with a
				// trailing comma.
				List<ReportInstanceArea> areasNotFilled = ReportTemplateManager.getInstance().isMandatoryAreasFilled(ruc.getReportInstanceId());
				result.setSuccess(areasNotFilled.isEmpty());
				for (ReportInstanceArea area : areasNotFilled) {
					mandatoryAreas += area.getTitle() + ",";
				}
			}
			
			if (result.isSuccess()) {
				// A missing FINALIZAR action sets success false without attaching an exception.
				result.setSuccess(getGestaoAcessosRules().getAccoes(
						ruc.getTableLectivo().getCodeLectivo(), ruc.getTableDiscip().getCodeDiscip(), funcionarioUser, AcessosAplicationId.RUC.getId(),
						ruc.getCursos() != null ? ruc.getCursos().getCodeCurso() : null,
						ruc.getTablePeriodos().getCodePeriodo(),
						RUCConfiguration.getInstance().getModoFuncoesEntreVariosPerfis()).contains(AccoesRUC.FINALIZAR.getId()));
			}
			
		} catch (DataSetException e) {
			// All three catch branches store the caught exception and fail the result.
			result.setException(e);
			result.setSuccess(false);
		} catch (ContentManagerException e) {
			result.setException(e);
			result.setSuccess(false);
		} catch (Exception e) {
			result.setException(e);
			result.setSuccess(false);
		}
		
		// Runs after the try block, so unfilled areas override any earlier outcome. Example:
		// titles "A1" and "B2" collect as "A1,B2,", the last comma is cut, and "A1,B2" becomes
		// both the result value and the exception message.
		if(!"".equals(mandatoryAreas)) {
			result.setSuccess(false);
			mandatoryAreas = mandatoryAreas.substring(0, mandatoryAreas.length()-1);
			result.setResult(mandatoryAreas);
			result.setException(new Exception(mandatoryAreas));
		}
		
		return result;
	}
	
	/**
	 * Checks the lock pool entry for the given year, institution, discipline, course, plan, branch
	 * and duration; there is no try block, so failures reach the caller.
	 */
	@RuleEvaluation(
		name = "canInvalidarLockRuc",
		description = "Verifica se o docente que esta a invalidar o lock da ruc é o mesmo que o fez.")
	public boolean canInvalidarLockRuc(@Named("codeLectivo") String codeLectivo, @Named("codeInstituicao") Long codeInstituicao, @Named("codeDisciplina") Long codeDisciplina, @Named("codeDocente") Long codeDocente, @Named("codeCurso") Long codeCurso, @Named("codePlano") Long codePlano, @Named("codeRamo") Long codeRamo, @Named("codeDuracao") String codeDuracao) {

		RUCLockerData lockerData = RUCLockerPool.getLockerData(codeLectivo, codeInstituicao, codeDisciplina, codeCurso, 
				  codePlano, codeRamo, codeDuracao);
		// No lock for those keys answers false; otherwise the lock's employee code must equal
		// codeDocente.
		boolean result = lockerData != null && lockerData.getCodeFuncionario().equals(codeDocente);
		return result;
	}
	
	/**
	 * Loads the RUC by id and reduces the object version's RuleResult to its success flag; a
	 * failed load answers false.
	 */
	@RuleEvaluation(
		name = "canInvalidarRUC",
		description = "Verifica se é possivel invalidar uma RUC.")
	public boolean canInvalidarRUC(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("rucID") Long rucID) {
		boolean result = false;
		try {
			Ruc ruc = getRUC(rucID);
			result = canInvalidarRUC(funcionarioUser, ruc).isSuccess();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Invalidation needs the RUC in EM_VALIDACAO or VALIDA and any one of VALIDAR, FINALIZAR or
	 * PUBLICAR, then the surveys flagged for validation must be complete.
	 */
	@RuleExecution(
		name= "canInvalidarRUCObj",
		description = "Verifica se é possivel invalidar uma RUC.")
	public RuleResult<String> canInvalidarRUC(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("ruc") Ruc ruc) {
		RuleResult<String> result = new RuleResult<String>(true);
		try {
			List<String> accoes = getGestaoAcessosRules().getAccoes(
					ruc.getTableLectivo().getCodeLectivo(), ruc.getTableDiscip().getCodeDiscip(), funcionarioUser, AcessosAplicationId.RUC.getId(),
					ruc.getCursos() != null ? ruc.getCursos().getCodeCurso() : null,
					ruc.getTablePeriodos().getCodePeriodo(),
					RUCConfiguration.getInstance().getModoFuncoesEntreVariosPerfis());
			// Example: a VALIDA RUC whose user holds only FINALIZAR passes this step; the same RUC
			// in EDICAO fails with STATUS_INVALIDO.
			result.setSuccess((EstadoRUC.EM_VALIDACAO.getId().equals(ruc.getEstado()) || EstadoRUC.VALIDA.getId().equals(ruc.getEstado())) && (accoes.contains(AccoesRUC.VALIDAR.getId()) || accoes.contains(AccoesRUC.FINALIZAR.getId()) || accoes.contains(AccoesRUC.PUBLICAR.getId())) );
			if(!result.isSuccess()) {
				result.setException(new Exception("STATUS_INVALIDO"));
			}
			if (result.isSuccess() && !hasSurveysPermiteValidacao(funcionarioUser, ruc)) {
				result.setException(new Exception("INQUERITOS_PENDENTES"));
				result.setSuccess(false);
			}
		} catch (Exception e) {
			// A failure here sets success false but leaves no exception code on the result.
			result.setSuccess(false);
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Loads the RUC by id and delegates; errors from the lookup and ConfigurationException from
	 * the delegate are both caught here and answer false.
	 */
	@RuleEvaluation(
		name = "canModificarRUCUploadExterno",
		description = "Verifica se para uma RUC é possivel o carregamento de um ficheiro externo. Só é possivel se o parâmetro de aplicação \"permiteCarregarRUCExternas\" estiver activo e se a RUC existente foi criada com o carregamento externo activo")
	public boolean canModificarRUCUploadExterno(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("rucId") Long rucId) {
		boolean result = false;
		try {
			result = canModificarRUCUploadExterno(funcionarioUser, getRUC(rucId));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Same global option as canCriarRUCUploadExterno, but the upload flag comes from the existing
	 * RUC instead of its model configuration.
	 */
	@RuleEvaluation(
		name = "canModificarRUCUploadExternoObj",
		description = "Verifica se para uma RUC é possivel o carregamento de um ficheiro externo. Só é possivel se o parâmetro de aplicação \"permiteCarregarRUCExternas\" estiver activo e se a RUC existente foi criada com o carregamento externo activo")
	public boolean canModificarRUCUploadExterno(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("ruc") Ruc ruc) throws ConfigurationException {
		// Read outside the try block, so a ConfigurationException from this read propagates to the
		// caller.
		boolean result = RUCConfiguration.getInstance().getPermiteCarregarRUCExternas();
		try {
			if (result) {
				// A null RUC makes the answer false without touching access data.
				result = ruc != null && "S".equals(ruc.getPermiteUpload());
				if (result && ruc != null) {
					result = getGestaoAcessosRules()
							.getAccoes(
									ruc.getTableLectivo().getCodeLectivo(),
									ruc.getTableDiscip().getCodeDiscip(),
									funcionarioUser,
									AcessosAplicationId.RUC.getId(),
									ruc.getCursos() != null ? ruc.getCursos().getCodeCurso() : null,
									ruc.getTablePeriodos().getCodePeriodo(),
									RUCConfiguration.getInstance()
											.getModoFuncoesEntreVariosPerfis())
							.contains(AccoesRUC.UPLOAD_FICHEIRO_EXTERNO
									.getId());
				}
			}
		} catch (Exception e) {
			result = false;
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Proposing a plan needs EDICAO or EM_VALIDACAO, no classification state yet, either
	 * classification equal to "N" (case-sensitive), and the PROPOR_PLANO_MELHORIA action.
	 */
	@RuleEvaluation(
		name = "canProporPlanoMelhoria",
		description = "Verifica se o utilizador tem permissões para Propor Plano Melhoria de uma RUC.")
	public boolean canProporPlanoMelhoria(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("ruc") Ruc ruc) {
		boolean result = false;
		try {
			result = (EstadoRUC.EDICAO.getId().equals(ruc.getEstado()) || EstadoRUC.EM_VALIDACAO.getId().equals(ruc.getEstado())) && ruc.getEstadoClassificacaoUc() == null && ("N".equals(ruc.getClassificacaoUc()) || "N".equals(ruc.getClassificacaoUcAuto())) && getGestaoAcessosRules().getAccoes(
					ruc.getTableLectivo().getCodeLectivo(), ruc.getTableDiscip().getCodeDiscip(), funcionarioUser, AcessosAplicationId.RUC.getId(),
					ruc.getCursos() != null ? ruc.getCursos().getCodeCurso() : null,
					ruc.getTablePeriodos().getCodePeriodo(),
					RUCConfiguration.getInstance().getModoFuncoesEntreVariosPerfis()).contains(AccoesRUC.PROPOR_PLANO_MELHORIA.getId());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Starts from a failed result, so when the RUC lookup throws, the answer is failure with no
	 * exception code.
	 */
	@RuleExecution(
		name = "canPublicar",
		description = "Verifica se uma RUC pode ser publicada.")
	public RuleResult<String> canPublicar(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("rucId") Long rucId) {
		RuleResult<String> result = new RuleResult<String>(false);
		try {
			Ruc ruc = getRUC(rucId);
			result = canPublicar(funcionarioUser, ruc);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Publishing needs the RUC in VALIDA and the PUBLICAR action, otherwise STATUS_INVALIDO; then
	 * the surveys flagged for publication must be complete, otherwise INQUERITOS_PENDENTES.
	 */
	@RuleExecution(
		name = "canPublicarObj",
		description = "Verifica se uma RUC pode ser publicada.")
	public RuleResult<String> canPublicar(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("ruc") Ruc ruc) {
		RuleResult<String> result = new RuleResult<String>(false);
		try {
			// haveAccaoPublicar is only called for a VALIDA RUC because of the && short-circuit.
			result.setSuccess(EstadoRUC.VALIDA.getId().equals(ruc.getEstado())
					&& haveAccaoPublicar(funcionarioUser, ruc));
			if(!result.isSuccess()) {
				result.setException(new Exception("STATUS_INVALIDO"));
			}
			if (result.isSuccess() && !hasSurveysPermitePublicacao(funcionarioUser, ruc)) {
				result.setException(new Exception("INQUERITOS_PENDENTES"));
				result.setSuccess(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Reopening needs EDICAO or EM_VALIDACAO, a plan state of "A" (any case), an improvement-plan
	 * area and the CLASSIFICAR_UC action.
	 */
	@RuleEvaluation(
		name = "canReabrirPlanoMelhoria",
		description = "Verifica se o utilizador tem permissões para Aprovar Plano Melhoria uma RUC.")
	public boolean canReabrirPlanoMelhoria(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("ruc") Ruc ruc) {
		boolean result = false;
		try {
			result = (EstadoRUC.EDICAO.getId().equals(ruc.getEstado()) || EstadoRUC.EM_VALIDACAO.getId().equals(ruc.getEstado())) && 
					 "A".equalsIgnoreCase(ruc.getEstadoClassificacaoUc()) && ruc.getPlanoMelhoriaAreaId() != null && getGestaoAcessosRules().getAccoes(
					ruc.getTableLectivo().getCodeLectivo(), ruc.getTableDiscip().getCodeDiscip(), funcionarioUser, AcessosAplicationId.RUC.getId(),
					ruc.getCursos() != null ? ruc.getCursos().getCodeCurso() : null,
					ruc.getTablePeriodos().getCodePeriodo(),
					RUCConfiguration.getInstance().getModoFuncoesEntreVariosPerfis()).contains(AccoesRUC.CLASSIFICAR_UC.getId());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Rejecting accepts a plan state of either "P" or "A" (any case); the other conditions match
	 * canAprovarPlanoMelhoria.
	 */
	@RuleEvaluation(
		name = "canRejeitarPlanoMelhoria",
		description = "Verifica se o utilizador tem permissões para Aprovar Plano Melhoria uma RUC.")
	public boolean canRejeitarPlanoMelhoria(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("ruc") Ruc ruc) {
		boolean result = false;
		try {
			result = (EstadoRUC.EDICAO.getId().equals(ruc.getEstado()) || EstadoRUC.EM_VALIDACAO.getId().equals(ruc.getEstado())) && 
					("P".equalsIgnoreCase(ruc.getEstadoClassificacaoUc()) || "A".equalsIgnoreCase(ruc.getEstadoClassificacaoUc())) && 
					ruc.getPlanoMelhoriaAreaId() != null && getGestaoAcessosRules().getAccoes(
					ruc.getTableLectivo().getCodeLectivo(), ruc.getTableDiscip().getCodeDiscip(), funcionarioUser, AcessosAplicationId.RUC.getId(),
					ruc.getCursos() != null ? ruc.getCursos().getCodeCurso() : null,
					ruc.getTablePeriodos().getCodePeriodo(),
					RUCConfiguration.getInstance().getModoFuncoesEntreVariosPerfis()).contains(AccoesRUC.CLASSIFICAR_UC.getId());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Loads the RUC by id and delegates; a failed load answers false.
	 */
	@RuleEvaluation(
		name = "canRemoverPublicacaoRUC",
		description = "Verifica se é possivel remover a publicação de uma RUC.")
	public boolean canRemoverPublicacaoRUC(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("rucId") Long rucId) {
		boolean result = false;
		try {
			Ruc ruc = getRUC(rucId);
			result = canRemoverPublicacaoRUC(funcionarioUser, ruc);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Unpublishing needs a PUBLICADA RUC and the PUBLICAR action.
	 */
	@RuleEvaluation(
		name = "canRemoverPublicacaoRUCObj",
		description = "Verifica se é possivel remover a publicação de uma RUC.")
	public boolean canRemoverPublicacaoRUC(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("ruc") Ruc ruc) {
		boolean result = false;
		try {
			result = EstadoRUC.PUBLICADA.getId().equals(ruc.getEstado()) && getGestaoAcessosRules().getAccoes(
					ruc.getTableLectivo().getCodeLectivo(), ruc.getTableDiscip().getCodeDiscip(), funcionarioUser, AcessosAplicationId.RUC.getId(),
					ruc.getCursos() != null ? ruc.getCursos().getCodeCurso() : null,
					ruc.getTablePeriodos().getCodePeriodo(),
					RUCConfiguration.getInstance().getModoFuncoesEntreVariosPerfis()).contains(AccoesRUC.PUBLICAR.getId());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Loads the RUC by id and delegates; a failed load answers false.
	 */
	@RuleEvaluation(
		name = "canRemoverRUC",
		description = "Verifica se é possivel remover uma RUC.")
	public boolean canRemoverRUC(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("rucID") Long rucID) {
		boolean result = false;
		try {
			Ruc ruc = getRUC(rucID);
			result = canRemoverRUC(funcionarioUser, ruc);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * No state test is made: any RUC can be removed by a user holding the ELIMNAR action.
	 */
	@RuleEvaluation(
		name = "canRemoverRUCObj",
		description = "Verifica se é possivel remover uma RUC.")
	public boolean canRemoverRUC(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("ruc") Ruc ruc) {
		boolean result = false;
		try {
			result = getGestaoAcessosRules().getAccoes(
					ruc.getTableLectivo().getCodeLectivo(), ruc.getTableDiscip().getCodeDiscip(), funcionarioUser, AcessosAplicationId.RUC.getId(),
					ruc.getCursos() != null ? ruc.getCursos().getCodeCurso() : null,
					ruc.getTablePeriodos().getCodePeriodo(),
					RUCConfiguration.getInstance().getModoFuncoesEntreVariosPerfis()).contains(AccoesRUC.ELIMNAR.getId());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * The RUC's own permiteUploadDocumentos flag must be "S" before access data is checked for
	 * UPLOAD_DOCUMENTOS.
	 */
	@RuleEvaluation(
		name = "canUploadDocumentos",
		description = "Verifica se pode fazer upload de documentos.")
	public boolean canUploadDocumentos(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("ruc") Ruc ruc) {
		boolean result = false;
		try {
			result = "S".equals(ruc.getPermiteUploadDocumentos());
			if (result) {
				result = getGestaoAcessosRules()
						.getAccoes(
								ruc.getTableLectivo().getCodeLectivo(),
								ruc.getTableDiscip().getCodeDiscip(),
								funcionarioUser,
								AcessosAplicationId.RUC.getId(),
								ruc.getCursos() != null ? ruc.getCursos().getCodeCurso() : null,
								ruc.getTablePeriodos().getCodePeriodo(),
								RUCConfiguration.getInstance()
										.getModoFuncoesEntreVariosPerfis())
						.contains(AccoesRUC.UPLOAD_DOCUMENTOS.getId());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Loads the RUC by id and reduces the object version's RuleResult to its success flag.
	 */
	@RuleEvaluation(
		name = "canValidarRUC",
		description = "Verifica se é possivel validar uma RUC.")
	public boolean canValidarRUC(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("rucID") Long rucID) {
		boolean result = false;
		try {
			Ruc ruc = getRUC(rucID);
			result = canValidarRUC(funcionarioUser, ruc).isSuccess();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Validation needs EM_VALIDACAO and the VALIDAR action, then the surveys flagged for
	 * validation, then an approved improvement plan when either classification is "N".
	 */
	@RuleExecution(
		name = "canValidarRUCObj",
		description = "Verifica se é possivel validar uma RUC.")
	public RuleResult<String> canValidarRUC(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("ruc") Ruc ruc) {
		RuleResult<String> result = new RuleResult<String>(true);
		try {						
			result.setSuccess(EstadoRUC.EM_VALIDACAO.getId().equals(ruc.getEstado()) && haveAccaoValidar(funcionarioUser, ruc));
			if(!result.isSuccess()) {
				result.setException(new Exception("STATUS_INVALIDO"));
			}
			if (result.isSuccess() && !hasSurveysPermiteValidacao(funcionarioUser, ruc)) {
				result.setException(new Exception("INQUERITOS_PENDENTES"));
				result.setSuccess(false);
			}
			if (result.isSuccess()) {
				// && binds tighter than ||, so this reads (neither classification is "N") or (plan
				// state is "A"). Example: classificacaoUc "N" with plan state "P" fails with
				// PLANO_MELHORIA_POR_APROVAR, though the same values pass canFinalizar.
				result.setSuccess(!"N".equalsIgnoreCase(ruc.getClassificacaoUc())
						&& !"N".equalsIgnoreCase(ruc.getClassificacaoUcAuto())
						|| "A".equalsIgnoreCase(ruc
								.getEstadoClassificacaoUc()));
				if (!result.isSuccess()) {
					result.setException(new Exception("PLANO_MELHORIA_POR_APROVAR"));
				}
			}
		} catch (Exception e) {
			result.setSuccess(false);
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Viewing depends on how many action ids the user holds, with a survey fallback.
	 */
	@RuleEvaluation(
		name = "canVisualizarRUCObj",
		description = "Verifica se é possivel visualizar uma RUC.")
	public boolean canVisualizarRUC(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("ruc") Ruc ruc) {
		boolean result = false;
		try {
			List<String> accoes = getGestaoAcessosRules().getAccoes(
					ruc.getTableLectivo().getCodeLectivo(), ruc.getTableDiscip().getCodeDiscip(), funcionarioUser, AcessosAplicationId.RUC.getId(),
					ruc.getCursos() != null ? ruc.getCursos().getCodeCurso() : null,
					ruc.getTablePeriodos().getCodePeriodo(),
					RUCConfiguration.getInstance().getModoFuncoesEntreVariosPerfis());
			// Two or more actions allow viewing; a single action other than CONSULTAR allows it;
			// CONSULTAR alone allows it only for a PUBLICADA RUC. Example: ["CONSULTAR"] on an RUC
			// in EDICAO gives false here, and an empty list always gives false.
			result = accoes.size() > 1 || (accoes.size() == 1 && !accoes.contains(AccoesRUC.CONSULTAR.getId()))
					|| (accoes.size() == 1 && accoes.contains(AccoesRUC.CONSULTAR.getId()) && EstadoRUC.PUBLICADA.getId().equals(ruc.getEstado()));
			if (!result) {
				// Users without enough actions can still view the RUC when ComQuest reports
				// surveys of theirs for it.
				result = userHasSurveys(funcionarioUser, ruc);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	
	/**
	 * Counts profile-action rows that link the employee's code, through profiles, to the given
	 * action of application "RUC"; any match answers true. Unlike getAccoes, no school year,
	 * discipline, course or period narrows the check.
	 */
	private Boolean funcionarioPodeAccao(IFuncionarioUser funcionarioUser, AccoesRUC accao) throws DataSetException, Exception {
		Query<AccoesPerfis> query = sigesDirectory.getWEBCSD().getAccoesPerfisDataSet().query();
		query.addJoin(AccoesPerfis.FK().accoes(), JoinType.NORMAL);
		// The employee code is compared as a string, so getCodeFuncionario must be non-null.
		query.equals(AccoesPerfis.FK().perfis().funcionarios().CODEFUNCIONARIO(), funcionarioUser.getCodeFuncionario().toString());
		query.equals(AccoesPerfis.FK().accoes().APLICACAO(), "RUC");
		query.equals(AccoesPerfis.FK().accoes().ACCAO(), accao.getId());
		return query.count() > 0; 
	}
	
	/**
	 * This and the next four methods each fix one action for funcionarioPodeAccao and pass its
	 * exceptions on.
	 */
	public Boolean funcionarioPodeAtualizar(IFuncionarioUser funcionarioUser) throws Exception {
		return funcionarioPodeAccao(funcionarioUser, AccoesRUC.ATUALIZAR_CONTEUDO_DINAMICO);
	}
	
	public Boolean funcionarioPodeCriar(IFuncionarioUser funcionarioUser) throws DataSetException, Exception {
		return funcionarioPodeAccao(funcionarioUser, AccoesRUC.CRIAR);
	}
	
	public Boolean funcionarioPodeFinalizar(IFuncionarioUser funcionarioUser) throws DataSetException, Exception {
		return funcionarioPodeAccao(funcionarioUser, AccoesRUC.FINALIZAR);
	}
	
	public Boolean funcionarioPodePublicar(IFuncionarioUser funcionarioUser) throws DataSetException, Exception {
		return funcionarioPodeAccao(funcionarioUser, AccoesRUC.PUBLICAR);
	}
	
	public Boolean funcionarioPodeValidar(IFuncionarioUser funcionarioUser) throws DataSetException, Exception {
		return funcionarioPodeAccao(funcionarioUser, AccoesRUC.VALIDAR);
	}
		
	/**
	 * Renders the RUC's report instance as a PDF with language "PT" and private content included;
	 * the watermark text is taken from configuration only when the preview flag is true.
	 */
	public ByteArrayOutputStream gerarModeloRuc(Ruc ruc, Boolean mostrarMarcaAguaPreVisualizacao, IStageInstance stageInstance)
			throws Exception {
		
		ReportGenerationConfig config = new ReportGenerationConfig(ReportOutputFormat.PDF, "PT");
		config.setIncludePrivateContent(true);
		if (mostrarMarcaAguaPreVisualizacao) {
			config.setWatermakerText(RUCConfiguration.getInstance().getTextoMarcaAgua());
		}
		config.setSizeLimitForPrivateContent(null);
		ByteArrayOutputStream outStream = ReportTemplateManager.getInstance().generate(ruc.getReportInstanceId(), config, stageInstance);

		return outStream;
	}
	
	/**
	 * Returns the cached map when present; otherwise reads every notification row, keeps those
	 * with a non-blank estado and publishes the filled map.
	 */
	public Map<String, NotificacaoRuc> getAllNotificacoesEstados() throws DataSetException {
		Map<String, NotificacaoRuc> result = notificacoesEstado;
		if (result == null) {
			result = new HashMap<String, NotificacaoRuc>();
			for (NotificacaoRuc notificacaoEstado : sigesDirectory.getRUC().getNotificacaoRucDataSet().query().asList()) {
				// If two rows share an estado, the one later in the query list replaces the
				// earlier one in the map.
				if (StringUtils.isNotBlank(notificacaoEstado.getEstado())) {
					result.put(notificacaoEstado.getEstado(), notificacaoEstado);
				}
			}
			// The field is assigned only after the map is filled, so readers never see a
			// half-built map.
			notificacoesEstado = result;
		}
			
		return result;
	}
	
	/**
	 * Same loading as getAllNotificacoesEstados, keyed by the situacao column; rows with a blank
	 * situacao are left out.
	 */
	public Map<String, NotificacaoRuc> getAllNotificacoesSituacao() throws DataSetException {
		Map<String, NotificacaoRuc> result = notificacoesSituacao;
		if (result == null) {
			result = new HashMap<String, NotificacaoRuc>();
			for (NotificacaoRuc notificacaoSituacao : sigesDirectory.getRUC().getNotificacaoRucDataSet().query().asList()) {
				if (StringUtils.isNotBlank(notificacaoSituacao.getSituacao())) {
					result.put(notificacaoSituacao.getSituacao(), notificacaoSituacao);
				}
			}
			notificacoesSituacao = result;
		}
			
		return result;
	}
	
	/**
	 * Created on first call from the injected directory and reused afterwards by this instance.
	 */
	public ConfiguracaoRucRules getConfiguracaoRules() throws Exception {
		if (configuracaoRucRules == null) {
			configuracaoRucRules = ConfiguracaoRucRules.getInstance(sigesDirectory);
		}
		return configuracaoRucRules;
	}
	
	/**
	 * Collects the RUC's year, discipline, period and optional institution, course, plan and
	 * branch, then asks the "docentes" FichaRules for the matching FUC. The fourth lookup argument
	 * is always null here.
	 */
	public Fuc getFUC(Ruc ruc) throws Exception {
		FichaRules fichaRules = FichaRules.getInstance(sigesDirectory, "docentes");
		
		Fuc result = null;
		
		String anoLectivo = ruc.getTableLectivo().getCodeLectivo();
		Long codeDiscip = ruc.getTableDiscip().getCodeDiscip();
		Long codInstituic = null;
		if (ruc.getTableInstituic() != null) {
			codInstituic = ruc.getTableInstituic().getCodeInstituic();
		}
		
		Long codeCurso = null;
		if (ruc.getCursos() != null) {
			codeCurso = ruc.getCursos().getCodeCurso();
		}
		
		Long codePlano = null;
		Long codeRamo = null;
		
		// When the RUC has a branch, its key replaces the course code taken above and also
		// supplies plan and branch.
		if (ruc.getRamos() != null) {
			codeCurso = ruc.getRamos().getId().getCodeCurso();
			codePlano = ruc.getRamos().getId().getCodePlano();
			codeRamo = ruc.getRamos().getId().getCodeRamo();
		}
		
		String codePeriodo = ruc.getTablePeriodos().getCodePeriodo();
		
		
		// The configuration chooses between the most recent FUC for these keys and the FUC of
		// exactly this school year.
		if (FUCConfiguration.getInstance().getConsultaContinuaUnidadesCurriculares()) {
			result = fichaRules.getFUCMaisRecente(codeDiscip, codInstituic, anoLectivo, null, codeCurso, codePlano, codeRamo, codePeriodo);
		} else {
			result = fichaRules.getFUC(codeDiscip, codInstituic, anoLectivo, null, codeCurso, codePlano, codeRamo, codePeriodo);
		}
		return result;
	}

	/**
	 * Lazily built per instance; every permission check in this class goes through it.
	 */
	protected GestaoAcessosRules getGestaoAcessosRules() throws Exception {
		if (gestaoAcessosRules == null) {
			gestaoAcessosRules = GestaoAcessosRules.getInstance(sigesDirectory);
		}
		return gestaoAcessosRules;
	}
	
	/**
	 * The first computed answer is stored in the static field and returned on every later call;
	 * invalidateCache does not clear it.
	 */
	public Boolean getMostrarTodasRUCsExistentes() throws ConfigurationException {
		// When RUCs are not created per UC, the answer is always true. Otherwise it is true only
		// if at least one RUC has a course. A data set failure gives false, and that value is
		// not kept.
		if (fazerUnionRUCs == null) {
			// The configured creation mode is compared case-insensitively with the name of the UC
			// creation type.
			if (!RUCConfiguration.getInstance().getCriarRUCsPor().equalsIgnoreCase(FUCConfiguration.TiposCriacaoFUC.UC.name())) {
				fazerUnionRUCs = true;
			} else {
				try {
					Query<Ruc> query = sigesDirectory.getRUC().getRucDataSet().query();
					query.isNotNull(Ruc.FK().cursos().CODECURSO());
					fazerUnionRUCs = query.count() > 0;
				} catch(DataSetException e) {
					e.printStackTrace();
					return false;
				}
			}
					
		}
		// A cached value skips both the configuration read and the query.
		return fazerUnionRUCs;
	}
	
	/**
	 * Looks the RUC up by its id converted to a string, so rucId must be non-null; an unknown id
	 * gives whatever the data set returns for a missing key.
	 */
	@RuleExecution(
		name= "getRUC",
		description = "Obtém uma RUC por ID")
	public Ruc getRUC(@Named("rucId") Long rucId) throws Exception {
		Ruc ruc = (Ruc) getRucService().getRucDataSet().get(rucId.toString());
		return ruc;
	}
	
	/**
	 * Finds the single RUC for an exact context. Discipline, year and period always filter; the
	 * model filters only when given. A null institution, course or branch means matching RUCs that
	 * have none, not leaving that field unfiltered.
	 */
	@RuleExecution(
		name= "getRUC",
		description = "Obtém uma RUC")
	public Ruc getRUC(@Named("codeDiscip") Long codeDiscip, @Named("codeInstituic") Long codeInstituic, @Named("codeLectivo") String codeLectivo, @Named("codePeriodo") String codePeriodo, @Named("modeloId") Long modeloId, @Named("codeCurso") Long codeCurso, @Named("codePlano") Long codePlano, @Named("codeRamo") Long codeRamo) throws Exception {
		Query<Ruc> query = getRucService().getRucDataSet().query();
		query.equals(Ruc.FK().tableDiscip().CODEDISCIP(), codeDiscip.toString());
		query.equals(Ruc.FK().tableLectivo().CODELECTIVO(), codeLectivo);
		query.equals(Ruc.FK().tablePeriodos().CODEPERIODO(), codePeriodo);
		if (modeloId != null) {
			query.equals(Ruc.FK().configuracaoRuc().ID(), modeloId.toString());
		}
		
		if (codeInstituic != null) {
			query.equals(Ruc.FK().tableInstituic().CODEINSTITUIC(), codeInstituic.toString());
		} else {
			// The left outer join keeps RUCs with no institution, so the is-null test can select
			// them.
			query.addJoin(Ruc.FK().tableInstituic(), JoinType.LEFT_OUTER_JOIN);
			query.isNull(Ruc.FK().tableInstituic().CODEINSTITUIC());
		}
		
		if (codeCurso != null) {
			query.equals(Ruc.FK().cursos().CODECURSO(), codeCurso.toString());
		} else {
			query.addJoin(Ruc.FK().cursos(), JoinType.LEFT_OUTER_JOIN);
			query.isNull(Ruc.FK().cursos().CODECURSO());
		}
		
		// The branch filter applies only when course, plan and branch are all given. Example:
		// course 10 with plan null matches an RUC of course 10 that has no branch.
		if (codeCurso != null && codePlano != null && codeRamo != null) {
			query.equals(Ruc.FK().ramos().id().CODECURSO(), codeCurso.toString());
			query.equals(Ruc.FK().ramos().id().CODEPLANO(), codePlano.toString());
			query.equals(Ruc.FK().ramos().id().CODERAMO(), codeRamo.toString());
		} else {
			query.addJoin(Ruc.FK().ramos(), JoinType.LEFT_OUTER_JOIN);
			query.isNull(Ruc.FK().ramos().id().CODERAMO());
		}
		
		// The query result is stored under this named query cache.
		query.setCacheName("findRucByCodeLectivoAndCodeDiscip");
		return (Ruc) query.singleValue();
	}
	
	/**
	 * Loads the RUC by id and delegates to the object version.
	 */
	@RuleExecution(
			name = "getRUCAnterior",
			description = "Obtém a ultima RUC publicada anterior a mesma")
	public Ruc getRUCAnterior(@Named("rucId") Long rucId) throws Exception {
		Ruc ruc = (Ruc) getRucService().getRucDataSet().get(rucId.toString());
		return getRUCAnterior(ruc);
	}
	
	/**
	 * Searches published RUCs of the same discipline and period in another school year, narrowed
	 * by institution and course only when the given RUC has them.
	 */
	@RuleExecution(
			name = "getRUCAnteriorObj",
			description = "Obtém a ultima RUC publicada anterior a mesma")
		public Ruc getRUCAnterior(@Named("ruc") Ruc ruc) throws Exception {
		
		Ruc rucAnterior = null;
		
		Query<Ruc> query = getRucService().getRucDataSet().query();
		// This excludes only the RUC's own school year; no other year filter is applied.
		query.notEquals(Ruc.FK().tableLectivo().CODELECTIVO(), ruc.getTableLectivo().getCodeLectivo());
		query.equals(Ruc.FK().tableDiscip().CODEDISCIP(), ruc.getTableDiscip().getCodeDiscip().toString());
		query.equals(Ruc.FK().tablePeriodos().CODEPERIODO(), ruc.getTablePeriodos().getCodePeriodo().toString());
		
		// Here a missing institution or course adds no filter at all, unlike getRUC with context
		// codes, where null requires the field to be empty.
		if (ruc.getTableInstituic() != null && ruc.getTableInstituic().getCodeInstituic() != null) {
			query.equals(Ruc.FK().tableInstituic().CODEINSTITUIC(), ruc.getTableInstituic().getCodeInstituic().toString());
		}
		
		if (ruc.getCursos() != null && ruc.getCursos().getCodeCurso() != null) {
			query.equals(Ruc.FK().cursos().CODECURSO(), ruc.getCursos().getCodeCurso().toString());
		}
		
		// The query is restricted to PUBLICADA and sorted by validation date, newest first, before
		// its single value is returned.
		query.equals("estado", EstadoRUC.PUBLICADA.getId().toString());
		query.sortBy("dateValidacao", SortMode.DESCENDING);

		rucAnterior = (Ruc) query.singleValue();

		return rucAnterior;
	}

	/**
	 * Shortcut to the RUC service directory used by the lookups.
	 */
	private IRUCServiceDirectory getRucService()  {
		return sigesDirectory.getRUC();
	}
	
	/**
	 * Returns true when no configured survey flagged for finalization blocks; a RUC with no survey
	 * configurations passes. ComQuest is queried per flagged survey with the employee, discipline
	 * and optional course, and the loop stops at the first blocking survey.
	 */
	@RuleEvaluation(
		name = "hasSurveysPermiteFinalizacao",
		description = "Verifica se a existência de surveys da configuração da ruc permitem a finalização.")
	public Boolean hasSurveysPermiteFinalizacao(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("ruc") Ruc ruc) throws Exception {
		Boolean result = true;
		for (SurveysConfiguracao surveyConfig : getConfiguracaoRules().getListaSurveysConfiguracaoRUC(ruc)) {
			// Only configurations whose finalizar flag is exactly "S" are checked.
			if ("S".equals(surveyConfig.getFinalizar())) {
				PendingSurveyStatus pendingSurveyStatus = ComQuestSIGESAPI.getPendingSurveyInstances(
						surveyConfig.getSurveyId(),
						funcionarioUser.getCodeFuncionario(),
						ruc.getTableDiscip().getCodeDiscip(),
						ruc.getCursos() == null ? null : ruc.getCursos().getCodeCurso(),
						NetpaComQuestIntegrationConfiguration.getInstance().getComQuestURL());
				// A mandatory survey that has no instances or is still pending blocks the action
				if (pendingSurveyStatus.getTotalInstances().longValue() == 0L
						|| pendingSurveyStatus.isPending()) {
					result = false;
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * Same loop as hasSurveysPermiteFinalizacao, but only surveys whose publicar flag is "S" are
	 * checked.
	 */
	@RuleEvaluation(
		name = "hasSurveysPermitePublicacao",
		description = "Verifica se a existência de surveys da configuração da ruc permitem a publicação.")
	public Boolean hasSurveysPermitePublicacao(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("ruc") Ruc ruc) throws Exception {
		Boolean result = true;
		for (SurveysConfiguracao surveyConfig : getConfiguracaoRules().getListaSurveysConfiguracaoRUC(ruc)) {
			if ("S".equals(surveyConfig.getPublicar())) {
				PendingSurveyStatus pendingSurveyStatus = ComQuestSIGESAPI.getPendingSurveyInstances(
						surveyConfig.getSurveyId(),
						funcionarioUser.getCodeFuncionario(),
						ruc.getTableDiscip().getCodeDiscip(),
						ruc.getCursos() == null ? null : ruc.getCursos()
								.getCodeCurso(),
						NetpaComQuestIntegrationConfiguration.getInstance()
								.getComQuestURL());
				// Same blocking test as the finalization check: zero instances or a pending status
				// stops publication.
				if (pendingSurveyStatus.getTotalInstances().longValue() == 0L
						|| pendingSurveyStatus.isPending()) {
					result = false;
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * Same loop again for surveys whose validar flag is "S"; canValidarRUC and canInvalidarRUC
	 * both use this check.
	 */
	@RuleEvaluation(
		name = "hasSurveysPermiteValidacao",
		description = "Verifica se a existência de surveys da configuração da ruc permitem a validação.")
	public Boolean hasSurveysPermiteValidacao(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("ruc") Ruc ruc) throws Exception {
		Boolean result = true;
		for (SurveysConfiguracao surveyConfig : getConfiguracaoRules().getListaSurveysConfiguracaoRUC(ruc)) {
			if ("S".equals(surveyConfig.getValidar())) {
				PendingSurveyStatus pendingSurveyStatus = ComQuestSIGESAPI.getPendingSurveyInstances(
						surveyConfig.getSurveyId(),
						funcionarioUser.getCodeFuncionario(),
						ruc.getTableDiscip().getCodeDiscip(),
						ruc.getCursos() == null ? null : ruc.getCursos()
								.getCodeCurso(),
						NetpaComQuestIntegrationConfiguration.getInstance()
								.getComQuestURL());
				if (pendingSurveyStatus.getTotalInstances().longValue() == 0L
						|| pendingSurveyStatus.isPending()) {
					result = false;
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * This and the following haveAccao checks test one action id, with no state test, and answer
	 * false on any failure.
	 */
	@RuleEvaluation(
		name = "haveAccaoClassificarRUC",
		description = "Verifica se o utilizador tem permissões para Classifucar a UC.")
	public boolean haveAccaoClassificarRUC(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("ruc") Ruc ruc) {
		boolean result = false;
		try {
			result = getGestaoAcessosRules().getAccoes(
					ruc.getTableLectivo().getCodeLectivo(), ruc.getTableDiscip().getCodeDiscip(), funcionarioUser, AcessosAplicationId.RUC.getId(),
					ruc.getCursos() != null ? ruc.getCursos().getCodeCurso() : null,
					ruc.getTablePeriodos().getCodePeriodo(),
					RUCConfiguration.getInstance().getModoFuncoesEntreVariosPerfis()).contains(AccoesRUC.CLASSIFICAR_UC.getId());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * True when the user holds EDITAR_PLANO_MELHORIA for the RUC's context.
	 */
	@RuleEvaluation(
		name = "haveAccaoEditarPlanoMelhoria",
		description = "Verifica se o utilizador tem permissões para Editar o Plano Melhoria a UC.")
	public boolean haveAccaoEditarPlanoMelhoria(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("ruc") Ruc ruc) {
		boolean result = false;
		try {
			result = getGestaoAcessosRules().getAccoes(
					ruc.getTableLectivo().getCodeLectivo(), ruc.getTableDiscip().getCodeDiscip(), funcionarioUser, AcessosAplicationId.RUC.getId(),
					ruc.getCursos() != null ? ruc.getCursos().getCodeCurso() : null,
					ruc.getTablePeriodos().getCodePeriodo(),
					RUCConfiguration.getInstance().getModoFuncoesEntreVariosPerfis()).contains(AccoesRUC.EDITAR_PLANO_MELHORIA.getId());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * True when the user holds FINALIZAR for the RUC's context; canFinalizar makes the same test
	 * inline as its last gate.
	 */
	@RuleEvaluation(
		name = "haveAccaoFinalizar",
		description = "Verifica se o utilizador tem permissões para finalizar uma RUC.")
	public boolean haveAccaoFinalizar(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("ruc") Ruc ruc) {
		boolean result = false;
		try {
			result = getGestaoAcessosRules().getAccoes(
					ruc.getTableLectivo().getCodeLectivo(), ruc.getTableDiscip().getCodeDiscip(), funcionarioUser, AcessosAplicationId.RUC.getId(),
					ruc.getCursos() != null ? ruc.getCursos().getCodeCurso() : null,
					ruc.getTablePeriodos().getCodePeriodo(),
					RUCConfiguration.getInstance().getModoFuncoesEntreVariosPerfis()).contains(AccoesRUC.FINALIZAR.getId());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * True when the user holds PROPOR_PLANO_MELHORIA for the RUC's context.
	 */
	@RuleEvaluation(
		name = "haveAccaoProporPlanoMelhoria",
		description = "Verifica se o utilizador tem permissões para Propor o Plano Melhoria a UC.")
	public boolean haveAccaoProporPlanoMelhoria(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("ruc") Ruc ruc) {
		boolean result = false;
		try {
			result = getGestaoAcessosRules().getAccoes(
					ruc.getTableLectivo().getCodeLectivo(), ruc.getTableDiscip().getCodeDiscip(), funcionarioUser, AcessosAplicationId.RUC.getId(),
					ruc.getCursos() != null ? ruc.getCursos().getCodeCurso() : null,
					ruc.getTablePeriodos().getCodePeriodo(),
					RUCConfiguration.getInstance().getModoFuncoesEntreVariosPerfis()).contains(AccoesRUC.PROPOR_PLANO_MELHORIA.getId());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Used by canPublicar, after the VALIDA state test.
	 */
	@RuleEvaluation(
		name = "haveAccaoPublicar",
		description = "Verifica se o utilizador tem permissões para publicar uma RUC.")
	public boolean haveAccaoPublicar(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("ruc") Ruc ruc) {
		boolean result = false;
		try {
			result = getGestaoAcessosRules().getAccoes(
					ruc.getTableLectivo().getCodeLectivo(), ruc.getTableDiscip().getCodeDiscip(), funcionarioUser, AcessosAplicationId.RUC.getId(),
					ruc.getCursos() != null ? ruc.getCursos().getCodeCurso() : null,
					ruc.getTablePeriodos().getCodePeriodo(),
					RUCConfiguration.getInstance().getModoFuncoesEntreVariosPerfis()).contains(AccoesRUC.PUBLICAR.getId());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Used by canValidarRUC, after the EM_VALIDACAO state test.
	 */
	@RuleEvaluation(
		name = "haveAccaoValidar",
		description = "Verifica se o utilizador tem permissões para validar uma RUC.")
	public boolean haveAccaoValidar(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("ruc") Ruc ruc) {
		boolean result = false;
		try {
			result = getGestaoAcessosRules().getAccoes(
					ruc.getTableLectivo().getCodeLectivo(), ruc.getTableDiscip().getCodeDiscip(), funcionarioUser, AcessosAplicationId.RUC.getId(),
					ruc.getCursos() != null ? ruc.getCursos().getCodeCurso() : null,
					ruc.getTablePeriodos().getCodePeriodo(),
					RUCConfiguration.getInstance().getModoFuncoesEntreVariosPerfis()).contains(AccoesRUC.VALIDAR.getId());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Walks the RUC's survey configurations in order and queries ComQuest for each; the first one
	 * reporting surveys of this user answers true, and an empty configuration list answers false.
	 */
	@RuleEvaluation(
		name = "userHasSurveys",
		description = "Verifica se o utilizador tem surveys para a ruc.")
	public Boolean userHasSurveys(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("ruc") Ruc ruc) throws Exception {
		Map<String, PendingSurveyStatus> listaInqueritosUnicos = new HashMap<String, PendingSurveyStatus>();
		List<SurveysConfiguracao> listaSurveysConfiguracao = getConfiguracaoRules().getListaSurveysConfiguracaoRUC(ruc);
		for (SurveysConfiguracao surveysConfiguracao : listaSurveysConfiguracao) {
			listaInqueritosUnicos.put(surveysConfiguracao.getDescricao(), null);
			
			PendingSurveyStatus surveyStatus = ComQuestSIGESAPI.getPendingSurveyInstances(
					surveysConfiguracao.getSurveyId(),
					funcionarioUser.getCodeFuncionario(),
					ruc.getTableDiscip().getCodeDiscip(),
					ruc.getCursos() == null ? null : ruc.getCursos().getCodeCurso(),
					NetpaComQuestIntegrationConfiguration.getInstance().getComQuestURL());
			// Returning here skips the ComQuest calls for the remaining configurations.
			if (surveyStatus.hasSurveysOfTheGivenUser()) {
				return true;
			}
		}
			
		// Reached only when no configuration reported surveys of this user.
		return false;
		
	}	
}
