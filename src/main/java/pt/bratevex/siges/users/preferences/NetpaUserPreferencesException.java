package pt.bratevex.siges.users.preferences;

import pt.bratevex.siges.SIGESException;

/**
 * The preferences of the signed-in user cannot be worked out (no session, no user, missing groups...).
 */
public class NetpaUserPreferencesException extends SIGESException {

	private static final long serialVersionUID = 1L;

	public NetpaUserPreferencesException(String message) {
		super(message);
	}

	public NetpaUserPreferencesException(String message, Throwable cause) {
		super(message, cause);
	}
}
