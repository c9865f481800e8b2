// Stand-in helper of the framework's JSON responses: reads (dotted) values and ids of grid rows and beans.
package pt.bratevex.dif.presentation.ajax;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import pt.bratevex.dif.model.utils.BeanPaths;
import pt.bratevex.utils.common.IBeanAttributes;

/**
 * Value access shared by grids, combos and calculated fields. Rows are IBeanAttributes (entities and SQL rows); other
 * beans are read through their getters.
 */
public class BeanValues {

	/** Format of dates in grid JSON (and the format REST bodies send back). */
	public static final String DATE_FORMAT = "yyyy-MM-dd";

	public static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/** A dotted value of a row or bean; null when any step is null or missing. */
	public static Object get(Object bean, String path) {
		if (bean == null || path == null)
			return null;
		if (bean instanceof Map)
			return ((Map<?, ?>) bean).get(path);
		if (bean instanceof IBeanAttributes) {
			try {
				return ((IBeanAttributes) bean).getAttribute(path);
			} catch (RuntimeException e) {
				// falls back to plain getters below
			}
		}

		return BeanPaths.get(bean, path);
	}

	/** The value as the text a grid cell shows (dates as yyyy-MM-dd[ HH:mm:ss], entities by their id). */
	public static String asString(Object value) {
		if (value == null)
			return null;
		if (value instanceof Date) {
			Date date = (Date) value;
			String time = new SimpleDateFormat("HH:mm:ss").format(date);
			return new SimpleDateFormat("00:00:00".equals(time) ? DATE_FORMAT : DATE_TIME_FORMAT).format(date);
		}
		if (isEntity(value)) {
			Object id = getId(value);
			return id == null ? null : asString(id);
		}
		return value.toString();
	}

	/** The id of an entity (JPA @Id / @EmbeddedId, parts of an embedded id joined with ":"), or its "id" attribute. */
	public static Object getId(Object bean) {
		if (bean == null)
			return null;

		for (Class<?> c = bean.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (hasAnnotation(f, "Id") || hasAnnotation(f, "EmbeddedId"))
					return idValue(BeanPaths.get(bean, f.getName()), hasAnnotation(f, "EmbeddedId"));
			}
			for (Method m : c.getDeclaredMethods()) {
				if (m.getParameterTypes().length == 0 && (hasAnnotation(m, "Id") || hasAnnotation(m, "EmbeddedId")))
					return idValue(invoke(bean, m), hasAnnotation(m, "EmbeddedId"));
			}
		}
		return get(bean, "id");
	}

	/** True for JPA entities (annotated @Entity, also through a Hibernate proxy subclass). */
	public static boolean isEntity(Object value) {
		for (Class<?> c = value.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			if (hasAnnotation(c, "Entity"))
				return true;
		}
		return false;
	}

	/** The simple-valued bean properties of an entity (its plain columns), for a grid without an explicit field list. */
	public static List<String> simpleProperties(Object bean) {
		List<String> names = new ArrayList<String>();
		for (Method m : bean.getClass().getMethods()) {
			if (m.getParameterTypes().length != 0 || m.getDeclaringClass() == Object.class)
				continue;
			String name = m.getName();
			String property = null;
			if (name.startsWith("get") && name.length() > 3)
				property = name.substring(3);
			else if (name.startsWith("is") && name.length() > 2 && (m.getReturnType() == boolean.class))
				property = name.substring(2);
			if (property == null || !isSimple(m.getReturnType()))
				continue;
			property = Character.toLowerCase(property.charAt(0)) + property.substring(1);
			if (!names.contains(property) && !"class".equals(property) && !"attributeNames".equals(property))
				names.add(property);
		}
		java.util.Collections.sort(names);
		return names;
	}

	public static boolean isSimple(Class<?> type) {
		return type.isPrimitive() && type != void.class || Number.class.isAssignableFrom(type) || type == String.class
				|| type == Character.class || type == Boolean.class || Date.class.isAssignableFrom(type);
	}

	static boolean hasAnnotation(AnnotatedElement element, String simpleName) {
		for (Annotation a : element.getAnnotations()) {
			if (a.annotationType().getSimpleName().equals(simpleName) && a.annotationType().getName().startsWith("javax.persistence"))
				return true;
		}
		return false;
	}

	private static Object idValue(Object id, boolean embedded) {
		if (!embedded || id == null)
			return id;

		StringBuilder parts = new StringBuilder();
		for (Field f : id.getClass().getDeclaredFields()) {
			if (java.lang.reflect.Modifier.isStatic(f.getModifiers()))
				continue;
			if (parts.length() > 0)
				parts.append(':');
			Object part = BeanPaths.get(id, f.getName());
			parts.append(part == null ? "" : part);
		}
		return parts.toString();
	}

	private static Object invoke(Object bean, Method m) {
		try {
			m.setAccessible(true);
			return m.invoke(bean);
		} catch (Exception e) {
			throw new IllegalStateException("Cannot read " + m.getName() + " of " + bean.getClass().getName(), e);
		}
	}
}
