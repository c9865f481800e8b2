// Stand-in for the DIF dataset over a given SQL statement run through JDBC: rows as GenericBeanAttributes.
package pt.bratevex.dif.model.sql;

import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.hibernate.Session;

import pt.bratevex.dif.model.dataset.ConditionOperator;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.dataset.Filter;
import pt.bratevex.dif.model.dataset.FilterSet;
import pt.bratevex.dif.model.dataset.FilterType;
import pt.bratevex.dif.model.dataset.IDataSet;
import pt.bratevex.dif.model.dataset.Query;
import pt.bratevex.dif.model.dataset.Sort;
import pt.bratevex.dif.model.dataset.SortMode;
import pt.bratevex.dif.model.utils.BeanPaths;
import pt.bratevex.utils.common.IBeanAttributes;

/**
 * A read-only dataset over a SELECT statement. The statement runs over JDBC (the session's connection, taken when
 * the query runs, or the given connection; neither is closed) wrapped as <code>select * from (&lt;sql&gt;) q</code>:
 * <ul>
 * <li>filters and sorts name result columns by their alias, case-insensitively (the column's exact label is quoted in
 * the SQL); a dotted name falls back to its last segment; values are converted to the column's JDBC type;</li>
 * <li>FilterType.SQL snippets are appended as they are, so they name result columns (unquoted names are upper-cased
 * by the database, as in Oracle);</li>
 * <li>LIKE = contains, case-insensitive; IN/NOT_IN take comma lists; filterResults pages with OFFSET/FETCH;</li>
 * <li>addField + setDistinct = <code>select distinct</code> of those columns.</li>
 * </ul>
 * Rows are {@link GenericBeanAttributes} keyed by the column labels. The dataset is raw: its query() is a
 * Query&lt;IBeanAttributes&gt; whose asList() the caller types (List&lt;GenericBeanAttributes&gt; or List&lt;IBeanAttributes&gt;).
 */
@SuppressWarnings("rawtypes")
public class SQLDataSet implements IDataSet {

	private final Session session;
	private final Connection connection;
	private final String sql;
	private final SQLDialect dialect;
	private List<String> columns;
	private Map<String, Integer> columnTypes;

	public SQLDataSet(Session session, String sql, SQLDialect dialect)
	{
		this.session = session;
		this.connection = null;
		this.sql = sql;
		this.dialect = dialect;
	}

	public SQLDataSet(Connection connection, String sql, SQLDialect dialect)
	{
		this.session = null;
		this.connection = connection;
		this.sql = sql;
		this.dialect = dialect;
	}

	public String getSql()
	{
		return sql;
	}

	public SQLDialect getDialect()
	{
		return dialect;
	}

	@Override
	public Session getSession()
	{
		return session;
	}

	@SuppressWarnings("deprecation")
	private Connection connection()
	{
		return connection != null ? connection : session.connection();
	}

	@Override
	public Query<IBeanAttributes> query()
	{
		return new SQLQuery();
	}

	/** @return the row whose "id" column equals the id, or null */
	@Override
	public GenericBeanAttributes get(String id) throws DataSetException
	{
		return (GenericBeanAttributes) query().equals("id", id).singleValue();
	}

	@Override
	public GenericBeanAttributes get(Object id) throws DataSetException
	{
		return id == null ? null : get(BeanPaths.toString(id));
	}

	@Override
	public Object insert(Object bean) throws DataSetException
	{
		throw new DataSetException("A SQLDataSet is read-only");
	}

	@Override
	public Object update(Object bean) throws DataSetException
	{
		throw new DataSetException("A SQLDataSet is read-only");
	}

	@Override
	public void delete(String id) throws DataSetException
	{
		throw new DataSetException("A SQLDataSet is read-only");
	}

	@Override
	public int size()
	{
		try {
			return (int) query().count();
		} catch (DataSetException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/** Reads the statement's column labels and JDBC types once. */
	private void describe() throws SQLException
	{
		if (columns != null)
			return;
		List<String> labels = new ArrayList<>();
		Map<String, Integer> types = new LinkedHashMap<>();
		try (PreparedStatement ps = connection().prepareStatement("select * from (" + sql + ") q where 1=0"); ResultSet rs = ps.executeQuery()) {
			ResultSetMetaData md = rs.getMetaData();
			for (int i = 1; i <= md.getColumnCount(); i++) {
				labels.add(md.getColumnLabel(i));
				types.put(md.getColumnLabel(i), md.getColumnType(i));
			}
		}
		columns = labels;
		columnTypes = types;
	}

	/** @return the exact label of the result column named <code>name</code> (case-insensitive) */
	private String column(String name) throws DataSetException
	{
		if (name == null)
			throw new DataSetException("Filter or sort without a column name");
		for (String candidate : new String[] {name, name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : null,
				name.replace('.', '_')}) {
			if (candidate == null)
				continue;
			for (String c : columns)
				if (c.equals(candidate))
					return c;
			for (String c : columns)
				if (c.equalsIgnoreCase(candidate))
					return c;
		}
		throw new DataSetException("No column " + name + " in the result of the statement (columns: " + columns + ")");
	}

	private static String quote(String column)
	{
		return "q.\"" + column.replace("\"", "\"\"") + "\"";
	}

	private Object value(String column, String value)
	{
		if (value == null)
			return null;
		Integer type = columnTypes.get(column);
		if (type == null)
			return value;
		try {
			switch (type) {
			case Types.NUMERIC:
			case Types.DECIMAL:
			case Types.INTEGER:
			case Types.BIGINT:
			case Types.SMALLINT:
			case Types.TINYINT:
			case Types.DOUBLE:
			case Types.FLOAT:
			case Types.REAL:
				return value.trim().isEmpty() ? null : new BigDecimal(value.trim());
			case Types.DATE:
			case Types.TIMESTAMP:
			case Types.TIMESTAMP_WITH_TIMEZONE:
				return value.trim().isEmpty() ? null : new java.sql.Timestamp(BeanPaths.parseDate(value).getTime());
			default:
				return value;
			}
		} catch (IllegalArgumentException e) {
			return value;
		}
	}

	/** The query over the statement. */
	private final class SQLQuery extends Query<IBeanAttributes> {

		private final List<Object> parameters = new ArrayList<>();

		private String where() throws DataSetException
		{
			List<String> parts = new ArrayList<>();
			for (Filter f : getFilters()) {
				String p = condition(f);
				if (p != null)
					parts.add(p);
			}
			for (FilterSet<IBeanAttributes> set : getFilterSets()) {
				List<String> inner = new ArrayList<>();
				for (Filter f : set.getFilters()) {
					String p = condition(f);
					if (p != null)
						inner.add(p);
				}
				if (!inner.isEmpty())
					parts.add("(" + String.join(set.getOperator() == ConditionOperator.OR ? " or " : " and ", inner) + ")");
			}
			return parts.isEmpty() ? "" : " where " + String.join(" and ", parts);
		}

		private String condition(Filter f) throws DataSetException
		{
			FilterType type = f.getType() == null ? FilterType.EQUALS : f.getType();
			if (type == FilterType.SQL)
				return f.getValue() == null || f.getValue().trim().isEmpty() ? null : "(" + f.getValue() + ")";
			String column = column(f.getAttributeName());
			String col = quote(column);
			String raw = f.getValue();
			switch (type) {
			case IS_NULL:
				return col + " is null";
			case IS_NOT_NULL:
				return col + " is not null";
			case LIKE:
				if (raw == null || raw.trim().isEmpty())
					return null;
				parameters.add((raw.contains("%") ? raw : "%" + raw + "%").toLowerCase(Locale.ROOT));
				return "lower(cast(" + col + " as varchar(4000))) like ?";
			case IN:
			case NOT_IN: {
				List<String> marks = new ArrayList<>();
				if (raw != null)
					for (String part : raw.split(","))
						if (!part.trim().isEmpty()) {
							parameters.add(value(column, part.trim()));
							marks.add("?");
						}
				if (marks.isEmpty())
					return type == FilterType.IN ? "1=0" : null;
				return col + (type == FilterType.IN ? " in (" : " not in (") + String.join(", ", marks) + ")";
			}
			default:
				Object v = value(column, raw);
				if (v == null || (v instanceof String && ((String) v).isEmpty())) {
					// as in Oracle, an empty string is null
					if (type == FilterType.EQUALS)
						return col + " is null";
					if (type == FilterType.NOT_EQUALS)
						return col + " is not null";
					return null;
				}
				parameters.add(v);
				String op = type == FilterType.EQUALS ? " = ?" : type == FilterType.NOT_EQUALS ? " <> ?" : type == FilterType.LESSER_THAN ? " < ?"
						: type == FilterType.LESSER_OR_EQUALS_THAN ? " <= ?" : type == FilterType.GREATER_THAN ? " > ?" : " >= ?";
				return col + op;
			}
		}

		private String orderBy() throws DataSetException
		{
			List<String> parts = new ArrayList<>();
			for (Sort s : getSorts())
				parts.add(quote(column(s.getAttributeName())) + (s.getMode() == SortMode.DESCENDING ? " desc" : " asc"));
			return parts.isEmpty() ? "" : " order by " + String.join(", ", parts);
		}

		private String select() throws DataSetException
		{
			if (getFields().isEmpty())
				return "select " + (isDistinct() ? "distinct " : "") + "q.*";
			List<String> cols = new ArrayList<>();
			for (String f : getFields())
				cols.add(quote(column(f)));
			return "select " + (isDistinct() ? "distinct " : "") + String.join(", ", cols);
		}

		@Override
		protected List<?> runList(int first, int max) throws DataSetException
		{
			String statement = null;
			try {
				describe();
				parameters.clear();
				statement = select() + " from (" + sql + ") q" + where() + orderBy();
				if (first > 0)
					statement += " offset " + first + " rows";
				if (max >= 0)
					statement += " fetch next " + max + " rows only";
				List<IBeanAttributes> rows = new ArrayList<>();
				try (PreparedStatement ps = connection().prepareStatement(statement)) {
					bind(ps);
					try (ResultSet rs = ps.executeQuery()) {
						ResultSetMetaData md = rs.getMetaData();
						while (rs.next()) {
							GenericBeanAttributes row = new GenericBeanAttributes();
							for (int i = 1; i <= md.getColumnCount(); i++) {
								Object v = rs.getObject(i);
								row.setAttribute(md.getColumnLabel(i), v instanceof Clob ? BeanPaths.clobToString((Clob) v) : v);
							}
							rows.add(row);
						}
					}
				}
				return rows;
			} catch (SQLException | RuntimeException e) {
				throw new DataSetException("SQL query failed: " + e.getMessage() + (statement == null ? "" : " [" + statement + "]"), e);
			}
		}

		@Override
		protected long runCount() throws DataSetException
		{
			String statement = null;
			try {
				describe();
				parameters.clear();
				statement = "select count(*) from (" + select() + " from (" + sql + ") q" + where() + ") c";
				try (PreparedStatement ps = connection().prepareStatement(statement)) {
					bind(ps);
					try (ResultSet rs = ps.executeQuery()) {
						rs.next();
						return rs.getLong(1);
					}
				}
			} catch (SQLException | RuntimeException e) {
				throw new DataSetException("SQL count failed: " + e.getMessage() + (statement == null ? "" : " [" + statement + "]"), e);
			}
		}

		private void bind(PreparedStatement ps) throws SQLException
		{
			for (int i = 0; i < parameters.size(); i++)
				ps.setObject(i + 1, parameters.get(i));
		}
	}
}
