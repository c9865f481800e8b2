// Stand-in for the DIF web framework: one error of a stage parameter.
package pt.bratevex.dif.dem.objects.parameters.errors;

/**
 * A message and its kind.
 */
public class ParameterError {

	private final String message;

	private final ParameterErrorType type;

	public ParameterError(String message, ParameterErrorType type) {
		this.message = message;
		this.type = type;
	}

	public String getMessage() {
		return message;
	}

	public ParameterErrorType getType() {
		return type;
	}

	@Override
	public String toString() {
		return message;
	}
}
