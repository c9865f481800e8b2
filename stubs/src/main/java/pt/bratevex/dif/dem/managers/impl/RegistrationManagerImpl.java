// Stand-in for the DIF web framework: IRegistrationManager over the DEM registry.
package pt.bratevex.dif.dem.managers.impl;

import pt.bratevex.dif.dem.DEMRegistryImpl;
import pt.bratevex.dif.dem.managers.IRegistrationManager;

public class RegistrationManagerImpl implements IRegistrationManager {

	public boolean isApplicationRegistered(String applicationId) {
		return DEMRegistryImpl.getRegistry().getApplication(applicationId).isRegistered();
	}
}
