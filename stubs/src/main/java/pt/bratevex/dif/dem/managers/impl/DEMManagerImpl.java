// Stand-in for the DIF web framework: IDEMManager over the DEM registry.
package pt.bratevex.dif.dem.managers.impl;

import pt.bratevex.dif.dem.DEMRegistryImpl;
import pt.bratevex.dif.dem.interfaces.IApplication;
import pt.bratevex.dif.dem.managers.IDEMManager;

public class DEMManagerImpl implements IDEMManager {

	public IApplication getApplication(String applicationId) {
		return DEMRegistryImpl.getRegistry().getApplication(applicationId);
	}
}
