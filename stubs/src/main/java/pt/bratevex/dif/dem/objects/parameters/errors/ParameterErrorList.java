// Stand-in for the DIF web framework: the errors of one stage parameter.
package pt.bratevex.dif.dem.objects.parameters.errors;

import java.util.ArrayList;
import java.util.List;

/**
 * Mutable list of errors of one parameter.
 */
public class ParameterErrorList {

	private final List<ParameterError> errorList = new ArrayList<>();

	public List<ParameterError> getErrorList() {
		return errorList;
	}
}
