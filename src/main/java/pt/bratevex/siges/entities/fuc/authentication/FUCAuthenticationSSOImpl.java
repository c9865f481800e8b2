/*
 * Plugs the FUC locker pool into the shared logout handling, so a logout with logoutparam clears
 * that user's FUC lockers for the current session.
 */
package pt.bratevex.siges.entities.fuc.authentication;

import pt.bratevex.siges.model.rules.fuc.locker.FUCLockerPool;

public class FUCAuthenticationSSOImpl extends AbstractUCAuthenticationSSOImpl {
	
	@Override
	protected void removeFromDeadLockPool(Long codeFuncionario, String currentSessionId) {
		FUCLockerPool.removeLockersByUser(codeFuncionario, currentSessionId);
	}
}
