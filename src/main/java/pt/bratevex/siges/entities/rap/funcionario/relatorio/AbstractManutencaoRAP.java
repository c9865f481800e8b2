/*
 * Base stage that holds the injected context, users and SIGES instance, along with the report id
 * kept in the session. It resolves the rules helpers and the current report lazily and keeps each
 * one on the instance. The permission getters pass the current user and the loaded report to
 * RAPRules. The current user is the teacher or the staff user, chosen from the user's preferences.
 */
package pt.bratevex.siges.entities.rap.funcionario.relatorio;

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
import pt.bratevex.siges.model.data.fuc.Fuc;
import pt.bratevex.siges.model.data.rap.RelatorioAtividPedagogica;
import pt.bratevex.siges.rap.rules.RAPFlow;
import pt.bratevex.siges.rap.rules.RAPRules;
import pt.bratevex.siges.users.DocenteUser;
import pt.bratevex.siges.users.FuncionarioUser;
import pt.bratevex.siges.users.IFuncionarioUser;
import pt.bratevex.siges.users.preferences.NetpaUserPreferences;
import pt.bratevex.siges.users.preferences.NetpaUserPreferencesException;
import pt.bratevex.utils.config.ConfigurationException;

public abstract class AbstractManutencaoRAP implements IStageInstance {

	@Context
	protected IDIFContext context;
	@InjectDocente
	protected DocenteUser docenteUser;
	protected Fuc fuc = null;
	@InjectFuncionario
	protected FuncionarioUser funcionarioUser;
	@InjectMessages
	protected Map<String, String> messages;
	protected RelatorioAtividPedagogica rap;
	@Parameter(scope = ParameterScope.SESSION)
	protected Long rapId;
	@Inject
	protected IRulesManager rulesManager;
	@InjectSIGES
	protected ISIGESInstance siges;
	/**
	 * Cached validation permission; null means it has not been computed yet for this instance.
	 */
	Boolean canValidarRAP = null;

	private RAPFlow rapFlow;

	private RAPRules relatorioRules;

	public boolean getCanEditarRAP() throws NetpaUserPreferencesException, Exception {
		// Unlike the validation check, this permission is evaluated again on every call.
		return getRelatorioRules().canEditarRAP(getFuncionarioUser(), getRAP());
	}

	public boolean getCanValidarRAP() throws NetpaUserPreferencesException, Exception {
		// Computed once; later calls return the first answer even if the report or the user
		// changes.
		if (canValidarRAP == null) {
			canValidarRAP = getRelatorioRules().canValidarRAP(getFuncionarioUser(), getRAP()).isSuccess();
		}
		return canValidarRAP;
	}

	public final IFuncionarioUser getFuncionarioUser() throws NetpaUserPreferencesException, ConfigurationException {
		// Users whose preferences mark them as teaching staff are represented by the injected
		// teacher object; everyone else by the staff object.
		if (NetpaUserPreferences.getUserPreferences(context).isDocente()) {
			return docenteUser;
		}
		return funcionarioUser;
	}

	public RelatorioAtividPedagogica getRAP() throws Exception {
		// Loaded once by rapId; a later change to the session-scoped rapId is not seen by this
		// instance.
		if (this.rap == null) {
			this.rap = getRelatorioRules().getRAP(rapId);
		}
		return this.rap;
	}

	protected RAPFlow getRAPFlow() throws Exception {
		// Created on first use from the SIGES instance, then reused.
		if (this.rapFlow == null) {
			this.rapFlow = RAPFlow.getInstance(siges);
		}
		return this.rapFlow;
	}

	protected RAPRules getRelatorioRules() throws Exception {
		// Created on first use and shared by getRAP and both permission getters.
		if (this.relatorioRules == null) {
			this.relatorioRules = RAPRules.getInstance(siges);
		}
		return this.relatorioRules;
	}

}
