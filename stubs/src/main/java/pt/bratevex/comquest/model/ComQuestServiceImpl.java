// Stand-in for the survey system: its data service over a small Hibernate session factory on the SIGES database.
package pt.bratevex.comquest.model;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.AnnotationConfiguration;

import pt.bratevex.comquest.model.data.Account;
import pt.bratevex.comquest.model.data.Survey;
import pt.bratevex.comquest.model.data.SurveyInstance;
import pt.bratevex.dif.model.dataset.HibernateDataSet;
import pt.bratevex.dif.model.dataset.IDataSet;
import pt.bratevex.dif.startup.DIFSettings;

/**
 * The COMQUEST tables (created by siges-schema.sql) on the JDBC URL of the setting <code>siges.jdbc.url</code>.
 * Each thread has its own session; a setting change (tests) rebuilds the factory.
 */
public class ComQuestServiceImpl implements IComQuestService {

	private static SessionFactory sessionFactory;

	private static String sessionFactoryURL;

	private static final ThreadLocal<Session> SESSION = new ThreadLocal<Session>();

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
			configuration.setProperty("hibernate.connection.username", DIFSettings.get("siges.jdbc.user", "sa"));
			configuration.setProperty("hibernate.connection.password", DIFSettings.get("siges.jdbc.password", ""));
			configuration.setProperty("hibernate.connection.pool_size", "4");
			configuration.setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect");
			configuration.setProperty("hibernate.hbm2ddl.auto", "none");
			configuration.addAnnotatedClass(Account.class);
			configuration.addAnnotatedClass(Survey.class);
			configuration.addAnnotatedClass(SurveyInstance.class);
			sessionFactory = configuration.buildSessionFactory();
			sessionFactoryURL = url;
		}

		return sessionFactory;
	}

	/**
	 * This thread's session, cleared on each use so that rows written by others are read afresh.
	 */
	static Session getSession()
	{
		SessionFactory factory = getSessionFactory();
		Session session = SESSION.get();

		if (session == null || !session.isOpen() || session.getSessionFactory() != factory) {
			session = factory.openSession();
			SESSION.set(session);
		}
		else if (session.getTransaction() == null || !session.getTransaction().isActive())
			session.clear();

		return session;
	}

	public IDataSet<Survey> getSurveyDataSet()
	{
		return new HibernateDataSet<Survey>(Survey.class, ComQuestServiceImpl::getSession);
	}

	public IDataSet<SurveyInstance> getSurveyInstanceDataSet()
	{
		return new HibernateDataSet<SurveyInstance>(SurveyInstance.class, ComQuestServiceImpl::getSession);
	}
}
