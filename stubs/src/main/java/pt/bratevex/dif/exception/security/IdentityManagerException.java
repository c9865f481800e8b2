// Stand-in for the DIF web framework: failure of the identity manager (unchecked).
package pt.bratevex.dif.exception.security;

public class IdentityManagerException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public IdentityManagerException(String message) {
		super(message);
	}

	public IdentityManagerException(String message, Throwable cause) {
		super(message, cause);
	}
}
