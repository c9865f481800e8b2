// Stand-in for the maker's utility library: generic attribute access on beans.
package pt.bratevex.utils.common;

/**
 * Reads and writes a bean's attributes by (dotted) name.
 */
public interface IBeanAttributes {

	Object getAttribute(String attributeName);

	String getAttributeAsString(String attributeName);

	void setAttribute(String attributeName, Object value);
}
