// Stand-in for the DIF web framework: access to the registered applications.
package pt.bratevex.dif.dem.managers;

import pt.bratevex.dif.dem.interfaces.IApplication;

public interface IDEMManager {

	IApplication getApplication(String applicationId);
}
