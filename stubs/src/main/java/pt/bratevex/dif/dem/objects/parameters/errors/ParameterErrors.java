// Stand-in for the DIF web framework: the parameter errors of one request, keyed by lower-cased parameter name.
package pt.bratevex.dif.dem.objects.parameters.errors;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parameter errors keyed by the LOWER-CASED parameter name. The map is live.
 */
public class ParameterErrors {

	private final Map<String, ParameterErrorList> errors = new LinkedHashMap<>();

	public Map<String, ParameterErrorList> getAllParameterErrors() {
		return errors;
	}

	/** The errors of that parameter (any case), or null. */
	public ParameterErrorList getErrorsForParameter(String parameterName) {
		return parameterName == null ? null : errors.get(parameterName.toLowerCase());
	}

	public boolean hasErrors() {
		for (ParameterErrorList list : errors.values())
			if (list != null && !list.getErrorList().isEmpty())
				return true;
		return false;
	}

	public void addParameterError(String parameterName, ParameterError error) {
		errors.computeIfAbsent(parameterName.toLowerCase(), k -> new ParameterErrorList()).getErrorList().add(error);
	}
}
