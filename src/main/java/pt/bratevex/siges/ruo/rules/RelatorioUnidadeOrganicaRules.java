/*
 * Decides which lifecycle operations a staff user may perform on a unit report: create, edit,
 * finalize, validate, invalidate, publish, unpublish, remove, view, upload and refresh dynamic
 * content. It also loads reports, renders them to PDF and caches state notifications. Most checks
 * follow one path: optionally load the report by id through getRUO, compare its estado with an
 * EstadoRUO id, then ask GestaoAcessosRules for the user's action ids in the report's civil year
 * and look for an AccoesRUO id. Most checks catch any exception, print its stack trace and report
 * a denial. All data access goes through the sigesDirectory context field, so instances come from
 * getInstance with that directory supplied.
 */
package pt.bratevex.siges.ruo.rules;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pt.bratevex.dif.dem.interfaces.IStageInstance;
import pt.bratevex.dif.dem.managers.impl.model.data.ReportInstanceArea;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.dataset.JoinType;
import pt.bratevex.dif.model.dataset.Query;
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
import pt.bratevex.siges.model.IRUOServiceDirectory;
import pt.bratevex.siges.model.ISIGESDirectory;
import pt.bratevex.siges.model.data.ruo.NotificacaoRuo;
import pt.bratevex.siges.model.data.ruo.RelatorioUnidadeOrganica;
import pt.bratevex.siges.model.data.web_csd.AccoesPerfis;
import pt.bratevex.siges.model.rules.csd.AcessosAplicationId;
import pt.bratevex.siges.model.rules.csd.GestaoAcessosRules;
import pt.bratevex.siges.ruo.config.RUOConfiguration;
import pt.bratevex.siges.ruo.locker.RUOLockerData;
import pt.bratevex.siges.ruo.locker.RUOLockerPool;
import pt.bratevex.siges.ruo.rules.utils.AccoesRUO;
import pt.bratevex.siges.ruo.rules.utils.EstadoRUO;
import pt.bratevex.siges.users.IFuncionarioUser;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.inspection.Named;

/**
 * Registered with the rule framework as RelatorioUnidadeOrganica under the NETPA.RUO parent group;
 * the class is abstract, so instances are obtained from the rule manager as getInstance does, not
 * constructed here.
 */
@RuleGroup(name = "RelatorioUnidadeOrganica", 
parentGroup = "NETPA.RUO")

public abstract class RelatorioUnidadeOrganicaRules extends AbstractRuleGroup {

	/**
	 * Cache of the state notifications, by state
	 */
	private static volatile Map<String, NotificacaoRuo>	 notificacoesEstado	 = null;

	/**
	 * RuleManager
	 */
	private static IRulesManager				 ruleManager		 = (IRulesManager) DIFIoCRegistry.getRegistry().getImplementation(IRulesManager.class);

	/**
	 * Context directory read by getRUOService, funcionarioPodeAccao, getAllNotificacoesEstados and
	 * both lazily created sibling rule groups; each of those fails if it was not supplied.
	 */
	@ContextParameter
	ISIGESDirectory 							 sigesDirectory;

	/**
	 * Filled on first use by getConfiguracaoRules and then reused for the life of this instance
	 * only.
	 */
	private ConfiguracaoRUORules  configuracaoRUORules;

	/**
	 * Same lazy per-instance pattern, filled by getGestaoAcessosRules; most permission checks
	 * reach the access data through it.
	 */
	private GestaoAcessosRules	 gestaoAcessosRules;

	/**
	 * Hands the directory to the static rule manager under the key "sigesdirectory", the context
	 * the data lookups in this group depend on.
	 */
	public static RelatorioUnidadeOrganicaRules getInstance(ISIGESDirectory siges) throws MissingContextException, RuleGroupException {
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("sigesdirectory", siges);

		return (RelatorioUnidadeOrganicaRules) ruleManager.getRuleGroupInstance(RelatorioUnidadeOrganicaRules.class, parameters);
	}

	/**
	 * Drops the shared notification map so that the next getAllNotificacoesEstados call, on any
	 * instance, rebuilds it from the data set; needed after notification rows change.
	 */
	public static void invalidateCache() {
		notificacoesEstado = null;
	}

	/**
	 * Id variant: loads the report with getRUO and delegates to the object overload; any failure
	 * while loading is caught here and answers false.
	 */
	@RuleEvaluation(name = "canAtualizarConteudoDinamico", description = "Verifica se é possivel atualizar os conteudos de um RUO publicado.")
	public boolean canAtualizarConteudoDinamico(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("ruoID") Long ruoID) {
		boolean result = false;
		try {
			RelatorioUnidadeOrganica ruo = this.getRUO(ruoID);
			result = canAtualizarConteudoDinamico(funcionarioUser, ruo);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Requires the PUBLICADA state and ATUALIZAR_CONTEUDO_DINAMICO among the user's actions for
	 * the report's civil year; the state test comes first, so for an unpublished report no access
	 * lookup is made.
	 */
	@RuleEvaluation(name = "canAtualizarConteudoDinamicoObj", description = "Verifica se é possivel atualizar os conteudos de um RUO publicado.")
	public boolean canAtualizarConteudoDinamico(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("relatorioUnidadeOrganica") RelatorioUnidadeOrganica relatorioUnidadeOrganica) {
		boolean result = false;
		try {
			result = EstadoRUO.PUBLICADA.getId().equals(relatorioUnidadeOrganica.getEstado()) && getGestaoAcessosRules().getAccoesTecnicoCientifico(relatorioUnidadeOrganica.getAnoCivil(), funcionarioUser, AcessosAplicationId.RUO.getId(), RUOConfiguration.getInstance().getModoFuncoesEntreVariosPerfis()).contains(AccoesRUO.ATUALIZAR_CONTEUDO_DINAMICO.getId());
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Uses the organic-unit action list from getAccoesUnidadeOrganica rather than the
	 * technical-scientific one, and needs only a civil year because no report exists yet when
	 * creating.
	 */
	@RuleEvaluation(name = "canCriarRUO", description = "Verifica se é possivel criar uma RUO.")
	public boolean canCriarRUO(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("anoCivil") Long anoCivil) {
		boolean result = false;
		try {
			result = this.getGestaoAcessosRules().getAccoesUnidadeOrganica(anoCivil, funcionarioUser, AcessosAplicationId.RUO.getId(), RUOConfiguration.getInstance().getModoFuncoesEntreVariosPerfis()).contains(AccoesRUO.CRIAR.getId());
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Depends only on UPLOAD_FICHEIRO_EXTERNO being among the user's actions for the civil year;
	 * unlike canModificarRUOUploadExterno there is no report whose flag could be checked.
	 */
	@RuleEvaluation(name = "canCriarRUOUploadExterno", description = "Verifica se para uma RUO é possivel o carregamento de um ficheiro externo. Só é possivel se o parâmetro de aplicação \"permiteCarregarRUOExternas\" estiver activo e se para o modelo a utilizar tambem permita o carregamento.")
	public boolean canCriarRUOUploadExterno(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("codeInstituic") Long codeInstituic, @Named("anoCivil") Long anoCivil) {
		boolean result = false;
		try {
			result = getGestaoAcessosRules().getAccoesTecnicoCientifico(anoCivil, funcionarioUser, AcessosAplicationId.RUO.getId(), RUOConfiguration.getInstance().getModoFuncoesEntreVariosPerfis()).contains(AccoesRUO.UPLOAD_FICHEIRO_EXTERNO.getId());
		}
		catch (Exception e) {
			result = false;
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Needs both the EDICAO state and the GRAVAR_AREA action for the report's civil year; a null
	 * report throws inside the try and yields false.
	 */
	@RuleEvaluation(name = "canEditarRUO", description = "Verifica se é possivel editar uma RUO.")
	public boolean canEditarRUO(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("relatorioUnidadeOrganica") RelatorioUnidadeOrganica relatorioUnidadeOrganica) {
		boolean result = false;
		try {
			result = EstadoRUO.EDICAO.getId().equals(relatorioUnidadeOrganica.getEstado()) && getGestaoAcessosRules().getAccoesTecnicoCientifico(relatorioUnidadeOrganica.getAnoCivil(), funcionarioUser, AcessosAplicationId.RUO.getId(), RUOConfiguration.getInstance().getModoFuncoesEntreVariosPerfis()).contains(AccoesRUO.GRAVAR_AREA.getId());
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Runs three gates in order: EDICAO state, every mandatory area filled, then the FINALIZAR
	 * action. Each later gate runs only if the earlier ones passed, so the permission lookup only
	 * happens for a complete report still in edition.
	 */
	@RuleExecution(name = "canFinalizarObj", description = "Verifica se uma RUO pode ser finalizada e colocada no estado 'Em Validação'.")
	public RuleResult<String> canFinalizar(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("relatorioUnidadeOrganica") RelatorioUnidadeOrganica relatorioUnidadeOrganica) {

		// Starts optimistic; each gate overwrites success, and the isSuccess tests make every
		// later gate conditional on the earlier ones.
		RuleResult<String> result = new RuleResult<String>(true);
		// Stays empty unless the area check ran and found gaps; the block after the try relies on
		// this to decide whether to override the result.
		String mandatoryAreas = "";
		try {
			// verifica se o relatorio che estar num estado de edicao
			result.setSuccess(EstadoRUO.EDICAO.getId().equals(relatorioUnidadeOrganica.getEstado()));

			if (result.isSuccess()) {
				// verifica se existem areas obrigatorias não preenchidas
				List<ReportInstanceArea> areasNotFilled = ReportTemplateManager.getInstance().isMandatoryAreasFilled(relatorioUnidadeOrganica.getReportInstanceId());
				result.setSuccess(areasNotFilled.isEmpty());
				for (ReportInstanceArea area : areasNotFilled) {
					// For areas titled "Intro" and "Resumo" this builds "Intro,Resumo,"; the
					// trailing comma is removed after the try.
					mandatoryAreas += (area.getTitle() + ",");
				}
			}

			if (result.isSuccess()) {
				// verifica se tem permissão para finalizar o relatório
				result.setSuccess(getGestaoAcessosRules().getAccoesTecnicoCientifico(relatorioUnidadeOrganica.getAnoCivil(), funcionarioUser, AcessosAplicationId.RUO.getId(), RUOConfiguration.getInstance().getModoFuncoesEntreVariosPerfis()).contains(AccoesRUO.FINALIZAR.getId()));
			}
		}
		catch (DataSetException e) {
			result.setException(e);
			result.setSuccess(false);
		}
		catch (ContentManagerException e) {
			result.setException(e);
			result.setSuccess(false);
		}
		catch (Exception e) {
			result.setException(e);
			result.setSuccess(false);
		}
		
		// Runs even after an exception: whenever titles were gathered, the result is forced to
		// failure and both the result value and a new exception carry the list. This replaces any
		// exception stored by a catch block above. Example: "Intro,Resumo," becomes
		// "Intro,Resumo".
		if (!"".equals(mandatoryAreas)) {
			result.setSuccess(false);
			mandatoryAreas = mandatoryAreas.substring(0, mandatoryAreas.length()-1);
			result.setResult(mandatoryAreas);
			result.setException(new Exception(mandatoryAreas));
		}

		return result;
	}
	
	/**
	 * Compares the staff code recorded in RUOLockerPool for this institution and civil year with
	 * the given code; no lock at all gives false. There is no try block here, so exceptions reach
	 * the caller.
	 */
	@RuleEvaluation(name = "canInvalidarLockRUO", description = "Verifica se o docente que esta a invalidar o lock da relatorioUnidadeOrganica é o mesmo que o fez.")
	public boolean canInvalidarLockRUO(@Named("codeInstituicao") Long codeInstituicao, @Named("codeDocente") Long codeDocente, @Named("anoCivil") Long anoCivil) {

		RUOLockerData lockerData = RUOLockerPool.getLockerData(codeInstituicao, anoCivil);
		boolean result = lockerData != null && lockerData.getCodeFuncionario().equals(codeDocente);
		return result;
	}

	/**
	 * Reduces the object overload's RuleResult to its success flag; the attached exception or
	 * STATUS_INVALIDO message is not passed on.
	 */
	@RuleEvaluation(name = "canInvalidarRUO", description = "Verifica se é possivel invalidar uma RUO.")
	public boolean canInvalidarRUO(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("relatoriounidadeorganicaID") Long relatoriounidadeorganicaID) {
		boolean result = false;
		try {
			RelatorioUnidadeOrganica relatorioUnidadeOrganica = this.getRUO(relatoriounidadeorganicaID);
			result = canInvalidarRUO(funcionarioUser, relatorioUnidadeOrganica).isSuccess();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * The action list is fetched once, before any state test, so both state branches share a
	 * single lookup.
	 */
	@RuleExecution(name = "canInvalidarRUOObj", description = "Verifica se é possivel invalidar uma RUO.")
	public RuleResult<String> canInvalidarRUO(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("relatorioUnidadeOrganica") RelatorioUnidadeOrganica relatorioUnidadeOrganica) {

		RuleResult<String> result = new RuleResult<String>(true);
		try {
			List<String> accoes = getGestaoAcessosRules().getAccoesTecnicoCientifico(relatorioUnidadeOrganica.getAnoCivil(), funcionarioUser, AcessosAplicationId.RUO.getId(), RUOConfiguration.getInstance().getModoFuncoesEntreVariosPerfis());
			// Since && binds tighter than ||, this reads as (EM_VALIDACAO and VALIDAR or
			// FINALIZAR) or (VALIDA and PUBLICAR or VALIDAR). Example: a user holding only
			// FINALIZAR may invalidate a report in EM_VALIDACAO but is refused once it reaches
			// VALIDA.
			result.setSuccess(EstadoRUO.EM_VALIDACAO.getId().equals(relatorioUnidadeOrganica.getEstado()) && (accoes.contains(AccoesRUO.VALIDAR.getId()) || accoes.contains(AccoesRUO.FINALIZAR.getId())) || EstadoRUO.VALIDA.getId().equals(relatorioUnidadeOrganica.getEstado()) && (accoes.contains(AccoesRUO.PUBLICAR.getId()) || accoes.contains(AccoesRUO.VALIDAR.getId())));

			if (!result.isSuccess()) {
				// The same "STATUS_INVALIDO" message covers both a wrong state and a missing
				// action, so callers cannot tell which condition failed.
				result.setException(new Exception("STATUS_INVALIDO"));
			}
		}
		catch (Exception e) {
			result.setException(e);
			result.setSuccess(false);
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Id variant of the check below; a load failure is caught and answers false.
	 */
	@RuleEvaluation(name = "canModificarRUOUploadExterno", description = "Verifica se para uma RUO é possivel o carregamento de um ficheiro externo. Só é possivel se o parâmetro de aplicação \"permiteCarregarRUOExternas\" estiver activo e se a RUO existente foi criada com o carregamento externo activo")
	public boolean canModificarRUOUploadExterno(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("relatoriounidadeorganicaId") Long relatoriounidadeorganicaId) {
		boolean result = false;
		try {
			result = this.canModificarRUOUploadExterno(funcionarioUser, this.getRUO(relatoriounidadeorganicaId));
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	@RuleEvaluation(name = "canModificarRUOUploadExternoObj", description = "Verifica se para uma RUO é possivel o carregamento de um ficheiro externo. Só é possivel se o parâmetro de aplicação \"permiteCarregarRUOExternas\" estiver activo e se a RUO existente foi criada com o carregamento externo activo")
	public boolean canModificarRUOUploadExterno(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("relatorioUnidadeOrganica") RelatorioUnidadeOrganica relatorioUnidadeOrganica) {
		boolean result = false;
		try {

			// A null report, or a flag other than exactly "S" (for example "N" or null), refuses
			// without any access lookup; the null test in the next condition is already implied by
			// result being true.
			result = relatorioUnidadeOrganica != null && "S".equals(relatorioUnidadeOrganica.getPermiteUpload());
			if (result && relatorioUnidadeOrganica != null) {
				result = getGestaoAcessosRules().getAccoesTecnicoCientifico(relatorioUnidadeOrganica.getAnoCivil(), funcionarioUser, AcessosAplicationId.RUO.getId(), RUOConfiguration.getInstance().getModoFuncoesEntreVariosPerfis()).contains(AccoesRUO.UPLOAD_FICHEIRO_EXTERNO.getId());
			}
		}
		catch (Exception e) {
			result = false;
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Starts from a failed result, so if loading throws, the caller gets success false with no
	 * exception attached and only a printed stack trace.
	 */
	@RuleExecution(name = "canPublicar", description = "Verifica se uma RUO pode ser publicada.")
	public RuleResult<String> canPublicar(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("relatoriounidadeorganicaId") Long relatoriounidadeorganicaId) {
		RuleResult<String> result = new RuleResult<String>(false);
		try {
			RelatorioUnidadeOrganica relatorioUnidadeOrganica = this.getRUO(relatoriounidadeorganicaId);
			result = canPublicar(funcionarioUser, relatorioUnidadeOrganica);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	
	
	/**
	 * Publishing needs the VALIDA state and PUBLICAR through haveAccaoPublicar; the state test
	 * short-circuits, so other states never reach the access lookup.
	 */
	@RuleExecution(name = "canPublicarObj", description = "Verifica se uma RUO pode ser publicada.")
	public RuleResult<String> canPublicar(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("relatorioUnidadeOrganica") RelatorioUnidadeOrganica relatorioUnidadeOrganica) {
		RuleResult<String> result = new RuleResult<String>(false);

		try {
			result.setSuccess(EstadoRUO.VALIDA.getId().equals(relatorioUnidadeOrganica.getEstado()) && this.haveAccaoPublicar(funcionarioUser, relatorioUnidadeOrganica));
			if (!result.isSuccess()) {
				result.setException(new Exception("STATUS_INVALIDO"));
			}
		}
		catch (Exception e) {
			// On an exception the result keeps its initial failed state and gets no exception
			// attached; only the stack trace is printed.
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Id variant; loads the report and delegates, and a load failure answers false.
	 */
	@RuleEvaluation(name = "canRemoverPublicacaoRUO", description = "Verifica se é possivel remover a publicação de uma RUO.")
	public boolean canRemoverPublicacaoRUO(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("relatoriounidadeorganicaId") Long relatoriounidadeorganicaId) {
		boolean result = false;

		try {
			RelatorioUnidadeOrganica relatorioUnidadeOrganica = getRUO(relatoriounidadeorganicaId);
			result = canRemoverPublicacaoRUO(funcionarioUser, relatorioUnidadeOrganica);

		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Unpublishing needs the PUBLICADA state and reuses the PUBLICAR action as its permission.
	 */
	@RuleEvaluation(name = "canRemoverPublicacaoRUOObj", description = "Verifica se é possivel remover a publicação de uma RUO.")
	public boolean canRemoverPublicacaoRUO(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("relatorioUnidadeOrganica") RelatorioUnidadeOrganica relatorioUnidadeOrganica) {
		boolean result = false;

		try {

			result = EstadoRUO.PUBLICADA.getId().equals(relatorioUnidadeOrganica.getEstado()) && getGestaoAcessosRules().getAccoesTecnicoCientifico(relatorioUnidadeOrganica.getAnoCivil(), funcionarioUser, AcessosAplicationId.RUO.getId(), RUOConfiguration.getInstance().getModoFuncoesEntreVariosPerfis()).contains(AccoesRUO.PUBLICAR.getId());

		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Id variant; a null report from getRUO ends in an exception caught by the object overload,
	 * which answers false.
	 */
	@RuleEvaluation(name = "canRemoverRUO", description = "Verifica se é possivel remover uma RUO.")
	public boolean canRemoverRUO(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("relatoriounidadeorganicaID") Long relatoriounidadeorganicaID) {
		boolean result = false;

		try {
			RelatorioUnidadeOrganica relatorioUnidadeOrganica = getRUO(relatoriounidadeorganicaID);
			result = canRemoverRUO(funcionarioUser, relatorioUnidadeOrganica);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Only the ELIMNAR action for the civil year is checked; the report's state is not consulted,
	 * so a report in any state qualifies.
	 */
	@RuleEvaluation(name = "canRemoverRUOObj", description = "Verifica se é possivel remover uma RUO.")
	public boolean canRemoverRUO(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("relatorioUnidadeOrganica") RelatorioUnidadeOrganica relatorioUnidadeOrganica) {
		boolean result = false;
		try {
			result = getGestaoAcessosRules().getAccoesTecnicoCientifico(relatorioUnidadeOrganica.getAnoCivil(), funcionarioUser, AcessosAplicationId.RUO.getId(), RUOConfiguration.getInstance().getModoFuncoesEntreVariosPerfis()).contains(AccoesRUO.ELIMNAR.getId());
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * The report-level permiteUploadDocumentos flag must be exactly "S" before access is looked
	 * up; a null report throws on the flag read, is caught, and answers false.
	 */
	@RuleEvaluation(name = "canUploadDocumentos", description = "Verifica se pode fazer upload de documentos.")
	public boolean canUploadDocumentos(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("relatorioUnidadeOrganica") RelatorioUnidadeOrganica relatorioUnidadeOrganica) {
		boolean result = false;
		try {
			result = "S".equals(relatorioUnidadeOrganica.getPermiteUploadDocumentos());
			if (result) {
				result = getGestaoAcessosRules().getAccoesTecnicoCientifico(relatorioUnidadeOrganica.getAnoCivil(), funcionarioUser, AcessosAplicationId.RUO.getId(), RUOConfiguration.getInstance().getModoFuncoesEntreVariosPerfis()).contains(AccoesRUO.UPLOAD_DOCUMENTOS.getId());
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Id variant reducing the object overload's RuleResult to its success flag.
	 */
	@RuleEvaluation(name = "canValidarRUO", description = "Verifica se é possivel validar uma RUO.")
	public boolean canValidarRUO(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("relatoriounidadeorganicaID") Long relatoriounidadeorganicaID) {
		boolean result = false;
		try {
			RelatorioUnidadeOrganica relatorioUnidadeOrganica = this.getRUO(relatoriounidadeorganicaID);
			result = canValidarRUO(funcionarioUser, relatorioUnidadeOrganica).isSuccess();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Validation needs the EM_VALIDACAO state and VALIDAR through haveAccaoValidar; on refusal the
	 * result carries STATUS_INVALIDO, and on failure the caught exception.
	 */
	@RuleExecution(name = "canValidarRUOObj", description = "Verifica se é possivel validar uma RUO.")
	public RuleResult<String> canValidarRUO(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("relatorioUnidadeOrganica") RelatorioUnidadeOrganica relatorioUnidadeOrganica) {
		RuleResult<String> result = new RuleResult<String>(true);
		try {
			result.setSuccess(EstadoRUO.EM_VALIDACAO.getId().equals(relatorioUnidadeOrganica.getEstado()) && this.haveAccaoValidar(funcionarioUser, relatorioUnidadeOrganica));
			if (!result.isSuccess())
				result.setException(new Exception("STATUS_INVALIDO"));

		}
		catch (Exception e) {
			result.setException(e);
			result.setSuccess(false);
			e.printStackTrace();
		}
		return result;
	}

	@RuleEvaluation(name = "canVisualizarRUOObj", description = "Verifica se é possivel visualizar uma RUO.")
	public boolean canVisualizarRUO(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("relatorioUnidadeOrganica") RelatorioUnidadeOrganica relatorioUnidadeOrganica) {
		boolean result = false;
		try {
			List<String> accoes = getGestaoAcessosRules().getAccoesTecnicoCientifico(relatorioUnidadeOrganica.getAnoCivil(), funcionarioUser, AcessosAplicationId.RUO.getId(), RUOConfiguration.getInstance().getModoFuncoesEntreVariosPerfis());
			// Users whose only action is CONSULTAR see only published reports. More than one
			// action, or a single action other than CONSULTAR, grants viewing in any state, and an
			// empty list denies. Example: [CONSULTAR, VALIDAR] can view an EDICAO report, while
			// [CONSULTAR] alone cannot.
			result = accoes.size() > 1 || accoes.size() == 1 && !accoes.contains(AccoesRUO.CONSULTAR.getId()) || accoes.size() == 1 && accoes.contains(AccoesRUO.CONSULTAR.getId()) && EstadoRUO.PUBLICADA.getId().equals(relatorioUnidadeOrganica.getEstado());
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Counts profile-action rows linking the user's staff code, through profiles and staff, to
	 * this action of the RUO application; one or more rows grants. Unlike the checks above, it
	 * applies no civil-year filter and no multi-profile mode.
	 */
	private Boolean funcionarioPodeAccao(IFuncionarioUser funcionarioUser, AccoesRUO accao) throws DataSetException, Exception {
		Query<AccoesPerfis> query = this.sigesDirectory.getWEBCSD().getAccoesPerfisDataSet().query();

		// The join exposes the accoes columns used by the APLICACAO and ACCAO filters below.
		query.addJoin(AccoesPerfis.FK().accoes(), JoinType.NORMAL);

		// The staff code is compared as a string, so a user without a code throws here before any
		// query runs.
		query.equals(AccoesPerfis.FK().perfis().funcionarios().CODEFUNCIONARIO(), funcionarioUser.getCodeFuncionario().toString());
		query.equals(AccoesPerfis.FK().accoes().APLICACAO(), "RUO");
		query.equals(AccoesPerfis.FK().accoes().ACCAO(), accao.getId());

		return (query.count() > 0);
	}

	/**
	 * Each of these four wrappers fixes one AccoesRUO value for funcionarioPodeAccao; they let
	 * exceptions propagate instead of answering false.
	 */
	public Boolean funcionarioPodeAtualizar(IFuncionarioUser funcionarioUser) throws Exception {
		return funcionarioPodeAccao(funcionarioUser, AccoesRUO.ATUALIZAR_CONTEUDO_DINAMICO);
	}

	public Boolean funcionarioPodeCriar(IFuncionarioUser funcionarioUser) throws DataSetException, Exception {
		return funcionarioPodeAccao(funcionarioUser, AccoesRUO.CRIAR);
	}

	public Boolean funcionarioPodePublicar(IFuncionarioUser funcionarioUser) throws DataSetException, Exception {
		return funcionarioPodeAccao(funcionarioUser, AccoesRUO.PUBLICAR);
	}

	public Boolean funcionarioPodeValidar(IFuncionarioUser funcionarioUser) throws DataSetException, Exception {
		return funcionarioPodeAccao(funcionarioUser, AccoesRUO.VALIDAR);
	}

	/**
	 * Renders the report's template instance as a PDF with the "PT" language code and private
	 * content included, returning the whole document in memory. The stage instance is passed
	 * straight to the template manager. A null watermark flag throws when it is unboxed.
	 */
	public ByteArrayOutputStream gerarModelo(RelatorioUnidadeOrganica relatorioUnidadeOrganica, Boolean mostrarMarcaAguaPreVisualizacao, IStageInstance stageInstance) throws Exception {

		ReportGenerationConfig config = new ReportGenerationConfig(ReportOutputFormat.PDF, "PT");

		config.setIncludePrivateContent(true);
		// The watermark text comes from RUOConfiguration and is applied only when the preview flag
		// is true.
		if (mostrarMarcaAguaPreVisualizacao) {
			config.setWatermakerText(RUOConfiguration.getInstance().getTextoMarcaAgua());
		}
		config.setSizeLimitForPrivateContent(null);

		ByteArrayOutputStream outStream = ReportTemplateManager.getInstance().generate(relatorioUnidadeOrganica.getReportInstanceId(), config, stageInstance);

		return outStream;
	}

	/**
	 * Builds a map from state id to notification row the first time, reading the volatile field
	 * into a local so one call works with a single map throughout. Rows with a blank state are
	 * skipped. If two rows share a state, the one later in the query order wins.
	 */
	public Map<String, NotificacaoRuo> getAllNotificacoesEstados() throws DataSetException {
		Map<String, NotificacaoRuo> cache = notificacoesEstado;
		if (cache == null) {
			cache = new HashMap<String, NotificacaoRuo>();
			for (NotificacaoRuo notificacaoEstado : this.sigesDirectory.getRUO().getNotificacaoRuoDataSet().query().asList())
				if (StringUtils.isNotBlank(notificacaoEstado.getEstado()))
					cache.put(notificacaoEstado.getEstado(), notificacaoEstado);
			// Assigned only after the map is fully filled, so readers of the field never see a
			// half-built map; every caller then shares this same map instance.
			notificacoesEstado = cache;
		}
		return cache;
	}

	/**
	 * Created on the first call with this instance's directory and reused on later calls.
	 */
	public ConfiguracaoRUORules getConfiguracaoRules() throws Exception {
		if (this.configuracaoRUORules == null)
			this.configuracaoRUORules = ConfiguracaoRUORules.getInstance(this.sigesDirectory);
		return this.configuracaoRUORules;
	}

	/**
	 * The first call creates the access rule group with the same directory; an exception thrown
	 * here is what the permission checks catch and turn into a denial.
	 */
	protected GestaoAcessosRules getGestaoAcessosRules() throws Exception {
		if (this.gestaoAcessosRules == null)
			this.gestaoAcessosRules = GestaoAcessosRules.getInstance(this.sigesDirectory);
		return this.gestaoAcessosRules;
	}

	/**
	 * Loads one report by primary key. The left outer join keeps reports without an institution in
	 * the result. The id is compared as a string, so a null id throws before the query runs.
	 */
	@RuleExecution(name = "getRUO", description = "Obtém uma RUO por ID")
	public RelatorioUnidadeOrganica getRUO(@Named("relatoriounidadeorganicaId") Long relatoriounidadeorganicaId) throws Exception {

		Query<RelatorioUnidadeOrganica> query = this.getRUOService().getRelatorioUnidadeOrganicaDataSet().query();
		query.addJoin(RelatorioUnidadeOrganica.FK().tableInstituic(), JoinType.LEFT_OUTER_JOIN);

		query.equals("id", relatoriounidadeorganicaId.toString());

		RelatorioUnidadeOrganica relatorioUnidadeOrganica = query.singleValue();

		return relatorioUnidadeOrganica;
	}

	/**
	 * Finds the report of one institution and civil year. A null codeInstituic selects the report
	 * that has no institution, which needs the left outer join so the institution column can be
	 * tested for null. With a code, the filter goes through the foreign-key path directly.
	 */
	@RuleExecution(name = "getRUO", description = "Obtém uma RUO")
	public RelatorioUnidadeOrganica getRUO(@Named("codeInstituic") Long codeInstituic, @Named("anoCivil") Long anoCivil) throws Exception {

		Query<RelatorioUnidadeOrganica> query = this.getRUOService().getRelatorioUnidadeOrganicaDataSet().query();

		query.equals("anoCivil", anoCivil.toString());
		if (codeInstituic != null) {
			query.equals(RelatorioUnidadeOrganica.FK().tableInstituic().CODEINSTITUIC(), codeInstituic.toString());
		}
		else {
			query.addJoin(RelatorioUnidadeOrganica.FK().tableInstituic(), JoinType.LEFT_OUTER_JOIN);
			query.isNull(RelatorioUnidadeOrganica.FK().tableInstituic().CODEINSTITUIC());
		}

		query.setCacheName("findRUOByCodeLectivoAndCodeCurso");
		return (RelatorioUnidadeOrganica) query.singleValue();
	}
	
	/**
	 * Both getRUO overloads take their data set from the RUO service of the context directory
	 * through this method.
	 */
	private IRUOServiceDirectory getRUOService() {
		return this.sigesDirectory.getRUO();
	}

	/**
	 * Checks only the FINALIZAR action for the report's civil year, whatever the state;
	 * canFinalizar makes the same lookup inline rather than calling this.
	 */
	@RuleEvaluation(name = "haveAccaoFinalizar", description = "Verifica se o utilizador tem permissões para finalizar uma RUO.")
	public boolean haveAccaoFinalizar(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("relatorioUnidadeOrganica") RelatorioUnidadeOrganica relatorioUnidadeOrganica) {
		boolean result = false;
		try {
			result = getGestaoAcessosRules().getAccoesTecnicoCientifico(relatorioUnidadeOrganica.getAnoCivil(), funcionarioUser, AcessosAplicationId.RUO.getId(), RUOConfiguration.getInstance().getModoFuncoesEntreVariosPerfis()).contains(AccoesRUO.FINALIZAR.getId());
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Called by canPublicar after its state test; checks only the PUBLICAR action and ignores the
	 * report's state.
	 */
	@RuleEvaluation(name = "haveAccaoPublicar", description = "Verifica se o utilizador tem permissões para publicar uma RUO.")
	public boolean haveAccaoPublicar(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("relatorioUnidadeOrganica") RelatorioUnidadeOrganica relatorioUnidadeOrganica) {
		boolean result = false;
		try {
			result = getGestaoAcessosRules().getAccoesTecnicoCientifico(relatorioUnidadeOrganica.getAnoCivil(), funcionarioUser, AcessosAplicationId.RUO.getId(), RUOConfiguration.getInstance().getModoFuncoesEntreVariosPerfis()).contains(AccoesRUO.PUBLICAR.getId());
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Called by canValidarRUO; a null report or an access failure is caught and gives false.
	 */
	@RuleEvaluation(name = "haveAccaoValidar", description = "Verifica se o utilizador tem permissões para validar uma RUO.")
	public boolean haveAccaoValidar(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("relatorioUnidadeOrganica") RelatorioUnidadeOrganica relatorioUnidadeOrganica) {
		boolean result = false;
		try {
			result = getGestaoAcessosRules().getAccoesTecnicoCientifico(relatorioUnidadeOrganica.getAnoCivil(), funcionarioUser, AcessosAplicationId.RUO.getId(), RUOConfiguration.getInstance().getModoFuncoesEntreVariosPerfis()).contains(AccoesRUO.VALIDAR.getId());
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

}
