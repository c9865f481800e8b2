// Stand-in for the DIF dataset: reads (query, get) and writes (insert, update, delete) of one kind of bean.
package pt.bratevex.dif.model.dataset;

import org.hibernate.Session;

public interface IDataSet<T> {

	/** A new query over this dataset (runs on asList/singleValue/count). */
	Query<T> query();

	/** @param id the id as a String (composite ids as "a:b:c" in the id class's field order); null when not found */
	T get(String id) throws DataSetException;

	/** @param id the id in any form whose toString() is the String id (e.g. a Long); null when not found */
	T get(Object id) throws DataSetException;

	/** @return the persisted bean (with its generated id) */
	T insert(T bean) throws DataSetException;

	/** @return the persisted state of the bean */
	T update(T bean) throws DataSetException;

	void delete(String id) throws DataSetException;

	/** @return the number of beans in the dataset (a failure surfaces as an unchecked exception) */
	int size();

	/** @return the Hibernate session behind the dataset, or null for datasets without one */
	Session getSession();
}
