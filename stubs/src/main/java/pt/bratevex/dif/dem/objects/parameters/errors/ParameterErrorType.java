// Stand-in for the DIF web framework: kind of a parameter error.
package pt.bratevex.dif.dem.objects.parameters.errors;

public enum ParameterErrorType {
	REQUIRED, CONVERSION, VALIDATOR
}
