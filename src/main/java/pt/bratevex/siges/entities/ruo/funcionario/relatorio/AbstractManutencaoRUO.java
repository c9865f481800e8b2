package pt.bratevex.siges.entities.ruo.funcionario.relatorio;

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
import pt.bratevex.siges.model.data.ruo.RelatorioUnidadeOrganica;
import pt.bratevex.siges.ruo.rules.RUOFlow;
import pt.bratevex.siges.ruo.rules.RelatorioUnidadeOrganicaRules;
import pt.bratevex.siges.users.DocenteUser;
import pt.bratevex.siges.users.FuncionarioUser;
import pt.bratevex.siges.users.IFuncionarioUser;
import pt.bratevex.siges.users.preferences.NetpaUserPreferences;
import pt.bratevex.siges.users.preferences.NetpaUserPreferencesException;
import pt.bratevex.utils.config.ConfigurationException;

/**
 * Shared state for the RUO stages: current user, the organic-unit report chosen by the session
 * ruoId, and lazily created rule and flow helpers. It declares no execute method: the edit stage
 * returns a view and the lists return nothing, so each subclass keeps its own.
 */
public abstract class AbstractManutencaoRUO implements IStageInstance {

	@Context
	protected IDIFContext context;

	@InjectDocente
	protected DocenteUser docenteUser;

	@InjectFuncionario
	protected FuncionarioUser funcionarioUser;

	@InjectMessages
	protected Map<String, String> messages;

	protected RelatorioUnidadeOrganica ruo;

	/**
	 * Session scope keeps the selected report across requests until it is replaced.
	 */
	@Parameter(scope = ParameterScope.SESSION)
	protected Long ruoId;

	@Inject
	protected IRulesManager rulesManager;

	@InjectSIGES
	protected ISIGESInstance siges;

	private RUOFlow ruoFlow;

	private RelatorioUnidadeOrganicaRules relatorioRules;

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
	 * Loaded once from the session ruoId; a later change to ruoId does not reload it on this
	 * instance. Null while no ruoId is set.
	 */
	public RelatorioUnidadeOrganica getRUO() throws Exception {
		if (this.ruo == null && this.ruoId != null) {
			this.ruo = getRelatorioRules().getRUO(ruoId);
		}
		return this.ruo;
	}

	protected RUOFlow getRUOFlow() throws Exception {
		if (this.ruoFlow == null) {
			this.ruoFlow = RUOFlow.getInstance(siges);
		}
		return this.ruoFlow;
	}

	/**
	 * Built lazily for siges and reused afterwards. Subclasses may supply their own instance.
	 */
	protected RelatorioUnidadeOrganicaRules getRelatorioRules() throws Exception {
		if (this.relatorioRules == null) {
			this.relatorioRules = RelatorioUnidadeOrganicaRules.getInstance(siges);
		}
		return this.relatorioRules;
	}

	/**
	 * Lower-case simple name of the stage class, e.g. "edicaoruo".
	 */
	public String getStageName() {
		return this.getClass().getSimpleName().toLowerCase();
	}

}
