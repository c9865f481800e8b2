// Stand-in for the DIF web framework: lists the classes of a package found on the classpath (directories and jars).
package pt.bratevex.dif.startup;

import java.io.File;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Finds class names under a package and loads them without initialising them.
 */
public class ClasspathScanner {

	/** Fully qualified names of the classes under that package (sub-packages included). */
	public static List<String> findClassNames(String packageName, ClassLoader cl) throws Exception {
		String path = packageName.replace('.', '/');
		TreeSet<String> names = new TreeSet<>();
		Enumeration<URL> roots = cl.getResources(path);
		while (roots.hasMoreElements()) {
			URL url = roots.nextElement();
			if ("file".equals(url.getProtocol())) {
				File dir = new File(URLDecoder.decode(url.getPath(), StandardCharsets.UTF_8));
				walk(dir, packageName, names);
			}
			else if ("jar".equals(url.getProtocol())) {
				JarURLConnection conn = (JarURLConnection) url.openConnection();
				conn.setUseCaches(false);
				try (JarFile jar = conn.getJarFile()) {
					Enumeration<JarEntry> entries = jar.entries();
					while (entries.hasMoreElements()) {
						String n = entries.nextElement().getName();
						if (n.startsWith(path + "/") && n.endsWith(".class"))
							names.add(n.substring(0, n.length() - 6).replace('/', '.'));
					}
				}
			}
		}
		return new ArrayList<>(names);
	}

	private static void walk(File dir, String pkg, TreeSet<String> names) {
		File[] files = dir.listFiles();
		if (files == null)
			return;
		for (File f : files) {
			if (f.isDirectory())
				walk(f, pkg + "." + f.getName(), names);
			else if (f.getName().endsWith(".class"))
				names.add(pkg + "." + f.getName().substring(0, f.getName().length() - 6));
		}
	}
}
