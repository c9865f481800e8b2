package pt.bratevex.siges;

/**
 * Failure of the SIGES layer (e.g. the SIGES instance cannot be obtained, the user's preferences cannot be read).
 */
public class SIGESException extends Exception {

	private static final long serialVersionUID = 1L;

	public SIGESException(String message) {
		super(message);
	}

	public SIGESException(String message, Throwable cause) {
		super(message, cause);
	}

	public SIGESException(Throwable cause) {
		super(cause);
	}
}
