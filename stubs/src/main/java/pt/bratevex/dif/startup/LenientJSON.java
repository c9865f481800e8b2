// Stand-in for the DIF web framework: lenient JSON writing of stage results (entities may be lazy).
package pt.bratevex.dif.startup;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import pt.bratevex.dif.dem.objects.ViewObject;

/**
 * Writes any value as JSON: maps, collections, arrays, numbers, dates (yyyy-MM-dd'T'HH:mm:ss),
 * enums, net.sf.json values as they are, and beans through their getters (to depth 3; a getter that
 * fails is left out; a bean or collection that cannot be read becomes its toString()).
 */
public class LenientJSON {

	private static final int MAX_DEPTH = 3;

	private static final int MAX_ITEMS = 1000;

	public static String toJSON(Object value) {
		StringBuilder sb = new StringBuilder();
		write(sb, value, 0, Collections.newSetFromMap(new IdentityHashMap<>()));
		return sb.toString();
	}

	public static String quote(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '"': sb.append("\\\""); break;
				case '\\': sb.append("\\\\"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				default:
					if (c < 0x20)
						sb.append(String.format("\\u%04x", (int) c));
					else
						sb.append(c);
			}
		}
		return sb.append('"').toString();
	}

	private static String safeToString(Object v) {
		try {
			return String.valueOf(v);
		}
		catch (Throwable e) {
			return v.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(v));
		}
	}

	private static void write(StringBuilder sb, Object v, int depth, Set<Object> seen) {
		if (v == null) {
			sb.append("null");
			return;
		}
		if (v instanceof net.sf.json.JSON) {
			sb.append(v.toString());
			return;
		}
		if (v instanceof String || v instanceof Character || v instanceof Enum) {
			sb.append(quote(v instanceof Enum ? ((Enum<?>) v).name() : v.toString()));
			return;
		}
		if (v instanceof Boolean) {
			sb.append(v);
			return;
		}
		if (v instanceof Number) {
			double d = ((Number) v).doubleValue();
			sb.append(Double.isNaN(d) || Double.isInfinite(d) ? "null" : v.toString());
			return;
		}
		if (v instanceof Date) {
			sb.append(quote(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format((Date) v)));
			return;
		}
		if (v instanceof ViewObject) {
			sb.append(quote(((ViewObject) v).getTarget()));
			return;
		}
		if (v instanceof Class) {
			sb.append(quote(((Class<?>) v).getName()));
			return;
		}
		if (depth > MAX_DEPTH || seen.contains(v)) {
			sb.append(quote(safeToString(v)));
			return;
		}
		seen.add(v);
		int mark = sb.length();
		try {
			if (v instanceof Map)
				writeMap(sb, (Map<?, ?>) v, depth, seen);
			else if (v instanceof Iterable)
				writeIterator(sb, ((Iterable<?>) v).iterator(), depth, seen);
			else if (v.getClass().isArray())
				writeArray(sb, v, depth, seen);
			else if (v.getClass().getName().startsWith("java.") || v.getClass().getName().startsWith("javax."))
				sb.append(quote(safeToString(v)));
			else
				writeBean(sb, v, depth, seen);
		}
		catch (Throwable e) {
			sb.setLength(mark);
			sb.append(quote(safeToString(v)));
		}
		finally {
			seen.remove(v);
		}
	}

	private static void writeMap(StringBuilder sb, Map<?, ?> m, int depth, Set<Object> seen) {
		sb.append('{');
		boolean first = true;
		for (Map.Entry<?, ?> e : m.entrySet()) {
			if (!first)
				sb.append(',');
			first = false;
			sb.append(quote(String.valueOf(e.getKey()))).append(':');
			write(sb, e.getValue(), depth + 1, seen);
		}
		sb.append('}');
	}

	private static void writeIterator(StringBuilder sb, Iterator<?> it, int depth, Set<Object> seen) {
		sb.append('[');
		int n = 0;
		while (it.hasNext() && n < MAX_ITEMS) {
			if (n++ > 0)
				sb.append(',');
			write(sb, it.next(), depth + 1, seen);
		}
		sb.append(']');
	}

	private static void writeArray(StringBuilder sb, Object array, int depth, Set<Object> seen) {
		sb.append('[');
		int len = Math.min(Array.getLength(array), MAX_ITEMS);
		for (int i = 0; i < len; i++) {
			if (i > 0)
				sb.append(',');
			write(sb, Array.get(array, i), depth + 1, seen);
		}
		sb.append(']');
	}

	private static void writeBean(StringBuilder sb, Object bean, int depth, Set<Object> seen) {
		Map<String, Method> getters = new TreeMap<>();
		for (Method m : bean.getClass().getMethods()) {
			if (Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != 0 || m.getDeclaringClass() == Object.class
					|| m.getReturnType() == void.class)
				continue;
			String n = m.getName();
			String prop;
			if (n.startsWith("get") && n.length() > 3)
				prop = n.substring(3);
			else if (n.startsWith("is") && n.length() > 2 && (m.getReturnType() == boolean.class || m.getReturnType() == Boolean.class))
				prop = n.substring(2);
			else
				continue;
			if (prop.equals("HibernateLazyInitializer") || prop.equals("Class"))
				continue;
			getters.put(Character.toLowerCase(prop.charAt(0)) + prop.substring(1), m);
		}
		if (getters.isEmpty()) {
			sb.append(quote(safeToString(bean)));
			return;
		}
		sb.append('{');
		boolean first = true;
		for (Map.Entry<String, Method> e : getters.entrySet()) {
			Object value;
			try {
				value = e.getValue().invoke(bean);
			}
			catch (Throwable ex) {
				continue;
			}
			StringBuilder item = new StringBuilder();
			try {
				write(item, value, depth + 1, seen);
			}
			catch (Throwable ex) {
				continue;
			}
			if (!first)
				sb.append(',');
			first = false;
			sb.append(quote(e.getKey())).append(':').append(item);
		}
		sb.append('}');
	}
}
