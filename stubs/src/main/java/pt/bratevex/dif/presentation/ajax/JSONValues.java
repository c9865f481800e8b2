// Stand-in helper of the framework's JSON answers: writes values as JSON text (strings quoted by net.sf.json).
package pt.bratevex.dif.presentation.ajax;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.sf.json.JSON;
import net.sf.json.JSONNull;
import net.sf.json.util.JSONUtils;

/**
 * JSON text of plain values, maps, lists and beans. Strings are always written as strings (net.sf.json's own objects turn
 * strings that look like JSON into JSON, which would corrupt cell values). Entities are written with their plain columns
 * only (relations are not loaded); other beans through their getters, without cycles.
 */
public class JSONValues {

	private static final int MAX_DEPTH = 6;

	/** JSON text of the value. */
	public static String write(Object value) {
		StringBuilder out = new StringBuilder();
		write(out, value, new IdentityHashMap<Object, Boolean>(), 0);
		return out.toString();
	}

	public static void write(StringBuilder out, Object value) {
		write(out, value, new IdentityHashMap<Object, Boolean>(), 0);
	}

	/** A JSON object of the entries, written in order. */
	public static String writeObject(Map<String, ?> entries) {
		return write(entries);
	}

	private static void write(StringBuilder out, Object value, IdentityHashMap<Object, Boolean> seen, int depth) {
		if (value == null || value instanceof JSONNull) {
			out.append("null");
		} else if (value instanceof String) {
			out.append(JSONUtils.quote((String) value));
		} else if (value instanceof Character || value instanceof Enum) {
			out.append(JSONUtils.quote(value.toString()));
		} else if (value instanceof Number) {
			Number n = (Number) value;
			if ((n instanceof Double && (((Double) n).isNaN() || ((Double) n).isInfinite()))
					|| (n instanceof Float && (((Float) n).isNaN() || ((Float) n).isInfinite())))
				out.append("null");
			else
				out.append(JSONUtils.numberToString(n));
		} else if (value instanceof Boolean) {
			out.append(value.toString());
		} else if (value instanceof Date) {
			out.append(JSONUtils.quote(BeanValues.asString(value)));
		} else if (value instanceof JSON) {
			out.append(value.toString());
		} else if (value instanceof RawJSON) {
			out.append(((RawJSON) value).getJson());
		} else if (depth > MAX_DEPTH || seen.containsKey(value)) {
			out.append("null");
		} else {
			seen.put(value, Boolean.TRUE);
			try {
				if (value instanceof Map) {
					writeMap(out, (Map<?, ?>) value, seen, depth);
				} else if (value instanceof Collection || value.getClass().isArray()) {
					writeList(out, value, seen, depth);
				} else if (value instanceof IJSONResponse) {
					out.append(JSONResponseWriter.toJSON(value, null));
				} else {
					writeMap(out, beanProperties(value), seen, depth);
				}
			} finally {
				seen.remove(value);
			}
		}
	}

	private static void writeList(StringBuilder out, Object list, IdentityHashMap<Object, Boolean> seen, int depth) {
		out.append('[');
		if (list instanceof Collection) {
			Iterator<?> it = ((Collection<?>) list).iterator();
			for (int i = 0; it.hasNext(); i++) {
				if (i > 0)
					out.append(',');
				write(out, it.next(), seen, depth + 1);
			}
		} else {
			for (int i = 0; i < Array.getLength(list); i++) {
				if (i > 0)
					out.append(',');
				write(out, Array.get(list, i), seen, depth + 1);
			}
		}
		out.append(']');
	}

	private static void writeMap(StringBuilder out, Map<?, ?> map, IdentityHashMap<Object, Boolean> seen, int depth) {
		out.append('{');
		boolean first = true;
		for (Map.Entry<?, ?> e : map.entrySet()) {
			if (!first)
				out.append(',');
			first = false;
			out.append(JSONUtils.quote(String.valueOf(e.getKey()))).append(':');
			write(out, e.getValue(), seen, depth + 1);
		}
		out.append('}');
	}

	/** The readable properties of a bean: entities give their plain columns, SQL rows their attributes. */
	static Map<String, Object> beanProperties(Object bean) {
		Map<String, Object> properties = new LinkedHashMap<String, Object>();

		if (BeanValues.isEntity(bean)) {
			for (String name : BeanValues.simpleProperties(bean))
				properties.put(name, BeanValues.get(bean, name));
			return properties;
		}

		try {
			Method names = bean.getClass().getMethod("getAttributeNames");
			Object list = names.invoke(bean);
			if (list instanceof Iterable) {
				for (Object name : (Iterable<?>) list)
					properties.put(String.valueOf(name), BeanValues.get(bean, String.valueOf(name)));
				return properties;
			}
		} catch (NoSuchMethodException e) {
			// a plain bean
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}

		for (Method m : bean.getClass().getMethods()) {
			if (m.getParameterTypes().length != 0 || Modifier.isStatic(m.getModifiers()) || m.getDeclaringClass() == Object.class)
				continue;
			String name = m.getName();
			String property;
			if (name.startsWith("get") && name.length() > 3)
				property = name.substring(3);
			else if (name.startsWith("is") && name.length() > 2 && m.getReturnType() == boolean.class)
				property = name.substring(2);
			else
				continue;
			property = Character.toLowerCase(property.charAt(0)) + property.substring(1);
			if ("class".equals(property) || properties.containsKey(property))
				continue;
			try {
				properties.put(property, m.invoke(bean));
			} catch (Exception e) {
				// unreadable property: left out
			}
		}
		return properties;
	}

	/** A piece of JSON text written as it is. */
	public static class RawJSON {

		private final String json;

		public RawJSON(String json) {
			this.json = json;
		}

		public String getJson() {
			return json;
		}
	}
}
