// Stand-in for the DIF web framework: a registered (or known) application.
package pt.bratevex.dif.dem.interfaces;

/**
 * An application of the DEM registry.
 */
public interface IApplication {

	/** The @ApplicationDefinition id. */
	String getID();

	/** True when the application's class was found and registered at start. */
	boolean isRegistered();
}
