// Stand-in for the maker's utility library: configuration sections as properties files in a folder.
package pt.bratevex.utils.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;

import pt.bratevex.dif.startup.DIFSettings;
import pt.bratevex.utils.config.annotations.ConfigDefault;
import pt.bratevex.utils.config.annotations.ConfigID;
import pt.bratevex.utils.config.annotations.ConfigIgnore;
import pt.bratevex.utils.config.annotations.ConfigSectionID;

/**
 * Sections live in "&lt;dif.config.dir&gt;/&lt;configId&gt;/&lt;sectionId&gt;.properties" (UTF-8). A bean's
 * settings are its getter/setter pairs; keys are the getter name without get/is (e.g.
 * "CriarFUCsPor"), read case-insensitively; a missing key takes the getter's @ConfigDefault.
 */
public class PropertiesFileConfigurations implements IConfigurations {

	private File sectionFile(String configId, String sectionId) {
		File dir = new File(DIFSettings.get("dif.config.dir", "data/config"), configId);
		return new File(dir, sectionId + ".properties");
	}

	public synchronized Properties readConfiguration(String configId, String sectionId) throws ConfigurationException {
		Properties p = new Properties();
		File f = sectionFile(configId, sectionId);
		if (f.isFile()) {
			try (InputStream in = new FileInputStream(f)) {
				p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
			}
			catch (Exception e) {
				throw new ConfigurationException("Cannot read " + f + ": " + e.getMessage(), e);
			}
		}
		return p;
	}

	public synchronized void writeConfiguration(String configId, String sectionId, Properties properties) throws ConfigurationException {
		File f = sectionFile(configId, sectionId);
		f.getParentFile().mkdirs();
		Properties text = new Properties();
		for (Map.Entry<Object, Object> entry : properties.entrySet())
			text.setProperty(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
		try (OutputStream out = new FileOutputStream(f)) {
			text.store(new OutputStreamWriter(out, StandardCharsets.UTF_8), configId + "/" + sectionId);
		}
		catch (Exception e) {
			throw new ConfigurationException("Cannot write " + f + ": " + e.getMessage(), e);
		}
	}

	public <T> T readConfiguration(Class<T> configClass) throws ConfigurationException {
		Properties p = readConfiguration(configId(configClass), sectionId(configClass));
		T bean;
		try {
			java.lang.reflect.Constructor<T> c = configClass.getDeclaredConstructor();
			c.setAccessible(true);
			bean = c.newInstance();
		}
		catch (Exception e) {
			throw new ConfigurationException("Cannot create " + configClass.getName() + ": " + e, e);
		}
		for (Method getter : configClass.getMethods()) {
			String key = settingName(getter);
			if (key == null)
				continue;
			Method setter = setter(configClass, key, getter.getReturnType());
			if (setter == null)
				continue;
			String text = findIgnoreCase(p, key);
			if (text == null) {
				ConfigDefault def = getter.getAnnotation(ConfigDefault.class);
				text = def == null ? null : def.value();
			}
			try {
				setter.invoke(bean, convert(text, getter.getReturnType()));
			}
			catch (Exception e) {
				throw new ConfigurationException("Cannot set " + key + " of " + configClass.getName() + " to '" + text + "': " + e, e);
			}
		}
		return bean;
	}

	public void writeConfiguration(Object configBean) throws ConfigurationException {
		Class<?> c = configBean.getClass();
		Properties p = readConfiguration(configId(c), sectionId(c));
		for (Method getter : c.getMethods()) {
			String key = settingName(getter);
			if (key == null || setter(c, key, getter.getReturnType()) == null)
				continue;
			try {
				Object v = getter.invoke(configBean);
				String old = findKeyIgnoreCase(p, key);
				if (old != null)
					p.remove(old);
				if (v != null)
					p.setProperty(key, v.toString());
			}
			catch (Exception e) {
				throw new ConfigurationException("Cannot read " + key + " of " + c.getName() + ": " + e, e);
			}
		}
		writeConfiguration(configId(c), sectionId(c), p);
	}

	private static String configId(Class<?> c) {
		ConfigID id = c.getAnnotation(ConfigID.class);
		return id == null ? c.getSimpleName() : id.value();
	}

	private static String sectionId(Class<?> c) {
		ConfigSectionID id = c.getAnnotation(ConfigSectionID.class);
		return id == null ? "General" : id.value();
	}

	/** "Xyz" for getXyz()/isXyz() getters that are settings, else null. */
	private static String settingName(Method m) {
		if (Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != 0 || m.getDeclaringClass() == Object.class
				|| m.isAnnotationPresent(ConfigIgnore.class))
			return null;
		String n = m.getName();
		if (n.startsWith("get") && n.length() > 3)
			return n.substring(3);
		if (n.startsWith("is") && n.length() > 2 && (m.getReturnType() == boolean.class || m.getReturnType() == Boolean.class))
			return n.substring(2);
		return null;
	}

	private static Method setter(Class<?> c, String name, Class<?> type) {
		try {
			return c.getMethod("set" + name, type);
		}
		catch (NoSuchMethodException e) {
			return null;
		}
	}

	private static String findKeyIgnoreCase(Properties p, String key) {
		for (String k : p.stringPropertyNames())
			if (k.equalsIgnoreCase(key))
				return k;
		return null;
	}

	private static String findIgnoreCase(Properties p, String key) {
		String k = findKeyIgnoreCase(p, key);
		return k == null ? null : p.getProperty(k);
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static Object convert(String text, Class<?> type) {
		if (type == String.class)
			return text;
		if (text == null || text.trim().isEmpty())
			return type.isPrimitive() ? (type == boolean.class ? Boolean.FALSE : convert("0", type)) : null;
		String t = text.trim();
		if (type == Long.class || type == long.class)
			return Long.valueOf(t);
		if (type == Integer.class || type == int.class)
			return Integer.valueOf(t);
		if (type == Boolean.class || type == boolean.class)
			return Boolean.valueOf(t.equalsIgnoreCase("true") || t.equalsIgnoreCase("S") || t.equalsIgnoreCase("Y"));
		if (type == Double.class || type == double.class)
			return Double.valueOf(t);
		if (type == Character.class || type == char.class)
			return t.charAt(0);
		if (type.isEnum())
			return Enum.valueOf((Class<Enum>) type, t);
		return text;
	}
}
