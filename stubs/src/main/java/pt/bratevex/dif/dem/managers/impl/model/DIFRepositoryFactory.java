// Stand-in for the DIF's own Hibernate repository (report templates, instances, documents): thread-bound sessions on the SIGES database.
package pt.bratevex.dif.dem.managers.impl.model;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.AnnotationConfiguration;

import pt.bratevex.dif.content.model.data.ContentItem;
import pt.bratevex.dif.dem.managers.impl.model.data.ReportInstance;
import pt.bratevex.dif.dem.managers.impl.model.data.ReportInstanceArea;
import pt.bratevex.dif.dem.managers.impl.model.data.ReportInstanceDocument;
import pt.bratevex.dif.dem.managers.impl.model.data.ReportTemplate;
import pt.bratevex.dif.dem.managers.impl.model.data.ReportTemplateArea;
import pt.bratevex.dif.dem.managers.impl.model.data.ReportTemplateAreaSql;
import pt.bratevex.dif.startup.DIFSettings;
import pt.bratevex.dif.utils.extensions.document.DocumentRepositoryEntry;

/**
 * Session factory of the DIF tables (schema DIF, created by siges-schema.sql: reports, documents, content items) on the JDBC URL of the setting
 * <code>siges.jdbc.url</code>. Each thread has its own session; a setting change (tests) rebuilds the factory.
 */
public final class DIFRepositoryFactory {

	/** The mapped classes. */
	private static final Class<?>[] ENTITIES = { ReportTemplate.class, ReportTemplateArea.class, ReportTemplateAreaSql.class,
			ReportInstance.class, ReportInstanceArea.class, ReportInstanceDocument.class, DocumentRepositoryEntry.class,
			ContentItem.class };

	private static SessionFactory sessionFactory;
	private static String sessionFactoryURL;
	private static final ThreadLocal<Session> SESSION = new ThreadLocal<Session>();

	private DIFRepositoryFactory()
	{}

	private static synchronized SessionFactory getSessionFactory()
	{
		String url = DIFSettings.get("siges.jdbc.url");

		if (sessionFactory != null && url != null && !url.equals(sessionFactoryURL)) {
			sessionFactory.close();
			sessionFactory = null;
		}

		if (sessionFactory == null) {
			AnnotationConfiguration configuration = new AnnotationConfiguration();
			configuration.setProperty("hibernate.connection.driver_class", "org.h2.Driver");
			configuration.setProperty("hibernate.connection.url", url);
			configuration.setProperty("hibernate.connection.username", nvl(DIFSettings.get("siges.jdbc.user"), "sa"));
			configuration.setProperty("hibernate.connection.password", nvl(DIFSettings.get("siges.jdbc.password"), ""));
			configuration.setProperty("hibernate.connection.pool_size", "10");
			// the report areas' given SQL runs here too: through the Oracle server's stand-in
			configuration.setProperty("hibernate.connection.provider_class", "pt.bratevex.dif.database.OracleConnectionProvider");
			configuration.setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect");
			configuration.setProperty("hibernate.hbm2ddl.auto", "none");
			configuration.setProperty("hibernate.show_sql", "false");
			configuration.setProperty("hibernate.jdbc.batch_size", "0");

			for (Class<?> entity: ENTITIES)
				configuration.addAnnotatedClass(entity);

			sessionFactory = configuration.buildSessionFactory();
			sessionFactoryURL = url;
		}

		return sessionFactory;
	}

	private static String nvl(String value, String defaultValue)
	{
		return value == null ? defaultValue : value;
	}

	/** @return the mapped entity classes */
	public static List<Class<?>> getEntityClasses()
	{
		List<Class<?>> result = new ArrayList<Class<?>>();

		for (Class<?> entity: ENTITIES)
			result.add(entity);

		return result;
	}

	/**
	 * @return this thread's session (opened on first use)
	 */
	public static Session getSession()
	{
		SessionFactory factory = getSessionFactory();
		Session session = SESSION.get();

		if (session == null || !session.isOpen() || session.getSessionFactory() != factory) {
			session = factory.openSession();
			SESSION.set(session);
		}

		return session;
	}

	/**
	 * Begins a transaction on this thread's session unless one is active.
	 *
	 * @return true when a transaction was already active (then the caller must not commit it)
	 */
	public static boolean openTransaction()
	{
		Session session = getSession();
		boolean wasActive = session.getTransaction() != null && session.getTransaction().isActive();

		if (!wasActive)
			session.beginTransaction();

		return wasActive;
	}

	/**
	 * Closes this thread's session (rolling back a transaction left open). The host calls it when a request ends.
	 */
	public static void closeSession()
	{
		Session session = SESSION.get();
		SESSION.remove();

		if (session != null && session.isOpen()) {
			try {
				if (session.getTransaction() != null && session.getTransaction().isActive())
					session.getTransaction().rollback();
			} finally {
				session.close();
			}
		}
	}
}
