// Stand-in for the DIF entity base: attribute access by dotted path through the bean's getters and setters.
package pt.bratevex.dif.model.utils;

import pt.bratevex.utils.common.IBeanAttributes;

/**
 * Base of the Hibernate entity beans. <code>getAttribute("tableInstituic.codeInstituic")</code> navigates the
 * getters (null when a step is null); setters convert String values to the property type.
 */
public abstract class AbstractBeanRelationsAttributes implements IBeanAttributes {

	@Override
	public Object getAttribute(String attributeName)
	{
		return BeanPaths.get(this, attributeName);
	}

	/** @return the attribute as a String (numbers plain, dates yyyy-MM-dd[ HH:mm:ss]); null when null */
	@Override
	public String getAttributeAsString(String attributeName)
	{
		return BeanPaths.toString(getAttribute(attributeName));
	}

	/** Sets the attribute at the dotted path (missing intermediate beans are created); Strings are converted to the property type. */
	@Override
	public void setAttribute(String attributeName, Object value)
	{
		BeanPaths.set(this, attributeName, value);
	}

	/**
	 * Sets the attribute from its String form converted to the property type: numbers, Character, Boolean and dates
	 * ("yyyy-MM-dd", "dd-MM-yyyy", "dd/MM/yyyy", optionally with a time, and ISO date-times); blank = null.
	 */
	public void setAttributeFromString(String attributeName, String value)
	{
		BeanPaths.set(this, attributeName, value);
	}
}
