// Stand-in for the DIF dataset query: filters, joins, sorts, fields and paging over a dataset, run by asList/singleValue/count.
package pt.bratevex.dif.model.dataset;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A query of a dataset. The builder members collect the query's state and return the query; the terminal members
 * (asList, singleValue, count) run it through the dataset kind's {@link #runList(int, int)} and {@link #runCount()}.
 * Attribute names are dotted bean paths ("tableInstituic.codeInstituic"); values are Strings converted to the
 * attribute's type by the dataset.
 */
public abstract class Query<T> {

	private final List<Filter> filters = new ArrayList<>();
	private final List<FilterSet<T>> filterSets = new ArrayList<>();
	private final Map<String, JoinType> joins = new LinkedHashMap<>();
	private final List<Sort> sorts = new ArrayList<>();
	private final List<String> fields = new ArrayList<>();
	private boolean distinct;
	private String cacheName;
	private int firstResult;
	private int maxResults = -1;

	protected Query()
	{}

	// ---------------------------------------------------------------- filters

	public Query<T> addFilter(Filter filter)
	{
		if (filter != null)
			filters.add(filter);
		return this;
	}

	public Query<T> equals(String attribute, String value)
	{
		return addFilter(new Filter(attribute, FilterType.EQUALS, value));
	}

	public Query<T> notEquals(String attribute, String value)
	{
		return addFilter(new Filter(attribute, FilterType.NOT_EQUALS, value));
	}

	public Query<T> lesserThan(String attribute, String value)
	{
		return addFilter(new Filter(attribute, FilterType.LESSER_THAN, value));
	}

	public Query<T> lesserOrEqualsThan(String attribute, String value)
	{
		return addFilter(new Filter(attribute, FilterType.LESSER_OR_EQUALS_THAN, value));
	}

	public Query<T> greaterThan(String attribute, String value)
	{
		return addFilter(new Filter(attribute, FilterType.GREATER_THAN, value));
	}

	public Query<T> greaterOrEqualsThan(String attribute, String value)
	{
		return addFilter(new Filter(attribute, FilterType.GREATER_OR_EQUALS_THAN, value));
	}

	/** Contains, case-insensitive. */
	public Query<T> like(String attribute, String value)
	{
		return addFilter(new Filter(attribute, FilterType.LIKE, value));
	}

	/** @param commaSeparatedValues e.g. "1,2,3" */
	public Query<T> in(String attribute, String commaSeparatedValues)
	{
		return addFilter(new Filter(attribute, FilterType.IN, commaSeparatedValues));
	}

	/** @param commaSeparatedValues e.g. "1,2,3" */
	public Query<T> notIn(String attribute, String commaSeparatedValues)
	{
		return addFilter(new Filter(attribute, FilterType.NOT_IN, commaSeparatedValues));
	}

	public Query<T> isNull(String attribute)
	{
		return addFilter(new Filter(attribute, FilterType.IS_NULL));
	}

	public Query<T> isNotNull(String attribute)
	{
		return addFilter(new Filter(attribute, FilterType.IS_NOT_NULL));
	}

	/** A new set of filters combined with <code>operator</code>, AND-ed with this query's other filters. */
	public FilterSet<T> filterSet(ConditionOperator operator)
	{
		FilterSet<T> set = new FilterSet<>(operator);
		filterSets.add(set);
		return set;
	}

	/** @return the live list of this query's filters (not those inside filter sets) */
	public List<Filter> getFilters()
	{
		return filters;
	}

	/** @return the live list of this query's filter sets */
	public List<FilterSet<T>> getFilterSets()
	{
		return filterSets;
	}

	// ---------------------------------------------------------------- joins

	/**
	 * @param relation an entity FK() relation helper (its toString() is the dotted relation path) or a String path
	 */
	public Query<T> addJoin(Object relation, JoinType type)
	{
		if (relation != null && !relation.toString().isEmpty())
			joins.put(relation.toString(), type == null ? JoinType.NORMAL : type);
		return this;
	}

	/** Adds the join of <code>path</code> unless present. @return the join's path (used as its alias) */
	public String getOrAddJoin(String path, String alias, String joinPath, JoinType type)
	{
		if (path != null && !joins.containsKey(path))
			addJoin(path, type);
		return path;
	}

	/** @return the live map of join path to join type */
	public Map<String, JoinType> getJoins()
	{
		return joins;
	}

	// ---------------------------------------------------------------- sorts, fields, paging

	public Query<T> sortBy(String attribute)
	{
		return sortBy(attribute, SortMode.ASCENDING);
	}

	public Query<T> sortBy(String attribute, SortMode mode)
	{
		sorts.add(new Sort(mode, attribute));
		return this;
	}

	public Query<T> addSort(Sort sort)
	{
		if (sort != null)
			sorts.add(sort);
		return this;
	}

	/** @return the live list of sorts */
	public List<Sort> getSorts()
	{
		return sorts;
	}

	/** Projects the query on this attribute: the results are beans with only the added fields set. */
	public Query<T> addField(String attribute)
	{
		fields.add(attribute);
		return this;
	}

	public List<String> getFields()
	{
		return fields;
	}

	/** Distinct rows: distinct values of the added fields, or distinct root beans when no field was added. */
	public Query<T> setDistinct(boolean distinct)
	{
		this.distinct = distinct;
		return this;
	}

	public boolean isDistinct()
	{
		return distinct;
	}

	/** Query-cache hint (kept, no effect). */
	public Query<T> setCacheName(String cacheName)
	{
		this.cacheName = cacheName;
		return this;
	}

	public String getCacheName()
	{
		return cacheName;
	}

	/** Paging: rows first .. first+count-1 (count &lt; 0 = all). */
	public Query<T> filterResults(int first, int count)
	{
		this.firstResult = Math.max(0, first);
		this.maxResults = count;
		return this;
	}

	public int getFirstResult()
	{
		return firstResult;
	}

	public int getMaxResults()
	{
		return maxResults;
	}

	// ---------------------------------------------------------------- terminal operations

	/** @return a new mutable list of the rows (typed by the caller, see the dataset kind) */
	@SuppressWarnings("unchecked")
	public <X extends T> List<X> asList() throws DataSetException
	{
		return new ArrayList<>((List<X>) runList(firstResult, maxResults));
	}

	/** @return the first row in sort order, or null when there is none */
	@SuppressWarnings("unchecked")
	public T singleValue() throws DataSetException
	{
		List<?> rows = runList(firstResult, 1);
		return rows.isEmpty() ? null : (T) rows.get(0);
	}

	/** @return the number of rows (of distinct values when distinct fields were added), ignoring paging */
	public long count() throws DataSetException
	{
		return runCount();
	}

	/** Runs the query. @param max &lt; 0 = all rows */
	protected abstract List<?> runList(int first, int max) throws DataSetException;

	protected abstract long runCount() throws DataSetException;

	/** Helper for in-memory paging of a complete list. */
	protected static <E> List<E> page(List<E> all, int first, int max)
	{
		if (first >= all.size())
			return new ArrayList<>(Collections.emptyList());
		int end = max < 0 ? all.size() : (int) Math.min((long) first + max, all.size());
		return new ArrayList<>(all.subList(first, end));
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName() + "[filters=" + filters + ", joins=" + joins + ", sorts=" + sorts + ", fields=" + fields
				+ ", distinct=" + distinct + "]";
	}
}
