// Stand-in for the DIF web framework: the registry of applications, services and stages found at start.
package pt.bratevex.dif.dem;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import pt.bratevex.dif.dem.annotations.entities.ApplicationDefinition;
import pt.bratevex.dif.dem.annotations.entities.ServiceDefinition;
import pt.bratevex.dif.dem.annotations.entities.StageDefinition;
import pt.bratevex.dif.dem.interfaces.IApplication;

/**
 * Applications (by id), services and stages (by lower-cased simple class name) that the host
 * registered. An unknown application id gives an IApplication whose isRegistered() is false.
 */
public class DEMRegistryImpl {

	/** A registered or unknown application. */
	public static class Application implements IApplication {

		private final String id;

		private final Class<?> applicationClass;

		Application(String id, Class<?> applicationClass) {
			this.id = id;
			this.applicationClass = applicationClass;
		}

		public String getID() {
			return id;
		}

		public boolean isRegistered() {
			return applicationClass != null;
		}

		/** The @ApplicationDefinition class, or null. */
		public Class<?> getApplicationClass() {
			return applicationClass;
		}

		public String getName() {
			return applicationClass == null ? id : applicationClass.getAnnotation(ApplicationDefinition.class).name();
		}

		@Override
		public String toString() {
			return id;
		}
	}

	private static final DEMRegistryImpl REGISTRY = new DEMRegistryImpl();

	private final Map<String, Application> applications = new LinkedHashMap<>();

	private final Map<String, Class<?>> services = new LinkedHashMap<>();

	private final Map<String, Class<?>> stages = new LinkedHashMap<>();

	public static DEMRegistryImpl getRegistry() {
		return REGISTRY;
	}

	public synchronized IApplication getApplication(String applicationId) {
		Application app = applications.get(applicationId == null ? null : applicationId.toLowerCase());
		return app != null ? app : new Application(applicationId, null);
	}

	public synchronized void registerApplication(Class<?> applicationClass) {
		String id = applicationClass.getAnnotation(ApplicationDefinition.class).id();
		applications.put(id.toLowerCase(), new Application(id, applicationClass));
	}

	public synchronized void registerService(Class<?> serviceClass) {
		services.put(serviceClass.getSimpleName().toLowerCase(), serviceClass);
	}

	public synchronized void registerStage(Class<?> stageClass) {
		stages.put(stageClass.getSimpleName().toLowerCase(), stageClass);
	}

	public synchronized Collection<Application> getApplications() {
		return Collections.unmodifiableCollection(applications.values());
	}

	public synchronized Collection<Class<?>> getServices() {
		return Collections.unmodifiableCollection(services.values());
	}

	public synchronized Collection<Class<?>> getStages() {
		return Collections.unmodifiableCollection(stages.values());
	}

	/** The stage class of that simple name (case-insensitive), or null. */
	public synchronized Class<?> getStage(String simpleName) {
		return simpleName == null ? null : stages.get(simpleName.toLowerCase());
	}

	/** The @ServiceDefinition class of the stage, or null. */
	public synchronized Class<?> getServiceOfStage(Class<?> stageClass) {
		StageDefinition def = stageClass.getAnnotation(StageDefinition.class);
		return def == null ? null : services.get(def.service().toLowerCase());
	}

	/** The application class of the stage's service, or null. */
	public synchronized Class<?> getApplicationClassOfStage(Class<?> stageClass) {
		Class<?> service = getServiceOfStage(stageClass);
		if (service == null)
			return null;
		Application app = applications.get(service.getAnnotation(ServiceDefinition.class).application().toLowerCase());
		return app == null ? null : app.getApplicationClass();
	}

	public synchronized void clear() {
		applications.clear();
		services.clear();
		stages.clear();
	}
}
