package pt.bratevex.siges.rtc.rules;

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
import pt.bratevex.siges.model.IRTCServiceDirectory;
import pt.bratevex.siges.model.ISIGESDirectory;
import pt.bratevex.siges.model.data.rtc.NotificacaoRtc;
import pt.bratevex.siges.model.data.rtc.RelatorioTecnicoCientifico;
import pt.bratevex.siges.model.data.web_csd.AccoesPerfis;
import pt.bratevex.siges.model.rules.csd.AcessosAplicationId;
import pt.bratevex.siges.model.rules.csd.GestaoAcessosRules;
import pt.bratevex.siges.rtc.config.RTCConfiguration;
import pt.bratevex.siges.rtc.locker.RTCLockerData;
import pt.bratevex.siges.rtc.locker.RTCLockerPool;
import pt.bratevex.siges.rtc.rules.utils.AccoesRTC;
import pt.bratevex.siges.rtc.rules.utils.EstadoRTC;
import pt.bratevex.siges.users.IFuncionarioUser;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.inspection.Named;

/**
 * Regras associadas aos Reltaorios Técnicos Cientificos
 */
@RuleGroup(name = "RelatorioTecnicoCientifico", parentGroup = "NETPA.RTC")
public abstract class RelatorioTecnicoCientificoRules extends AbstractRuleGroup {

	// Cache associada aos estados
	private static volatile Map<String, NotificacaoRtc> notificacoesEstado = null;
	/**
	 * Resolved once, when the class is loaded, from the IoC registry and shared by all instances.
	 */
	private static IRulesManager               ruleManager        = (IRulesManager) DIFIoCRegistry.getRegistry().getImplementation(IRulesManager.class);

	/**
	 * The rules manager builds the group with the given directory as its context parameter. Each
	 * call asks the manager for an instance, and this class keeps no reference to it.
	 */
	public static RelatorioTecnicoCientificoRules getInstance(ISIGESDirectory siges) throws MissingContextException, RuleGroupException {
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("sigesdirectory", siges);

		RelatorioTecnicoCientificoRules sailsRules = (RelatorioTecnicoCientificoRules) ruleManager.getRuleGroupInstance(RelatorioTecnicoCientificoRules.class,
				parameters);
		return sailsRules;
	}

	/**
	 * Limpa cache
	 */
	public static void invalidateCache() {
		// The next call to getAllNotificacoesEstados reloads every notification from the data set.
		notificacoesEstado = null;
	}

	@ContextParameter
	ISIGESDirectory                    sigesDirectory;

	private ConfiguracaoRTCRules       configuracaoRTCRules;

	private GestaoAcessosRules         gestaoAcessosRules;

	/**
	 * Constructor por defeito
	 */
	public RelatorioTecnicoCientificoRules() {
		super();
	}

	@RuleEvaluation(name = "canAtualizarConteudoDinamico", description = "Verifica se é possivel atualizar os conteudos de um RTC publicado.")
	public boolean canAtualizarConteudoDinamico(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("rtcID") Long rtcID) {
		// Any failure, including a missing or null id, is printed and reported as false, so
		// callers cannot tell an error from a denial.
		boolean result = false;
		try {
			RelatorioTecnicoCientifico rtc = getRTC(rtcID);
			result = canAtualizarConteudoDinamico(funcionarioUser, rtc);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	@RuleEvaluation(name = "canAtualizarConteudoDinamicoObj", description = "Verifica se é possivel atualizar os conteudos de um RTC publicado.")
	public boolean canAtualizarConteudoDinamico(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("relatorioTecnicoCientifico") RelatorioTecnicoCientifico relatorioTecnicoCientifico) {
		boolean result = false;
		try {
			// Dynamic content can only be updated once the RTC is PUBLICADA, and the user needs
			// ATUALIZAR_CONTEUDO_DINAMICO for the RTC's civil year.
			result = EstadoRTC.PUBLICADA.getId().equals(relatorioTecnicoCientifico.getEstado()) && getGestaoAcessosRules().getAccoesTecnicoCientifico(relatorioTecnicoCientifico.getAnoCivil(), funcionarioUser, AcessosAplicationId.RTC.getId(), RTCConfiguration.getInstance().getModoFuncoesEntreVariosPerfis()).contains(AccoesRTC.ATUALIZAR_CONTEUDO_DINAMICO.getId());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	@RuleEvaluation(name = "canCriarRTC", description = "Verifica se é possivel criar uma RTC.")
	public boolean canCriarRTC(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("anoCivil") Long anoCivil) {
		boolean result = false;
		try {

			// Actions are resolved per civil year and per application, using the configured mode
			// for combining functions across several profiles, so the same user may be allowed in
			// one year and not another.
			result = getGestaoAcessosRules().getAccoesTecnicoCientifico(anoCivil, funcionarioUser, AcessosAplicationId.RTC.getId(), RTCConfiguration.getInstance().getModoFuncoesEntreVariosPerfis()).contains(AccoesRTC.CRIAR.getId());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Verifica se pode criar uma RTC com upload de um ficheiro externo
	 * 
	 * @param funcionarioUser
	 * @param codeInstituic
	 * @param anoCivil
	 * @return
	 */
	@RuleEvaluation(name = "canCriarRTCUploadExterno", description = "Verifica se para uma RTC é possivel o carregamento de um ficheiro externo. Só é possivel se o parâmetro de aplicação \"permiteCarregarRTCExternas\" estiver activo e se para o modelo a utilizar tambem permita o carregamento.")
	public boolean canCriarRTCUploadExterno(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, 
			@Named("codeInstituic") Long codeInstituic, 
			@Named("anoCivil") Long anoCivil) {
		boolean result = false;
		try {
			// Only the UPLOAD_FICHEIRO_EXTERNO action for the year is checked here. codeInstituic
			// does not take part in the decision.
			result = getGestaoAcessosRules().getAccoesTecnicoCientifico(anoCivil, 
					funcionarioUser, 
					AcessosAplicationId.RTC.getId(), 
					RTCConfiguration.getInstance().getModoFuncoesEntreVariosPerfis()).contains(AccoesRTC.UPLOAD_FICHEIRO_EXTERNO.getId());
		} catch (Exception e) {
			result = false;
			e.printStackTrace();
		}
		return result;
	}

	@RuleEvaluation(name = "canEditarRTC", description = "Verifica se é possivel editar uma RTC.")
	public boolean canEditarRTC(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("relatorioTecnicoCientifico") RelatorioTecnicoCientifico relatorioTecnicoCientifico) {
		boolean result = false;
		try {
			// Editing is limited to the EDICAO state, and the permission checked is GRAVAR_AREA.
			result = EstadoRTC.EDICAO.getId().equals(relatorioTecnicoCientifico.getEstado()) && getGestaoAcessosRules().getAccoesTecnicoCientifico(relatorioTecnicoCientifico.getAnoCivil(), funcionarioUser, AcessosAplicationId.RTC.getId(), RTCConfiguration.getInstance().getModoFuncoesEntreVariosPerfis()).contains(AccoesRTC.GRAVAR_AREA.getId());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Verifica se a RTC pode ser finalizada e colocada no estado 'Em Validação'.
	 * 
	 * @param funcionarioUser Quem está a fazer a operação
	 * @param relatorioTecnicoCientifico A RTC em causa
	 * @return Um objeto com o resultado da execução
	 */
	@RuleExecution(name = "canFinalizarObj", description = "Verifica se uma RTC pode ser finalizada e colocada no estado 'Em Validação'.")
	public RuleResult<String> canFinalizar(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("relatorioTecnicoCientifico") RelatorioTecnicoCientifico relatorioTecnicoCientifico) {

		RuleResult<String> result = new RuleResult<String>(true);
		String mandatoryAreas = "";
		try {

			// The checks run in order (state, mandatory areas, then permission), and each later
			// step runs only if the earlier ones succeeded, so the access lookup is skipped when
			// the RTC is not in EDICAO or has unfilled areas.
			result.setSuccess(EstadoRTC.EDICAO.getId().equals(relatorioTecnicoCientifico.getEstado()));

			if (result.isSuccess()) {
				// Despite the method name, this returns the mandatory areas that are still empty,
				// so an empty list means every mandatory area is filled.
				List<ReportInstanceArea> areasNotFilled = ReportTemplateManager.getInstance().isMandatoryAreasFilled(relatorioTecnicoCientifico.getReportInstanceId());
				result.setSuccess(areasNotFilled.isEmpty());
				for (ReportInstanceArea area : areasNotFilled) {
					mandatoryAreas += area.getTitle() + ",";
				}
			}

			if (result.isSuccess()) {
				result.setSuccess(getGestaoAcessosRules().getAccoesTecnicoCientifico(relatorioTecnicoCientifico.getAnoCivil(), funcionarioUser, AcessosAplicationId.RTC.getId(), RTCConfiguration.getInstance().getModoFuncoesEntreVariosPerfis()).contains(AccoesRTC.FINALIZAR.getId()));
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
		// This runs after the try block, so any unfilled mandatory area forces failure even if an
		// exception was caught. The trailing comma is dropped, so titles "A" and "B" build "A,B,"
		// and become "A,B", which is set both as the result and as the exception message.
		if (!"".equals(mandatoryAreas)) {
			result.setSuccess(false);
			mandatoryAreas = mandatoryAreas.substring(0, mandatoryAreas.length() - 1);
			result.setResult(mandatoryAreas);
			result.setException(new Exception(mandatoryAreas));
		}
		return result;
	}

	/**
	 * Verifica se o docente que esta a invalidar o lock da relatorioTecnicoCientifico é o mesmo que o fez.
	 * 
	 * @param codeInstituicao
	 * @param codeDocente
	 * @param anoCivil
	 * @return
	 */
	@RuleEvaluation(name = "canInvalidarLockRTC", description = "Verifica se o docente que esta a invalidar o lock da relatorioTecnicoCientifico é o mesmo que o fez.")
	public boolean canInvalidarLockRTC(@Named("codeInstituicao") Long codeInstituicao, @Named("codeDocente") Long codeDocente, @Named("anoCivil") Long anoCivil) {

		// No lock data for this institution and year gives false. Otherwise the lock's funcionario
		// code must equal codeDocente by value, which is why equals is used rather than ==.
		RTCLockerData lockerData = RTCLockerPool.getLockerData(codeInstituicao, anoCivil);
		boolean result = (lockerData != null) && lockerData.getCodeFuncionario().equals(codeDocente);

		return result;
	}

	/**
	 * Verifica se é possivel invalidar uma RTC.
	 * 
	 * @param funcionarioUser
	 * @param relatorioTecnicoCientificoID
	 * @return
	 */
	@RuleEvaluation(name = "canInvalidarRTC", description = "Verifica se é possivel invalidar uma RTC.")
	public boolean canInvalidarRTC(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("relatorioTecnicoCientificoID") Long relatorioTecnicoCientificoID) {
		boolean result = false;

		try {			 
			
			RelatorioTecnicoCientifico relatorioTecnicoCientifico = getRTC(relatorioTecnicoCientificoID);			
			result = canInvalidarRTC(funcionarioUser, relatorioTecnicoCientifico).isSuccess();			

		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Verifica se é possivel invalidar uma RTC. Reotorna uma mensagem de erro indicando a razão pela qual não é possivel.
	 * 
	 * @param funcionarioUser
	 * @param relatorioTecnicoCientifico
	 * @return
	 */
	@RuleExecution(name = "canInvalidarRTCObj", description = "Verifica se é possivel invalidar uma RTC.")
	public RuleResult<String> canInvalidarRTC(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("relatorioTecnicoCientifico") RelatorioTecnicoCientifico relatorioTecnicoCientifico) {
		RuleResult<String> result = new RuleResult<String>(true);		
		try {				

			List<String> accoes = getGestaoAcessosRules().getAccoesTecnicoCientifico(relatorioTecnicoCientifico.getAnoCivil(), funcionarioUser, AcessosAplicationId.RTC.getId(), RTCConfiguration.getInstance().getModoFuncoesEntreVariosPerfis());
			
			// Invalidation is allowed in two cases: from EM_VALIDACAO with VALIDAR or FINALIZAR,
			// or from VALIDA with PUBLICAR or VALIDAR. Any other state gives false whatever the
			// actions.
			result.setSuccess((EstadoRTC.EM_VALIDACAO.getId().equals(relatorioTecnicoCientifico.getEstado()) && (accoes.contains(AccoesRTC.VALIDAR.getId()) || accoes.contains(AccoesRTC.FINALIZAR.getId()))) 
					           || (EstadoRTC.VALIDA.getId().equals(relatorioTecnicoCientifico.getEstado()) && (accoes.contains(AccoesRTC.PUBLICAR.getId()) || accoes.contains(AccoesRTC.VALIDAR.getId())))
					         );
			if (!result.isSuccess()) {
				// The same STATUS_INVALIDO marker is used whether the state or the permission
				// failed, so callers cannot tell the two apart from the message.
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
	 * Verifica se para uma RTC é possivel o carregamento de um ficheiro externo. Só é possivel se o parâmetro de aplicação "permiteCarregarRTCExternas" estiver activo e se a RTC existente foi criada com o carregamento externo activo
	 * 
	 * @param funcionarioUser
	 * @param relatorioTecnicoCientificoId
	 * @return
	 */
	@RuleEvaluation(name = "canModificarRTCUploadExterno", description = "Verifica se para uma RTC é possivel o carregamento de um ficheiro externo. Só é possivel se o parâmetro de aplicação \"permiteCarregarRTCExternas\" estiver activo e se a RTC existente foi criada com o carregamento externo activo")
	public boolean canModificarRTCUploadExterno(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("relatorioTecnicoCientificoId") Long relatorioTecnicoCientificoId) {
		boolean result = false;
		try {
			result = canModificarRTCUploadExterno(funcionarioUser, getRTC(relatorioTecnicoCientificoId));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;

	}

	/**
	 * Verifica se para uma RTC é possivel o carregamento de um ficheiro externo. Só é possivel se o parâmetro de aplicação "permiteCarregarRTCExternas" estiver activo e se a RTC existente foi criada com o carregamento externo activo
	 * 
	 * @param funcionarioUser
	 * @param relatorioTecnicoCientifico
	 * @return
	 */
	@RuleEvaluation(name = "canModificarRTCUploadExternoObj", description = "Verifica se para uma RTC é possivel o carregamento de um ficheiro externo. Só é possivel se o parâmetro de aplicação \"permiteCarregarRTCExternas\" estiver activo e se a RTC existente foi criada com o carregamento externo activo")
	public boolean canModificarRTCUploadExterno(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("relatorioTecnicoCientifico") RelatorioTecnicoCientifico relatorioTecnicoCientifico) {
		boolean result = false;
		try {
			// A null RTC gives false without touching the access rules, and the upload flag must
			// be exactly "S"; any other value, including null, blocks it.
			result = (relatorioTecnicoCientifico != null) && "S".equals(relatorioTecnicoCientifico.getPermiteUpload());
			if (result && (relatorioTecnicoCientifico != null)) {
				result = getGestaoAcessosRules().getAccoesTecnicoCientifico(relatorioTecnicoCientifico.getAnoCivil(), funcionarioUser, AcessosAplicationId.RTC.getId(), RTCConfiguration.getInstance().getModoFuncoesEntreVariosPerfis()).contains(AccoesRTC.UPLOAD_FICHEIRO_EXTERNO.getId());
			}
		} catch (Exception e) {
			result = false;
			e.printStackTrace();
		}
		return result;

	}

	/**
	 * Verifica se uma RTC pode ser publicada.
	 * 
	 * @param funcionarioUser Quem está a fazer a operação
	 * @param relatorioTecnicoCientificoId id da rtc
	 * @return Um objeto com o resultado da execução
	 */
	@RuleExecution(name = "canPublicar", description = "Verifica se uma RTC pode ser publicada.")
	public RuleResult<String> canPublicar(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("relatorioTecnicoCientificoId") Long relatorioTecnicoCientificoId) {
		// Starts as false, so if the RTC lookup throws, the caller gets an unsuccessful result
		// with no exception or message attached.
		RuleResult<String> result = new RuleResult<String>(false);
		try {			
			RelatorioTecnicoCientifico relatorioTecnicoCientifico = getRTC(relatorioTecnicoCientificoId);
			result = canPublicar(funcionarioUser, relatorioTecnicoCientifico);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Verifica se uma RTC pode ser publicada.
	 * 
	 * @param funcionarioUser Quem está a fazer a operação
	 * @param relatorioTecnicoCientifico Objeto RTC
	 * @return Um objeto com o resultado da execução
	 */
	@RuleExecution(name = "canPublicarObj", description = "Verifica se uma RTC pode ser publicada.")
	public RuleResult<String> canPublicar(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("relatorioTecnicoCientifico") RelatorioTecnicoCientifico relatorioTecnicoCientifico) {
		// Starts as false. If the state or permission check throws, success stays false and the
		// exception is recorded.
		RuleResult<String> result = new RuleResult<String>(false);
		try {			 
			// Publishing requires the RTC to be in VALIDA and the user to hold PUBLICAR for its
			// civil year.
			result.setSuccess(EstadoRTC.VALIDA.getId().equals(relatorioTecnicoCientifico.getEstado()) && haveAccaoPublicar(funcionarioUser, relatorioTecnicoCientifico));				
			if (!result.isSuccess()) {
				result.setException(new Exception("STATUS_INVALIDO"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Verifica se é possivel remover a publicação de uma RTC
	 * 
	 * @param funcionarioUser
	 * @param relatorioTecnicoCientificoId
	 * @return
	 */
	@RuleEvaluation(name = "canRemoverPublicacaoRTC", description = "Verifica se é possivel remover a publicação de uma RTC.")
	public boolean canRemoverPublicacaoRTC(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("relatorioTecnicoCientificoId") Long relatorioTecnicoCientificoId) {
		boolean result = false;
		try {
			RelatorioTecnicoCientifico relatorioTecnicoCientifico = getRTC(relatorioTecnicoCientificoId);
			result = canRemoverPublicacaoRTC(funcionarioUser, relatorioTecnicoCientifico);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Verifica se é possivel remover a publicação de uma RTC
	 * 
	 * @param funcionarioUser
	 * @param relatorioTecnicoCientifico
	 * @return
	 */
	@RuleEvaluation(name = "canRemoverPublicacaoRTCObj", description = "Verifica se é possivel remover a publicação de uma RTC.")
	public boolean canRemoverPublicacaoRTC(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("relatorioTecnicoCientifico") RelatorioTecnicoCientifico relatorioTecnicoCientifico) {
		boolean result = false;
		try {
			// Removing a publication needs the RTC in PUBLICADA and the same PUBLICAR action used
			// to publish it.
			result = EstadoRTC.PUBLICADA.getId().equals(relatorioTecnicoCientifico.getEstado()) && getGestaoAcessosRules().getAccoesTecnicoCientifico(relatorioTecnicoCientifico.getAnoCivil(), funcionarioUser, AcessosAplicationId.RTC.getId(), RTCConfiguration.getInstance().getModoFuncoesEntreVariosPerfis()).contains(AccoesRTC.PUBLICAR.getId());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Verifica se é possivel remover uma RTC
	 * 
	 * @param funcionarioUser
	 * @param relatorioTecnicoCientificoID
	 * @return
	 */
	@RuleEvaluation(name = "canRemoverRTC", description = "Verifica se é possivel remover uma RTC.")
	public boolean canRemoverRTC(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("relatorioTecnicoCientificoID") Long relatorioTecnicoCientificoID) {
		boolean result = false;
		try {
			RelatorioTecnicoCientifico relatorioTecnicoCientifico = getRTC(relatorioTecnicoCientificoID);
			result = canRemoverRTC(funcionarioUser, relatorioTecnicoCientifico);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Verifica se é possivel remover uma RTC
	 * 
	 * @param funcionarioUser
	 * @param relatorioTecnicoCientifico
	 * @return
	 */
	@RuleEvaluation(name = "canRemoverRTCObj", description = "Verifica se é possivel remover uma RTC.")
	public boolean canRemoverRTC(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("relatorioTecnicoCientifico") RelatorioTecnicoCientifico relatorioTecnicoCientifico) {
		boolean result = false;
		try {
			// Removal checks only the ELIMNAR action. The RTC's state is not considered.
			result = getGestaoAcessosRules().getAccoesTecnicoCientifico(relatorioTecnicoCientifico.getAnoCivil(), funcionarioUser, AcessosAplicationId.RTC.getId(), RTCConfiguration.getInstance().getModoFuncoesEntreVariosPerfis()).contains(AccoesRTC.ELIMNAR.getId());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Verifica se pode fazer upload de documentos
	 * 
	 * @param funcionarioUser
	 * @param relatorioTecnicoCientifico
	 * @return
	 */
	@RuleEvaluation(name = "canUploadDocumentos", description = "Verifica se pode fazer upload de documentos.")
	public boolean canUploadDocumentos(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("relatorioTecnicoCientifico") RelatorioTecnicoCientifico relatorioTecnicoCientifico) {
		boolean result = false;
		try {
			// Only an RTC whose documents flag is exactly "S" goes on to the permission lookup.
			// Otherwise the answer is false with no query.
			result = "S".equals(relatorioTecnicoCientifico.getPermiteUploadDocumentos());
			if (result) {
				result = getGestaoAcessosRules().getAccoesTecnicoCientifico(relatorioTecnicoCientifico.getAnoCivil(), funcionarioUser, AcessosAplicationId.RTC.getId(), RTCConfiguration.getInstance().getModoFuncoesEntreVariosPerfis()).contains(AccoesRTC.UPLOAD_DOCUMENTOS.getId());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Verifica se é possivel validar uma RTC
	 * 
	 * @param funcionarioUser
	 * @param relatorioTecnicoCientificoID
	 * @return
	 */
	@RuleEvaluation(name = "canValidarRTC", description = "Verifica se é possivel validar uma RTC.")
	public boolean canValidarRTC(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("relatorioTecnicoCientificoID") Long relatorioTecnicoCientificoID) {
		boolean result = false;
		try {			
			RelatorioTecnicoCientifico relatorioTecnicoCientifico = getRTC(relatorioTecnicoCientificoID);
			result = canValidarRTC(funcionarioUser, relatorioTecnicoCientifico).isSuccess();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Verifica se é possivel validar uma RTC. Reotorna uma mensagem de erro indicando a razão pela qual não é possivel.
	 * 
	 * @param funcionarioUser
	 * @param relatorioTecnicoCientifico
	 * @return
	 */
	@RuleExecution(name = "canValidarRTCObj", description = "Verifica se é possivel validar uma RTC.")
	public RuleResult<String> canValidarRTC(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("relatorioTecnicoCientifico") RelatorioTecnicoCientifico relatorioTecnicoCientifico) {

		// Starts as true and is overwritten on every path, with failure from the catch block.
		RuleResult<String> result = new RuleResult(true);
		
		try {			
			// Validation requires EM_VALIDACAO and the VALIDAR action. haveAccaoValidar already
			// returns false on its own errors.
			result.setSuccess(EstadoRTC.EM_VALIDACAO.getId().equals(relatorioTecnicoCientifico.getEstado()) && haveAccaoValidar(funcionarioUser, relatorioTecnicoCientifico));								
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

	@RuleEvaluation(name = "canVisualizarRTCObj", description = "Verifica se é possivel visualizar uma RTC.")
	public boolean canVisualizarRTC(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("relatorioTecnicoCientifico") RelatorioTecnicoCientifico relatorioTecnicoCientifico) {
		boolean result = false;
		try {
			List<String> accoes = getGestaoAcessosRules().getAccoesTecnicoCientifico(relatorioTecnicoCientifico.getAnoCivil(), funcionarioUser, AcessosAplicationId.RTC.getId(), RTCConfiguration.getInstance().getModoFuncoesEntreVariosPerfis());
            // Visibility rule. More than one action always grants access. A single action other
            // than CONSULTAR also grants it. A user whose only action is CONSULTAR sees the RTC
            // only once it is PUBLICADA. An empty action list gives false.
            result = 	accoes.size() > 1 || 		
            			(accoes.size() == 1 && !accoes.contains(AccoesRTC.CONSULTAR.getId())) ||
            			(accoes.size() == 1 && accoes.contains(AccoesRTC.CONSULTAR.getId()) && EstadoRTC.PUBLICADA.getId().equals(relatorioTecnicoCientifico.getEstado()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Verifica se um funcionario pode efetuar uma dada acção
	 * 
	 * @param funcionarioUser
	 * @param accao
	 * @return
	 * @throws Exception 
	 * @throws DataSetException 
	 */
	private Boolean funcionarioPodeAccao(IFuncionarioUser funcionarioUser, AccoesRTC accao) throws DataSetException, Exception {
		// Unlike the year-based checks elsewhere in this class, this counts profile-action rows
		// for the funcionario regardless of anoCivil. Any matching row for application "RTC" and
		// the given action grants it.
		Query<AccoesPerfis> query = sigesDirectory.getWEBCSD().getAccoesPerfisDataSet().query();

		query.addJoin(AccoesPerfis.FK().accoes(), JoinType.NORMAL);
		// getCodeFuncionario must not be null here, because toString on null throws a
		// NullPointerException that callers receive as the declared Exception.
		query.equals(AccoesPerfis.FK().perfis().funcionarios().CODEFUNCIONARIO(), funcionarioUser.getCodeFuncionario().toString());
		query.equals(AccoesPerfis.FK().accoes().APLICACAO(), "RTC");
		query.equals(AccoesPerfis.FK().accoes().ACCAO(), accao.getId());

		return query.count() > 0;
	}

	/**
	 * Verifica se um funcionario pode atualizar conteudos de RTC's.
	 * 
	 * @param funcionarioUser
	 * @return
	 * @throws Exception 
	 */
	public Boolean funcionarioPodeAtualizar(IFuncionarioUser funcionarioUser) throws Exception {
		return funcionarioPodeAccao(funcionarioUser, AccoesRTC.ATUALIZAR_CONTEUDO_DINAMICO);
	}

	/**
	 * Verifica se um funcionario pode criar uma RTC.
	 * 
	 * @param funcionarioUser
	 * @return
	 * @throws Exception 
	 * @throws DataSetException 
	 */
	public Boolean funcionarioPodeCriar(IFuncionarioUser funcionarioUser) throws DataSetException, Exception {
		return funcionarioPodeAccao(funcionarioUser, AccoesRTC.CRIAR);
	}

	/**
	 * Verifica se um funcionario pode publicar uma RTC.
	 * 
	 * @param funcionarioUser
	 * @return
	 * @throws Exception 
	 * @throws DataSetException 
	 */
	public Boolean funcionarioPodePublicar(IFuncionarioUser funcionarioUser) throws DataSetException, Exception {
		return funcionarioPodeAccao(funcionarioUser, AccoesRTC.PUBLICAR);
	}

	/**
	 * Verifica se um funcionario pode validar uma RTC.
	 * 
	 * @param funcionarioUser
	 * @return
	 * @throws Exception 
	 * @throws DataSetException 
	 */
	public Boolean funcionarioPodeValidar(IFuncionarioUser funcionarioUser) throws DataSetException, Exception {
		return funcionarioPodeAccao(funcionarioUser, AccoesRTC.VALIDAR);
	}

	/**
	 * Gera o relatório de uma RTC
	 * 
	 * @param relatorioTecnicoCientifico
	 * @return
	 * @throws Exception
	 */
	public ByteArrayOutputStream gerarModelo(RelatorioTecnicoCientifico relatorioTecnicoCientifico, Boolean mostrarMarcaAguaPreVisualizacao, IStageInstance stageInstance) throws Exception {
		// The report is always rendered as PDF with the "PT" locale, and private content is
		// included.
		ReportGenerationConfig config = new ReportGenerationConfig(ReportOutputFormat.PDF, "PT");
		config.setIncludePrivateContent(true);
		// The flag is unboxed, so a null Boolean throws a NullPointerException here rather than
		// meaning no watermark.
		if (mostrarMarcaAguaPreVisualizacao) {
			config.setWatermakerText(RTCConfiguration.getInstance().getTextoMarcaAgua());
		}
		// A null limit is passed so that private content is not capped by size.
		config.setSizeLimitForPrivateContent(null);
		ByteArrayOutputStream outStream = ReportTemplateManager.getInstance().generate(relatorioTecnicoCientifico.getReportInstanceId(), config, stageInstance);
		return outStream;
	}

	/**
	 * Obtem todos os estados das RTC
	 * 
	 * @return
	 * @throws DataSetException
	 */
	public Map<String, NotificacaoRtc> getAllNotificacoesEstados() throws DataSetException {
		// Lazily built static cache shared by every instance of this rule group. Rows with a blank
		// estado are skipped, and if two rows share an estado the later one read replaces the
		// earlier. It is only rebuilt after invalidateCache sets it back to null.
		Map<String, NotificacaoRtc> cache = notificacoesEstado;
		if (cache == null) {
			cache = new HashMap<String, NotificacaoRtc>();
			for (NotificacaoRtc notificacaoEstado : sigesDirectory.getRTC().getNotificacaoRtcDataSet().query().asList()) {
				if (StringUtils.isNotBlank(notificacaoEstado.getEstado())) {
					cache.put(notificacaoEstado.getEstado(), notificacaoEstado);
				}
			}
			notificacoesEstado = cache;
		}
		return cache;
	}

	/**
	 * Obtem  as regras de configuração das RTC's
	 * 
	 * @return
	 * @throws Exception 
	 */
	public ConfiguracaoRTCRules getConfiguracaoRules() throws Exception {
		// Created on first use and then reused for the life of this instance.
		if (configuracaoRTCRules == null) {
			configuracaoRTCRules = ConfiguracaoRTCRules.getInstance(sigesDirectory);
		}
		return configuracaoRTCRules;
	}

	/**
	 * Obtem as regras de gestão de acesso aos módulos e funcionalidades da NETPA.
	 * 
	 * @return as regras de gestão de acessos
	 * @throws Exception
	 */
	protected GestaoAcessosRules getGestaoAcessosRules() throws Exception {

		// Created on first use and then reused. All permission checks in this class go through
		// this one instance.
		if (gestaoAcessosRules == null) {
			gestaoAcessosRules = GestaoAcessosRules.getInstance(sigesDirectory);
		}
		return gestaoAcessosRules;
	}

	/**
	 * Obtem uma RTC por ID
	 * 
	 * @param relatorioTecnicoCientificoId
	 * @return
	 * @throws Exception
	 */
	@RuleExecution(name = "getRTC", description = "Obtém uma RTC por ID")
	public RelatorioTecnicoCientifico getRTC(@Named("relatorioTecnicoCientificoId") Long relatorioTecnicoCientificoId) throws Exception {
			 
		Query<RelatorioTecnicoCientifico> query = getRTCService().getRelatorioTecnicoCientificoDataSet().query();
		query.addJoin(RelatorioTecnicoCientifico.FK().tableInstituic(), JoinType.LEFT_OUTER_JOIN);
		// A null id throws a NullPointerException here. The boolean wrappers catch it and return
		// false.
		query.equals("id", relatorioTecnicoCientificoId.toString());
		// singleValue yields the one RTC matching the id. The Obj overloads that receive its
		// result mostly dereference it without a null check.
		RelatorioTecnicoCientifico relatorioTecnicoCientifico = query.singleValue();
			 	
		return relatorioTecnicoCientifico;

	} 
	
	/**
	 * Obtem uma RTC por instituição e ano civil
	 * 
	 * @param codeInstituic
	 * @param anoCivil
	 * @return
	 * @throws Exception
	 */
	@RuleExecution(name = "getRTC", description = "Obtém uma RTC")
	public RelatorioTecnicoCientifico getRTC(@Named("codeInstituic") Long codeInstituic, @Named("anoCivil") Long anoCivil) throws Exception {
			 
		Query<RelatorioTecnicoCientifico> query = getRTCService().getRelatorioTecnicoCientificoDataSet().query();
		query.equals("anoCivil", anoCivil.toString());
		
		// A null codeInstituic selects the RTC that has no institution: the left outer join keeps
		// such rows, and the IS NULL filter keeps only them. A non-null code filters on the
		// institution directly.
		if (codeInstituic != null) {			
			query.equals(RelatorioTecnicoCientifico.FK().tableInstituic().CODEINSTITUIC(), codeInstituic.toString());	
		}
		else {			
			query.addJoin(RelatorioTecnicoCientifico.FK().tableInstituic(), JoinType.LEFT_OUTER_JOIN);		
			query.isNull(RelatorioTecnicoCientifico.FK().tableInstituic().CODEINSTITUIC());
		}	
		
		query.setCacheName("findRTCByCodeLectivoAndCodeCurso");
		RelatorioTecnicoCientifico relatorioTecnicoCientifico = query.singleValue();
			 	
		return relatorioTecnicoCientifico;

	} 

	private IRTCServiceDirectory getRTCService() {
		IRTCServiceDirectory rtcService = sigesDirectory.getRTC();
		return rtcService;
	}

	/**
	 * Verifica se o utilizador tem permissões para finalizar uma RTC.
	 * 
	 * @param funcionarioUser
	 * @param relatorioTecnicoCientifico
	 * @return
	 */
	@RuleEvaluation(name = "haveAccaoFinalizar", description = "Verifica se o utilizador tem permissões para finalizar uma RTC.")
	public boolean haveAccaoFinalizar(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("relatorioTecnicoCientifico") RelatorioTecnicoCientifico relatorioTecnicoCientifico) {
		boolean result = false;
		try {
			// Like the other haveAccao checks, errors are printed and turned into false rather
			// than being propagated.
			result = getGestaoAcessosRules().getAccoesTecnicoCientifico(relatorioTecnicoCientifico.getAnoCivil(), funcionarioUser, AcessosAplicationId.RTC.getId(), RTCConfiguration.getInstance().getModoFuncoesEntreVariosPerfis()).contains(AccoesRTC.FINALIZAR.getId());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Verifica se o utilizador tem permissões para publicar uma RTC.
	 * 
	 * @param funcionarioUser
	 * @param relatorioTecnicoCientifico
	 * @return
	 */
	@RuleEvaluation(name = "haveAccaoPublicar", description = "Verifica se o utilizador tem permissões para publicar uma RTC.")
	public boolean haveAccaoPublicar(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("relatorioTecnicoCientifico") RelatorioTecnicoCientifico relatorioTecnicoCientifico) {
		boolean result = false;
		try {
			result = getGestaoAcessosRules().getAccoesTecnicoCientifico(relatorioTecnicoCientifico.getAnoCivil(), funcionarioUser, AcessosAplicationId.RTC.getId(), RTCConfiguration.getInstance().getModoFuncoesEntreVariosPerfis()).contains(AccoesRTC.PUBLICAR.getId());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Verifica se o utilizador tem permissões para validar uma RTC.
	 * 
	 * @param funcionarioUser
	 * @param relatorioTecnicoCientifico
	 * @return
	 */
	@RuleEvaluation(name = "haveAccaoValidar", description = "Verifica se o utilizador tem permissões para validar uma RTC.")
	public boolean haveAccaoValidar(@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("relatorioTecnicoCientifico") RelatorioTecnicoCientifico relatorioTecnicoCientifico) {
		boolean result = false;
		try {
			result = getGestaoAcessosRules().getAccoesTecnicoCientifico(relatorioTecnicoCientifico.getAnoCivil(), funcionarioUser, AcessosAplicationId.RTC.getId(), RTCConfiguration.getInstance().getModoFuncoesEntreVariosPerfis()).contains(AccoesRTC.VALIDAR.getId());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}
