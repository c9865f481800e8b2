// Stand-in for the DIF web framework: an internal framework failure (unchecked).
package pt.bratevex.dif.exception;

public class InternalFrameworkException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public InternalFrameworkException(String message) {
		super(message);
	}

	public InternalFrameworkException(String message, Throwable cause) {
		super(message, cause);
	}
}
