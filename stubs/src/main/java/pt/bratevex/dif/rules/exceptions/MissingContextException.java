// Stand-in for the DIF rules exception raised when a rule group or flow gets none of its context parameters.
package pt.bratevex.dif.rules.exceptions;

public class MissingContextException extends Exception {

	private static final long serialVersionUID = 1L;

	public MissingContextException(String message) {
		super(message);
	}
}
