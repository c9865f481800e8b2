// Stand-in helper of the framework's grids: writes a REST body's attributes into an entity (plain columns and FK ids).
package pt.bratevex.dif.presentation.views.jsp.objects.ajax;

import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Map;
import java.util.Set;

import org.hibernate.Session;

import pt.bratevex.dif.model.hibernate.HibernateUtil;
import pt.bratevex.dif.presentation.ajax.BeanValues;
import pt.bratevex.utils.common.IBeanAttributes;

/**
 * Applies "field" → "text" attributes to an entity:
 * <ul>
 * <li>a plain attribute with a setter gets the text converted to its type (through the entity's IBeanAttributes);</li>
 * <li>an FK path "relation.idAttribute" (e.g. "tableInstituic.codeInstituic") sets the relation to the entity of that id
 * (loaded from the session), or to null when the text is blank; other FK paths (descriptions) are ignored;</li>
 * <li>the id is written only on insert and only when it is not generated; unknown attributes are ignored.</li>
 * </ul>
 */
public class EntityAttributes {

	public static void apply(Object bean, Map<String, String> attributes, Set<String> allowed, boolean insert, Session session)
			throws Exception {
		String idProperty = idProperty(bean.getClass());

		for (Map.Entry<String, String> attribute : attributes.entrySet()) {
			String path = attribute.getKey();
			String value = attribute.getValue();

			if (path == null || (allowed != null && !allowed.contains(path)))
				continue;

			if (path.equals(idProperty)) {
				if (insert && !isBlank(value) && !isGenerated(bean.getClass()))
					setPlain(bean, path, value);
				continue;
			}

			int dot = path.indexOf('.');
			if (dot < 0) {
				Method setter = setter(bean.getClass(), path);
				if (setter != null && BeanValues.isSimple(setter.getParameterTypes()[0]))
					setPlain(bean, path, value);
			} else if (path.indexOf('.', dot + 1) < 0) {
				setRelation(bean, path.substring(0, dot), path.substring(dot + 1), value, session);
			}
		}
	}

	public static String errorMessage(Exception e, String language) {
		Throwable message = HibernateUtil.getMessage(e, language);
		return message == null ? String.valueOf(e) : message.getMessage();
	}

	public static boolean hasEmbeddedId(Class<?> entityClass) {
		for (Class<?> c = entityClass; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields())
				if (has(f, "EmbeddedId"))
					return true;
			for (Method m : c.getDeclaredMethods())
				if (has(m, "EmbeddedId"))
					return true;
		}
		return false;
	}

	/** The name of the entity's id property (JPA @Id / @EmbeddedId), or null. */
	public static String idProperty(Class<?> entityClass) {
		for (Class<?> c = entityClass; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields())
				if (has(f, "Id") || has(f, "EmbeddedId"))
					return f.getName();
			for (Method m : c.getDeclaredMethods())
				if ((has(m, "Id") || has(m, "EmbeddedId")) && m.getName().startsWith("get") && m.getName().length() > 3)
					return Character.toLowerCase(m.getName().charAt(3)) + m.getName().substring(4);
		}
		return null;
	}

	static Object convert(String text, Class<?> type) {
		String t = text.trim();
		if (type == String.class)
			return text;
		if (type == Long.class || type == long.class)
			return Long.valueOf(t);
		if (type == Integer.class || type == int.class)
			return Integer.valueOf(t);
		if (type == Short.class || type == short.class)
			return Short.valueOf(t);
		if (type == Byte.class || type == byte.class)
			return Byte.valueOf(t);
		if (type == Double.class || type == double.class)
			return Double.valueOf(t);
		if (type == Float.class || type == float.class)
			return Float.valueOf(t);
		if (type == BigDecimal.class)
			return new BigDecimal(t);
		if (type == BigInteger.class)
			return new BigInteger(t);
		if (type == Character.class || type == char.class)
			return t.charAt(0);
		if (type == Boolean.class || type == boolean.class)
			return Boolean.valueOf(t);
		return text;
	}

	private static Method getter(Class<?> type, String property) {
		String suffix = Character.toUpperCase(property.charAt(0)) + property.substring(1);
		for (String prefix : new String[] {"get", "is"}) {
			try {
				return type.getMethod(prefix + suffix);
			} catch (NoSuchMethodException e) {
				// next prefix
			}
		}
		return null;
	}

	private static boolean has(AnnotatedElement element, String simpleName) {
		for (Annotation a : element.getAnnotations())
			if (a.annotationType().getSimpleName().equals(simpleName) && a.annotationType().getName().startsWith("javax.persistence"))
				return true;
		return false;
	}

	private static boolean isBlank(String s) {
		return s == null || s.trim().isEmpty();
	}

	private static boolean isGenerated(Class<?> entityClass) {
		for (Class<?> c = entityClass; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields())
				if (has(f, "Id"))
					return has(f, "GeneratedValue");
			for (Method m : c.getDeclaredMethods())
				if (has(m, "Id"))
					return has(m, "GeneratedValue");
		}
		return false;
	}

	private static Class<?> idType(Class<?> entityClass) {
		for (Class<?> c = entityClass; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields())
				if (has(f, "Id"))
					return f.getType();
			for (Method m : c.getDeclaredMethods())
				if (has(m, "Id"))
					return m.getReturnType();
		}
		return String.class;
	}

	private static void setPlain(Object bean, String property, String value) throws Exception {
		String current = BeanValues.asString(BeanValues.get(bean, property));
		if (same(current, value))
			return;

		Method setter = setter(bean.getClass(), property);
		Class<?> type = setter.getParameterTypes()[0];
		if (bean instanceof IBeanAttributes && !type.isPrimitive()) {
			((IBeanAttributes) bean).setAttribute(property, isBlank(value) && type != String.class ? null : value);
		} else if (isBlank(value)) {
			if (!type.isPrimitive())
				setter.invoke(bean, new Object[] {null});
		} else {
			setter.invoke(bean, convert(value, type));
		}
	}

	private static void setRelation(Object bean, String relation, String attribute, String value, Session session) throws Exception {
		Method getter = getter(bean.getClass(), relation);
		Method setter = setter(bean.getClass(), relation);
		if (getter == null || setter == null)
			return;

		Class<?> relatedClass = setter.getParameterTypes()[0];
		if (!attribute.equals(idProperty(relatedClass)) || hasEmbeddedId(relatedClass))
			return; // a description of the related entity: read-only

		Object current = getter.invoke(bean);
		String currentId = current == null ? null : BeanValues.asString(BeanValues.getId(current));
		if (same(currentId, value))
			return;

		if (isBlank(value)) {
			setter.invoke(bean, new Object[] {null});
			return;
		}
		if (session == null)
			throw new IllegalStateException("No session to load " + relatedClass.getSimpleName() + " " + value);

		Object related = session.get(relatedClass, (Serializable) convert(value, idType(relatedClass)));
		if (related == null)
			throw new IllegalArgumentException(relatedClass.getSimpleName() + " " + value + " does not exist");
		setter.invoke(bean, related);
	}

	private static Method setter(Class<?> type, String property) {
		String name = "set" + Character.toUpperCase(property.charAt(0)) + property.substring(1);
		for (Method m : type.getMethods())
			if (m.getName().equals(name) && m.getParameterTypes().length == 1)
				return m;
		return null;
	}

	private static boolean same(String current, String value) {
		if (isBlank(current) && isBlank(value))
			return true;
		return current != null && current.equals(value);
	}
}
