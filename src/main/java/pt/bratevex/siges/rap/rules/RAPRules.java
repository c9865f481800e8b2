/*
 * Decides, for a pedagogical activity report and an employee user, whether actions such as create,
 * edit, finalize, validate, publish, invalidate, remove, upload and view are allowed. Most checks
 * combine two tests: whether the report's estado equals a given EstadoRAP id, and whether the
 * action list that GestaoAcessosRules returns for the report's civil year and the RAP application
 * contains a given AccoesRAP id. Overloads that take an id load the report through getRAP and
 * delegate to the overload that takes the object. The class also keeps a static, shared cache of
 * state notifications and renders a report to PDF.
 */
package pt.bratevex.siges.rap.rules;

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
import pt.bratevex.siges.model.IRAPServiceDirectory;
import pt.bratevex.siges.model.ISIGESDirectory;
import pt.bratevex.siges.model.data.rap.NotificacaoRap;
import pt.bratevex.siges.model.data.rap.RelatorioAtividPedagogica;
import pt.bratevex.siges.model.data.web_csd.AccoesPerfis;
import pt.bratevex.siges.model.rules.csd.AcessosAplicationId;
import pt.bratevex.siges.model.rules.csd.GestaoAcessosRules;
import pt.bratevex.siges.rap.config.RAPConfiguration;
import pt.bratevex.siges.rap.locker.RAPLockerData;
import pt.bratevex.siges.rap.locker.RAPLockerPool;
import pt.bratevex.siges.rap.rules.utils.AccoesRAP;
import pt.bratevex.siges.rap.rules.utils.EstadoRAP;
import pt.bratevex.siges.users.IFuncionarioUser;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.inspection.Named;

/**
 * Registered with the rules framework as group RAP under NETPA. Instances are obtained through
 * getInstance, not constructed directly, so the framework can inject the context parameter before
 * any rule runs.
 */
@RuleGroup(name="RAP", parentGroup="NETPA")
public abstract class RAPRules extends AbstractRuleGroup {

	/**
	 * Shared by every instance and thread. A null value means "not loaded yet":
	 * getAllNotificacoesEstados fills it and invalidateCache clears it. The field is volatile so a
	 * map assigned by one thread is seen by the others.
	 */
	private static volatile Map<String, NotificacaoRap>	notificacoesEstado	= null;

    /**
     * Returns an instance of this Rule Group
     */
    public static RAPRules getInstance(ISIGESDirectory siges)
                                                                   throws MissingContextException,
                                                                   RuleGroupException {
        // The directory is passed to the rules manager in the context map, and the manager
        // supplies the instance of this abstract group.
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("sigesdirectory", siges);
        // ruleManager is declared further down, but as a static field it is set when the class
        // initializes, before any call to this method can run.
        return (RAPRules) ruleManager.getRuleGroupInstance(RAPRules.class, parameters);
    }


    /**
     * Only drops the reference; maps already handed out keep their contents, and the next
     * getAllNotificacoesEstados call reloads from the data set.
     */
    public static void invalidateCache() {
        notificacoesEstado = null;
    }

    /**
     * Looked up once from the IoC registry when the class initializes, and used by getInstance for
     * every request.
     */
    private static IRulesManager ruleManager = (IRulesManager) DIFIoCRegistry.getRegistry()
                                                 .getImplementation(IRulesManager.class);

    /**
     * The directory that contains the context parameters of this rule group.
     */
    @ContextParameter
    ISIGESDirectory                          sigesDirectory;

    /**
     * Created lazily by getConfiguracaoRules and reused for the rest of this instance's life.
     */
    private ConfiguracaoRAPRules             configuracaoRAPRules;

    /**
     * Created lazily by getGestaoAcessosRules. It supplies the action lists behind almost every
     * permission check in this class.
     */
    private GestaoAcessosRules                   gestaoAcessosRules;

    /**
     * Loads the report by id and delegates to the object overload. A null id makes getRAP throw a
     * NullPointerException, which is caught here, so the answer is false.
     */
    @RuleEvaluation(name="canAtualizarConteudoDinamico",
                    description="Verifica se é possivel atualizar os conteudos de um RAP publicado.")
    public boolean canAtualizarConteudoDinamico(@Named("funcionarioUser") IFuncionarioUser funcionarioUser,
                                                @Named("rapID") Long rapID) {
        // Stays false whenever loading or checking throws, because the catch only prints the stack
        // trace.
        boolean result = false;

        try {
            RelatorioAtividPedagogica rap = getRAP(rapID);
            result = canAtualizarConteudoDinamico(funcionarioUser, rap);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Registered under a separate rule name from the id overload, with the same logic.
     */
    @RuleEvaluation(name="canAtualizarConteudoDinamicoObj",
                    description="Verifica se é possivel atualizar os conteudos de um RAP publicado.")
    public boolean canAtualizarConteudoDinamico(@Named("funcionarioUser") IFuncionarioUser funcionarioUser,
                                                @Named("relatorioAtividPedagogica") RelatorioAtividPedagogica relatorioAtividPedagogica) {
        boolean result = false;

        try {

            // Requires the report to be PUBLICADA and the user's actions for its civil year to
            // include ATUALIZAR_CONTEUDO_DINAMICO. With &&, the access rules are not queried when
            // the state differs. A null report throws inside the try, and the answer is false.
            result = EstadoRAP.PUBLICADA.getId().equals(relatorioAtividPedagogica.getEstado())
                     && this.getGestaoAcessosRules()
                         .getAccoesTecnicoCientifico(relatorioAtividPedagogica.getAnoCivil(),
                                       funcionarioUser,
                                       AcessosAplicationId.RAP.getId(),
                                       RAPConfiguration.getInstance()
                                           .getModoFuncoesEntreVariosPerfis())
                         .contains(AccoesRAP.ATUALIZAR_CONTEUDO_DINAMICO.getId());

        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    @RuleEvaluation(name="canCriarRAP", description="Verifica se é possivel criar uma RAP.")
    public boolean canCriarRAP(@Named("funcionarioUser") IFuncionarioUser funcionarioUser,
                               @Named("anoCivil") Long anoCivil) {
        boolean result = false;

        try {
            // Unlike the other checks, this one asks for the pedagogical-activity action list
            // rather than the technical-scientific one. No report exists yet, so the civil year
            // comes from the caller.
            result = getGestaoAcessosRules()
                .getAccoesAtividadePedagogica(anoCivil,
                              funcionarioUser,
                              AcessosAplicationId.RAP.getId(),
                              RAPConfiguration.getInstance().getModoFuncoesEntreVariosPerfis())
                .contains(AccoesRAP.CRIAR.getId());
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    @RuleEvaluation(name="canCriarRAPUploadExterno",
                    description="Verifica se para uma RAP é possivel o carregamento de um ficheiro externo. Só é "
                                + "possivel se o parâmetro de aplicação \"permiteCarregarRAPExternas\" estiver activo "
                                + "e se para o modelo a utilizar tambem permita o carregamento.")
    public boolean canCriarRAPUploadExterno(@Named("funcionarioUser") IFuncionarioUser funcionarioUser,
                                            @Named("codeInstituic") Long codeInstituic,
                                            @Named("anoCivil") Long anoCivil) {
        boolean result = false;

        try {

            // The result rests only on whether the technical-scientific action list for anoCivil
            // contains UPLOAD_FICHEIRO_EXTERNO. On any exception the catch below forces false.
            result = this.getGestaoAcessosRules()
                    .getAccoesTecnicoCientifico(anoCivil,
                                                funcionarioUser,
                                                AcessosAplicationId.RAP.getId(),
                                                RAPConfiguration.getInstance().getModoFuncoesEntreVariosPerfis())
                    .contains(AccoesRAP.UPLOAD_FICHEIRO_EXTERNO.getId());
         }
        catch (Exception e) {
            result = false;
            e.printStackTrace();
        }

        return result;
    }

    @RuleEvaluation(name="canEditarRAP", description="Verifica se é possivel editar uma RAP.")
    public boolean canEditarRAP(@Named("funcionarioUser") IFuncionarioUser funcionarioUser,
                                @Named("relatorioAtividPedagogica") RelatorioAtividPedagogica relatorioAtividPedagogica) {
        boolean result = false;

        try {
            // Editing is allowed only in state EDICAO and only when the user holds the GRAVAR_AREA
            // action for the report's year.
            result = EstadoRAP.EDICAO.getId().equals(relatorioAtividPedagogica.getEstado())
                     && this.getGestaoAcessosRules()
                             .getAccoesTecnicoCientifico(relatorioAtividPedagogica.getAnoCivil(),
                                         funcionarioUser,
                                         AcessosAplicationId.RAP.getId(),
                                         RAPConfiguration.getInstance()
                                             .getModoFuncoesEntreVariosPerfis())
                             .contains(AccoesRAP.GRAVAR_AREA.getId());
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    @RuleExecution(name="canFinalizarObj", description="Verifica se uma RAP pode ser finalizada e colocada no estado 'Em Validação'.")
    public RuleResult<String> canFinalizar(@Named("funcionarioUser") IFuncionarioUser funcionarioUser,
                                            @Named("relatorioAtividPedagogica") RelatorioAtividPedagogica relatorioAtividPedagogica) {

        // Success starts true and is narrowed by three checks in order: state, mandatory areas,
        // then the FINALIZAR action. Each later check runs only if the earlier ones passed.
        RuleResult<String> result = new RuleResult<String>(true);
        // Accumulates the titles of unfilled mandatory areas as a comma-terminated list, and is
        // read again after the try block.
        String mandatoryAreas = "";
        try {

            // When the state is not EDICAO, success becomes false and the later checks are
            // skipped. No exception or result value is set, so the caller sees a plain false.
            result.setSuccess(EstadoRAP.EDICAO.getId().equals(relatorioAtividPedagogica.getEstado()));

            if (result.isSuccess()) {
	        	// The returned list is treated as the areas still unfilled: an empty list means
	        	// success, and each element's title is collected.
	        	List<ReportInstanceArea> areasNotFilled = ReportTemplateManager.getInstance().isMandatoryAreasFilled(relatorioAtividPedagogica.getReportInstanceId());
	            result.setSuccess(areasNotFilled.isEmpty());
	            for (ReportInstanceArea area : areasNotFilled) {
	            	// Each title is followed by a comma. For example, areas titled A and B give
	            	// "A,B,", which is trimmed after the catch blocks.
	            	mandatoryAreas += area.getTitle()+",";
	            }
            }

            if (result.isSuccess()) {
            	// Reached only when the state is EDICAO and every mandatory area is filled.
            	// Success then depends on the FINALIZAR action.
            	result.setSuccess(getGestaoAcessosRules()
                    .getAccoesTecnicoCientifico(relatorioAtividPedagogica.getAnoCivil(),
                            funcionarioUser,
                            AcessosAplicationId.RAP.getId(),
                            RAPConfiguration.getInstance().getModoFuncoesEntreVariosPerfis())
                    .contains(AccoesRAP.FINALIZAR.getId()));
            } 
        }
        catch (DataSetException e) {
            // All three handlers do the same thing: record the exception and mark failure. They
            // differ only in the type they catch.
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
        
		// Runs after the try/catch, so collected titles always win. Success is forced false, and
		// the exception from any earlier step is replaced by one carrying the titles.
		if (!"".equals(mandatoryAreas)) {
			result.setSuccess(false);
			// Removes the trailing comma, turning "A,B," into "A,B". The string is non-empty here,
			// so length-1 is never negative.
			mandatoryAreas = mandatoryAreas.substring(0, mandatoryAreas.length()-1);
			result.setResult(mandatoryAreas);
			// The list of titles is exposed twice, as the result value and as the exception
			// message, so callers can read it either way.
			result.setException(new Exception(mandatoryAreas));
		}
        
        return result;
    }

    @RuleEvaluation(name="canInvalidarLockRAP",
                    description="Verifica se o docente que esta a invalidar o lock da relatorioAtividPedagogica é o mesmo que o fez.")
    public boolean canInvalidarLockRAP(@Named("codeInstituicao") Long codeInstituicao,
                                       @Named("codeDocente") Long codeDocente,
                                       @Named("anoCivil") Long anoCivil) {

        // Locks are kept by institution and civil year. There is no try block here, so an
        // exception from the pool reaches the caller.
        RAPLockerData lockerData = RAPLockerPool.getLockerData(codeInstituicao, anoCivil);

        boolean result;

        // True only when a lock exists and its holder's employee code equals codeDocente. With no
        // lock the answer is false, and Long.equals gives false for a null codeDocente.
        result = (lockerData != null && lockerData.getCodeFuncionario().equals(codeDocente));

        return result;

    }

    @RuleEvaluation(name="canInvalidarRAP", description="Verifica se é possivel invalidar uma RAP.")
    public boolean canInvalidarRAP(@Named("funcionarioUser") IFuncionarioUser funcionarioUser,
                                   @Named("relatorioatividpedagogicaID") Long relatorioatividpedagogicaID) {
        // Only the success flag of the object overload is kept. Any message it set is dropped.
        boolean result = false;

        try {
            RelatorioAtividPedagogica relatorioAtividPedagogica = getRAP(relatorioatividpedagogicaID);
            result = canInvalidarRAP(funcionarioUser, relatorioAtividPedagogica).isSuccess();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    @RuleExecution(name="canInvalidarRAPObj", description="Verifica se é possivel invalidar uma RAP.")
    public RuleResult<String> canInvalidarRAP(@Named("funcionarioUser") IFuncionarioUser funcionarioUser,
                                              @Named("relatorioAtividPedagogica") RelatorioAtividPedagogica relatorioAtividPedagogica) {
        RuleResult<String> result = new RuleResult<String>(true);

        try {

            // Fetched once and reused for the four action tests below.
            List<String> accoes = this.getGestaoAcessosRules().getAccoesTecnicoCientifico(relatorioAtividPedagogica.getAnoCivil(),
                    funcionarioUser,
                    AcessosAplicationId.RAP.getId(),
                    RAPConfiguration.getInstance().getModoFuncoesEntreVariosPerfis());

            // There are two allowed cases: EM_VALIDACAO with VALIDAR or FINALIZAR, and VALIDA with
            // PUBLICAR or VALIDAR. For example, a VALIDA report whose user holds only FINALIZAR
            // gives false and the STATUS_INVALIDO marker.
            result.setSuccess((EstadoRAP.EM_VALIDACAO.getId().equals(relatorioAtividPedagogica.getEstado())
                           && (accoes.contains(AccoesRAP.VALIDAR.getId()) || accoes.contains(AccoesRAP.FINALIZAR.getId())))
                           || (EstadoRAP.VALIDA.getId().equals(relatorioAtividPedagogica.getEstado())
                           && (accoes.contains(AccoesRAP.PUBLICAR.getId()) || accoes.contains(AccoesRAP.VALIDAR.getId()))));

            if (!result.isSuccess()) {
                // The exception carries the fixed code STATUS_INVALIDO, not a readable message.
                result.setException(new Exception("STATUS_INVALIDO"));
            }

        }
        catch (Exception e) {
            // On exceptions success is false, but no exception is stored in the result.
            result.setSuccess(false);
            e.printStackTrace();
        }

        return result;
    }

    @RuleEvaluation(name="canModificarRAPUploadExterno",
                    description="Verifica se para uma RAP é possivel o carregamento de um ficheiro externo. Só é "
                                + "possivel se o parâmetro de aplicação \"permiteCarregarRAPExternas\" estiver activo "
                                + "e se a RAP existente foi criada com o carregamento externo activo")
    public boolean canModificarRAPUploadExterno(@Named("funcionarioUser") IFuncionarioUser funcionarioUser,
                                                @Named("relatorioatividpedagogicaId") Long relatorioatividpedagogicaId) {

        boolean result = false;
        try {
        	// A null id or a failed load is caught, and the answer is false.
        	result = canModificarRAPUploadExterno(funcionarioUser, getRAP(relatorioatividpedagogicaId));
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    @RuleEvaluation(name="canModificarRAPUploadExternoObj",
                    description="Verifica se para uma RAP é possivel o carregamento de um ficheiro externo. Só é "
                                + "possivel se o parâmetro de aplicação \"permiteCarregarRAPExternas\" estiver activo "
                                + "e se a RAP existente foi criada com o carregamento externo activo")
    public boolean canModificarRAPUploadExterno(@Named("funcionarioUser") IFuncionarioUser funcionarioUser,
                                                @Named("relatorioAtividPedagogica") RelatorioAtividPedagogica relatorioAtividPedagogica) {
        boolean result = false;

        try {

        	// Requires a non-null report whose permiteUpload is exactly "S". A null flag, a
        	// lowercase "s" or any other value gives false, because "S".equals tolerates null.
        	result = (relatorioAtividPedagogica != null && "S".equals(relatorioAtividPedagogica.getPermiteUpload()));

        	if (result && relatorioAtividPedagogica != null) {
	            // Runs only when the flag passed. The UPLOAD_FICHEIRO_EXTERNO action then decides
	            // the result.
	            result = this.getGestaoAcessosRules()
	                        .getAccoesTecnicoCientifico(relatorioAtividPedagogica.getAnoCivil(),
	                                                    funcionarioUser,
	                                                    AcessosAplicationId.RAP.getId(),
	                                                    RAPConfiguration.getInstance().getModoFuncoesEntreVariosPerfis())
	                        .contains(AccoesRAP.UPLOAD_FICHEIRO_EXTERNO.getId());
	        }

        }
        catch (Exception e) {
            result = false;
            e.printStackTrace();
        }

        return result;
    }

    @RuleExecution(name="canPublicar", description="Verifica se uma RAP pode ser publicada.")
    public RuleResult<String> canPublicar(@Named("funcionarioUser") IFuncionarioUser funcionarioUser,
                               @Named("relatorioatividpedagogicaId") Long relatorioatividpedagogicaId) {

        // Starts as failure. If getRAP throws, this false result is returned with no exception
        // attached.
        RuleResult<String> result = new RuleResult<String>(false);
        
        try {

            RelatorioAtividPedagogica relatorioAtividPedagogica = getRAP(relatorioatividpedagogicaId);
            // Replaces the initial result with the one built by the object overload.
            result = canPublicar(funcionarioUser, relatorioAtividPedagogica);

        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return result;

    }

    @RuleExecution(name="canPublicarObj", description="Verifica se uma RAP pode ser publicada.")
    public RuleResult<String> canPublicar(@Named("funcionarioUser") IFuncionarioUser funcionarioUser,
                               @Named("relatorioAtividPedagogica") RelatorioAtividPedagogica relatorioAtividPedagogica) {

        RuleResult<String> result = new RuleResult<String>(false);
        
        try {

            // Requires state VALIDA and the PUBLICAR action. haveAccaoPublicar catches its own
            // errors and returns false, so a failed lookup there reads as "no permission".
            result.setSuccess(EstadoRAP.VALIDA.getId().equals(relatorioAtividPedagogica.getEstado()) && haveAccaoPublicar(funcionarioUser, relatorioAtividPedagogica));

            if (!result.isSuccess()) {
                result.setException(new Exception("STATUS_INVALIDO"));
            }
        }
        catch (Exception e) {
            // An exception here, such as a null report, leaves success false without the
            // STATUS_INVALIDO marker.
            e.printStackTrace();
        }

        return result;
    }

    @RuleEvaluation(name="canRemoverPublicacaoRAP",
                    description="Verifica se é possivel remover a publicação de uma RAP.")
    public boolean canRemoverPublicacaoRAP(@Named("funcionarioUser") IFuncionarioUser funcionarioUser,
                                           @Named("relatorioatividpedagogicaId") Long relatorioatividpedagogicaId) {
        boolean result = false;

        try {

            RelatorioAtividPedagogica relatorioAtividPedagogica = getRAP(relatorioatividpedagogicaId);
            result = canRemoverPublicacaoRAP(funcionarioUser, relatorioAtividPedagogica);

        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    @RuleEvaluation(name="canRemoverPublicacaoRAPObj",
                    description="Verifica se é possivel remover a publicação de uma RAP.")
    public boolean canRemoverPublicacaoRAP(@Named("funcionarioUser") IFuncionarioUser funcionarioUser,
                                           @Named("relatorioAtividPedagogica") RelatorioAtividPedagogica relatorioAtividPedagogica) {
        boolean result = false;
        try {
            // Only a PUBLICADA report can be unpublished, and only by a user holding the PUBLICAR
            // action for its year.
            result = EstadoRAP.PUBLICADA.getId().equals(relatorioAtividPedagogica.getEstado())
                     && getGestaoAcessosRules()
                         .getAccoesTecnicoCientifico(relatorioAtividPedagogica.getAnoCivil(),
                                       funcionarioUser,
                                       AcessosAplicationId.RAP.getId(),
                                       RAPConfiguration.getInstance()
                                           .getModoFuncoesEntreVariosPerfis())
                         .contains(AccoesRAP.PUBLICAR.getId());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @RuleEvaluation(name="canRemoverRAP", description="Verifica se é possivel remover uma RAP.")
    public boolean canRemoverRAP(@Named("funcionarioUser") IFuncionarioUser funcionarioUser,
                                 @Named("relatorioatividpedagogicaID") Long relatorioatividpedagogicaID) {

        boolean result = false;

        try {

            // A null id makes getRAP throw inside the try, giving false.
            RelatorioAtividPedagogica relatorioAtividPedagogica = getRAP(relatorioatividpedagogicaID);
            result = canRemoverRAP(funcionarioUser, relatorioAtividPedagogica);

        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    @RuleEvaluation(name="canRemoverRAPObj", description="Verifica se é possivel remover uma RAP.")
    public boolean canRemoverRAP(@Named("funcionarioUser") IFuncionarioUser funcionarioUser,
                                 @Named("relatorioAtividPedagogica") RelatorioAtividPedagogica relatorioAtividPedagogica) {

        boolean result = false;

        try {

             // No state is checked. The ELIMNAR action for the report's civil year alone decides
             // removal.
             result = this.getGestaoAcessosRules()
                            .getAccoesTecnicoCientifico(relatorioAtividPedagogica.getAnoCivil(),
                                                        funcionarioUser,
                                                        AcessosAplicationId.RAP.getId(),
                                                        RAPConfiguration.getInstance().getModoFuncoesEntreVariosPerfis())
                            .contains(AccoesRAP.ELIMNAR.getId());

        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    @RuleEvaluation(name="canUploadDocumentos", description="Verifica se pode fazer upload de documentos.")
    public boolean canUploadDocumentos(@Named("funcionarioUser") IFuncionarioUser funcionarioUser,
                                       @Named("relatorioAtividPedagogica") RelatorioAtividPedagogica relatorioAtividPedagogica) {

        boolean result = false;

        try {

        	// The report's permiteUploadDocumentos flag must be exactly "S" before the action list
        	// is consulted.
        	result = "S".equals(relatorioAtividPedagogica.getPermiteUploadDocumentos());

        	if (result) {
	            // With the flag set, the UPLOAD_DOCUMENTOS action decides the result.
	            result = this.getGestaoAcessosRules()
	                .getAccoesTecnicoCientifico(relatorioAtividPedagogica.getAnoCivil(),
	                		funcionarioUser, AcessosAplicationId.RAP.getId(),
	                              RAPConfiguration.getInstance().getModoFuncoesEntreVariosPerfis())
	                .contains(AccoesRAP.UPLOAD_DOCUMENTOS.getId());
        	}

        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    @RuleEvaluation(name="canValidarRAP", description="Verifica se é possivel validar uma RAP.")
    public boolean canValidarRAP(@Named("funcionarioUser") IFuncionarioUser funcionarioUser,
                                 @Named("relatorioatividpedagogicaID") Long relatorioatividpedagogicaID) {

        boolean result = false;

        try {
            // Only the success flag of the object overload is returned.
            RelatorioAtividPedagogica relatorioAtividPedagogica = getRAP(relatorioatividpedagogicaID);
            result = canValidarRAP(funcionarioUser, relatorioAtividPedagogica).isSuccess();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    @RuleExecution(name="canValidarRAPObj", description="Verifica se é possivel validar uma RAP.")
    public RuleResult<String> canValidarRAP(@Named("funcionarioUser") IFuncionarioUser funcionarioUser,
                                 @Named("relatorioAtividPedagogica") RelatorioAtividPedagogica relatorioAtividPedagogica) {

        RuleResult<String> result = new RuleResult<String>(true);

        try {
            // Requires state EM_VALIDACAO and the VALIDAR action. A failed lookup inside
            // haveAccaoValidar reads as false and gets the STATUS_INVALIDO marker.
            result.setSuccess(EstadoRAP.EM_VALIDACAO.getId().equals(relatorioAtividPedagogica.getEstado()) && haveAccaoValidar(funcionarioUser, relatorioAtividPedagogica));
            if (!result.isSuccess()) {
                result.setException(new Exception("STATUS_INVALIDO"));
            }
        }
        catch (Exception e) {
            // Failure from an exception carries no exception object in the result.
            result.setSuccess(false);
            e.printStackTrace();
        }

        return result;
    }

    @RuleEvaluation(name="canVisualizarRAPObj", description="Verifica se é possivel visualizar uma RAP.")
    public boolean canVisualizarRAP(@Named("funcionarioUser") IFuncionarioUser funcionarioUser,
                                 @Named("relatorioAtividPedagogica") RelatorioAtividPedagogica relatorioAtividPedagogica) {

        boolean result = false;

        try {

        	// An empty action list gives false. Any two or more actions give true whatever the
        	// state. A single non-CONSULTAR action gives true. For example, a user with only
        	// CONSULTAR sees a PUBLICADA report (true) but not one in EDICAO (false).
        	List<String> accoes = this.getGestaoAcessosRules().getAccoesTecnicoCientifico(relatorioAtividPedagogica.getAnoCivil(),
					    			funcionarioUser,
					    			AcessosAplicationId.RAP.getId(),
					    			RAPConfiguration.getInstance().getModoFuncoesEntreVariosPerfis());

            // a user whose only action is CONSULTAR may only view a PUBLICADA RAP
            result = (accoes.size() > 1)
            		|| (accoes.size() == 1 && !accoes.contains(AccoesRAP.CONSULTAR.getId()))
            		|| (accoes.size() == 1 && accoes.contains(AccoesRAP.CONSULTAR.getId()) && EstadoRAP.PUBLICADA.getId().equals(relatorioAtividPedagogica.getEstado()));

        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Queries the profile-action table directly instead of going through GestaoAcessosRules.
     * Because of this, neither the civil year nor the multi-profile mode setting affects the
     * answer.
     */
    private Boolean funcionarioPodeAccao(IFuncionarioUser funcionarioUser, AccoesRAP accao) throws DataSetException, Exception {
	    // A null employee code makes toString throw, and this method lets that exception
	    // propagate.
	    Query<AccoesPerfis> query = sigesDirectory.getWEBCSD().getAccoesPerfisDataSet().query();
	    // Joins the accoes table so the application and action columns below can be filtered.
	    query.addJoin(AccoesPerfis.FK().accoes(), JoinType.NORMAL);
	    query.equals(AccoesPerfis.FK().perfis().funcionarios().CODEFUNCIONARIO(), funcionarioUser.getCodeFuncionario().toString());
	    query.equals(AccoesPerfis.FK().accoes().APLICACAO(),"RAP");
	    query.equals(AccoesPerfis.FK().accoes().ACCAO(), accao.getId());
	    
	    // Any matching row grants the action. For example, two profiles that both carry the action
	    // still give one true.
	    return query.count() > 0;
    }

    /**
     * Like the three wrappers below, this one differs only in the AccoesRAP value passed, and
     * exceptions reach the caller rather than being turned into false.
     */
    public Boolean funcionarioPodeAtualizar(IFuncionarioUser funcionarioUser) throws Exception {
        return funcionarioPodeAccao(funcionarioUser, AccoesRAP.ATUALIZAR_CONTEUDO_DINAMICO);
    }

    public Boolean funcionarioPodeCriar(IFuncionarioUser funcionarioUser) throws DataSetException, Exception {
        return funcionarioPodeAccao(funcionarioUser, AccoesRAP.CRIAR);
    }

    public Boolean funcionarioPodePublicar(IFuncionarioUser funcionarioUser) throws DataSetException, Exception {
        return funcionarioPodeAccao(funcionarioUser, AccoesRAP.PUBLICAR);
    }

    public Boolean funcionarioPodeValidar(IFuncionarioUser funcionarioUser) throws DataSetException, Exception {
    	return funcionarioPodeAccao(funcionarioUser, AccoesRAP.VALIDAR);
    }

    /**
     * Renders the report instance to PDF with the "PT" setting. The Boolean flag is unboxed, so
     * passing null throws a NullPointerException.
     */
    public ByteArrayOutputStream gerarModelo(RelatorioAtividPedagogica relatorioAtividPedagogica, Boolean mostrarMarcaAguaPreVisualizacao, IStageInstance stageInstance) throws Exception {
    	
    	ReportGenerationConfig config = new ReportGenerationConfig(ReportOutputFormat.PDF, "PT"); 
    	// Private content is included whether or not this is a preview.
    	config.setIncludePrivateContent(true);
    	
    	// The watermark text from RAPConfiguration is applied only when the caller asks for the
    	// preview watermark.
    	if (mostrarMarcaAguaPreVisualizacao) {
    	    config.setWatermakerText(RAPConfiguration.getInstance().getTextoMarcaAgua());
    	}
    	
    	config.setSizeLimitForPrivateContent(null);
    	
        // The report's reportInstanceId and the caller's stage instance drive generation, and the
        // stream is returned as the template manager produced it.
        ByteArrayOutputStream outStream  = ReportTemplateManager.getInstance().generate(relatorioAtividPedagogica.getReportInstanceId(), config, stageInstance);
        
        return outStream;
    }

    public Map<String, NotificacaoRap> getAllNotificacoesEstados() throws DataSetException {
        // The field is read once into a local, so a concurrent invalidateCache between the null
        // check and the return cannot make this method return null.
        Map<String, NotificacaoRap> result = notificacoesEstado;
        if (result == null) {
            result = new HashMap<String, NotificacaoRap>();
            // Loads every notification row. The map is keyed by estado, and a later row with the
            // same estado replaces an earlier one in query order.
            for (NotificacaoRap notificacaoEstado : this.sigesDirectory.getRAP().getNotificacaoRapDataSet().query().asList()) {
                // Rows with a blank or missing estado are skipped, so they can never be looked up.
                if (StringUtils.isNotBlank(notificacaoEstado.getEstado())) {
                    result.put(notificacaoEstado.getEstado(), notificacaoEstado);
                }
            }
            // The map is published only after it is fully built, so other threads never see a
            // partial map. Concurrent first calls may each build one, and the last assignment
            // stays cached. The same map object is returned to every caller until invalidated.
            notificacoesEstado = result;
        }
        return result;
    }

    public ConfiguracaoRAPRules getConfiguracaoRules() throws Exception {
        if (this.configuracaoRAPRules == null) {
            // Built once per instance from the same directory, then reused.
            this.configuracaoRAPRules = ConfiguracaoRAPRules.getInstance(sigesDirectory);
        }
        return this.configuracaoRAPRules;
    }

    protected GestaoAcessosRules getGestaoAcessosRules() throws Exception {
        if (gestaoAcessosRules == null) {
            // Lazily built and shared by every access check in this instance. A failure to build
            // surfaces as the exception caught by those checks.
            gestaoAcessosRules = GestaoAcessosRules.getInstance(this.sigesDirectory);
        }
        return gestaoAcessosRules;
    }

    @RuleExecution(name="getRAP", description="Obtém uma RAP por ID")
    public RelatorioAtividPedagogica getRAP(@Named("relatorioatividpedagogicaId") Long relatorioatividpedagogicaId) throws Exception {
        // Reads from the RAP service directory of the injected context parameter.
        Query<RelatorioAtividPedagogica> query = getRAPService().getRelatorioAtividPedagogicaDataSet().query();
        // A left outer join keeps reports with no institution in the result.
        query.addJoin(RelatorioAtividPedagogica.FK().tableInstituic(), JoinType.LEFT_OUTER_JOIN);
        // The id is compared as a string. A null id throws a NullPointerException before the query
        // runs.
        query.equals("id", relatorioatividpedagogicaId.toString());
        
        RelatorioAtividPedagogica relatorioAtividPedagogica = query.singleValue();

        return relatorioAtividPedagogica;

    }

    /**
     * Shares the rule name getRAP with the id overload and looks the report up by civil year and
     * institution instead.
     */
    @RuleExecution(name="getRAP", description="Obtém uma RAP")
    public RelatorioAtividPedagogica getRAP(@Named("codeInstituic") Long codeInstituic,
                                            @Named("anoCivil") Long anoCivil) throws Exception {

        Query<RelatorioAtividPedagogica> query = getRAPService().getRelatorioAtividPedagogicaDataSet().query();

        // A null anoCivil throws a NullPointerException before the query runs.
        query.equals("anoCivil", anoCivil.toString());

        // A null institution code selects the report that has no institution, using the outer join
        // and the isNull filter. Otherwise the report is matched by institution code.
        if (codeInstituic != null) {
            query.equals(RelatorioAtividPedagogica.FK().tableInstituic().CODEINSTITUIC(), codeInstituic.toString());
        }
        else {
            query.addJoin(RelatorioAtividPedagogica.FK().tableInstituic(), JoinType.LEFT_OUTER_JOIN);
            query.isNull(RelatorioAtividPedagogica.FK().tableInstituic().CODEINSTITUIC());
        }
        
        query.setCacheName("findRAPByCodeLectivoAndCodeCurso");

        // The combination of civil year and institution is expected to match a single row.
        return query.singleValue();

    }

    private IRAPServiceDirectory getRAPService() {
        // All RAP data sets used by this class come from this directory.
        return sigesDirectory.getRAP();
    }

    @RuleEvaluation(name="haveAccaoFinalizar", description="Verifica se o utilizador tem permissões para finalizar uma RAP.")
    public boolean haveAccaoFinalizar(@Named("funcionarioUser") IFuncionarioUser funcionarioUser,
                                      @Named("relatorioAtividPedagogica") RelatorioAtividPedagogica relatorioAtividPedagogica) {

        boolean result = false;

        try {
            // Uses the same technical-scientific action list and configuration mode as the other
            // checks, so all of them agree on the user's actions for a given year.
            result = getGestaoAcessosRules().getAccoesTecnicoCientifico(relatorioAtividPedagogica.getAnoCivil(),
                                                            funcionarioUser,
                                                            AcessosAplicationId.RAP.getId(),
                                                            RAPConfiguration.getInstance().getModoFuncoesEntreVariosPerfis())
                 .contains(AccoesRAP.FINALIZAR.getId());

        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    @RuleEvaluation(name="haveAccaoPublicar", description="Verifica se o utilizador tem permissões para publicar uma RAP.")
    public boolean haveAccaoPublicar(@Named("funcionarioUser") IFuncionarioUser funcionarioUser,
                                     @Named("relatorioAtividPedagogica") RelatorioAtividPedagogica relatorioAtividPedagogica) {

        boolean result = false;

        try {
             // Called by canPublicar. Returns false on any exception, so an access-lookup failure
             // and a missing permission look the same to the caller.
             result = getGestaoAcessosRules().getAccoesTecnicoCientifico(relatorioAtividPedagogica.getAnoCivil(),
                                                             funcionarioUser,
                                                             AcessosAplicationId.RAP.getId(),
                                                             RAPConfiguration.getInstance().getModoFuncoesEntreVariosPerfis())
                 .contains(AccoesRAP.PUBLICAR.getId());
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    @RuleEvaluation(name="haveAccaoValidar", description="Verifica se o utilizador tem permissões para validar uma RAP.")
    public boolean haveAccaoValidar(@Named("funcionarioUser") IFuncionarioUser funcionarioUser,
                                    @Named("relatorioAtividPedagogica") RelatorioAtividPedagogica relatorioAtividPedagogica) {
        boolean result = false;
        try {
            // Called by canValidarRAP. It answers only for the VALIDAR action and ignores the
            // report's state, which the caller checks.
            result = getGestaoAcessosRules()
                    .getAccoesTecnicoCientifico(relatorioAtividPedagogica.getAnoCivil(),
                                                                funcionarioUser,
                                                                AcessosAplicationId.RAP.getId(),
                                                                RAPConfiguration.getInstance().getModoFuncoesEntreVariosPerfis())
                    .contains(AccoesRAP.VALIDAR.getId());
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }
}
