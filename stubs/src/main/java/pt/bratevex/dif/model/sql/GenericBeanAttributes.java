// Stand-in for the DIF generic row bean (a row of SQLDataSet): attributes by case-insensitive name.
package pt.bratevex.dif.model.sql;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import pt.bratevex.dif.model.utils.BeanPaths;
import pt.bratevex.utils.common.IBeanAttributes;

/** A map of attributes whose names are matched case-insensitively; names keep the form they were first set with. */
public class GenericBeanAttributes implements IBeanAttributes {

	private final Map<String, String> names = new LinkedHashMap<>();
	private final Map<String, Object> values = new LinkedHashMap<>();

	public GenericBeanAttributes()
	{}

	public GenericBeanAttributes(Map<String, ?> attributes)
	{
		if (attributes != null)
			for (Map.Entry<String, ?> e : attributes.entrySet())
				setAttribute(e.getKey(), e.getValue());
	}

	private static String key(String name)
	{
		return name == null ? null : name.toLowerCase(Locale.ROOT);
	}

	@Override
	public Object getAttribute(String attributeName)
	{
		return values.get(key(attributeName));
	}

	/** @return the attribute as a String (numbers plain, dates yyyy-MM-dd[ HH:mm:ss], CLOBs read); null when absent or null */
	@Override
	public String getAttributeAsString(String attributeName)
	{
		return BeanPaths.toString(getAttribute(attributeName));
	}

	@Override
	public void setAttribute(String attributeName, Object value)
	{
		String k = key(attributeName);
		names.putIfAbsent(k, attributeName);
		values.put(k, value);
	}

	public boolean hasAttribute(String attributeName)
	{
		return values.containsKey(key(attributeName));
	}

	/** @return the attribute names in insertion order (a copy) */
	public List<String> getAttributeNames()
	{
		return new ArrayList<>(names.values());
	}

	/** @return name to value, in insertion order (a copy) */
	public Map<String, Object> getAttributes()
	{
		Map<String, Object> map = new LinkedHashMap<>();
		for (Map.Entry<String, String> e : names.entrySet())
			map.put(e.getValue(), values.get(e.getKey()));
		return map;
	}

	@Override
	public String toString()
	{
		return getAttributes().toString();
	}
}
