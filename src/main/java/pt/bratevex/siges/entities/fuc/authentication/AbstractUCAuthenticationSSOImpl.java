package pt.bratevex.siges.entities.fuc.authentication;

import org.hibernate.HibernateException;

import pt.bratevex.dif.controller.interceptors.IDIFInterceptorAuthentication;
import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.exception.InternalFrameworkException;
import pt.bratevex.dif.exception.controller.ControllerException;
import pt.bratevex.dif.exception.security.IdentityManagerException;
import pt.bratevex.siges.SIGESException;
import pt.bratevex.siges.users.IFuncionarioUser;
import pt.bratevex.siges.users.UsersUtil;
import pt.bratevex.siges.users.preferences.NetpaUserPreferences;
import pt.bratevex.siges.users.preferences.NetpaUserPreferencesException;

/**
 * Base for SSO logout handling. Subclasses decide which locker pool is cleared for the user's
 * session.
 */
public abstract class AbstractUCAuthenticationSSOImpl implements
		IDIFInterceptorAuthentication {

	/**
	 * Overwritten on every logout request that reaches initFuncionario. It holds the last user
	 * loaded by this instance.
	 */
	protected IFuncionarioUser funcionarioUser;
	
	public void doAfterLogin(IDIFContext context) {

	}

	public void doAfterLogout(IDIFContext context) {

	}

	public void doBeforeLogin(IDIFContext context) {
	}

	/**
	 * Este metodo e criado para se fazer o logout apartir do SSO
	 * 
	 */
	public void doBeforeLogout(IDIFContext context) {

		// Every exception is printed and swallowed, so a failure here never blocks the logout
		// itself.
		try {
			
			// Acts only when "logoutparam" is exactly "true" (case-sensitive). The literal comes
			// first, so a missing parameter just skips.
			if (("true").equals(context.getRequest().getParameter("logoutparam"))){

				if (context.getSession().isLogged()) {
					if (NetpaUserPreferences.getUserPreferences(context).isDocente() || NetpaUserPreferences.getUserPreferences(context).isFuncionario()) {
						initFuncionario(context);
						// Lockers are removed only when a funcionario code is known. Otherwise
						// nothing is cleared.
						if (funcionarioUser != null && funcionarioUser.getCodeFuncionario() != null) {
							// recebe codigo de utilizador e id de sessao e apaga todos os
							// locker's que estejam associados a esse utilizador e sessao(estes
							// casos  são de o o utilizador ficar ligado ao acessar a outro
							// pagina em seguida se fazer o logout)
							removeFromDeadLockPool(
									funcionarioUser.getCodeFuncionario(), context
											.getSession().getSessionID());
						}
					}
				}
			}
		} catch (HibernateException e) {
			e.printStackTrace();
		} catch (IdentityManagerException e) {
			e.printStackTrace();
		} catch (NetpaUserPreferencesException e) {
			e.printStackTrace();
		} catch (InternalFrameworkException e) {
			e.printStackTrace();
		} catch (SIGESException e) {
			e.printStackTrace();
		} catch (Exception e){
			e.printStackTrace();
		}
	}

	/*
	 * Metodos que carregam datas sobre o utilizador
	 */
	private void initFuncionario(IDIFContext context) {
		funcionarioUser = UsersUtil.newFuncionarioUser(context);
	}
	/**
	 * Implementations free the lockers held by this user under this session id.
	 */
	protected abstract void removeFromDeadLockPool(Long codeFuncionario, String currentSessionId);
	
	/*
	 * O metodo para validar o utilizador
	 */
	public boolean validateUser(IDIFContext context, String user, String password) throws ControllerException {
		// caso este false este nao deixa continuar a logar no sitema.
		return true;
	}
}
