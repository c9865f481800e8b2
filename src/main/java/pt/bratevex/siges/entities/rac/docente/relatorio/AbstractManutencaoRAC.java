package pt.bratevex.siges.entities.rac.docente.relatorio;

import com.google.inject.Inject;

import java.util.Map;

import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.dem.annotations.parameter.Parameter;
import pt.bratevex.dif.dem.annotations.siges.InjectDocente;
import pt.bratevex.dif.dem.annotations.siges.InjectFuncionario;
import pt.bratevex.dif.dem.annotations.siges.InjectSIGES;
import pt.bratevex.dif.dem.annotations.stage.Context;
import pt.bratevex.dif.dem.annotations.stage.InjectMessages;
import pt.bratevex.dif.dem.interfaces.IStageInstance;
import pt.bratevex.dif.dem.objects.parameters.ParameterScope;
import pt.bratevex.dif.rules.IRulesManager;
import pt.bratevex.siges.model.ISIGESInstance;
import pt.bratevex.siges.model.data.rac.RelatorioCurso;
import pt.bratevex.siges.rac.rules.RACFlow;
import pt.bratevex.siges.rac.rules.RelatorioCursoRules;
import pt.bratevex.siges.users.DocenteUser;
import pt.bratevex.siges.users.FuncionarioUser;
import pt.bratevex.siges.users.IFuncionarioUser;
import pt.bratevex.siges.users.preferences.NetpaUserPreferences;
import pt.bratevex.siges.users.preferences.NetpaUserPreferencesException;
import pt.bratevex.utils.config.ConfigurationException;

/**
 * Shared state for the RAC stages: current user, the course report chosen by the session racId,
 * and lazily created rule and flow helpers.
 */
public abstract class AbstractManutencaoRAC implements IStageInstance {

	@Context
	protected IDIFContext context;

	@InjectDocente
	protected DocenteUser docenteUser;

	@InjectFuncionario
	protected FuncionarioUser funcionarioUser;

	@InjectMessages
	protected Map<String, String> messages;

	protected RelatorioCurso rac;

	/**
	 * Session scope keeps the selected report across requests until it is replaced.
	 */
	@Parameter(scope = ParameterScope.SESSION)
	protected Long racId;

	@Inject
	protected IRulesManager rulesManager;

	@InjectSIGES
	protected ISIGESInstance siges;

	private RACFlow racFlow;

	private RelatorioCursoRules relatorioCursoRules;

	/**
	 * Teachers get the teacher user, everyone else the employee user. Checked on every call.
	 */
	public final IFuncionarioUser getFuncionarioUser() throws NetpaUserPreferencesException, ConfigurationException {
		if (NetpaUserPreferences.getUserPreferences(context).isDocente()) {
			return docenteUser;
		}
		return funcionarioUser;
	}

	/**
	 * Loaded once from the session racId; a later change to racId does not reload it on this
	 * instance. Null while no racId is set.
	 */
	public RelatorioCurso getRac() throws Exception {
		if (this.rac == null && this.racId != null) {
			this.rac = getRelatorioCursoRules().getRAC(racId);
		}
		return this.rac;
	}

	protected RACFlow getRacFlow() throws Exception {
		if (this.racFlow == null) {
			this.racFlow = RACFlow.getInstance(siges);
		}
		return this.racFlow;
	}

	/**
	 * Built lazily for siges and reused afterwards. Subclasses may supply their own instance.
	 */
	protected RelatorioCursoRules getRelatorioCursoRules() throws Exception {
		if (this.relatorioCursoRules == null) {
			this.relatorioCursoRules = RelatorioCursoRules.getInstance(siges);
		}
		return this.relatorioCursoRules;
	}

	/**
	 * Lower-case simple name of the stage class, e.g. "listaracs".
	 */
	public String getStageName() {
		return this.getClass().getSimpleName().toLowerCase();
	}

}
