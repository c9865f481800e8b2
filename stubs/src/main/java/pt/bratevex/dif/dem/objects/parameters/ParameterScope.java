// Stand-in for the DIF web framework: where a stage parameter's value is kept.
package pt.bratevex.dif.dem.objects.parameters;

public enum ParameterScope {
	/** Only the current request. */
	REQUEST,
	/** Kept in the session across requests. */
	SESSION
}
