// Stand-in for the DIF web framework: tells which applications are registered.
package pt.bratevex.dif.dem.managers;

public interface IRegistrationManager {

	boolean isApplicationRegistered(String applicationId);
}
