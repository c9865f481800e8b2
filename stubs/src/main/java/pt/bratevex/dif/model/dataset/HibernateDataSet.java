// Stand-in for the DIF entity dataset over Hibernate 3.6: Criteria queries, String ids, writes with flush.
package pt.bratevex.dif.model.dataset;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.metadata.ClassMetadata;
import org.hibernate.type.Type;

import pt.bratevex.dif.model.hibernate.HibernateUtil;
import pt.bratevex.dif.model.utils.BeanPaths;

/**
 * Dataset of one mapped entity class. Every operation asks the supplier for the session (the dataset keeps none).
 * <ul>
 * <li>get(String): the String is converted to the id type; an embedded/composite id is given as "a:b:c", one part per
 * declared field of the id class, in declaration order;</li>
 * <li>insert = save + flush, update = merge + flush, delete(id) = get + delete + flush; when the session has no active
 * transaction the write runs in its own transaction, committed at once; inside an active one it is only flushed;</li>
 * <li>query(): a Hibernate Criteria query (root alias this_ in SQL), see {@link HibernateQuery}.</li>
 * </ul>
 */
public class HibernateDataSet<T> implements IDataSet<T> {

	private final Class<T> entityClass;
	private final Supplier<Session> sessionSupplier;

	public HibernateDataSet(Class<T> entityClass, Supplier<Session> sessionSupplier)
	{
		this.entityClass = entityClass;
		this.sessionSupplier = sessionSupplier;
	}

	public Class<T> getEntityClass()
	{
		return entityClass;
	}

	@Override
	public Session getSession()
	{
		return sessionSupplier.get();
	}

	@Override
	public Query<T> query()
	{
		return new HibernateQuery<>(this);
	}

	ClassMetadata getMetadata(Session session) throws DataSetException
	{
		ClassMetadata md = session.getSessionFactory().getClassMetadata(entityClass);
		if (md == null)
			throw new DataSetException(entityClass.getName() + " is not a mapped entity");
		return md;
	}

	@Override
	@SuppressWarnings("unchecked")
	public T get(String id) throws DataSetException
	{
		if (id == null || id.trim().isEmpty())
			return null;
		Session session = getSession();
		try {
			return (T) session.get(entityClass, toId(getMetadata(session).getIdentifierType(), id));
		} catch (RuntimeException e) {
			throw failure("get " + entityClass.getSimpleName() + " " + id, e);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public T get(Object id) throws DataSetException
	{
		if (id == null)
			return null;
		if (id instanceof String)
			return get((String) id);
		Session session = getSession();
		Class<?> idClass = getMetadata(session).getIdentifierType().getReturnedClass();
		if (!BeanPaths.box(idClass).isInstance(id))
			return get(id.toString());
		try {
			return (T) session.get(entityClass, (Serializable) id);
		} catch (RuntimeException e) {
			throw failure("get " + entityClass.getSimpleName() + " " + id, e);
		}
	}

	/**
	 * Converts a String id to the identifier type: a simple id to its Java type; a composite id "a:b:c" to a new id
	 * object whose declared fields (in declaration order) get the parts.
	 */
	static Serializable toId(Type idType, String id)
	{
		Class<?> idClass = idType.getReturnedClass();
		if (!idType.isComponentType())
			return (Serializable) BeanPaths.convert(id.trim(), idClass);
		List<Field> fields = new ArrayList<>();
		for (Field f : idClass.getDeclaredFields())
			if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isTransient(f.getModifiers()))
				fields.add(f);
		String[] parts = id.split(":", -1);
		if (parts.length != fields.size())
			throw new IllegalArgumentException("Id \"" + id + "\" of " + idClass.getSimpleName() + " needs " + fields.size() + " parts separated by ':'");
		Object key = BeanPaths.newInstance(idClass);
		for (int i = 0; i < parts.length; i++)
			BeanPaths.set(key, fields.get(i).getName(), parts[i]);
		return (Serializable) key;
	}

	@Override
	public T insert(T bean) throws DataSetException
	{
		return write("insert " + entityClass.getSimpleName(), session -> {
			session.save(bean);
			return bean;
		});
	}

	@Override
	@SuppressWarnings("unchecked")
	public T update(T bean) throws DataSetException
	{
		return write("update " + entityClass.getSimpleName(), session -> (T) session.merge(bean));
	}

	@Override
	public void delete(String id) throws DataSetException
	{
		T bean = get(id);
		if (bean == null)
			return;
		write("delete " + entityClass.getSimpleName() + " " + id, session -> {
			session.delete(bean);
			return null;
		});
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

	private <R> R write(String what, Function<Session, R> operation) throws DataSetException
	{
		Session session = getSession();
		Transaction tx = session.getTransaction();
		boolean own = tx == null || !tx.isActive();
		try {
			if (own)
				tx = session.beginTransaction();
			R result = operation.apply(session);
			session.flush();
			if (own)
				tx.commit();
			return result;
		} catch (RuntimeException e) {
			if (own && tx != null) {
				try {
					if (tx.isActive())
						tx.rollback();
				} catch (RuntimeException ignored) {
					// keep the first failure
				}
			}
			throw failure(what, e);
		}
	}

	static DataSetException failure(String what, Throwable e)
	{
		return new DataSetException(what + ": " + HibernateUtil.getMessage(e, null).getMessage(), e);
	}

	@Override
	public String toString()
	{
		return "HibernateDataSet[" + entityClass.getName() + "]";
	}
}
