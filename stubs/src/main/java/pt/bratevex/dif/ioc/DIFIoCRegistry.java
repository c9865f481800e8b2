// Stand-in for the DIF web framework: the IoC registry (bindings by interface and id, singletons, field injection).
package pt.bratevex.dif.ioc;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import pt.bratevex.utils.ioc.modules.IIoCModule;
import pt.bratevex.utils.ioc.modules.IoCBinder;
import pt.bratevex.utils.ioc.modules.IoCBindingBuilder;

/**
 * Bindings from IIoCModules: interface -> (id -> implementation class), each optionally a
 * singleton. Implementations are built with their no-arg constructor (or an @Inject one) and get
 * their @Inject fields filled by type. getRegistry() before initialize() initialises with the
 * default modules ({@link #loadDefaultModules(List)}).
 */
public class DIFIoCRegistry {

	/** Framework modules, loaded by name when present. */
	public static final String[] FRAMEWORK_MODULES = {
		"pt.bratevex.dif.ioc.DIFCoreIoCModule",
		"pt.bratevex.dif.rules.DIFRulesIoCModule",
		"pt.bratevex.dif.reporting.DIFReportingIoCModule",
		"pt.bratevex.comquest.ComQuestIoCModule"};

	/** Resource listing the program's modules, one class name per line. */
	public static final String PROGRAM_MODULES_RESOURCE = "META-INF/services/pt.bratevex.utils.ioc.modules.IIoCModule";

	private static class Binding {

		final Class<?> iface;

		final Class<?> impl;

		String id;

		boolean singleton;

		Object instance;

		Binding(Class<?> iface, Class<?> impl) {
			this.iface = iface;
			this.impl = impl;
			this.id = impl.getSimpleName();
		}
	}

	private static volatile DIFIoCRegistry registry;

	private final Map<Class<?>, List<Binding>> bindings = new LinkedHashMap<>();

	private final Map<Class<?>, Object> justInTime = new LinkedHashMap<>();

	private DIFIoCRegistry() {}

	public static DIFIoCRegistry getRegistry() {
		if (registry == null) {
			synchronized (DIFIoCRegistry.class) {
				if (registry == null) {
					List<String> problems = new ArrayList<>();
					List<IIoCModule> modules = loadDefaultModules(problems);
					for (String p : problems)
						System.err.println("[DIF IoC] " + p);
					registry = build(modules);
				}
			}
		}
		return registry;
	}

	/** Replaces the registry with one built from these modules. */
	public static synchronized void initialize(List<IIoCModule> modules) {
		registry = build(modules);
	}

	private static DIFIoCRegistry build(List<IIoCModule> modules) {
		DIFIoCRegistry r = new DIFIoCRegistry();
		for (IIoCModule module : modules) {
			try {
				module.configure(r.binder());
			}
			catch (RuntimeException | LinkageError e) {
				System.err.println("[DIF IoC] module " + module.getClass().getName() + " failed: " + e);
			}
		}
		return r;
	}

	/**
	 * The framework modules that exist plus the program modules listed in
	 * {@link #PROGRAM_MODULES_RESOURCE}. A module that cannot load is reported in problems
	 * (name and reason) and skipped.
	 */
	public static List<IIoCModule> loadDefaultModules(List<String> problems) {
		List<IIoCModule> modules = new ArrayList<>();
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		if (cl == null)
			cl = DIFIoCRegistry.class.getClassLoader();
		for (String name : FRAMEWORK_MODULES) {
			try {
				Class.forName(name, false, cl);
			}
			catch (ClassNotFoundException e) {
				continue; // absent framework part
			}
			catch (LinkageError e) {
				// reported below
			}
			IIoCModule m = loadModule(name, cl, problems);
			if (m != null)
				modules.add(m);
		}
		Set<String> names = new LinkedHashSet<>();
		try {
			Enumeration<URL> urls = cl.getResources(PROGRAM_MODULES_RESOURCE);
			while (urls.hasMoreElements()) {
				try (InputStream in = urls.nextElement().openStream();
						BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
					String line;
					while ((line = r.readLine()) != null) {
						int hash = line.indexOf('#');
						if (hash >= 0)
							line = line.substring(0, hash);
						line = line.trim();
						if (!line.isEmpty())
							names.add(line);
					}
				}
			}
		}
		catch (Exception e) {
			problems.add("cannot read " + PROGRAM_MODULES_RESOURCE + ": " + e);
		}
		for (String name : names) {
			IIoCModule m = loadModule(name, cl, problems);
			if (m != null)
				modules.add(m);
		}
		return modules;
	}

	private static IIoCModule loadModule(String name, ClassLoader cl, List<String> problems) {
		try {
			Class<?> c = Class.forName(name, true, cl);
			Constructor<?> ctor = c.getDeclaredConstructor();
			ctor.setAccessible(true);
			return (IIoCModule) ctor.newInstance();
		}
		catch (Throwable e) {
			Throwable cause = e;
			while (cause.getCause() != null && cause != cause.getCause())
				cause = cause.getCause();
			problems.add("module " + name + " not loaded: " + cause);
			return null;
		}
	}

	private IoCBinder binder() {
		return new IoCBinder() {

			public <I> IoCBindingBuilder bind(Class<I> interfaceClass, Class<? extends I> implementationClass) {
				final Binding b = new Binding(interfaceClass, implementationClass);
				synchronized (DIFIoCRegistry.this) {
					bindings.computeIfAbsent(interfaceClass, k -> new ArrayList<>()).add(b);
				}
				return new IoCBindingBuilder() {

					public IoCBindingBuilder withId(String id) {
						b.id = id;
						return this;
					}

					public IoCBindingBuilder asSingleton() {
						b.singleton = true;
						return this;
					}
				};
			}
		};
	}

	/**
	 * The first binding of that interface; an unbound concrete class is built just in time (one
	 * instance); else null.
	 */
	public <T> T getImplementation(Class<T> interfaceClass) {
		Binding b;
		synchronized (this) {
			List<Binding> list = bindings.get(interfaceClass);
			b = list == null || list.isEmpty() ? null : list.get(0);
			if (b == null) {
				if (interfaceClass.isInterface() || Modifier.isAbstract(interfaceClass.getModifiers())
						|| interfaceClass.isPrimitive() || interfaceClass.getName().startsWith("java."))
					return null;
				Object o = justInTime.get(interfaceClass);
				if (o == null) {
					o = create(interfaceClass);
					justInTime.put(interfaceClass, o);
					injectMembers(o);
				}
				return interfaceClass.cast(o);
			}
		}
		return interfaceClass.cast(instanceOf(b));
	}

	/** The binding of that interface with that id (case-insensitive), or null. */
	public <T> T getImplementation(Class<T> interfaceClass, String id) {
		Binding found = null;
		synchronized (this) {
			List<Binding> list = bindings.get(interfaceClass);
			if (list != null)
				for (Binding b : list)
					if (b.id.equalsIgnoreCase(id)) {
						found = b;
						break;
					}
		}
		return found == null ? null : interfaceClass.cast(instanceOf(found));
	}

	/** Every binding of that interface: id -> instance, in binding order. */
	public <T> Map<String, T> getImplementations(Class<T> interfaceClass) {
		List<Binding> list;
		synchronized (this) {
			list = new ArrayList<>(bindings.getOrDefault(interfaceClass, new ArrayList<>()));
		}
		Map<String, T> result = new LinkedHashMap<>();
		for (Binding b : list)
			result.put(b.id, interfaceClass.cast(instanceOf(b)));
		return result;
	}

	/** Ids of the bindings of that interface. */
	public synchronized List<String> getBindingIds(Class<?> interfaceClass) {
		List<String> ids = new ArrayList<>();
		for (Binding b : bindings.getOrDefault(interfaceClass, new ArrayList<>()))
			ids.add(b.id);
		return ids;
	}

	private Object instanceOf(Binding b) {
		if (!b.singleton) {
			Object o = create(b.impl);
			injectMembers(o);
			return o;
		}
		synchronized (this) {
			if (b.instance == null) {
				b.instance = create(b.impl);
				injectMembers(b.instance);
			}
			return b.instance;
		}
	}

	private Object create(Class<?> impl) {
		try {
			for (Constructor<?> c : impl.getDeclaredConstructors()) {
				if (c.getParameterCount() > 0 && (c.isAnnotationPresent(com.google.inject.Inject.class)
						|| c.isAnnotationPresent(javax.inject.Inject.class))) {
					c.setAccessible(true);
					Class<?>[] types = c.getParameterTypes();
					Object[] args = new Object[types.length];
					for (int i = 0; i < types.length; i++)
						args[i] = getImplementation(types[i]);
					return c.newInstance(args);
				}
			}
			Constructor<?> c = impl.getDeclaredConstructor();
			c.setAccessible(true);
			return c.newInstance();
		}
		catch (Exception e) {
			throw new IllegalStateException("Cannot create " + impl.getName() + ": " + e, e);
		}
	}

	/** Fills the fields annotated with Guice's or javax's @Inject (whole class chain) by type. */
	public void injectMembers(Object instance) {
		if (instance == null)
			return;
		for (Class<?> c = instance.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()))
					continue;
				if (!f.isAnnotationPresent(com.google.inject.Inject.class) && !f.isAnnotationPresent(javax.inject.Inject.class))
					continue;
				com.google.inject.name.Named named = f.getAnnotation(com.google.inject.name.Named.class);
				Object value = named != null ? getImplementation(f.getType(), named.value()) : getImplementation(f.getType());
				if (value == null)
					continue;
				try {
					f.setAccessible(true);
					f.set(instance, value);
				}
				catch (IllegalAccessException e) {
					throw new IllegalStateException("Cannot inject " + f, e);
				}
			}
		}
	}
}
