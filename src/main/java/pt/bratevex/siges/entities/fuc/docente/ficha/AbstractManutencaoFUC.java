/*
 * Base for FUC maintenance stages. The framework injects the context, a docente user and a
 * funcionario user into it. It exposes whichever of the two users matches the current session's
 * preferences.
 */
package pt.bratevex.siges.entities.fuc.docente.ficha;

import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.dem.annotations.siges.InjectDocente;
import pt.bratevex.dif.dem.annotations.siges.InjectFuncionario;
import pt.bratevex.dif.dem.annotations.stage.Context;
import pt.bratevex.siges.users.DocenteUser;
import pt.bratevex.siges.users.FuncionarioUser;
import pt.bratevex.siges.users.IFuncionarioUser;
import pt.bratevex.siges.users.preferences.NetpaUserPreferences;
import pt.bratevex.siges.users.preferences.NetpaUserPreferencesException;
import pt.bratevex.utils.config.ConfigurationException;

public abstract class AbstractManutencaoFUC {

	@Context
	IDIFContext context;

	@InjectDocente
	DocenteUser docenteUser;

	@InjectFuncionario
	FuncionarioUser funcionarioUser;

	/**
	 * The docente check comes first, so a user whose preferences mark them as docente gets
	 * docenteUser and all others get funcionarioUser. The method is final, so subclasses cannot
	 * change this choice.
	 */
	public final IFuncionarioUser getFuncionarioUser() throws NetpaUserPreferencesException, ConfigurationException {
			if (NetpaUserPreferences.getUserPreferences(context).isDocente()) {
				return docenteUser;
			} else {
				return funcionarioUser;
			}
	}
}
