// Stand-in for the DIF web framework: the core framework bindings.
package pt.bratevex.dif.ioc;

import pt.bratevex.dif.controller.security.impl.IdentityManagerImpl;
import pt.bratevex.dif.controller.security.managers.IIdentityManager;
import pt.bratevex.dif.dem.managers.IDEMManager;
import pt.bratevex.dif.dem.managers.IMessageManager;
import pt.bratevex.dif.dem.managers.IRegistrationManager;
import pt.bratevex.dif.dem.managers.impl.DEMManagerImpl;
import pt.bratevex.dif.dem.managers.impl.MessageManagerImpl;
import pt.bratevex.dif.dem.managers.impl.RegistrationManagerImpl;
import pt.bratevex.utils.config.IConfigurations;
import pt.bratevex.utils.config.PropertiesFileConfigurations;
import pt.bratevex.utils.ioc.modules.IIoCModule;
import pt.bratevex.utils.ioc.modules.IoCBinder;

/**
 * Binds the message, registration, DEM and identity managers and the configurations store.
 */
public class DIFCoreIoCModule implements IIoCModule {

	public void configure(IoCBinder binder) {
		binder.bind(IMessageManager.class, MessageManagerImpl.class).withId("default").asSingleton();
		binder.bind(IRegistrationManager.class, RegistrationManagerImpl.class).withId("default").asSingleton();
		binder.bind(IDEMManager.class, DEMManagerImpl.class).withId("default").asSingleton();
		binder.bind(IIdentityManager.class, IdentityManagerImpl.class).withId("default").asSingleton();
		binder.bind(IConfigurations.class, PropertiesFileConfigurations.class).withId("default").asSingleton();
	}
}
