// Stand-in for the DIF entity query: a Query run as a Hibernate 3.6 Criteria (root alias this_).
package pt.bratevex.dif.model.dataset;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Criteria;
import org.hibernate.EntityMode;
import org.hibernate.Session;
import org.hibernate.criterion.CriteriaQuery;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Junction;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.dialect.H2Dialect;
import org.hibernate.engine.SessionFactoryImplementor;
import org.hibernate.engine.TypedValue;
import org.hibernate.metadata.ClassMetadata;
import org.hibernate.type.AssociationType;
import org.hibernate.type.CompositeType;
import org.hibernate.type.EntityType;
import org.hibernate.type.StandardBasicTypes;
import org.hibernate.type.Type;

import pt.bratevex.dif.model.utils.BeanPaths;

/**
 * Query of a {@link HibernateDataSet}, run as a Criteria on the entity:
 * <ul>
 * <li>a dotted path crossing relations ("ramos.planos.codePlano") joins each relation under the alias
 * "j_" + path with '.' as '_' ("j_ramos", "j_ramos_planos"): with the type given by addJoin for that path (or for a
 * longer path through it), else LEFT OUTER (so isNull on a relation's column matches rows without the relation);
 * components (embedded ids, "ramos.id.codeRamo") are crossed without a join;</li>
 * <li>Filter values (Strings) are converted to the property's Java type from the Hibernate metadata; EQUALS/NOT_EQUALS
 * with a null or blank (non-String) value become IS_NULL/IS_NOT_NULL; LIKE = contains, case-insensitive; IN/NOT_IN take
 * comma lists; FilterType.SQL = Restrictions.sqlRestriction (the root table is this_);</li>
 * <li>setDistinct without fields = distinct root entities; addField = projection, the rows becoming new beans with only
 * those fields set (distinct values with setDistinct(true)).</li>
 * </ul>
 */
public class HibernateQuery<T> extends Query<T> {

	private final HibernateDataSet<T> dataSet;

	HibernateQuery(HibernateDataSet<T> dataSet)
	{
		this.dataSet = dataSet;
	}

	@Override
	protected List<?> runList(int first, int max) throws DataSetException
	{
		Session session = dataSet.getSession();
		try {
			Builder b = new Builder(session);
			b.addSorts();
			Criteria c = b.criteria;
			if (!getFields().isEmpty()) {
				ProjectionList list = Projections.projectionList();
				List<String> properties = new ArrayList<>();
				for (String field : getFields()) {
					String property = b.resolve(field, false).property;
					properties.add(property);
					list.add(Projections.property(property));
				}
				c.setProjection(isDistinct() ? Projections.distinct(list) : list);
				List<Object> beans = new ArrayList<>();
				for (Object row : list(b, c, first, max)) {
					Object[] values = row instanceof Object[] ? (Object[]) row : new Object[] {row};
					Object bean = BeanPaths.newInstance(dataSet.getEntityClass());
					for (int i = 0; i < getFields().size() && i < values.length; i++)
						if (values[i] != null)
							BeanPaths.set(bean, getFields().get(i), values[i]);
					beans.add(bean);
				}
				return beans;
			}
			if (isDistinct()) {
				// distinct root entities, kept in sort order, paged in memory
				Map<Object, Boolean> seen = new IdentityHashMap<>();
				List<Object> rows = new ArrayList<>();
				for (Object row : c.list())
					if (!isDistinct() || seen.put(row, Boolean.TRUE) == null)
						rows.add(row);
				return page(rows, first, max);
			}
			return list(b, c, first, max);
		} catch (RuntimeException e) {
			throw HibernateDataSet.failure("query " + dataSet.getEntityClass().getSimpleName() + " " + this, e);
		}
	}

	@Override
	protected long runCount() throws DataSetException
	{
		if (!getFields().isEmpty() || isDistinct())
			return runList(0, -1).size();
		Session session = dataSet.getSession();
		try {
			Builder b = new Builder(session);
			b.criteria.setProjection(Projections.rowCount());
			Object n = b.criteria.uniqueResult();
			return n == null ? 0 : ((Number) n).longValue();
		} catch (RuntimeException e) {
			throw HibernateDataSet.failure("count " + dataSet.getEntityClass().getSimpleName() + " " + this, e);
		}
	}

	/**
	 * Runs the criteria with paging by the dialect; with Hibernate's H2Dialect (whose LIMIT the H2 Oracle mode refuses)
	 * the rows are paged in memory instead.
	 */
	private List<?> list(Builder b, Criteria c, int first, int max)
	{
		if (first <= 0 && max < 0)
			return c.list();
		if (b.factory.getDialect() instanceof H2Dialect)
			return page(c.list(), first, max);
		if (first > 0)
			c.setFirstResult(first);
		if (max >= 0)
			c.setMaxResults(max);
		return c.list();
	}

	/** A resolved path: the Criteria property expression and the Hibernate type at its end. */
	private static final class Resolved {
		final String property;
		final Type type;

		Resolved(String property, Type type)
		{
			this.property = property;
			this.type = type;
		}
	}

	/** Builds the Criteria (aliases, filters) of one run. */
	private final class Builder {
		final Criteria criteria;
		final SessionFactoryImplementor factory;
		final ClassMetadata rootMetadata;
		final Map<String, String> aliases = new HashMap<>();
		final Map<String, JoinType> joinTypes = new LinkedHashMap<>();

		Builder(Session session) throws DataSetException
		{
			factory = (SessionFactoryImplementor) session.getSessionFactory();
			rootMetadata = dataSet.getMetadata(session);
			criteria = session.createCriteria(dataSet.getEntityClass());

			for (Map.Entry<String, JoinType> join : getJoins().entrySet()) {
				String[] segments = join.getKey().split("\\.");
				String prefix = null;
				for (String segment : segments) {
					prefix = prefix == null ? segment : prefix + "." + segment;
					JoinType declared = getJoins().get(prefix);
					if (declared != null)
						joinTypes.put(prefix, declared);
					else
						joinTypes.putIfAbsent(prefix, join.getValue());
				}
			}
			for (String path : getJoins().keySet())
				resolve(path, true);
			for (Filter filter : getFilters()) {
				Criterion criterion = criterion(filter);
				if (criterion != null)
					criteria.add(criterion);
			}
			for (FilterSet<T> set : getFilterSets()) {
				if (set.getFilters().isEmpty())
					continue;
				Junction junction = set.getOperator() == ConditionOperator.OR ? Restrictions.disjunction() : Restrictions.conjunction();
				for (Filter filter : set.getFilters()) {
					Criterion criterion = criterion(filter);
					if (criterion != null)
						junction.add(criterion);
				}
				criteria.add(junction);
			}
		}

		void addSorts()
		{
			for (Sort sort : getSorts()) {
				String property = resolve(sort.getAttributeName(), false).property;
				criteria.addOrder(sort.getMode() == SortMode.DESCENDING ? Order.desc(property) : Order.asc(property));
			}
		}

		/**
		 * @param joinLast also join the last segment when it is a relation (explicit joins)
		 */
		Resolved resolve(String path, boolean joinLast)
		{
			if (path == null || path.trim().isEmpty())
				throw new IllegalArgumentException("Empty attribute path");
			String[] segments = path.trim().split("\\.");
			String alias = null;
			StringBuilder rest = new StringBuilder();
			StringBuilder walked = new StringBuilder();
			ClassMetadata metadata = rootMetadata;
			CompositeType component = null;
			Type type = null;
			for (int i = 0; i < segments.length; i++) {
				boolean last = i == segments.length - 1;
				String[] named = new String[] {segments[i]};
				type = typeOf(metadata, component, named, path);
				String segment = named[0];
				if (rest.length() > 0)
					rest.append('.');
				rest.append(segment);
				if (walked.length() > 0)
					walked.append('.');
				walked.append(segment);

				if (type.isAssociationType() && (!last || joinLast)) {
					String key = walked.toString();
					String joined = aliases.get(key);
					if (joined == null) {
						joined = "j_" + key.replace('.', '_');
						JoinType jt = joinTypes.getOrDefault(key, JoinType.LEFT_OUTER_JOIN);
						criteria.createAlias((alias == null ? "" : alias + ".") + rest, joined,
								jt == JoinType.NORMAL ? CriteriaSpecification.INNER_JOIN : CriteriaSpecification.LEFT_JOIN);
						aliases.put(key, joined);
					}
					alias = joined;
					rest.setLength(0);
					metadata = factory.getClassMetadata(((AssociationType) type).getAssociatedEntityName(factory));
					component = null;
					if (metadata == null)
						throw new IllegalArgumentException("Attribute " + key + " is not a relation to an entity (in " + path + ")");
				} else if (type.isComponentType() && !last) {
					component = (CompositeType) type;
					metadata = null;
				} else if (!last)
					throw new IllegalArgumentException("Attribute " + walked + " is neither a relation nor a component (in " + path + ")");
			}
			String property = alias == null ? rest.toString() : rest.length() == 0 ? alias : alias + "." + rest;
			return new Resolved(property, type);
		}

		/** @param name in: the segment; out: its mapped spelling */
		private Type typeOf(ClassMetadata metadata, CompositeType component, String[] name, String path)
		{
			String segment = name[0];
			String[] names = component != null ? component.getPropertyNames() : metadata.getPropertyNames();
			if (component == null && metadata.getIdentifierPropertyName() != null) {
				String id = metadata.getIdentifierPropertyName();
				if (id.equals(segment) || "id".equals(segment) || id.equalsIgnoreCase(segment)) {
					name[0] = "id".equals(segment) ? segment : id;
					return metadata.getIdentifierType();
				}
			}
			for (int pass = 0; pass < 2; pass++)
				for (int i = 0; i < names.length; i++)
					if (pass == 0 ? names[i].equals(segment) : names[i].equalsIgnoreCase(segment)) {
						name[0] = names[i];
						return component != null ? component.getSubtypes()[i] : metadata.getPropertyType(names[i]);
					}
			throw new IllegalArgumentException("Unknown attribute " + segment + " in " + path + " of " + dataSet.getEntityClass().getSimpleName());
		}

		private Criterion criterion(Filter filter)
		{
			FilterType ft = filter.getType() == null ? FilterType.EQUALS : filter.getType();
			if (ft == FilterType.SQL)
				return filter.getValue() == null || filter.getValue().trim().isEmpty() ? null : Restrictions.sqlRestriction(filter.getValue());
			Resolved r = resolve(filter.getAttributeName(), false);
			String property = r.property;
			Type type = r.type;
			if (type.isEntityType() && ft != FilterType.IS_NULL && ft != FilterType.IS_NOT_NULL) {
				// a value compared with a relation means its id
				EntityType et = (EntityType) type;
				ClassMetadata target = factory.getClassMetadata(et.getAssociatedEntityName(factory));
				property = property + "." + target.getIdentifierPropertyName();
				type = target.getIdentifierType();
			}
			switch (ft) {
			case IS_NULL:
				return Restrictions.isNull(property);
			case IS_NOT_NULL:
				return Restrictions.isNotNull(property);
			case EQUALS: {
				Object v = value(type, filter.getValue());
				return v == null ? Restrictions.isNull(property) : Restrictions.eq(property, v);
			}
			case NOT_EQUALS: {
				Object v = value(type, filter.getValue());
				return v == null ? Restrictions.isNotNull(property) : Restrictions.ne(property, v);
			}
			case LESSER_THAN:
			case LESSER_OR_EQUALS_THAN:
			case GREATER_THAN:
			case GREATER_OR_EQUALS_THAN: {
				Object v = value(type, filter.getValue());
				if (v == null)
					return null;
				return ft == FilterType.LESSER_THAN ? Restrictions.lt(property, v)
						: ft == FilterType.LESSER_OR_EQUALS_THAN ? Restrictions.le(property, v)
								: ft == FilterType.GREATER_THAN ? Restrictions.gt(property, v) : Restrictions.ge(property, v);
			}
			case LIKE: {
				String v = filter.getValue();
				if (v == null || v.trim().isEmpty())
					return null;
				if (type.getReturnedClass() == String.class)
					return v.contains("%") ? Restrictions.ilike(property, v) : Restrictions.ilike(property, v, MatchMode.ANYWHERE);
				return new LikeAsText(property, v.contains("%") ? v : "%" + v + "%");
			}
			case IN:
			case NOT_IN: {
				List<Object> values = new ArrayList<>();
				if (filter.getValue() != null)
					for (String part : filter.getValue().split(","))
						if (!part.trim().isEmpty())
							values.add(value(type, part.trim()));
				if (values.isEmpty())
					return ft == FilterType.IN ? Restrictions.sqlRestriction("1=0") : null;
				Criterion in = Restrictions.in(property, values);
				return ft == FilterType.IN ? in : Restrictions.not(in);
			}
			default:
				throw new IllegalArgumentException("Unsupported filter " + filter);
			}
		}

		private Object value(Type type, String value)
		{
			if (value == null)
				return null;
			if (type.isComponentType())
				return HibernateDataSet.toId(type, value);
			Class<?> javaType = type.getReturnedClass();
			if (javaType != String.class && value.trim().isEmpty())
				return null;
			return BeanPaths.convert(value, javaType);
		}
	}

	/** LIKE on a non-text column: lower(cast(col as varchar)) like pattern. */
	private static final class LikeAsText implements Criterion {
		private static final long serialVersionUID = 1L;
		private final String property;
		private final String pattern;

		LikeAsText(String property, String pattern)
		{
			this.property = property;
			this.pattern = pattern;
		}

		@Override
		public String toSqlString(Criteria criteria, CriteriaQuery criteriaQuery)
		{
			String[] columns = criteriaQuery.getColumnsUsingProjection(criteria, property);
			return "lower(cast(" + columns[0] + " as varchar(4000))) like ?";
		}

		@Override
		public TypedValue[] getTypedValues(Criteria criteria, CriteriaQuery criteriaQuery)
		{
			return new TypedValue[] {new TypedValue(StandardBasicTypes.STRING, pattern.toLowerCase(), EntityMode.POJO)};
		}
	}
}
