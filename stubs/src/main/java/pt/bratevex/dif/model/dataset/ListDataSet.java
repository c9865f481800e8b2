// Stand-in for the DIF in-memory dataset: a list of beans queried in memory by bean paths.
package pt.bratevex.dif.model.dataset;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import org.hibernate.Session;

import pt.bratevex.dif.model.utils.BeanPaths;

/**
 * A dataset over a list held in memory (e.g. in the user's session). Beans are identified by their "id" attribute
 * (or the one given) in String form. Its queries filter, sort, project and page in memory; joins are ignored and
 * FilterType.SQL is refused.
 */
public class ListDataSet<T> implements IDataSet<T> {

	private final Class<T> beanClass;
	private final List<T> list;
	private final String idAttribute;

	public ListDataSet(Class<T> beanClass, List<T> list, String idAttribute)
	{
		this.beanClass = beanClass;
		this.list = list == null ? new ArrayList<>() : list;
		this.idAttribute = idAttribute == null ? "id" : idAttribute;
	}

	public ListDataSet(Class<T> beanClass, List<T> list)
	{
		this(beanClass, list, "id");
	}

	public ListDataSet(List<T> list)
	{
		this(null, list, "id");
	}

	/** @return the live backing list */
	public List<T> getList()
	{
		return list;
	}

	@Override
	public Query<T> query()
	{
		return new ListQuery();
	}

	@Override
	public T get(String id) throws DataSetException
	{
		if (id == null)
			return null;
		for (T bean : list)
			if (id.equals(BeanPaths.toString(BeanPaths.get(bean, idAttribute))))
				return bean;
		return null;
	}

	@Override
	public T get(Object id) throws DataSetException
	{
		return id == null ? null : get(BeanPaths.toString(id));
	}

	@Override
	public T insert(T bean) throws DataSetException
	{
		list.add(bean);
		return bean;
	}

	@Override
	public T update(T bean) throws DataSetException
	{
		if (list.contains(bean))
			return bean;
		String id = BeanPaths.toString(BeanPaths.get(bean, idAttribute));
		for (int i = 0; i < list.size(); i++)
			if (id != null && id.equals(BeanPaths.toString(BeanPaths.get(list.get(i), idAttribute)))) {
				list.set(i, bean);
				return bean;
			}
		list.add(bean);
		return bean;
	}

	@Override
	public void delete(String id) throws DataSetException
	{
		T bean = get(id);
		if (bean != null)
			list.remove(bean);
	}

	@Override
	public int size()
	{
		return list.size();
	}

	@Override
	public Session getSession()
	{
		return null;
	}

	/** The in-memory query. */
	private final class ListQuery extends Query<T> {

		@Override
		protected List<?> runList(int first, int max) throws DataSetException
		{
			List<T> rows = new ArrayList<>();
			for (T bean : list)
				if (matches(bean))
					rows.add(bean);
			Comparator<Object> order = null;
			for (Sort sort : getSorts()) {
				Comparator<Object> c = Comparator.comparing(bean -> comparable(BeanPaths.get(bean, sort.getAttributeName())),
						Comparator.nullsLast(Comparator.naturalOrder()));
				if (sort.getMode() == SortMode.DESCENDING)
					c = c.reversed();
				order = order == null ? c : order.thenComparing(c);
			}
			if (order != null)
				rows.sort(order);
			if (getFields().isEmpty())
				return page(rows, first, max);
			List<Object> projected = new ArrayList<>();
			Set<List<Object>> seen = new LinkedHashSet<>();
			for (T bean : rows) {
				List<Object> values = new ArrayList<>();
				for (String field : getFields())
					values.add(BeanPaths.get(bean, field));
				if (isDistinct() && !seen.add(values))
					continue;
				Object copy = BeanPaths.newInstance(beanClass != null ? beanClass : bean.getClass());
				for (int i = 0; i < values.size(); i++)
					if (values.get(i) != null)
						BeanPaths.set(copy, getFields().get(i), values.get(i));
				projected.add(copy);
			}
			return page(projected, first, max);
		}

		@Override
		protected long runCount() throws DataSetException
		{
			return runList(0, -1).size();
		}

		private boolean matches(T bean) throws DataSetException
		{
			for (Filter f : getFilters())
				if (!matches(bean, f))
					return false;
			for (FilterSet<T> set : getFilterSets()) {
				if (set.getFilters().isEmpty())
					continue;
				boolean or = set.getOperator() == ConditionOperator.OR;
				boolean result = !or;
				for (Filter f : set.getFilters()) {
					boolean m = matches(bean, f);
					result = or ? result || m : result && m;
				}
				if (!result)
					return false;
			}
			return true;
		}

		@SuppressWarnings({"unchecked", "rawtypes"})
		private boolean matches(T bean, Filter f) throws DataSetException
		{
			if (f.getType() == FilterType.SQL)
				throw new DataSetException("SQL filters are not supported on a ListDataSet: " + f.getValue());
			Object actual = BeanPaths.get(bean, f.getAttributeName());
			String value = f.getValue();
			switch (f.getType()) {
			case IS_NULL:
				return actual == null;
			case IS_NOT_NULL:
				return actual != null;
			case EQUALS:
				return value == null ? actual == null : actual != null && Objects.equals(actual, as(actual, value));
			case NOT_EQUALS:
				return value == null ? actual != null : actual != null && !Objects.equals(actual, as(actual, value));
			case LIKE:
				return value == null || (actual != null
						&& BeanPaths.toString(actual).toLowerCase(Locale.ROOT).contains(value.replace("%", "").toLowerCase(Locale.ROOT)));
			case IN:
			case NOT_IN: {
				boolean in = false;
				if (actual != null && value != null)
					for (String part : value.split(","))
						if (!part.trim().isEmpty() && Objects.equals(actual, as(actual, part.trim())))
							in = true;
				return f.getType() == FilterType.IN ? in : actual != null && !in;
			}
			default: {
				if (actual == null || value == null)
					return false;
				int c = ((Comparable) comparable(actual)).compareTo(comparable(as(actual, value)));
				switch (f.getType()) {
				case LESSER_THAN:
					return c < 0;
				case LESSER_OR_EQUALS_THAN:
					return c <= 0;
				case GREATER_THAN:
					return c > 0;
				default:
					return c >= 0;
				}
			}
			}
		}

		private Object as(Object actual, String value)
		{
			try {
				return BeanPaths.convert(value, actual.getClass());
			} catch (IllegalArgumentException e) {
				return value;
			}
		}

		@SuppressWarnings("rawtypes")
		private Comparable comparable(Object value)
		{
			if (value == null || value instanceof Comparable)
				return (Comparable) value;
			return BeanPaths.toString(value);
		}
	}
}
