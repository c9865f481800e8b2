package pt.bratevex.siges.users;

import pt.bratevex.dif.controller.security.objects.IDIFUser;
import pt.bratevex.siges.model.data.csp.Individuo;

/**
 * The signed-in staff member or lecturer as the rules and flows see it.
 */
public interface IFuncionarioUser {

	/**
	 * The staff member's code (csp Funcionarios), or null when the user has none.
	 */
	Long getCodeFuncionario();

	/**
	 * The framework user this one was built from.
	 */
	IDIFUser getDIFUser();

	/**
	 * The person (csp Individuo) of the staff member, loaded on first use.
	 */
	Individuo getIndividuo();
}
