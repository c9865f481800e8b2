/*
 * Decides what a staff user may do with an institutional evaluation report (RAI), such as create,
 * edit, finalize, validate, publish, unpublish, remove, view or upload. Most checks combine the
 * report's state code (compared with EstadoRAI ids) with the list of action ids that
 * GestaoAcessosRules returns for the report's civil year, the RAI application id and the
 * configured multi-profile mode. The overloads that take an id load the report through getRAI and
 * delegate to the overload that takes the object. Boolean checks mostly print any exception and
 * answer false, while the RuleResult checks carry a success flag and an exception whose message
 * explains the refusal. A static map of notifications keyed by state is shared by all instances
 * until invalidateCache clears it, and the class can also render the report as a PDF.
 */
package pt.bratevex.siges.rai.rules;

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
import pt.bratevex.siges.model.IRAIServiceDirectory;
import pt.bratevex.siges.model.ISIGESDirectory;
import pt.bratevex.siges.model.data.rai.NotificacaoRai;
import pt.bratevex.siges.model.data.rai.RelatorioAvaInst;
import pt.bratevex.siges.model.data.web_csd.AccoesPerfis;
import pt.bratevex.siges.model.rules.csd.AcessosAplicationId;
import pt.bratevex.siges.model.rules.csd.GestaoAcessosRules;
import pt.bratevex.siges.rai.config.RAIConfiguration;
import pt.bratevex.siges.rai.locker.RAILockerData;
import pt.bratevex.siges.rai.locker.RAILockerPool;
import pt.bratevex.siges.rai.rules.utils.AccoesRAI;
import pt.bratevex.siges.rai.rules.utils.EstadoRAI;
import pt.bratevex.siges.users.IFuncionarioUser;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.inspection.Named;

/**
 * Regras que permitem lidar com o cumprimento da Avaliacao Institucional.
 */
@RuleGroup(name = "RAI", parentGroup = "NETPA")
public abstract class RAIRules extends AbstractRuleGroup {

	/**
	 * Null means "not loaded yet". getAllNotificacoesEstados builds a new map in a local variable
	 * and only then assigns it here, so a reader sees either null or a fully filled map.
	 */
	private static volatile Map<String, NotificacaoRai>	notificacoesEstado = null;
	/**
	 * Resolved once, when the class loads, from the IoC registry; getInstance relies on it being
	 * present.
	 */
	private static IRulesManager				ruleManager				= (IRulesManager) DIFIoCRegistry.getRegistry()
			.getImplementation(IRulesManager.class);

	/**
	 * Passes the directory under the key "sigesdirectory" as context to the rules manager, which
	 * returns the instance of this abstract group.
	 */
	public static RAIRules getInstance(ISIGESDirectory siges) throws MissingContextException, RuleGroupException {
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("sigesdirectory", siges);

		return ruleManager.getRuleGroupInstance(RAIRules.class, parameters);
	}

	/**
	 * Limpar a cache das notificacoes de estado.
	 */
	public static void invalidateCache() {
		// The next getAllNotificacoesEstados call reloads from the dataset. A map already returned
		// to a caller stays as it was.
		notificacoesEstado = null;
	}

	/*** Rules ***/

	@ContextParameter
	ISIGESDirectory sigesDirectory;

	/**
	 * Created on first use by getConfiguracaoRules, so read it through that getter because the
	 * field may still be null.
	 */
	private ConfiguracaoRAIRules configuracaoRAIRules;
	/**
	 * Created on first use by getGestaoAcessosRules, which every permission check below goes
	 * through.
	 */
	private GestaoAcessosRules gestaoAcessosRules;

	/**
	 * Any failure gives false, including a null id (which fails in getRAI's toString) or a load
	 * error.
	 */
	@RuleEvaluation(name = "canAtualizarConteudoDinamico", description = "Verifica se é possivel atualizar os conteudos de um RAI publicado.")
	public boolean canAtualizarConteudoDinamico(@Named("funcionarioUser") IFuncionarioUser funcionarioUser,
			@Named("raiID") Long raiID) {
		boolean result = false;

		try {
			RelatorioAvaInst rai = getRAI(raiID);
			result = canAtualizarConteudoDinamico(funcionarioUser, rai);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Answers true only when the report is PUBLICADA and the user's technical-scientific actions
	 * for its civil year include ATUALIZAR_CONTEUDO_DINAMICO.
	 */
	@RuleEvaluation(name = "canAtualizarConteudoDinamicoObj", description = "Verifica se é possivel atualizar os conteudos de um RAI publicado.")
	public boolean canAtualizarConteudoDinamico(@Named("funcionarioUser") IFuncionarioUser funcionarioUser,
			@Named("relatorioAvaInst") RelatorioAvaInst relatorioAvaInst) {
		boolean result = false;

		try {
			// The state test comes first, so && skips the access lookup for reports that are not
			// published. A null report throws here and ends as false.
			result = EstadoRAI.PUBLICADA.getId().equals(relatorioAvaInst.getEstado())
					&& getGestaoAcessosRules().getAccoesTecnicoCientifico(relatorioAvaInst.getAnoCivil(),
							funcionarioUser, AcessosAplicationId.RAI.getId(),
							RAIConfiguration.getInstance().getModoFuncoesEntreVariosPerfis())
							.contains(AccoesRAI.ATUALIZAR_CONTEUDO_DINAMICO.getId());

		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Takes the civil year directly because no report exists yet.
	 */
	@RuleEvaluation(name = "canCriarRAI", description = "Verifica se é possivel criar uma RAI.")
	public boolean canCriarRAI(@Named("funcionarioUser") IFuncionarioUser funcionarioUser,
			@Named("anoCivil") Long anoCivil) {

		boolean result = false;

		try {
			// Unlike the other checks, this one reads the action list from getAccoesAvaliaInst
			// rather than getAccoesTecnicoCientifico.
			result = getGestaoAcessosRules()
					.getAccoesAvaliaInst(anoCivil, funcionarioUser, AcessosAplicationId.RAI.getId(),
							RAIConfiguration.getInstance().getModoFuncoesEntreVariosPerfis())
					.contains(AccoesRAI.CRIAR.getId());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	@RuleEvaluation(name = "canCriarRAIUploadExterno", description = "Verifica se para uma RAI é possivel o carregamento de um ficheiro externo. Só é possivel se o parâmetro de aplicação \"permiteCarregarRAIExternas\" estiver activo e "
			+ "se para o modelo a utilizar tambem permita o carregamento.")
	public boolean canCriarRAIUploadExterno(@Named("funcionarioUser") IFuncionarioUser funcionarioUser,
			@Named("anoCivil") Long anoCivil) {
		boolean result = false;

		try {
			// Only the action list for the given year decides the result; no configuration flag or
			// model is read here.
			result = getGestaoAcessosRules()
					.getAccoesTecnicoCientifico(anoCivil, funcionarioUser, AcessosAplicationId.RAI.getId(),
							RAIConfiguration.getInstance().getModoFuncoesEntreVariosPerfis())
					.contains(AccoesRAI.UPLOAD_FICHEIRO_EXTERNO.getId());
		} catch (Exception e) {
			result = false;
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Editing requires the EDICAO state plus the GRAVAR_AREA action, not a separate edit action.
	 */
	@RuleEvaluation(name = "canEditarRAI", description = "Verifica se é possivel editar uma RAI.")
	public boolean canEditarRAI(@Named("funcionarioUser") IFuncionarioUser funcionarioUser,
			@Named("relatorioAvaInst") RelatorioAvaInst relatorioAvaInst) {

		boolean result = false;

		try {
			result = (EstadoRAI.EDICAO.getId().equals(relatorioAvaInst.getEstado())
					&& getGestaoAcessosRules().getAccoesTecnicoCientifico(relatorioAvaInst.getAnoCivil(),
							funcionarioUser, AcessosAplicationId.RAI.getId(),
							RAIConfiguration.getInstance().getModoFuncoesEntreVariosPerfis())
							.contains(AccoesRAI.GRAVAR_AREA.getId()));

		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Three gates run in order, and each runs only if the previous one passed: state EDICAO, then
	 * every mandatory area filled, then the FINALIZAR action.
	 */
	@RuleExecution(name = "canFinalizarObj", description = "Verifica se uma RAI pode ser finalizada e colocada no estado 'Em Validação'.")
	public RuleResult<String> canFinalizar(@Named("funcionarioUser") IFuncionarioUser funcionarioUser,
			@Named("relatorioAvaInst") RelatorioAvaInst relatorioAvaInst) {
		RuleResult<String> result = new RuleResult<String>(true);

		// Collects the titles of unfilled areas, each followed by a comma. An empty string means
		// no area was missing.
		String mandatoryAreas = "";
		try {
			result.setSuccess(EstadoRAI.EDICAO.getId().equals(relatorioAvaInst.getEstado()));
			if (result.isSuccess()) {

				// Returns the areas still missing. An empty list means every mandatory area is
				// filled.
				List<ReportInstanceArea> areasNotFilled = ReportTemplateManager.getInstance()
						.isMandatoryAreasFilled(relatorioAvaInst.getReportInstanceId());

				result.setSuccess(areasNotFilled.isEmpty());

				for (ReportInstanceArea area : areasNotFilled) {
					// For example, areas titled "Intro" and "Anexos" build "Intro,Anexos,".
					mandatoryAreas += area.getTitle() + ",";
				}
			}
			if (result.isSuccess()) {
				result.setSuccess(getGestaoAcessosRules()
						.getAccoesTecnicoCientifico(relatorioAvaInst.getAnoCivil(), funcionarioUser,
								AcessosAplicationId.RAI.getId(),
								RAIConfiguration.getInstance().getModoFuncoesEntreVariosPerfis())
						.contains(AccoesRAI.FINALIZAR.getId()));
			}
		} catch (DataSetException e) {
			result.setException(e);
			result.setSuccess(false);
		} catch (ContentManagerException e) {
			result.setException(e);
			result.setSuccess(false);
		} catch (Exception e) {
			result.setException(e);
			result.setSuccess(false);
		}

		// Runs after the try block, so a missing-area list overrides any earlier outcome,
		// including an exception thrown later by the action lookup.
		if (!"".equals(mandatoryAreas)) {
			result.setSuccess(false);
			// Drops the trailing comma, so "Intro,Anexos," becomes "Intro,Anexos". The same text
			// becomes both the result and the exception message.
			mandatoryAreas = mandatoryAreas.substring(0, mandatoryAreas.length() - 1);
			result.setResult(mandatoryAreas);
			result.setException(new Exception(mandatoryAreas));
		}

		return result;
	}

	@RuleEvaluation(name = "canInvalidarLockRAI", description = "Verifica se o docente que esta a invalidar o lock da relatorioAvaInst é o mesmo que o fez.")
	public boolean canInvalidarLockRAI(@Named("codeDocente") Long codeDocente, @Named("anoCivil") Long anoCivil) {
		// Looks up the lock that RAILockerPool holds for this civil year.
		RAILockerData lockerData = RAILockerPool.getLockerData(anoCivil);
		// True only when a lock exists and its holder's code equals codeDocente. Nothing here
		// catches exceptions, so a lock whose holder code is null throws to the caller.
		boolean result = lockerData != null && lockerData.getCodeFuncionario().equals(codeDocente);

		return result;
	}

	@RuleEvaluation(name = "canInvalidarRAI", description = "Verifica se é possivel invalidar uma RAI.")
	public boolean canInvalidarRAI(@Named("funcionarioUser") IFuncionarioUser funcionarioUser,
			@Named("relatorioAvaInstID") Long relatorioavainstID) {

		boolean result = false;

		try {
			RelatorioAvaInst relatorioAvaInst = getRAI(relatorioavainstID);
			// Keeps only the success flag, so the exception message of the object overload does
			// not reach the caller.
			result = canInvalidarRAI(funcionarioUser, relatorioAvaInst).isSuccess();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;

	}

	@RuleExecution(name = "canInvalidarRAIObj", description = "Verifica se é possivel invalidar uma RAI.")
	public RuleResult<String> canInvalidarRAI(@Named("funcionarioUser") IFuncionarioUser funcionarioUser,
			@Named("relatorioAvaInst") RelatorioAvaInst relatorioAvaInst) {

		RuleResult<String> result = new RuleResult<String>(true);

		try {
			// The action list is fetched once and tested against several action ids below.
			List<String> accoes = getGestaoAcessosRules()
					.getAccoesTecnicoCientifico(relatorioAvaInst.getAnoCivil(), funcionarioUser,
							AcessosAplicationId.RAI.getId(),
							RAIConfiguration.getInstance().getModoFuncoesEntreVariosPerfis());

			// Two paths allow this. A report EM_VALIDACAO needs VALIDAR or FINALIZAR, and a VALIDA
			// report needs PUBLICAR or VALIDAR. For example, a user with only FINALIZAR can send
			// back a report that is in validation but not one that has been validated.
			result.setSuccess((EstadoRAI.EM_VALIDACAO.getId().equals(relatorioAvaInst.getEstado())
					&& (accoes.contains(AccoesRAI.VALIDAR.getId()) || accoes.contains(AccoesRAI.FINALIZAR.getId())))
					|| (EstadoRAI.VALIDA.getId().equals(relatorioAvaInst.getEstado())
							&& (accoes.contains(AccoesRAI.PUBLICAR.getId()) || accoes.contains(AccoesRAI.VALIDAR.getId())))
					);

			if (!result.isSuccess()) {
				// The same "STATUS_INVALIDO" message is set by canPublicar and canValidarRAI when
				// their checks fail.
				result.setException(new Exception("STATUS_INVALIDO"));
			}

		} catch (Exception e) {
			e.printStackTrace();
			result.setException(e);
			result.setSuccess(false);
		}

		return result;
	}

	@RuleEvaluation(name = "canModificarRAIUploadExterno", description = "Verifica se para uma RAI é possivel o carregamento de um ficheiro externo. Só é possivel se o parâmetro de aplicação \"permiteCarregarRAIExternas\" estiver activo e "
			+ "se a RAI existente foi criada com o carregamento externo activo")
	public boolean canModificarRAIUploadExterno(@Named("funcionarioUser") IFuncionarioUser funcionarioUser,
			@Named("relatorioavainstId") Long relatorioavainstId) {

		boolean result = false;

		try {
			// A load failure or an unknown id ends as false through the catch.
			result = canModificarRAIUploadExterno(funcionarioUser, getRAI(relatorioavainstId));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	@RuleEvaluation(name = "canModificarRAIUploadExternoObj", description = "Verifica se para uma RAI é possivel o carregamento de um ficheiro externo. Só é possivel se o parâmetro de aplicação \"permiteCarregarRAIExternas\" estiver activo e "
			+ "se a RAI existente foi criada com o carregamento externo activo")
	public boolean canModificarRAIUploadExterno(@Named("funcionarioUser") IFuncionarioUser funcionarioUser,
			@Named("relatorioAvaInst") RelatorioAvaInst relatorioAvaInst) {

		boolean result = false;

		try {
			// A null report gives false without reaching the lookup. Otherwise the report's own
			// permiteUpload flag must be "S" before the action list is consulted.
			result = relatorioAvaInst != null && "S".equals(relatorioAvaInst.getPermiteUpload());
			if (result && relatorioAvaInst != null) {
				result = getGestaoAcessosRules()
						.getAccoesTecnicoCientifico(relatorioAvaInst.getAnoCivil(), funcionarioUser,
								AcessosAplicationId.RAI.getId(),
								RAIConfiguration.getInstance().getModoFuncoesEntreVariosPerfis())
						.contains(AccoesRAI.UPLOAD_FICHEIRO_EXTERNO.getId());
			}
		} catch (Exception e) {
			result = false;
			e.printStackTrace();
		}

		return result;
	}

	@RuleExecution(name = "canPublicar", description = "Verifica se uma RAI pode ser publicada.")
	public RuleResult<String> canPublicar(@Named("funcionarioUser") IFuncionarioUser funcionarioUser,
			@Named("relatorioavainstId") Long relatorioavainstId) {
		// Starts as a failure. If getRAI throws, this failure is returned with no exception
		// attached.
		RuleResult<String> result = new RuleResult<String>(false);

		try {
			RelatorioAvaInst relatorioAvaInst = getRAI(relatorioavainstId);
			result = canPublicar(funcionarioUser, relatorioAvaInst);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	@RuleExecution(name = "canPublicarObj", description = "Verifica se uma RAI pode ser publicada.")
	public RuleResult<String> canPublicar(@Named("funcionarioUser") IFuncionarioUser funcionarioUser,
			@Named("relatorioAvaInst") RelatorioAvaInst relatorioAvaInst) {
		RuleResult<String> result = new RuleResult<String>(false);

		try {
			// haveAccaoPublicar catches its own errors, so a failed access lookup shows up here as
			// a plain STATUS_INVALIDO.
			result.setSuccess(EstadoRAI.VALIDA.getId().equals(relatorioAvaInst.getEstado())
					&& haveAccaoPublicar(funcionarioUser, relatorioAvaInst));
			if (!result.isSuccess()) {
				result.setException(new Exception("STATUS_INVALIDO"));
			}
		} catch (Exception e) {
			// Only prints the exception. With a null report the result stays failed but carries no
			// exception, unlike canValidarRAI.
			e.printStackTrace();
		}

		return result;
	}

	@RuleEvaluation(name = "canRemoverPublicacaoRAI", description = "Verifica se é possivel remover a publicação de uma RAI.")
	public boolean canRemoverPublicacaoRAI(@Named("funcionarioUser") IFuncionarioUser funcionarioUser,
			@Named("relatorioavainstId") Long relatorioavainstId) {
		boolean result = false;

		try {
			RelatorioAvaInst relatorioAvaInst = getRAI(relatorioavainstId);
			result = canRemoverPublicacaoRAI(funcionarioUser, relatorioAvaInst);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	@RuleEvaluation(name = "canRemoverPublicacaoRAIObj", description = "Verifica se é possivel remover a publicação de uma RAI.")
	public boolean canRemoverPublicacaoRAI(@Named("funcionarioUser") IFuncionarioUser funcionarioUser,
			@Named("relatorioAvaInst") RelatorioAvaInst relatorioAvaInst) {
		boolean result = false;

		try {
			// Unpublishing needs the PUBLICADA state and uses the same PUBLICAR action that
			// publishing needs.
			result = EstadoRAI.PUBLICADA.getId().equals(relatorioAvaInst.getEstado())
					&& getGestaoAcessosRules().getAccoesTecnicoCientifico(relatorioAvaInst.getAnoCivil(),
							funcionarioUser, AcessosAplicationId.RAI.getId(),
							RAIConfiguration.getInstance().getModoFuncoesEntreVariosPerfis())
							.contains(AccoesRAI.PUBLICAR.getId());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	@RuleEvaluation(name = "canRemoverRAI", description = "Verifica se é possivel remover uma RAI.")
	public boolean canRemoverRAI(@Named("funcionarioUser") IFuncionarioUser funcionarioUser,
			@Named("relatorioavainstID") Long relatorioavainstID) {

		boolean result = false;

		try {
			RelatorioAvaInst relatorioAvaInst = getRAI(relatorioavainstID);
			result = canRemoverRAI(funcionarioUser, relatorioAvaInst);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	@RuleEvaluation(name = "canRemoverRAIObj", description = "Verifica se é possivel remover uma RAI.")
	public boolean canRemoverRAI(@Named("funcionarioUser") IFuncionarioUser funcionarioUser,
			@Named("relatorioAvaInst") RelatorioAvaInst relatorioAvaInst) {

		boolean result = false;

		try {
			// No state test is made, so the ELIMNAR action alone allows removal in any state.
			result = getGestaoAcessosRules()
					.getAccoesTecnicoCientifico(relatorioAvaInst.getAnoCivil(), funcionarioUser,
							AcessosAplicationId.RAI.getId(),
							RAIConfiguration.getInstance().getModoFuncoesEntreVariosPerfis())
					.contains(AccoesRAI.ELIMNAR.getId());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	@RuleEvaluation(name = "canUploadDocumentos", description = "Verifica se pode fazer upload de documentos.")
	public boolean canUploadDocumentos(@Named("funcionarioUser") IFuncionarioUser funcionarioUser,
			@Named("relatorioAvaInst") RelatorioAvaInst relatorioAvaInst) {

		boolean result = false;

		try {
			// The report must allow document uploads (flag "S") before the action list is
			// consulted. A null flag counts as not allowed.
			result = "S".equals(relatorioAvaInst.getPermiteUploadDocumentos());
			if (result) {
				result = getGestaoAcessosRules()
						.getAccoesTecnicoCientifico(relatorioAvaInst.getAnoCivil(), funcionarioUser,
								AcessosAplicationId.RAI.getId(),
								RAIConfiguration.getInstance().getModoFuncoesEntreVariosPerfis())
						.contains(AccoesRAI.UPLOAD_DOCUMENTOS.getId());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	@RuleEvaluation(name = "canValidarRAI", description = "Verifica se é possivel validar uma RAI.")
	public boolean canValidarRAI(@Named("funcionarioUser") IFuncionarioUser funcionarioUser,
			@Named("relatorioavainstID") Long relatorioavainstID) {
		boolean result = false;

		try {
			RelatorioAvaInst relatorioAvaInst = getRAI(relatorioavainstID);
			result = canValidarRAI(funcionarioUser, relatorioAvaInst).isSuccess();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	@RuleExecution(name = "canValidarRAIObj", description = "Verifica se é possivel validar uma RAI.")
	public RuleResult<String> canValidarRAI(@Named("funcionarioUser") IFuncionarioUser funcionarioUser,
			@Named("relatorioAvaInst") RelatorioAvaInst relatorioAvaInst) {
		RuleResult<String> result = new RuleResult<String>(true);

		try {

			// Needs the EM_VALIDACAO state and the VALIDAR action. haveAccaoValidar turns lookup
			// errors into false, which ends as STATUS_INVALIDO.
			result.setSuccess(EstadoRAI.EM_VALIDACAO.getId().equals(relatorioAvaInst.getEstado())
					&& haveAccaoValidar(funcionarioUser, relatorioAvaInst));

			if (!result.isSuccess()) {
				result.setException(new Exception("STATUS_INVALIDO"));
			}

		} catch (Exception e) {
			e.printStackTrace();
			result.setException(e);
			result.setSuccess(false);
		}

		return result;
	}

	@RuleEvaluation(name = "canVisualizarRAIObj", description = "Verifica se é possivel visualizar uma RAI.")
	public boolean canVisualizarRAI(@Named("funcionarioUser") IFuncionarioUser funcionarioUser,
			@Named("relatorioAvaInst") RelatorioAvaInst relatorioAvaInst) {

		boolean result = false;

		try {
			// An empty list gives false. Size is counted with repeats, so a list holding CONSULTAR
			// twice counts as more than one action and allows viewing in any state.
			List<String> accoes = getGestaoAcessosRules()
					.getAccoesTecnicoCientifico(relatorioAvaInst.getAnoCivil(), funcionarioUser,
							AcessosAplicationId.RAI.getId(),
							RAIConfiguration.getInstance().getModoFuncoesEntreVariosPerfis());

			// Se tiver mais do que uma accao ou se a unica accao não seja consulta; se for apenas consulta, so se publicada
			result = (accoes.size() > 1 || (accoes.size() == 1 && !accoes.contains(AccoesRAI.CONSULTAR.getId())))
					|| (accoes.size() == 1 && accoes.contains(AccoesRAI.CONSULTAR.getId())
							&& EstadoRAI.PUBLICADA.getId().equals(relatorioAvaInst.getEstado()));

		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/*** Functions ***/

	private Boolean funcionarioPodeAccao(IFuncionarioUser funcionarioUser, AccoesRAI accao) throws DataSetException, Exception {

		// Counts profile-action rows joined to their action, matched by the employee code in
		// string form, the literal application "RAI" and the action id. Unlike the rule checks, it
		// does not depend on a civil year or on GestaoAcessosRules.
		Query<AccoesPerfis> query = this.sigesDirectory.getWEBCSD().getAccoesPerfisDataSet().query();
		query.addJoin(AccoesPerfis.FK().accoes(), JoinType.NORMAL);
		query.equals(AccoesPerfis.FK().perfis().funcionarios().CODEFUNCIONARIO(),
				funcionarioUser.getCodeFuncionario().toString());
		query.equals(AccoesPerfis.FK().accoes().APLICACAO(), "RAI");
		query.equals(AccoesPerfis.FK().accoes().ACCAO(), accao.getId());

		// One matching row from any of the employee's profiles is enough.
		return (query.count() > 0);
	}

	/**
	 * Funcao que verifica se um funcionario pode atualizar conteudos dinamicos do relatorio de avaliacao institucional
	 * 
	 * @param funcionarioUser
	 * @return true se algum perfil do funcionario tiver a accao
	 * @throws Exception
	 */
	public Boolean funcionarioPodeAtualizar(IFuncionarioUser funcionarioUser) throws Exception {
		// This and the three methods below all use the year-independent query above, and each
		// passes a different AccoesRAI value.
		return funcionarioPodeAccao(funcionarioUser, AccoesRAI.ATUALIZAR_CONTEUDO_DINAMICO);
	}

	/**
	 * Funcao que verifica se um funcionario pode criar o relatorio de avaliacao institucional
	 * 
	 * @param funcionarioUser
	 * @return true se algum perfil do funcionario tiver a accao
	 * @throws DataSetException
	 */
	public Boolean funcionarioPodeCriar(IFuncionarioUser funcionarioUser) throws DataSetException, Exception {
		return funcionarioPodeAccao(funcionarioUser, AccoesRAI.CRIAR);
	}

	/**
	 * Funcao que verifica se um funcionario pode publicar o relatorio de avaliacao institucional
	 * 
	 * @param funcionarioUser
	 * @return true se algum perfil do funcionario tiver a accao
	 * @throws DataSetException
	 */
	public Boolean funcionarioPodePublicar(IFuncionarioUser funcionarioUser) throws DataSetException, Exception {
		return funcionarioPodeAccao(funcionarioUser, AccoesRAI.PUBLICAR);
	}

	/**
	 * Funcao que verifica se um funcionario pode validar o relatorio de avaliacao institucional
	 * 
	 * @param funcionarioUser
	 * @return true se algum perfil do funcionario tiver a accao
	 * @throws DataSetException
	 */
	public Boolean funcionarioPodeValidar(IFuncionarioUser funcionarioUser) throws DataSetException, Exception {
		return funcionarioPodeAccao(funcionarioUser, AccoesRAI.VALIDAR);
	}

	public ByteArrayOutputStream gerarModelo(RelatorioAvaInst relatorioAvaInst, Boolean mostrarMarcaAguaPreVisualizacao,
			IStageInstance stageInstance) throws Exception {

		// Always renders a PDF with the "PT" locale, including private content.
		ReportGenerationConfig config = new ReportGenerationConfig(ReportOutputFormat.PDF, "PT");
		config.setIncludePrivateContent(true);
		// The Boolean is unboxed, so a null flag throws NullPointerException.
		if (mostrarMarcaAguaPreVisualizacao) {
			config.setWatermakerText(RAIConfiguration.getInstance().getTextoMarcaAgua());
		}
		config.setSizeLimitForPrivateContent(null);

		// The report is rendered from the template instance linked to the RAI record, within the
		// given stage instance.
		ByteArrayOutputStream outStream = ReportTemplateManager.getInstance()
				.generate(relatorioAvaInst.getReportInstanceId(), config, stageInstance);

		return outStream;
	}

	public Map<String,NotificacaoRai> getAllNotificacoesEstados() throws DataSetException {

		// Reads the volatile field once into a local, so the method returns a consistent map even
		// if invalidateCache runs at the same time.
		Map<String, NotificacaoRai> mapaEstados = notificacoesEstado;
		if (mapaEstados == null) {

			mapaEstados = new HashMap<String, NotificacaoRai>();

			for (NotificacaoRai notificacaoEstado : this.sigesDirectory.getRAI().getNotificacaoRaiDataSet().query()
					.asList()) {
				// Rows with a blank state are skipped. When two rows share a state, the one that
				// comes later in the query order replaces the earlier.
				if (StringUtils.isNotBlank(notificacaoEstado.getEstado())) {
					mapaEstados.put(notificacaoEstado.getEstado(), notificacaoEstado);
				}
			}

			// Two threads on a cold cache may each build a map. The last assignment wins, and both
			// maps come from the same query. The returned map is shared by all callers, so it must
			// not be modified.
			notificacoesEstado = mapaEstados;
		}

		return mapaEstados;
	}

	/**
	 * Created once per instance on first call, with no synchronization.
	 */
	public ConfiguracaoRAIRules getConfiguracaoRules() throws Exception {
		if (configuracaoRAIRules == null) {
			configuracaoRAIRules = ConfiguracaoRAIRules.getInstance(sigesDirectory);
		}

		return configuracaoRAIRules;
	}

	/**
	 * Caches the instance per rule-group object. Every permission check that depends on the civil
	 * year goes through here.
	 */
	protected GestaoAcessosRules getGestaoAcessosRules() throws Exception {
		if (this.gestaoAcessosRules == null) {
			this.gestaoAcessosRules = GestaoAcessosRules.getInstance(this.sigesDirectory);
		}

		return this.gestaoAcessosRules;
	}

	@RuleExecution(name = "getRAI", description = "Obtém a primeira RAI da seleção")
	public RelatorioAvaInst getRAI(
			@Named("relatorioavainstId") Long relatorioavainstId) throws Exception {

		// Filters on the "id" field using the id's string form. A null id throws before any query
		// runs.
		Query<RelatorioAvaInst> query = getRAIService().getRelatorioAvaInstDataSet().query();
		query.equals("id", relatorioavainstId.toString());

		RelatorioAvaInst relatorioAvaInst = query.singleValue();
		return relatorioAvaInst;
	}
	
	@RuleExecution(name = "getRAIAno", description = "Obtém uma RAI do ano civil")
	public RelatorioAvaInst getRAIAno(
			@Named("anoCivil") Long anoCivil) throws Exception {

		// Filters on the "anoCivil" field, and the query is tagged with the named cache set below.
		Query<RelatorioAvaInst> query = getRAIService().getRelatorioAvaInstDataSet().query();
		query.equals("anoCivil", anoCivil.toString());
		query.setCacheName("findRAIByCodeLectivoAndCodeCurso");

		return query.singleValue();
	}

	/**
	 * The same RAI service directory is used by getAllNotificacoesEstados through
	 * sigesDirectory.getRAI().
	 */
	private IRAIServiceDirectory getRAIService() {
		return sigesDirectory.getRAI();
	}

	@RuleEvaluation(name = "haveAccaoFinalizar", description = "Verifica se o utilizador tem permissões para finalizar uma RAI.")
	public boolean haveAccaoFinalizar(@Named("funcionarioUser") IFuncionarioUser funcionarioUser,
			@Named("relatorioAvaInst") RelatorioAvaInst relatorioAvaInst) {

		boolean result = false;

		try {
			// canFinalizar does its own FINALIZAR lookup instead of calling this method.
			result = getGestaoAcessosRules()
					.getAccoesTecnicoCientifico(relatorioAvaInst.getAnoCivil(), funcionarioUser,
							AcessosAplicationId.RAI.getId(),
							RAIConfiguration.getInstance().getModoFuncoesEntreVariosPerfis())
					.contains(AccoesRAI.FINALIZAR.getId());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	@RuleEvaluation(name = "haveAccaoPublicar", description = "Verifica se o utilizador tem permissões para publicar uma RAI.")
	public boolean haveAccaoPublicar(@Named("funcionarioUser") IFuncionarioUser funcionarioUser,
			@Named("relatorioAvaInst") RelatorioAvaInst relatorioAvaInst) {

		boolean result = false;

		try {
			// canPublicar relies on this method, and an error here prints and returns false.
			result = getGestaoAcessosRules()
					.getAccoesTecnicoCientifico(relatorioAvaInst.getAnoCivil(), funcionarioUser,
							AcessosAplicationId.RAI.getId(),
							RAIConfiguration.getInstance().getModoFuncoesEntreVariosPerfis())
					.contains(AccoesRAI.PUBLICAR.getId());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	@RuleEvaluation(name = "haveAccaoValidar", description = "Verifica se o utilizador tem permissões para validar uma RAI.")
	public boolean haveAccaoValidar(@Named("funcionarioUser") IFuncionarioUser funcionarioUser,
			@Named("relatorioAvaInst") RelatorioAvaInst relatorioAvaInst) {

		boolean result = false;

		try {
			// canValidarRAI relies on this method, and an error here prints and returns false.
			result = getGestaoAcessosRules()
					.getAccoesTecnicoCientifico(relatorioAvaInst.getAnoCivil(), funcionarioUser,
							AcessosAplicationId.RAI.getId(),
							RAIConfiguration.getInstance().getModoFuncoesEntreVariosPerfis())
					.contains(AccoesRAI.VALIDAR.getId());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	
}
