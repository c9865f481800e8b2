// Stand-in for the DIF web framework: the host's settings (System property, then dif.properties, then siges.properties).
package pt.bratevex.dif.startup;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Settings: a System property of the same name wins, then dif.properties, then siges.properties
 * (both from the classpath).
 */
public class DIFSettings {

	private static Properties dif;

	private static Properties siges;

	private static synchronized Properties load(String resource) {
		Properties p = new Properties();
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		if (cl == null)
			cl = DIFSettings.class.getClassLoader();
		try (InputStream in = cl.getResourceAsStream(resource)) {
			if (in != null)
				p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		}
		catch (Exception e) {
			System.err.println("[DIF] cannot read " + resource + ": " + e);
		}
		return p;
	}

	/** The setting, or null. */
	public static synchronized String get(String key) {
		String v = System.getProperty(key);
		if (v != null)
			return v.trim();
		if (dif == null)
			dif = load("dif.properties");
		v = dif.getProperty(key);
		if (v != null)
			return v.trim();
		if (siges == null)
			siges = load("siges.properties");
		v = siges.getProperty(key);
		return v == null ? null : v.trim();
	}

	public static String get(String key, String defaultValue) {
		String v = get(key);
		return v == null || v.isEmpty() ? defaultValue : v;
	}

	public static int getInt(String key, int defaultValue) {
		String v = get(key);
		try {
			return v == null || v.isEmpty() ? defaultValue : Integer.parseInt(v);
		}
		catch (NumberFormatException e) {
			return defaultValue;
		}
	}
}
