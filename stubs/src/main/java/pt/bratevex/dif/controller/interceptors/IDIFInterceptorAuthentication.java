// Stand-in for the DIF web framework: hooks run around sign-in and sign-out.
package pt.bratevex.dif.controller.interceptors;

import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.exception.controller.ControllerException;

/**
 * Every bound interceptor runs at each sign-in / sign-out.
 */
public interface IDIFInterceptorAuthentication {

	void doBeforeLogin(IDIFContext context);

	void doAfterLogin(IDIFContext context);

	void doBeforeLogout(IDIFContext context);

	void doAfterLogout(IDIFContext context);

	/** False refuses the sign-in. */
	boolean validateUser(IDIFContext context, String user, String password) throws ControllerException;
}
