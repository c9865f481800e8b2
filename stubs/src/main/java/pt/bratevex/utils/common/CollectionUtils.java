// Stand-in for the maker's utility library: list to comma-separated text.
package pt.bratevex.utils.common;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Collection helpers.
 */
public class CollectionUtils {

	/** "a,b,c" from the items' toString() (nulls skipped); empty for null or empty lists. */
	public static String listToCommaSeparatedString(List<?> list) {
		StringBuilder sb = new StringBuilder();
		if (list != null) {
			for (Object item : list) {
				if (item == null)
					continue;
				if (sb.length() > 0)
					sb.append(",");
				sb.append(item);
			}
		}
		return sb.toString();
	}

	/** "a,b,c" from the given (dotted) attribute of each bean. */
	public static String listToCommaSeparatedString(List<?> list, String attributePath) {
		StringBuilder sb = new StringBuilder();
		if (list != null) {
			for (Object item : list) {
				Object value = readPath(item, attributePath);
				if (value == null)
					continue;
				if (sb.length() > 0)
					sb.append(",");
				sb.append(value);
			}
		}
		return sb.toString();
	}

	private static Object readPath(Object bean, String path) {
		if (bean == null || path == null)
			return bean;
		if (bean instanceof IBeanAttributes)
			return ((IBeanAttributes) bean).getAttributeAsString(path);
		Object current = bean;
		for (String part : path.split("\\.")) {
			if (current == null)
				return null;
			current = readProperty(current, part);
		}
		return current;
	}

	private static Object readProperty(Object bean, String name) {
		String suffix = Character.toUpperCase(name.charAt(0)) + name.substring(1);
		for (String prefix : new String[] {"get", "is"}) {
			try {
				Method m = bean.getClass().getMethod(prefix + suffix);
				return m.invoke(bean);
			}
			catch (NoSuchMethodException e) {
				// try the next prefix
			}
			catch (Exception e) {
				throw new IllegalArgumentException("Cannot read " + name + " of " + bean.getClass().getName(), e);
			}
		}
		throw new IllegalArgumentException("No attribute " + name + " in " + bean.getClass().getName());
	}
}
