package pt.bratevex.siges.entities.ruc.docente.relatorio;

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
import pt.bratevex.siges.entities.ruc.rules.RUCFlow;
import pt.bratevex.siges.entities.ruc.rules.RelatorioRules;
import pt.bratevex.siges.model.ISIGESInstance;
import pt.bratevex.siges.model.data.ruc.Ruc;
import pt.bratevex.siges.users.DocenteUser;
import pt.bratevex.siges.users.FuncionarioUser;
import pt.bratevex.siges.users.IFuncionarioUser;
import pt.bratevex.siges.users.preferences.NetpaUserPreferences;
import pt.bratevex.siges.users.preferences.NetpaUserPreferencesException;
import pt.bratevex.utils.config.ConfigurationException;

/**
 * Shared state for the RUC stages: current user, the curricular unit report chosen by the session
 * rucId, lazily created rule and flow helpers, and the classification permissions.
 */
public abstract class AbstractManutencaoRUC implements IStageInstance {

	@Context
	protected IDIFContext context;

	@InjectDocente
	protected DocenteUser docenteUser;

	@InjectFuncionario
	protected FuncionarioUser funcionarioUser;

	protected Ruc ruc;

	/**
	 * Session scope keeps the selected report across requests until it is replaced.
	 */
	@Parameter(scope = ParameterScope.SESSION)
	protected Long rucId;

	@Inject
	protected IRulesManager rulesManager;

	@InjectSIGES
	protected ISIGESInstance siges;

	/**
	 * The stage's messages. Named stageMessages, unlike the other report bases.
	 */
	@InjectMessages
	protected Map<String, String> stageMessages;

	private RelatorioRules relatorioRules;

	private RUCFlow rucFlow;

	/**
	 * Re-evaluated on every call against the current report.
	 */
	public boolean getCanAvaliarPlanoMelhoria() throws Exception {
		return getRelatorioRules().canAvaliarPlanoMelhoria(getFuncionarioUser(), getRuc());
	}

	public boolean getCanClassificarRUC() throws Exception {
		return getRelatorioRules().canClassificarRUC(getFuncionarioUser(), getRuc());
	}

	public boolean getCanProporPlanoMelhoria() throws Exception {
		return getRelatorioRules().canProporPlanoMelhoria(getFuncionarioUser(), getRuc());
	}

	/**
	 * Teachers get the teacher user, everyone else the employee user. Checked on every call.
	 */
	public final IFuncionarioUser getFuncionarioUser() throws NetpaUserPreferencesException, ConfigurationException {
		if (NetpaUserPreferences.getUserPreferences(context).isDocente()) {
			return docenteUser;
		}
		return funcionarioUser;
	}

	protected RelatorioRules getRelatorioRules() throws Exception {
		if (this.relatorioRules == null) {
			this.relatorioRules = RelatorioRules.getInstance(siges);
		}
		return this.relatorioRules;
	}

	/**
	 * Loaded once from the session rucId; a later change to rucId does not reload it on this
	 * instance. Null while no rucId is set.
	 */
	public Ruc getRuc() throws Exception {
		if (this.ruc == null && this.rucId != null) {
			this.ruc = getRelatorioRules().getRUC(rucId);
		}
		return this.ruc;
	}

	protected RUCFlow getRucFlow() throws Exception {
		if (this.rucFlow == null) {
			this.rucFlow = RUCFlow.getInstance(siges);
		}
		return this.rucFlow;
	}

	/**
	 * Lower-case simple name of the stage class, e.g. "classificacaouc".
	 */
	public String getStageName() {
		return this.getClass().getSimpleName().toLowerCase();
	}

}
