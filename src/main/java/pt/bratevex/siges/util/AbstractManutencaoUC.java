/*
 * Base for curricular-unit maintenance screens. It holds a teacher user and a staff user, both
 * injected by annotation, and returns one of them depending on the current user's preferences. Two
 * empty hooks let subclasses adjust the coordination and curricular-unit contexts.
 */
package pt.bratevex.siges.util;

import pt.bratevex.dif.dem.annotations.siges.InjectDocente;
import pt.bratevex.dif.dem.annotations.siges.InjectFuncionario;
import pt.bratevex.siges.entities.util.AbstractUCDocente;
import pt.bratevex.siges.model.rules.csd.uc.DocenteCoordenacaoContext;
import pt.bratevex.siges.model.rules.csd.uc.DocenteUCContext;
import pt.bratevex.siges.users.DocenteUser;
import pt.bratevex.siges.users.FuncionarioUser;
import pt.bratevex.siges.users.IFuncionarioUser;
import pt.bratevex.siges.users.preferences.NetpaUserPreferences;
import pt.bratevex.siges.users.preferences.NetpaUserPreferencesException;
import pt.bratevex.utils.config.ConfigurationException;

public abstract class AbstractManutencaoUC extends AbstractUCDocente {

	/**
	 * Filled by injection, not by this class.
	 */
	@InjectDocente
	protected DocenteUser docenteUser;
	@InjectFuncionario
	protected FuncionarioUser funcionarioUser;

	/**
	 * Does nothing by default; subclasses override it to change the coordination context.
	 */
	public void customizeDocenteCoordenacaoCursoContext(DocenteCoordenacaoContext docenteCoordenacaoContext) { }

	public void customizeDocenteUCContext(DocenteUCContext docenteUCContext) {}

	/**
	 * Final, so every subclass resolves the user the same way.
	 */
	public final IFuncionarioUser getFuncionarioUser() throws NetpaUserPreferencesException, ConfigurationException {

		// Preferences are read from the inherited context on each call.
		NetpaUserPreferences preferences = NetpaUserPreferences.getUserPreferences(context);

		// Returns the teacher user when the preferences mark the user as a teacher, otherwise the
		// staff user.
		if (preferences.isDocente()) {
			return docenteUser;
		}else {
			return funcionarioUser;
		}

	}

}
