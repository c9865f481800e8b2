/*
 * Decides which course-report (RAC) actions an employee may perform, and loads, renders and caches
 * the data those decisions need. Most checks combine two things: the report's state, read with
 * getEstado and compared with EstadoRAC ids, and the list of action ids that
 * getGestaoAcessosRules().getAccoesCurso returns for the report's school year, course, the RAC
 * application id and the configured multi-profile mode. Methods that take an id load the report
 * through getRAC and then call the overload that takes the object, so both paths apply the same
 * rule. The access and configuration rule groups are created lazily for each instance, while the
 * state-notification map sits in a static field shared by all instances until invalidateCache
 * clears it. Boolean checks print and swallow exceptions and return false, whereas RuleResult
 * checks also carry the failure reason.
 */
package pt.bratevex.siges.rac.rules;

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
import pt.bratevex.siges.model.IRACServiceDirectory;
import pt.bratevex.siges.model.ISIGESDirectory;
import pt.bratevex.siges.model.data.rac.ConfiguracaoRelatorioCurso;
import pt.bratevex.siges.model.data.rac.NotificacaoRelatorioCurso;
import pt.bratevex.siges.model.data.rac.RelatorioCurso;
import pt.bratevex.siges.model.data.web_csd.AccoesPerfis;
import pt.bratevex.siges.model.rules.csd.AcessosAplicationId;
import pt.bratevex.siges.model.rules.csd.GestaoAcessosRules;
import pt.bratevex.siges.rac.config.RACConfiguration;
import pt.bratevex.siges.rac.locker.RACLockerData;
import pt.bratevex.siges.rac.locker.RACLockerPool;
import pt.bratevex.siges.rac.rules.utils.AccoesRAC;
import pt.bratevex.siges.rac.rules.utils.EstadoRAC;
import pt.bratevex.siges.users.IFuncionarioUser;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.config.ConfigurationException;
import pt.bratevex.utils.inspection.Named;

/**
 * <p>
 * Rules for manipulating courses report
 * </p>
 * 
 * 
 */
@RuleGroup(name = "relatorioCurso", parentGroup = "NETPA.RAC")
public abstract class RelatorioCursoRules extends AbstractRuleGroup {

	public static final String					MODELO_ID								= "MODELO_ID";

	public static final String					MODELO_DESCRICAO						= "MODELO_DESCRICAO";

	/**
	 * Shared by every instance and keyed by state id. Null means not loaded yet or invalidated,
	 * and getAllNotificacoesEstados rebuilds it on demand. Because the field is volatile and the
	 * map is fully filled before it is assigned, other threads never see a half-built map through
	 * it.
	 */
	private static volatile Map<String, NotificacaoRelatorioCurso>	notificacoesEstado	= null;

	/**
	 * Resolved once, when the class loads, from the IoC registry; getInstance depends on it to
	 * create rule group instances.
	 */
	private static IRulesManager				ruleManager								= (IRulesManager) DIFIoCRegistry
																									.getRegistry()
																									.getImplementation(
																											IRulesManager.class);

	/**
	 * The class is abstract, so instances come from the rules manager. The directory travels in
	 * the parameter map under the key "sigesdirectory", and all data access in this class goes
	 * through the sigesDirectory context field.
	 */
	public static RelatorioCursoRules getInstance(ISIGESDirectory siges) throws MissingContextException,
			RuleGroupException {
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("sigesdirectory", siges);
		return (RelatorioCursoRules) ruleManager.getRuleGroupInstance(RelatorioCursoRules.class, parameters);
	}

	/**
	 * Dropping the reference makes the next getAllNotificacoesEstados call, on any instance, query
	 * the data set again. A call that has already read the old map keeps using it until it
	 * returns.
	 */
	public static void invalidateCache() {
		notificacoesEstado = null;
	}

	/**
	 * Source of the RAC and web access data sets, and also passed to the configuration and access
	 * rule groups when they are created lazily.
	 */
	@ContextParameter
	ISIGESDirectory			sigesDirectory;

	/**
	 * Null until the first getConfiguracaoRules call, then reused for the life of this instance.
	 */
	private ConfiguracaoRACRules	configuracaoRACRules;

	/**
	 * Null until the first getGestaoAcessosRules call, then reused for every permission lookup
	 * made by this instance.
	 */
	private GestaoAcessosRules		gestaoAcessosRules;

	/**
	 * Checks if funcionarioUser has permissions to update the dynamic contents of the specified RAC.
	 * 
	 * @param funcionarioUser
	 * @param racID
	 * @return
	 */
	@RuleEvaluation(name = "canAtualizarConteudoDinamico", description = "Verifica se é possivel atualizar os conteudos de um RAC publicado.")
	public boolean canAtualizarConteudoDinamico(@Named("funcionarioUser") IFuncionarioUser funcionarioUser,
			@Named("racID") Long racID) {
		boolean result = false;
		try {
			// getRAC calls toString on the id, so a null id throws here and the method returns
			// false. The object overload then applies the actual rule.
			RelatorioCurso rac = getRAC(racID);

			result = canAtualizarConteudoDinamico(funcionarioUser, rac);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Checks if funcionarioUser has permissions to update the specified RAC dynamic contents.
	 * 
	 * @param funcionarioUser
	 * @param relatorioCurso
	 * @return
	 */
	@RuleEvaluation(name = "canAtualizarConteudoDinamicoObj", description = "Verifica se é possivel atualizar os conteudos de um RAC publicado.")
	public boolean canAtualizarConteudoDinamico(@Named("funcionarioUser") IFuncionarioUser funcionarioUser,
			@Named("relatorioCurso") RelatorioCurso relatorioCurso) {
		boolean result = false;
		try {
			// True only when the report is PUBLICADA and the user's course actions include
			// ATUALIZAR_CONTEUDO_DINAMICO. The && short-circuits, so the access lookup runs only
			// for published reports. A null report, year or course throws into the catch and
			// yields false.
			result = (EstadoRAC.PUBLICADA.getId().equals(relatorioCurso.getEstado()) && (
					getGestaoAcessosRules()
							.getAccoesCurso(relatorioCurso.getTableLectivo().getCodeLectivo(),
									relatorioCurso.getCursos().getCodeCurso(), funcionarioUser,
									AcessosAplicationId.RAC.getId(),
									RACConfiguration.getInstance().getModoFuncoesEntreVariosPerfis()))
							.contains(AccoesRAC.ATUALIZAR_CONTEUDO_DINAMICO.getId()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Checks if funcionarioUser has permissions to create a RAC for the specified course and school year.
	 * 
	 * @param funcionarioUser
	 * @param codeLectivo
	 * @param codeCurso
	 * @return
	 */
	@RuleEvaluation(name = "canCriarRAC", description = "Verifica se é possivel criar uma RAC.")
	public boolean canCriarRAC(@Named("funcionarioUser") IFuncionarioUser funcionarioUser,
			@Named("codeLectivo") String codeLectivo, @Named("codeCurso") Long codeCurso) {
		boolean result = false;
		try {
			// No state check here. Creation depends only on the CRIAR action for the given year
			// and course, because no report object is involved yet.
			result = (getGestaoAcessosRules().getAccoesCurso(codeLectivo, codeCurso, funcionarioUser,
					AcessosAplicationId.RAC.getId(), RACConfiguration.getInstance().getModoFuncoesEntreVariosPerfis()))
							.contains(AccoesRAC.CRIAR.getId());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Checks if funcionarioUser has permissions to create a RAC through external file upload for
	 * the specified institution model, course and school year.
	 * 
	 * @param funcionarioUser
	 * @param codeLectivo
	 * @param codeInstituic
	 * @param codeCurso
	 * @return
	 * @throws ConfigurationException
	 */
	@RuleEvaluation(name = "canCriarRACUploadExterno", description = "Verifica se para uma RAC é possivel o carregamento de um ficheiro externo. Só é possivel se o parâmetro de aplicação \"permiteCarregarRACExternas\" estiver activo e se para o modelo a utilizar tambem permita o carregamento.")
	public boolean canCriarRACUploadExterno(@Named("funcionarioUser") IFuncionarioUser funcionarioUser,
			@Named("codeLectivo") String codeLectivo, @Named("codeInstituic") Long codeInstituic,
			@Named("codeCurso") Long codeCurso) throws ConfigurationException {
		// This is read outside the try, so a ConfigurationException reaches the caller instead of
		// becoming false. When the global switch is off, neither the model configuration nor the
		// permissions are queried.
		boolean result = RACConfiguration.getInstance().getPermiteCarregarRACExternas();
		try {
			if (result) {
				// The model configuration for the year and institution must exist and have its
				// upload flag equal to "S". Any other value, including null, denies the upload.
				ConfiguracaoRelatorioCurso configuracao = getConfiguracaoRules().getConfiguracao(codeLectivo,
						codeInstituic);
				result = (configuracao != null && "S".equals(configuracao.getPermiteUpload()));
			}
			if (result) {
				// The user's UPLOAD_FICHEIRO_EXTERNO action is checked only after both switches
				// pass. A failure in either lookup resets result to false in the catch.
				result = (getGestaoAcessosRules().getAccoesCurso(codeLectivo, codeCurso, funcionarioUser,
						AcessosAplicationId.RAC.getId(), RACConfiguration.getInstance()
								.getModoFuncoesEntreVariosPerfis())).contains(AccoesRAC.UPLOAD_FICHEIRO_EXTERNO.getId());
			}
		} catch (Exception e) {
			result = false;
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Checks if funcionarioUser has permissions to edit the specified RAC fields (before finalize).
	 * 
	 * @param funcionarioUser
	 * @param relatorioCurso
	 * @return
	 */
	@RuleEvaluation(name = "canEditarRAC", description = "Verifica se é possivel editar uma RAC.")
	public boolean canEditarRAC(@Named("funcionarioUser") IFuncionarioUser funcionarioUser,
			@Named("relatorioCurso") RelatorioCurso relatorioCurso) {
		boolean result = false;
		try {
			// Editing is allowed only while the report is in EDICAO and the user holds
			// GRAVAR_AREA. In any other state this returns false, whatever the permissions.
			result = (EstadoRAC.EDICAO.getId().equals(relatorioCurso.getEstado()) && (
					getGestaoAcessosRules()
							.getAccoesCurso(relatorioCurso.getTableLectivo().getCodeLectivo(),
									relatorioCurso.getCursos().getCodeCurso(), funcionarioUser,
									AcessosAplicationId.RAC.getId(),
									RACConfiguration.getInstance().getModoFuncoesEntreVariosPerfis()))
							.contains(AccoesRAC.GRAVAR_AREA.getId()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Checks if the RAC is in a state where it makes sense to finalize it, and if funcionarioUser has
	 * permissions to do so.
	 * 
	 * @param funcionarioUser
	 * @param relatorioCurso
	 * @return
	 */
	@RuleExecution(name = "canFinalizarObj", description = "Verifica se uma RAC pode ser finalizada e colocada no estado 'Em Validação'.")
	public RuleResult<String> canFinalizar(@Named("funcionarioUser") IFuncionarioUser funcionarioUser,
			@Named("relatorioCurso") RelatorioCurso relatorioCurso) {
		// Starts successful, and each step may turn it false. Later steps are guarded by
		// isSuccess, so the order is state, then mandatory areas, then permission, and the first
		// failure skips the rest.
		RuleResult<String> result = new RuleResult<String>(true);
		String mandatoryAreas = "";
		try {
			//Validar as areas obrigatorias
			result.setSuccess(EstadoRAC.EDICAO.getId().equals(relatorioCurso.getEstado()));
			if (result.isSuccess()) {
				// Returns the mandatory areas that are still empty; an empty list means all are
				// filled. Each title is appended with a trailing comma, so areas titled A and B
				// build "A,B,".
				List<ReportInstanceArea> areasNotFilled = ReportTemplateManager.getInstance().isMandatoryAreasFilled(
						relatorioCurso.getReportInstanceId());
				result.setSuccess(areasNotFilled.isEmpty());
				for (ReportInstanceArea area : areasNotFilled) {
					mandatoryAreas += area.getTitle() + ",";
				}
			}
			// Reached only when the report is in EDICAO and no mandatory area is missing.
			if (result.isSuccess()) {
				result.setSuccess(getGestaoAcessosRules().getAccoesCurso(relatorioCurso.getTableLectivo().getCodeLectivo(),
						relatorioCurso.getCursos().getCodeCurso(), funcionarioUser, AcessosAplicationId.RAC.getId(),
						RACConfiguration.getInstance().getModoFuncoesEntreVariosPerfis())
						.contains(AccoesRAC.FINALIZAR.getId()));
			}
		} catch (DataSetException e) {
			// Every catch stores the exception and fails the result. Area titles collected before
			// the failure are still handled below.
			result.setException(e);
			result.setSuccess(false);
		} catch (ContentManagerException e) {
			result.setException(e);
			result.setSuccess(false);
		} catch (Exception e) {
			result.setException(e);
			result.setSuccess(false);
		}

		// Runs after the catches, so missing areas override any earlier outcome. The trailing
		// comma is cut ("A,B," becomes "A,B"), and that list becomes both the result value and the
		// exception message, for the caller to show.
		if (!"".equals(mandatoryAreas)) {
			result.setSuccess(false);
			mandatoryAreas = mandatoryAreas.substring(0, mandatoryAreas.length() - 1);
			result.setResult(mandatoryAreas);
			result.setException(new Exception(mandatoryAreas));
		}
		return result;
	}

	/**
	 * Checks if codeDocente is the current RAC locker.
	 * 
	 * @param codeLectivo
	 * @param codeInstituicao
	 * @param codeDocente
	 * @param codeCurso
	 * @return
	 */
	@RuleEvaluation(name = "canInvalidarLockRAC", description = "Verifica se o docente que esta a invalidar o lock da relatorioCurso é o mesmo que o fez.")
	public boolean canInvalidarLockRAC(@Named("codeLectivo") String codeLectivo,
			@Named("codeInstituicao") Long codeInstituicao, @Named("codeDocente") Long codeDocente,
			@Named("codeCurso") Long codeCurso) {
		// The lock pool is keyed by year, institution and course. With no lock entry the result is
		// false, and otherwise only the employee recorded as the locker passes.
		RACLockerData lockerData = RACLockerPool.getLockerData(codeLectivo, codeInstituicao, codeCurso);
		boolean result = (lockerData != null && lockerData.getCodeFuncionario().equals(codeDocente));
		return result;
	}

	/**
	 * Checks if the RAC is in a state where it makes sense to invalidate it, and if funcionarioUser has
	 * permissions to do so.
	 * 
	 * @param funcionarioUser
	 * @param relatorioCursoID
	 * @return
	 */
	@RuleEvaluation(name = "canInvalidarRAC", description = "Verifica se é possivel invalidar uma RAC.")
	public boolean canInvalidarRAC(@Named("funcionarioUser") IFuncionarioUser funcionarioUser,
			@Named("relatorioCursoID") Long relatorioCursoID) {
		boolean result = false;
		try {
			// The object overload returns a RuleResult; only its success flag is kept here, and
			// its exception message is dropped.
			RelatorioCurso relatorioCurso = getRAC(relatorioCursoID);
			result = this.canInvalidarRAC(funcionarioUser, relatorioCurso).isSuccess();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Checks if the RAC is in a state where it makes sense to invalidate it, and if funcionarioUser has
	 * permissions to do so.
	 * 
	 * @param funcionarioUser
	 * @param relatorioCurso
	 * @return
	 */
	@RuleExecution(name = "canInvalidarRACObj", description = "Verifica se é possivel invalidar uma RAC.")
	public RuleResult<String> canInvalidarRAC(@Named("funcionarioUser") IFuncionarioUser funcionarioUser,
			@Named("relatorioCurso") RelatorioCurso relatorioCurso) {
		RuleResult<String> result = new RuleResult<String>(true);
		try {
			// Fetched once and reused by both state branches below.
			List<String> accoes = getGestaoAcessosRules().getAccoesCurso(relatorioCurso.getTableLectivo().getCodeLectivo(),
					relatorioCurso.getCursos().getCodeCurso(), funcionarioUser, AcessosAplicationId.RAC.getId(),
					RACConfiguration.getInstance().getModoFuncoesEntreVariosPerfis());

			// Two cases are accepted: EM_VALIDACAO with VALIDAR or FINALIZAR, and VALIDA with
			// PUBLICAR or VALIDAR. For example, a user holding only FINALIZAR can invalidate a
			// report that is awaiting validation but not one that is already valid. Any other
			// state fails.
			result.setSuccess((EstadoRAC.EM_VALIDACAO.getId().equals(relatorioCurso.getEstado()) && (
					accoes.contains(AccoesRAC.VALIDAR.getId()) ||
							accoes.contains(AccoesRAC.FINALIZAR.getId()))) || (
					EstadoRAC.VALIDA.getId().equals(relatorioCurso.getEstado()) && (
							accoes.contains(AccoesRAC.PUBLICAR.getId()) ||
									accoes.contains(AccoesRAC.VALIDAR.getId()))));

			if (!result.isSuccess()) {
				// The same "STATUS_INVALIDO" message is set whether the state is wrong or the
				// action is missing, so the message does not tell the two apart.
				result.setException(new Exception("STATUS_INVALIDO"));
			}

		} catch (Exception e) {
			e.printStackTrace();
			result.setException(e);
			result.setSuccess(false);
		}
		return result;
	}

	/**
	 * Checks if an upload is possible for the specified RAC.
	 * 
	 * @param funcionarioUser
	 * @param relatorioCursoId
	 * @return
	 */
	@RuleEvaluation(name = "canModificarRACUploadExterno", description = "Verifica se para uma RAC é possivel o carregamento de um ficheiro externo. Só é possivel se o parâmetro de aplicação \"permiteCarregarRACExternas\" estiver activo e se a RAC existente foi criada com o carregamento externo activo")
	public boolean canModificarRACUploadExterno(@Named("funcionarioUser") IFuncionarioUser funcionarioUser,
			@Named("relatorioCursoId") Long relatorioCursoId) {
		boolean result = false;
		try {
			// Exceptions from loading the report are caught here. The object overload handles a
			// null report itself by returning false.
			result = canModificarRACUploadExterno(funcionarioUser, getRAC(relatorioCursoId));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Checks if an upload is possible for the specified RAC.
	 * 
	 * @param funcionarioUser
	 * @param relatorioCurso
	 * @return
	 * @throws ConfigurationException
	 */
	@RuleEvaluation(name = "canModificarRACUploadExternoObj", description = "Verifica se para uma RAC é possivel o carregamento de um ficheiro externo. Só é possivel se o parâmetro de aplicação \"permiteCarregarRACExternas\" estiver activo e se a RAC existente foi criada com o carregamento externo activo")
	public boolean canModificarRACUploadExterno(@Named("funcionarioUser") IFuncionarioUser funcionarioUser,
			@Named("relatorioCurso") RelatorioCurso relatorioCurso) throws ConfigurationException {
		// This is the same global switch as in canCriarRACUploadExterno, and it is read outside
		// the try, so a ConfigurationException propagates to the caller.
		boolean result = RACConfiguration.getInstance().getPermiteCarregarRACExternas();
		try {
			if (result) {
				// Uses the upload flag stored on the report itself, not the current model
				// configuration. A null report therefore simply denies the upload.
				result = (relatorioCurso != null && "S".equals(relatorioCurso.getPermiteUpload()));
				if (result && relatorioCurso != null) {
					result = (getGestaoAcessosRules().getAccoesCurso(relatorioCurso.getTableLectivo().getCodeLectivo(),
							relatorioCurso.getCursos().getCodeCurso(), funcionarioUser, AcessosAplicationId.RAC.getId(),
							RACConfiguration.getInstance().getModoFuncoesEntreVariosPerfis()))
									.contains(AccoesRAC.UPLOAD_FICHEIRO_EXTERNO.getId());
				}
			}
		} catch (Exception e) {
			result = false;
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Checks if the RAC is in a state where it makes sense to publish it, and if funcionarioUser has
	 * permissions to do so.
	 * 
	 * @param funcionarioUser
	 * @param relatorioCursoId
	 * @return
	 */
	@RuleExecution(name = "canPublicar", description = "Verifica se uma RAC pode ser publicada.")
	public RuleResult<String> canPublicar(@Named("funcionarioUser") IFuncionarioUser funcionarioUser,
			@Named("relatorioCursoId") Long relatorioCursoId) {
		// Starts failed. If loading the report throws, this result is returned with no exception
		// attached.
		RuleResult<String> result = new RuleResult<String>(false);
		try {
			RelatorioCurso relatorioCurso = getRAC(relatorioCursoId);
			result = canPublicar(funcionarioUser, relatorioCurso);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Checks if the RAC is in a state where it makes sense to publish it, and if funcionarioUser has
	 * permissions to do so.
	 * 
	 * @param funcionarioUser
	 * @param relatorioCurso
	 * @return
	 */
	@RuleExecution(name = "canPublicarObj", description = "Verifica se uma RAC pode ser publicada.")
	public RuleResult<String> canPublicar(@Named("funcionarioUser") IFuncionarioUser funcionarioUser,
			@Named("relatorioCurso") RelatorioCurso relatorioCurso) {
		RuleResult<String> result = new RuleResult<String>(false);
		try {
			// Succeeds only for a VALIDA report whose user holds PUBLICAR. haveAccaoPublicar
			// swallows its own lookup errors and returns false, so such an error shows up here as
			// STATUS_INVALIDO.
			result.setSuccess((EstadoRAC.VALIDA.getId().equals(relatorioCurso.getEstado())) && haveAccaoPublicar(
					funcionarioUser, relatorioCurso));
			if (!result.isSuccess()) {
				result.setException(new Exception("STATUS_INVALIDO"));
			}

		} catch (Exception e) {
			// The exception is only printed; success stays at its last value, which is false from
			// the constructor if reading the state threw.
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Checks if the RAC is published, and if the user has permissions to remove the publication.
	 * 
	 * @param funcionarioUser
	 * @param relatorioCursoId
	 * @return
	 */
	@RuleEvaluation(name = "canRemoverPublicacaoRAC", description = "Verifica se é possivel remover a publicação de uma RAC.")
	public boolean canRemoverPublicacaoRAC(@Named("funcionarioUser") IFuncionarioUser funcionarioUser,
			@Named("relatorioCursoId") Long relatorioCursoId) {
		boolean result = false;
		try {
			RelatorioCurso relatorioCurso = getRAC(relatorioCursoId);
			result = canRemoverPublicacaoRAC(funcionarioUser, relatorioCurso);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Checks if the RAC is published, and if the user has permissions to remove the publication.
	 * 
	 * @param funcionarioUser
	 * @param relatorioCurso
	 * @return
	 */
	@RuleEvaluation(name = "canRemoverPublicacaoRACObj", description = "Verifica se é possivel remover a publicação de uma RAC.")
	public boolean canRemoverPublicacaoRAC(@Named("funcionarioUser") IFuncionarioUser funcionarioUser,
			@Named("relatorioCurso") RelatorioCurso relatorioCurso) {
		boolean result = false;
		try {
			// Applies only to PUBLICADA reports. Removing a publication reuses the PUBLICAR
			// action, so whoever may publish may also unpublish.
			result = (EstadoRAC.PUBLICADA.getId().equals(relatorioCurso.getEstado()) && (
					(getGestaoAcessosRules().getAccoesCurso(relatorioCurso.getTableLectivo().getCodeLectivo(),
							relatorioCurso.getCursos().getCodeCurso(), funcionarioUser, AcessosAplicationId.RAC.getId(),
							RACConfiguration.getInstance().getModoFuncoesEntreVariosPerfis()))
									.contains(AccoesRAC.PUBLICAR.getId())));
		} catch (

		Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Checks if funcionarioUser has permissions to remove the specified RAC.
	 * 
	 * @param funcionarioUser
	 * @param relatorioCursoID
	 * @return
	 */
	@RuleEvaluation(name = "canRemoverRAC", description = "Verifica se é possivel remover uma RAC.")
	public boolean canRemoverRAC(@Named("funcionarioUser") IFuncionarioUser funcionarioUser,
			@Named("relatorioCursoID") Long relatorioCursoID) {
		boolean result = false;
		try {
			RelatorioCurso relatorioCurso = getRAC(relatorioCursoID);
			result = canRemoverRAC(funcionarioUser, relatorioCurso);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Checks if funcionarioUser has permissions to remove the specified RAC.
	 * 
	 * @param funcionarioUser
	 * @param relatorioCurso
	 * @return
	 */
	@RuleEvaluation(name = "canRemoverRACObj", description = "Verifica se é possivel remover uma RAC.")
	public boolean canRemoverRAC(@Named("funcionarioUser") IFuncionarioUser funcionarioUser,
			@Named("relatorioCurso") RelatorioCurso relatorioCurso) {
		boolean result = false;
		try {
			// Only the ELIMNAR action is checked. The report's state is not consulted, so removal
			// is allowed in any state when the permission is present.
			result = (getGestaoAcessosRules().getAccoesCurso(relatorioCurso.getTableLectivo().getCodeLectivo(),
					relatorioCurso.getCursos().getCodeCurso(), funcionarioUser, AcessosAplicationId.RAC.getId(),
					RACConfiguration.getInstance().getModoFuncoesEntreVariosPerfis()))
							.contains(AccoesRAC.ELIMNAR.getId());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Checks it is possible to upload document files to the specified RAC.
	 * 
	 * @param funcionarioUser
	 * @param relatorioCurso
	 * @return
	 */
	@RuleEvaluation(name = "canUploadDocumentos", description = "Verifica se pode fazer upload de documentos.")
	public boolean canUploadDocumentos(@Named("funcionarioUser") IFuncionarioUser funcionarioUser,
			@Named("relatorioCurso") RelatorioCurso relatorioCurso) {
		boolean result = false;
		try {
			// The report's document-upload flag must be "S" before the permission lookup runs.
			// Unlike external-file upload, no global configuration switch is involved.
			result = "S".equals(relatorioCurso.getPermiteUploadDocumentos());
			if (result) {
				result = (getGestaoAcessosRules().getAccoesCurso(relatorioCurso.getTableLectivo().getCodeLectivo(),
						relatorioCurso.getCursos().getCodeCurso(), funcionarioUser, AcessosAplicationId.RAC.getId(),
						RACConfiguration.getInstance().getModoFuncoesEntreVariosPerfis()))
								.contains(AccoesRAC.UPLOAD_DOCUMENTOS.getId());
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Checks if the RAC is in a state where it makes sense to validate it, and if funcionarioUser has
	 * permissions to do so.
	 * 
	 * @param funcionarioUser
	 * @param relatorioCursoID
	 * @return
	 */
	@RuleEvaluation(name = "canValidarRAC", description = "Verifica se é possivel validar uma RAC.")
		public boolean canValidarRAC(@Named("funcionarioUser") IFuncionarioUser funcionarioUser,
			@Named("relatorioCursoID") Long relatorioCursoID) {
		boolean result = false;
		try {
			RelatorioCurso relatorioCurso = getRAC(relatorioCursoID);
			result = this.canValidarRAC(funcionarioUser, relatorioCurso).isSuccess();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Checks if the RAC is in a state where it makes sense to validate it, and if funcionarioUser has
	 * permissions to do so.
	 * 
	 * @param funcionarioUser
	 * @param relatorioCurso
	 * @return
	 */
	@RuleExecution(name = "canValidarRACObj", description = "Verifica se é possivel validar uma RAC.")
		public RuleResult<String> canValidarRAC(@Named("funcionarioUser") IFuncionarioUser funcionarioUser,
			@Named("relatorioCurso") RelatorioCurso relatorioCurso) {
		RuleResult<String> result = new RuleResult<String>(true);
		try {
			// Succeeds only for an EM_VALIDACAO report whose user holds VALIDAR through
			// haveAccaoValidar. Errors inside that check become false rather than reaching this
			// catch.
			result.setSuccess((EstadoRAC.EM_VALIDACAO.getId().equals(relatorioCurso.getEstado())
					&& haveAccaoValidar(funcionarioUser, relatorioCurso)));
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

	/**
	 * Checks if funcionarioUser has permissions to visualize the specified RAC.
	 * 
	 * @param funcionarioUser
	 * @param relatorioCurso
	 * @return
	 */
	@RuleEvaluation(name = "canVisualizarRACObj", description = "Verifica se é possivel visualizar uma RAC.")
	public boolean canVisualizarRAC(@Named("funcionarioUser") IFuncionarioUser funcionarioUser,
			@Named("relatorioCurso") RelatorioCurso relatorioCurso) {
		boolean result = false;
		try {
			List<String> accoes = getGestaoAcessosRules().getAccoesCurso(relatorioCurso.getTableLectivo().getCodeLectivo(),
					relatorioCurso.getCursos().getCodeCurso(), funcionarioUser, AcessosAplicationId.RAC.getId(),
					RACConfiguration.getInstance().getModoFuncoesEntreVariosPerfis());
			// Viewing is granted in three cases: more than one action; exactly one action that is
			// not CONSULTAR; or CONSULTAR alone on a PUBLICADA report. For example, a list holding
			// only CONSULTAR gives false for a report in EDICAO, a list with CONSULTAR and VALIDAR
			// gives true in any state, and an empty list gives false.
			result = (accoes.size() > 1 || (accoes.size() == 1 && !accoes.contains(AccoesRAC.CONSULTAR.getId())
					|| (accoes.size() == 1 && accoes.contains(AccoesRAC.CONSULTAR.getId())
							&& EstadoRAC.PUBLICADA.getId().equals(relatorioCurso.getEstado()))));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;

	}

	/**
	 * Unlike the course-scoped checks, this counts profile-action rows for the employee in the
	 * "RAC" application that match the action id, with no year or course filter; one matching row
	 * is enough. It throws if the employee's code is null.
	 */
	private Boolean funcionarioPodeAccao(IFuncionarioUser funcionarioUser, AccoesRAC accao) throws DataSetException,
			Exception {
		Query<AccoesPerfis> query = sigesDirectory.getWEBCSD().getAccoesPerfisDataSet().query();
		// The join lets the filters on the action's application and id columns apply to the
		// profile-action rows.
		query.addJoin(AccoesPerfis.FK().accoes(), JoinType.NORMAL);
		query.equals(AccoesPerfis.FK().perfis().funcionarios().CODEFUNCIONARIO(), funcionarioUser.getCodeFuncionario()
				.toString());
		query.equals(AccoesPerfis.FK().accoes().APLICACAO(), "RAC");
		query.equals(AccoesPerfis.FK().accoes().ACCAO(), accao.getId());
		return (query.count() > 0);
	}

	/**
	 * This and the three methods below are thin wrappers that fix the action passed to
	 * funcionarioPodeAccao.
	 */
	public Boolean funcionarioPodeAtualizar(IFuncionarioUser funcionarioUser) throws Exception {
		return funcionarioPodeAccao(funcionarioUser, AccoesRAC.ATUALIZAR_CONTEUDO_DINAMICO);
	}

	public Boolean funcionarioPodeCriar(IFuncionarioUser funcionarioUser) throws DataSetException, Exception {
		return funcionarioPodeAccao(funcionarioUser, AccoesRAC.CRIAR);
	}

	public Boolean funcionarioPodePublicar(IFuncionarioUser funcionarioUser) throws DataSetException, Exception {
		return funcionarioPodeAccao(funcionarioUser, AccoesRAC.PUBLICAR);
	}

	public Boolean funcionarioPodeValidar(IFuncionarioUser funcionarioUser) throws DataSetException, Exception {
		return funcionarioPodeAccao(funcionarioUser, AccoesRAC.VALIDAR);
	}

	@SuppressWarnings("deprecation")
	public ByteArrayOutputStream gerarModelo(RelatorioCurso relatorioCurso, Boolean mostrarMarcaAguaPreVisualizacao,
			IStageInstance stageInstance) throws Exception {
		// Renders a PDF with "PT" and with private content included. The watermark text is added
		// only when the flag is true; a null flag is unboxed and throws NullPointerException.
		ReportGenerationConfig config = new ReportGenerationConfig(ReportOutputFormat.PDF, "PT");
		config.setIncludePrivateContent(true);
		if (mostrarMarcaAguaPreVisualizacao) {
			config.setWatermakerText(RACConfiguration.getInstance().getTextoMarcaAgua());
		}
		config.setSizeLimitForPrivateContent(null);
		
		// The report instance id selects the template instance to render, and the stage instance
		// is passed through unchanged.
		ByteArrayOutputStream outStream = ReportTemplateManager.getInstance().generate(
				relatorioCurso.getReportInstanceId(), config, stageInstance);
		return outStream;
	}

	public Map<String, NotificacaoRelatorioCurso> getAllNotificacoesEstados() throws DataSetException {

		// The volatile field is read once into a local, so an invalidateCache call between the
		// check and the return cannot make this method return null. Callers that all find null may
		// each build a map; the last assignment wins.
		Map<String, NotificacaoRelatorioCurso> notificacoes = notificacoesEstado;
		if (notificacoes == null) {
			notificacoes = new HashMap<String, NotificacaoRelatorioCurso>();
			for (NotificacaoRelatorioCurso notificacaoEstado : sigesDirectory.getRAC().getNotificacaoRelatorioCursoDataSet()
					.query().asList()) {
				// Rows with a blank state are skipped. If two rows share a state, the later one in
				// query order replaces the earlier one in the map.
				if (StringUtils.isNotBlank(notificacaoEstado.getEstado())) {
					notificacoes.put(notificacaoEstado.getEstado(), notificacaoEstado);
				}
			}
			notificacoesEstado = notificacoes;
		}
		return notificacoes;
	}

	public ConfiguracaoRACRules getConfiguracaoRules() throws Exception {
		// Lazily creates the configuration rule group with this instance's directory and keeps it
		// for later calls.
		if (configuracaoRACRules == null) {
			configuracaoRACRules = ConfiguracaoRACRules.getInstance(sigesDirectory);
		}
		return configuracaoRACRules;
	}

	protected GestaoAcessosRules getGestaoAcessosRules() throws Exception {
		// Lazily creates the access rule group. Every permission check goes through it, so a
		// failure here turns those checks false.
		if (gestaoAcessosRules == null) {
			gestaoAcessosRules = GestaoAcessosRules.getInstance(sigesDirectory);
		}
		return gestaoAcessosRules;
	}

	/**
	 * Loads the RAC with the specified id.
	 * 
	 * @param relatorioCursoId
	 * @return
	 * @throws Exception
	 */
	@RuleExecution(name = "getRAC", description = "Obtém uma RAC por ID")
	public RelatorioCurso getRAC(@Named("relatorioCursoId") Long relatorioCursoId) throws Exception {
		// The data set is looked up by the id's string form; a null id throws NullPointerException
		// before any lookup.
		RelatorioCurso relatorioCurso = getRACService().getRelatorioCursoDataSet().get(relatorioCursoId.toString());
		return relatorioCurso;
	}

	/**
	 * Loads a RAC with the specified course, institution, school year and model.
	 * 
	 * @param codeInstituic
	 * @param codeLectivo
	 * @param codeCurso
	 * @param modeloId
	 * @return
	 * @throws Exception
	 */
	@RuleExecution(name = "getRAC", description = "Obtém uma RAC")
	public RelatorioCurso getRAC(@Named("codeInstituic") Long codeInstituic, @Named("codeLectivo") String codeLectivo,
			@Named("codeCurso") Long codeCurso, @Named("modeloId") Long modeloId) throws Exception {

		Query<RelatorioCurso> query = getRACService().getRelatorioCursoDataSet().query();

		// Filters are compared as strings. A null codeCurso or modeloId throws
		// NullPointerException before the query runs.
		query.equals(RelatorioCurso.FK().tableLectivo().CODELECTIVO(), codeLectivo);
		query.equals(RelatorioCurso.FK().cursos().CODECURSO(), codeCurso.toString());
		query.equals(RelatorioCurso.FK().configuracaoRelatorioCurso().ID(), modeloId.toString());

		// A null institution means searching for reports that have none. The left outer join keeps
		// rows without an institution, and isNull then selects only those rows.
		if (codeInstituic != null) {
			query.equals(RelatorioCurso.FK().tableInstituic().CODEINSTITUIC(), codeInstituic.toString());
		} else {
			query.addJoin(RelatorioCurso.FK().tableInstituic(), JoinType.LEFT_OUTER_JOIN);
			query.isNull(RelatorioCurso.FK().tableInstituic().CODEINSTITUIC());
		}
		// The query is tagged with a cache name, and singleValue returns the single matching
		// report.
		query.setCacheName("findRACByCodeLectivoAndCodeCurso");
		return query.singleValue();
	}

	/**
	 * Every RAC data set in this class is reached through the directory's RAC service.
	 */
	private IRACServiceDirectory getRACService() {
		return sigesDirectory.getRAC();
	}

	/**
	 * Checks if the user has permissions to finalize RAC.
	 * 
	 * @param funcionarioUser
	 * @param relatorioCurso
	 * @return
	 */
	@RuleEvaluation(name = "haveAccaoFinalizar", description = "Verifica se o utilizador tem permissões para finalizar uma RAC.")
	public boolean haveAccaoFinalizar(@Named("funcionarioUser") IFuncionarioUser funcionarioUser,
			@Named("relatorioCurso") RelatorioCurso relatorioCurso) {
		boolean result = false;
		try {
			// Checks only the FINALIZAR permission. Unlike canFinalizar, it ignores the report's
			// state and its mandatory areas.
			result = (getGestaoAcessosRules().getAccoesCurso(relatorioCurso.getTableLectivo().getCodeLectivo(),
					relatorioCurso.getCursos().getCodeCurso(), funcionarioUser, AcessosAplicationId.RAC.getId(),
					RACConfiguration.getInstance().getModoFuncoesEntreVariosPerfis()))
							.contains(AccoesRAC.FINALIZAR.getId());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;

	}

	/**
	 * Checks if funcionarioUser has permissions to publish the specified RAC.
	 * 
	 * @param funcionarioUser
	 * @param relatorioCurso
	 * @return
	 */
	@RuleEvaluation(name = "haveAccaoPublicar", description = "Verifica se o utilizador tem permissões para publicar uma RAC.")
	public boolean haveAccaoPublicar(@Named("funcionarioUser") IFuncionarioUser funcionarioUser,
			@Named("relatorioCurso") RelatorioCurso relatorioCurso) {
		boolean result = false;
		try {
			// Used by canPublicar as its permission step. Lookup errors are printed and become
			// false.
			result = (getGestaoAcessosRules().getAccoesCurso(relatorioCurso.getTableLectivo().getCodeLectivo(),
					relatorioCurso.getCursos().getCodeCurso(), funcionarioUser, AcessosAplicationId.RAC.getId(),
					RACConfiguration.getInstance().getModoFuncoesEntreVariosPerfis()))
							.contains(AccoesRAC.PUBLICAR.getId());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Checks if funcionarioUser has permissions to validate the specified RAC.
	 * 
	 * @param funcionarioUser
	 * @param relatorioCurso
	 * @return
	 */
	@RuleEvaluation(name = "haveAccaoValidar", description = "Verifica se o utilizador tem permissões para validar uma RAC.")
	public boolean haveAccaoValidar(@Named("funcionarioUser") IFuncionarioUser funcionarioUser,
			@Named("relatorioCurso") RelatorioCurso relatorioCurso) {
		boolean result = false;
		try {
			// Used by canValidarRAC as its permission step. Lookup errors are printed and become
			// false.
			result = (getGestaoAcessosRules().getAccoesCurso(relatorioCurso.getTableLectivo().getCodeLectivo(),
					relatorioCurso.getCursos().getCodeCurso(), funcionarioUser, AcessosAplicationId.RAC.getId(),
					RACConfiguration.getInstance().getModoFuncoesEntreVariosPerfis()))
							.contains(AccoesRAC.VALIDAR.getId());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}
