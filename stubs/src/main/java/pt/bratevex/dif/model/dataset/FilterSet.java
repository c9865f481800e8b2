// Stand-in for the DIF filter group: filters combined with one operator, the group AND-ed with the query's other filters.
package pt.bratevex.dif.model.dataset;

import java.util.ArrayList;
import java.util.List;

public class FilterSet<T> {

	private final ConditionOperator operator;
	private final List<Filter> filters = new ArrayList<>();

	public FilterSet(ConditionOperator operator)
	{
		this.operator = operator == null ? ConditionOperator.AND : operator;
	}

	public ConditionOperator getOperator()
	{
		return operator;
	}

	/** @return the live list of this set's filters */
	public List<Filter> getFilters()
	{
		return filters;
	}

	public FilterSet<T> addFilter(Filter filter)
	{
		filters.add(filter);
		return this;
	}

	public FilterSet<T> equals(String attribute, String value)
	{
		return addFilter(new Filter(attribute, FilterType.EQUALS, value));
	}

	public FilterSet<T> notEquals(String attribute, String value)
	{
		return addFilter(new Filter(attribute, FilterType.NOT_EQUALS, value));
	}

	public FilterSet<T> isNull(String attribute)
	{
		return addFilter(new Filter(attribute, FilterType.IS_NULL));
	}

	public FilterSet<T> isNotNull(String attribute)
	{
		return addFilter(new Filter(attribute, FilterType.IS_NOT_NULL));
	}

	public FilterSet<T> like(String attribute, String value)
	{
		return addFilter(new Filter(attribute, FilterType.LIKE, value));
	}

	public FilterSet<T> in(String attribute, String commaSeparatedValues)
	{
		return addFilter(new Filter(attribute, FilterType.IN, commaSeparatedValues));
	}

	public FilterSet<T> notIn(String attribute, String commaSeparatedValues)
	{
		return addFilter(new Filter(attribute, FilterType.NOT_IN, commaSeparatedValues));
	}
}
