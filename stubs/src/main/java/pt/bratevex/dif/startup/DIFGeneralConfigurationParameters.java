// Stand-in for the DIF web framework: general installation parameters (client code).
package pt.bratevex.dif.startup;

/**
 * General parameters; the client code is the setting dif.client (default "standin").
 */
public class DIFGeneralConfigurationParameters {

	private static final DIFGeneralConfigurationParameters INSTANCE = new DIFGeneralConfigurationParameters();

	public static DIFGeneralConfigurationParameters getInstance() {
		return INSTANCE;
	}

	public String getClient() {
		return DIFSettings.get("dif.client", "standin");
	}
}
