/*
 * Plugs the RUC locker pool into the shared logout handling, so a logout with logoutparam clears
 * that user's RUC lockers for the current session.
 */
package pt.bratevex.siges.entities.fuc.authentication;

import pt.bratevex.siges.model.rules.ruc.locker.RUCLockerPool;

public class RUCAuthenticationSSOImpl extends AbstractUCAuthenticationSSOImpl {

	@Override
	protected void removeFromDeadLockPool(Long codeFuncionario, String currentSessionId) {
		RUCLockerPool.removeLockersByUser(codeFuncionario, currentSessionId);
	}
}
