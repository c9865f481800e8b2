package pt.bratevex.siges.model;

import org.hibernate.Session;

/**
 * A SIGES instance: the directory plus its Hibernate session (the current thread's, see {@link SIGESFactory}).
 */
public interface ISIGESInstance extends ISIGESDirectory {

	/** @return the current thread's session of this instance */
	Session getSession();
}
