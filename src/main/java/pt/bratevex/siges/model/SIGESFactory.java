package pt.bratevex.siges.model;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.hibernate.EmptyInterceptor;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.cfg.AnnotationConfiguration;

/**
 * Opens the SIGES database through Hibernate and gives each thread its own session.
 * <p>
 * The JDBC URL is the System property <code>siges.jdbc.url</code>, else the key of the same name in
 * <code>siges.properties</code> (classpath). The session factory is built on first use and rebuilt when the URL
 * changes. A thread's session stays open across transactions (entities read in it keep loading their lazy relations)
 * until {@link #closeSession()} is called; after a rollback it is cleared once.
 */
public class SIGESFactory {

	public static final String URL_KEY = "siges.jdbc.url";

	/** The mapped entity classes. */
	static final Class<?>[] ENTITY_CLASSES = {
			pt.bratevex.siges.model.data.cse.Cursos.class,
			pt.bratevex.siges.model.data.cse.Histalun.class,
			pt.bratevex.siges.model.data.cse.Planos.class,
			pt.bratevex.siges.model.data.cse.Ramos.class,
			pt.bratevex.siges.model.data.cse.TableDiscip.class,
			pt.bratevex.siges.model.data.cse.TableLectivo.class,
			pt.bratevex.siges.model.data.csp.Funcionarios.class,
			pt.bratevex.siges.model.data.csp.Individuo.class,
			pt.bratevex.siges.model.data.csp.RegDocente.class,
			pt.bratevex.siges.model.data.fuc.AreasFuc.class,
			pt.bratevex.siges.model.data.fuc.Configuracao.class,
			pt.bratevex.siges.model.data.fuc.Fuc.class,
			pt.bratevex.siges.model.data.fuc.RepublicarFuc.class,
			pt.bratevex.siges.model.data.fuc.TableAreasFuc.class,
			pt.bratevex.siges.model.data.rac.ConfiguracaoRelatorioCurso.class,
			pt.bratevex.siges.model.data.rac.NotificacaoRelatorioCurso.class,
			pt.bratevex.siges.model.data.rac.RelatorioCurso.class,
			pt.bratevex.siges.model.data.rai.ConfiguracaoRai.class,
			pt.bratevex.siges.model.data.rai.NotificacaoRai.class,
			pt.bratevex.siges.model.data.rai.RelatorioAvaInst.class,
			pt.bratevex.siges.model.data.rap.ConfiguracaoRap.class,
			pt.bratevex.siges.model.data.rap.NotificacaoRap.class,
			pt.bratevex.siges.model.data.rap.RelatorioAtividPedagogica.class,
			pt.bratevex.siges.model.data.rtc.ConfiguracaoRtc.class,
			pt.bratevex.siges.model.data.rtc.NotificacaoRtc.class,
			pt.bratevex.siges.model.data.rtc.RelatorioTecnicoCientifico.class,
			pt.bratevex.siges.model.data.ruc.ConfiguracaoRuc.class,
			pt.bratevex.siges.model.data.ruc.NotificacaoRuc.class,
			pt.bratevex.siges.model.data.ruc.Ruc.class,
			pt.bratevex.siges.model.data.ruc.SurveysConfiguracao.class,
			pt.bratevex.siges.model.data.ruo.ConfiguracaoRuo.class,
			pt.bratevex.siges.model.data.ruo.NotificacaoRuo.class,
			pt.bratevex.siges.model.data.ruo.RelatorioUnidadeOrganica.class,
			pt.bratevex.siges.model.data.siges.IdiomasDic.class,
			pt.bratevex.siges.model.data.siges.Sigesalerts.class,
			pt.bratevex.siges.model.data.siges.TableDepart.class,
			pt.bratevex.siges.model.data.siges.TableInstituic.class,
			pt.bratevex.siges.model.data.siges.TablePeriodolectivo.class,
			pt.bratevex.siges.model.data.siges.TablePeriodos.class,
			pt.bratevex.siges.model.data.web_csd.Accoes.class,
			pt.bratevex.siges.model.data.web_csd.AccoesPerfis.class,
			pt.bratevex.siges.model.data.web_csd.Perfis.class,
			pt.bratevex.siges.model.data.web_csd.TableFuncaoDoc.class,
			pt.bratevex.siges.model.data.web_csd.TableTipoRegencia.class,
	};

	private static Properties fileSettings;
	private static SessionFactory sessionFactory;
	private static String sessionFactoryUrl;
	private static final ThreadLocal<Session> SESSIONS = new ThreadLocal<Session>();
	private static final ThreadLocal<RollbackWatch> WATCHES = new ThreadLocal<RollbackWatch>();

	/** Notes that a transaction of its session ended without a commit. */
	private static final class RollbackWatch extends EmptyInterceptor {

		private static final long serialVersionUID = 1L;

		private volatile boolean rolledBack;

		@Override
		public void afterTransactionCompletion(Transaction tx)
		{
			if (!tx.wasCommitted())
				rolledBack = true;
		}
	}

	private SIGESFactory()
	{}

	/** @return the JDBC URL of the SIGES database (System property, else siges.properties) */
	public static String getJdbcUrl()
	{
		String url = System.getProperty(URL_KEY);
		if (url != null && !url.trim().isEmpty())
			return url.trim();
		url = fileSettings().getProperty(URL_KEY);
		if (url == null || url.trim().isEmpty())
			throw new IllegalStateException("No JDBC URL: set the System property or the siges.properties key " + URL_KEY);
		return url.trim();
	}

	/** @return siges.properties of the classpath (read once) */
	private static synchronized Properties fileSettings()
	{
		if (fileSettings == null) {
			Properties properties = new Properties();
			try (InputStream in = SIGESFactory.class.getClassLoader().getResourceAsStream("siges.properties")) {
				if (in != null)
					properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
			} catch (Exception e) {
				throw new IllegalStateException("Cannot read siges.properties: " + e.getMessage(), e);
			}
			fileSettings = properties;
		}
		return fileSettings;
	}

	/** @return the session factory for the current JDBC URL (built, or rebuilt after a URL change, on demand) */
	public static synchronized SessionFactory getSessionFactory()
	{
		String url = getJdbcUrl();
		if (sessionFactory == null || !url.equals(sessionFactoryUrl)) {
			if (sessionFactory != null) {
				try {
					sessionFactory.close();
				} catch (RuntimeException e) {
					// the old factory is dropped anyway
				}
			}
			sessionFactory = buildSessionFactory(url);
			sessionFactoryUrl = url;
		}
		return sessionFactory;
	}

	private static SessionFactory buildSessionFactory(String url)
	{
		AnnotationConfiguration cfg = new AnnotationConfiguration();
		cfg.setProperty("hibernate.connection.driver_class", "org.h2.Driver");
		cfg.setProperty("hibernate.connection.url", url);
		cfg.setProperty("hibernate.connection.username", "sa");
		cfg.setProperty("hibernate.connection.password", "");
		cfg.setProperty("hibernate.connection.pool_size", "20");
		// the Oracle server's stand-in: H2 connections that rewrite the Oracle SQL H2 cannot run and run PL/SQL blocks
		cfg.setProperty("hibernate.connection.provider_class", "pt.bratevex.dif.database.OracleConnectionProvider");
		// H2 runs in Oracle mode: Oracle paging (ROWNUM) and sequences (NEXTVAL FROM DUAL)
		cfg.setProperty("hibernate.dialect", "org.hibernate.dialect.Oracle10gDialect");
		cfg.setProperty("hibernate.hbm2ddl.auto", "none");
		cfg.setProperty("hibernate.show_sql", "false");
		cfg.setProperty("hibernate.cache.use_second_level_cache", "false");
		cfg.setProperty("hibernate.cache.use_query_cache", "false");
		cfg.setProperty("hibernate.jdbc.batch_size", "0");
		for (Class<?> entityClass : ENTITY_CLASSES)
			cfg.addAnnotatedClass(entityClass);
		return cfg.buildSessionFactory();
	}

	/** @return the current thread's session of the default SIGES instance */
	public static Session getSession()
	{
		return getSession((String) null);
	}

	/**
	 * @param instanceName the SIGES instance (null or any name: there is one database)
	 * @return the current thread's session, opened on first use; it stays open until {@link #closeSession()}
	 */
	public static Session getSession(String instanceName)
	{
		SessionFactory factory = getSessionFactory();
		Session session = SESSIONS.get();
		if (session == null || !session.isOpen() || session.getSessionFactory() != factory) {
			RollbackWatch watch = new RollbackWatch();
			session = factory.openSession(watch);
			SESSIONS.set(session);
			WATCHES.set(watch);
		} else {
			// After a rollback the session's entities no longer match the database: start afresh
			RollbackWatch watch = WATCHES.get();
			if (watch != null && watch.rolledBack && !session.getTransaction().isActive()) {
				watch.rolledBack = false;
				session.clear();
			}
		}
		return session;
	}

	/** Same as {@link #openTransaction(String)} for the default instance. */
	public static boolean openTransaction()
	{
		return openTransaction((String) null);
	}

	/**
	 * Begins a transaction on the current thread's session unless one is active.
	 * 
	 * @param instanceName the SIGES instance (see {@link #getSession(String)})
	 * @return true when a transaction was already active (the caller then leaves commit and rollback to its owner)
	 */
	public static boolean openTransaction(String instanceName)
	{
		Session session = getSession(instanceName);
		Transaction tx = session.getTransaction();
		if (tx != null && tx.isActive())
			return true;
		session.beginTransaction();
		return false;
	}

	/** Closes the current thread's session (rolling back a transaction left open); the next getSession opens a new one. */
	public static void closeSession()
	{
		Session session = SESSIONS.get();
		SESSIONS.remove();
		WATCHES.remove();
		if (session == null || !session.isOpen())
			return;
		try {
			Transaction tx = session.getTransaction();
			if (tx != null && tx.isActive())
				tx.rollback();
		} catch (RuntimeException e) {
			// closing anyway
		}
		session.close();
	}
}
