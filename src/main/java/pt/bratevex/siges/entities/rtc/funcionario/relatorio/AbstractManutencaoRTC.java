package pt.bratevex.siges.entities.rtc.funcionario.relatorio;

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
import pt.bratevex.siges.model.data.rtc.RelatorioTecnicoCientifico;
import pt.bratevex.siges.rtc.rules.RTCFlow;
import pt.bratevex.siges.rtc.rules.RelatorioTecnicoCientificoRules;
import pt.bratevex.siges.users.DocenteUser;
import pt.bratevex.siges.users.FuncionarioUser;
import pt.bratevex.siges.users.IFuncionarioUser;
import pt.bratevex.siges.users.preferences.NetpaUserPreferences;
import pt.bratevex.siges.users.preferences.NetpaUserPreferencesException;
import pt.bratevex.utils.config.ConfigurationException;

/**
 * Shared state for the RTC stages: current user, the technical-scientific report chosen by the
 * session rtcId, and lazily created rule and flow helpers.
 */
public abstract class AbstractManutencaoRTC implements IStageInstance {

	@Context
	protected IDIFContext context;

	@InjectDocente
	protected DocenteUser docenteUser;

	@InjectFuncionario
	protected FuncionarioUser funcionarioUser;

	@InjectMessages
	protected Map<String, String> messages;

	protected RelatorioTecnicoCientifico rtc;

	/**
	 * Session scope keeps the selected report across requests until it is replaced.
	 */
	@Parameter(scope = ParameterScope.SESSION)
	protected Long rtcId;

	@Inject
	protected IRulesManager rulesManager;

	@InjectSIGES
	protected ISIGESInstance siges;

	private RTCFlow rtcFlow;

	private RelatorioTecnicoCientificoRules relatorioRules;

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
	 * Loaded once from the session rtcId; a later change to rtcId does not reload it on this
	 * instance. Null while no rtcId is set.
	 */
	public RelatorioTecnicoCientifico getRTC() throws Exception {
		if (this.rtc == null && this.rtcId != null) {
			this.rtc = getRelatorioRules().getRTC(rtcId);
		}
		return this.rtc;
	}

	protected RTCFlow getRTCFlow() throws Exception {
		if (this.rtcFlow == null) {
			this.rtcFlow = RTCFlow.getInstance(siges);
		}
		return this.rtcFlow;
	}

	/**
	 * Built lazily for siges and reused afterwards. Subclasses may supply their own instance.
	 */
	protected RelatorioTecnicoCientificoRules getRelatorioRules() throws Exception {
		if (this.relatorioRules == null) {
			this.relatorioRules = RelatorioTecnicoCientificoRules.getInstance(siges);
		}
		return this.relatorioRules;
	}

	/**
	 * Lower-case simple name of the stage class, e.g. "edicaortc".
	 */
	public String getStageName() {
		return this.getClass().getSimpleName().toLowerCase();
	}

}
