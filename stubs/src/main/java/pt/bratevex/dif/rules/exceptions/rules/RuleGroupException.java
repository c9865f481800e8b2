// Stand-in for the DIF rules exception raised when a rule group cannot be built or a rule cannot be run.
package pt.bratevex.dif.rules.exceptions.rules;

public class RuleGroupException extends Exception {

	private static final long serialVersionUID = 1L;

	public RuleGroupException(String message) {
		super(message);
	}

	public RuleGroupException(String message, Throwable cause) {
		super(message, cause);
	}
}
