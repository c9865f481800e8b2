// Stand-in for the DIF model's bean-path helper: reads, writes and converts bean attributes along dotted property paths.
package pt.bratevex.dif.model.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Clob;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import pt.bratevex.utils.common.IBeanAttributes;

/**
 * Dotted bean paths ("tableInstituic.codeInstituic", "ramos.id.codeRamo") over getters/setters (then fields), Maps and
 * IBeanAttributes; and conversion of Strings to attribute types.
 */
public final class BeanPaths {

	private static final String[] DATE_FORMATS = {"yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSS",
			"yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd'T'HH:mm", "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd",
			"dd-MM-yyyy HH:mm:ss", "dd-MM-yyyy HH:mm", "dd-MM-yyyy", "dd/MM/yyyy HH:mm:ss", "dd/MM/yyyy HH:mm", "dd/MM/yyyy"};

	private BeanPaths()
	{}

	// ------------------------------------------------------------------ read

	/** @return the value at the dotted path, null when any step is null or unknown */
	public static Object get(Object bean, String path)
	{
		if (bean == null || path == null || path.isEmpty())
			return null;
		Object current = bean;
		for (String segment : path.split("\\.")) {
			if (current == null)
				return null;
			current = getProperty(current, segment);
		}
		return current;
	}

	private static Object getProperty(Object bean, String name)
	{
		if (bean instanceof Map) {
			Map<?, ?> map = (Map<?, ?>) bean;
			if (map.containsKey(name))
				return map.get(name);
			for (Map.Entry<?, ?> e : map.entrySet())
				if (e.getKey() != null && e.getKey().toString().equalsIgnoreCase(name))
					return e.getValue();
			return null;
		}
		if (bean instanceof IBeanAttributes && !(bean instanceof AbstractBeanRelationsAttributes))
			return ((IBeanAttributes) bean).getAttribute(name);
		Method getter = findGetter(bean.getClass(), name);
		if (getter != null)
			return invoke(getter, bean);
		Field field = findField(bean.getClass(), name);
		if (field != null) {
			try {
				field.setAccessible(true);
				return field.get(bean);
			} catch (Exception e) {
				throw new IllegalStateException("Cannot read " + name + " of " + bean.getClass().getName(), e);
			}
		}
		return null;
	}

	/** @return the declared type at the dotted path (element type for collections), or null when unknown */
	public static Class<?> getType(Class<?> beanClass, String path)
	{
		Class<?> current = beanClass;
		for (String segment : path.split("\\.")) {
			if (current == null)
				return null;
			current = propertyType(current, segment, true);
		}
		return current;
	}

	private static Class<?> propertyType(Class<?> cls, String name, boolean elementOfCollection)
	{
		Type generic = null;
		Method getter = findGetter(cls, name);
		if (getter != null)
			generic = getter.getGenericReturnType();
		else {
			Field field = findField(cls, name);
			if (field != null)
				generic = field.getGenericType();
		}
		if (generic == null)
			return null;
		Class<?> raw = rawClass(generic);
		if (elementOfCollection && raw != null && Collection.class.isAssignableFrom(raw) && generic instanceof ParameterizedType)
			return rawClass(((ParameterizedType) generic).getActualTypeArguments()[0]);
		return raw;
	}

	private static Class<?> rawClass(Type type)
	{
		if (type instanceof Class)
			return (Class<?>) type;
		if (type instanceof ParameterizedType)
			return rawClass(((ParameterizedType) type).getRawType());
		return Object.class;
	}

	// ------------------------------------------------------------------ write

	/**
	 * Sets the value at the dotted path, creating missing intermediate beans (no-arg constructor of the property
	 * type). A String (or other mismatching) value is converted to the property type.
	 */
	public static void set(Object bean, String path, Object value)
	{
		String[] segments = path.split("\\.");
		Object current = bean;
		for (int i = 0; i < segments.length - 1; i++) {
			Object next = getProperty(current, segments[i]);
			if (next == null) {
				Class<?> type = propertyType(current.getClass(), segments[i], false);
				if (type == null)
					throw new IllegalArgumentException("Unknown attribute " + segments[i] + " of " + current.getClass().getName());
				next = newInstance(type);
				setProperty(current, segments[i], next);
			}
			current = next;
		}
		setProperty(current, segments[segments.length - 1], value);
	}

	private static void setProperty(Object bean, String name, Object value)
	{
		if (bean instanceof Map) {
			@SuppressWarnings("unchecked")
			Map<Object, Object> map = (Map<Object, Object>) bean;
			map.put(name, value);
			return;
		}
		if (bean instanceof IBeanAttributes && !(bean instanceof AbstractBeanRelationsAttributes)) {
			((IBeanAttributes) bean).setAttribute(name, value);
			return;
		}
		Method setter = findSetter(bean.getClass(), name);
		if (setter != null) {
			Object converted = convertValue(value, setter.getParameterTypes()[0]);
			try {
				setter.setAccessible(true);
				setter.invoke(bean, converted);
				return;
			} catch (Exception e) {
				throw new IllegalStateException("Cannot set " + name + " of " + bean.getClass().getName(), e);
			}
		}
		Field field = findField(bean.getClass(), name);
		if (field != null) {
			try {
				field.setAccessible(true);
				field.set(bean, convertValue(value, field.getType()));
				return;
			} catch (Exception e) {
				throw new IllegalStateException("Cannot set " + name + " of " + bean.getClass().getName(), e);
			}
		}
		throw new IllegalArgumentException("Unknown attribute " + name + " of " + bean.getClass().getName());
	}

	public static Object newInstance(Class<?> type)
	{
		try {
			java.lang.reflect.Constructor<?> ctor = type.getDeclaredConstructor();
			ctor.setAccessible(true);
			return ctor.newInstance();
		} catch (Exception e) {
			throw new IllegalStateException("Cannot create " + type.getName(), e);
		}
	}

	// ------------------------------------------------------------------ conversion

	/** Converts a value to the target type (Strings parsed, numbers re-typed); null for blank Strings to non-String types. */
	public static Object convertValue(Object value, Class<?> target)
	{
		if (value == null || target == null)
			return value;
		Class<?> boxed = box(target);
		if (boxed.isInstance(value))
			return value;
		if (value instanceof Clob)
			value = clobToString((Clob) value);
		if (value instanceof Date && Date.class.isAssignableFrom(boxed))
			return toDateType(((Date) value).getTime(), boxed);
		if (value instanceof Date && boxed == LocalDate.class)
			return new Date(((Date) value).getTime()).toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
		if (value instanceof Date && boxed == LocalDateTime.class)
			return new Date(((Date) value).getTime()).toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
		if (boxed == String.class)
			return toString(value);
		return convert(value instanceof Boolean && boxed == Character.class ? ((Boolean) value ? "S" : "N") : toString(value), target);
	}

	/** Converts a String to the target type (Long, Integer, Short, Byte, Double, Float, BigDecimal, BigInteger, Character, Boolean, dates, enums). */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static Object convert(String value, Class<?> target)
	{
		if (value == null || target == null)
			return value;
		Class<?> type = box(target);
		if (type == String.class || type == Object.class)
			return value;
		String v = value.trim();
		if (v.isEmpty())
			return null;
		try {
			if (type == Long.class)
				return v.matches("-?\\d+") ? Long.valueOf(v) : new BigDecimal(v).longValueExact();
			if (type == Integer.class)
				return v.matches("-?\\d+") ? Integer.valueOf(v) : new BigDecimal(v).intValueExact();
			if (type == Short.class)
				return new BigDecimal(v).shortValueExact();
			if (type == Byte.class)
				return new BigDecimal(v).byteValueExact();
			if (type == Double.class)
				return Double.valueOf(v);
			if (type == Float.class)
				return Float.valueOf(v);
			if (type == BigDecimal.class || type == Number.class)
				return new BigDecimal(v);
			if (type == BigInteger.class)
				return new BigDecimal(v).toBigIntegerExact();
			if (type == Character.class)
				return value.charAt(0);
			if (type == Boolean.class)
				return "true".equalsIgnoreCase(v) || "1".equals(v) || "S".equalsIgnoreCase(v) || "Y".equalsIgnoreCase(v) || "on".equalsIgnoreCase(v);
			if (Date.class.isAssignableFrom(type))
				return toDateType(parseDate(v).getTime(), type);
			if (type == LocalDate.class)
				return parseDate(v).toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
			if (type == LocalDateTime.class)
				return parseDate(v).toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
			if (type.isEnum())
				return Enum.valueOf((Class<Enum>) type, v);
		} catch (ArithmeticException | IllegalArgumentException e) {
			throw new IllegalArgumentException("Cannot convert \"" + value + "\" to " + type.getSimpleName(), e);
		}
		return value;
	}

	/** Parses "yyyy-MM-dd", "dd-MM-yyyy", "dd/MM/yyyy", each optionally with a time, and ISO date-times. */
	public static Date parseDate(String value)
	{
		String v = value.trim();
		for (String format : DATE_FORMATS) {
			SimpleDateFormat sdf = new SimpleDateFormat(format);
			sdf.setLenient(false);
			ParsePosition pos = new ParsePosition(0);
			Date d = sdf.parse(v, pos);
			if (d != null && pos.getIndex() == v.length())
				return d;
		}
		throw new IllegalArgumentException("Not a date: " + value);
	}

	private static Object toDateType(long time, Class<?> type)
	{
		if (type == java.sql.Timestamp.class)
			return new java.sql.Timestamp(time);
		if (type == java.sql.Date.class)
			return new java.sql.Date(time);
		if (type == java.sql.Time.class)
			return new java.sql.Time(time);
		return new Date(time);
	}

	/** String form of an attribute value: numbers without trailing zeros, dates as yyyy-MM-dd (plus HH:mm:ss when not midnight). */
	public static String toString(Object value)
	{
		if (value == null)
			return null;
		if (value instanceof BigDecimal) {
			BigDecimal bd = (BigDecimal) value;
			return bd.signum() == 0 ? "0" : bd.stripTrailingZeros().toPlainString();
		}
		if (value instanceof Date) {
			Calendar c = Calendar.getInstance();
			c.setTime((Date) value);
			boolean midnight = c.get(Calendar.HOUR_OF_DAY) == 0 && c.get(Calendar.MINUTE) == 0 && c.get(Calendar.SECOND) == 0;
			return new SimpleDateFormat(midnight ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss").format((Date) value);
		}
		if (value instanceof Clob)
			return clobToString((Clob) value);
		return value.toString();
	}

	public static String clobToString(Clob clob)
	{
		try {
			return clob.getSubString(1, (int) clob.length());
		} catch (java.sql.SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	public static Class<?> box(Class<?> type)
	{
		if (!type.isPrimitive())
			return type;
		if (type == long.class)
			return Long.class;
		if (type == int.class)
			return Integer.class;
		if (type == short.class)
			return Short.class;
		if (type == byte.class)
			return Byte.class;
		if (type == double.class)
			return Double.class;
		if (type == float.class)
			return Float.class;
		if (type == char.class)
			return Character.class;
		if (type == boolean.class)
			return Boolean.class;
		return Void.class;
	}

	// ------------------------------------------------------------------ reflection

	private static Method findGetter(Class<?> cls, String name)
	{
		String cap = capitalize(name);
		for (String prefix : new String[] {"get", "is"}) {
			try {
				Method m = cls.getMethod(prefix + cap);
				if (m.getReturnType() != void.class && !Modifier.isStatic(m.getModifiers()))
					return m;
			} catch (NoSuchMethodException e) {
				// next
			}
		}
		for (Method m : cls.getMethods())
			if (m.getParameterCount() == 0 && !Modifier.isStatic(m.getModifiers()) && m.getReturnType() != void.class
					&& (m.getName().equalsIgnoreCase("get" + name) || m.getName().equalsIgnoreCase("is" + name)))
				return m;
		return null;
	}

	private static Method findSetter(Class<?> cls, String name)
	{
		Method found = null;
		for (Method m : cls.getMethods())
			if (m.getParameterCount() == 1 && !Modifier.isStatic(m.getModifiers()) && m.getName().equals("set" + capitalize(name)))
				return m;
			else if (found == null && m.getParameterCount() == 1 && !Modifier.isStatic(m.getModifiers()) && m.getName().equalsIgnoreCase("set" + name))
				found = m;
		return found;
	}

	private static Field findField(Class<?> cls, String name)
	{
		for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass())
			for (Field f : c.getDeclaredFields())
				if (!Modifier.isStatic(f.getModifiers()) && f.getName().equalsIgnoreCase(name))
					return f;
		return null;
	}

	private static Object invoke(Method m, Object bean)
	{
		try {
			m.setAccessible(true);
			return m.invoke(bean);
		} catch (java.lang.reflect.InvocationTargetException e) {
			Throwable t = e.getCause();
			if (t instanceof RuntimeException)
				throw (RuntimeException) t;
			throw new IllegalStateException(t);
		} catch (Exception e) {
			throw new IllegalStateException("Cannot read " + m.getName() + " of " + bean.getClass().getName(), e);
		}
	}

	private static String capitalize(String name)
	{
		return name.isEmpty() ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1);
	}
}
