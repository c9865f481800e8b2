// Stand-in for the DIF filter of a dataset query: dotted attribute path, kind and String value.
package pt.bratevex.dif.model.dataset;

public class Filter {

	private final String attributeName;
	private final FilterType type;
	private final String value;

	/** A filter with a value (EQUALS, LIKE, IN/NOT_IN with a comma-separated list, ...). */
	public Filter(String attributeName, FilterType type, String value)
	{
		this.attributeName = attributeName;
		this.type = type;
		this.value = value;
	}

	/** A filter without a value (IS_NULL, IS_NOT_NULL). */
	public Filter(String attributeName, FilterType type)
	{
		this(attributeName, type, null);
	}

	/** A filter given as a whole snippet: <code>new Filter(FilterType.SQL, "this_.cd_instituic IS NULL")</code>. */
	public Filter(FilterType type, String value)
	{
		this(null, type, value);
	}

	public String getAttributeName()
	{
		return attributeName;
	}

	public FilterType getType()
	{
		return type;
	}

	public String getValue()
	{
		return value;
	}

	@Override
	public String toString()
	{
		return type == FilterType.SQL ? "SQL(" + value + ")" : attributeName + " " + type + (value == null ? "" : " " + value);
	}
}
