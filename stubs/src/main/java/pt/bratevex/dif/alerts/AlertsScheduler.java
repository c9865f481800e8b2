// Stand-in for the scheduler's part of the database alerts: runs each pending Sigesalerts row through the bound INetpaAlertaExecutors.
package pt.bratevex.dif.alerts;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

import pt.bratevex.dif.dem.annotations.siges.ISIGESInstanceInitializer;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.utils.logging.DIFLogger;
import pt.bratevex.siges.alertas.INetpaAlertaExecutor;
import pt.bratevex.siges.model.ISIGESInstance;
import pt.bratevex.siges.model.data.siges.Sigesalerts;

/**
 * A pending alert is a Sigesalerts row whose <code>processado</code> is not "S". {@link #runPending()} hands each one (oldest
 * first) to every executor bound to {@link INetpaAlertaExecutor} (each executor picks its own alert ids), with the SIGES
 * instance as the directory, then marks it processed ("S" and the processing date), each row in its own transaction.
 * An executor's failure is logged and does not stop the others; the row is marked processed all the same.
 */
public final class AlertsScheduler {

	/** Value of <code>processado</code> of a processed alert. */
	public static final String PROCESSED = "S";

	private AlertsScheduler()
	{}

	/**
	 * @return the number of alert rows processed
	 */
	public static synchronized int runPending() throws Exception
	{
		Map<String, INetpaAlertaExecutor> executors = DIFIoCRegistry.getRegistry().getImplementations(INetpaAlertaExecutor.class);
		ISIGESInstance siges = DIFIoCRegistry.getRegistry().getImplementation(ISIGESInstanceInitializer.class).getSIGESInstance(null);
		Session session = siges.getSession();

		List<Sigesalerts> pending = readPending(session);
		int processed = 0;

		for (Sigesalerts alert: pending) {
			boolean wasActive = session.getTransaction() != null && session.getTransaction().isActive();
			if (!wasActive)
				session.beginTransaction();

			try {
				for (Map.Entry<String, INetpaAlertaExecutor> executor: executors.entrySet()) {
					try {
						executor.getValue().execute(siges, alert);
					} catch (Exception e) {
						DIFLogger.getLogger().error("Alert executor " + executor.getKey() + " failed on alert " + alert.getId() + " [" + alert.getAlertid() + "] ("
								+ alert.getTablename() + " " + alert.getTablerowid() + ")", e);
					}
				}

				// Executors may have ended the transaction: mark the row in one of its own then
				session = siges.getSession();
				if (session.getTransaction() == null || !session.getTransaction().isActive())
					session.beginTransaction();

				Sigesalerts current = (Sigesalerts) session.merge(alert);
				current.setProcessado(PROCESSED);
				current.setDateProcessamento(new Date());
				session.flush();

				if (!wasActive)
					session.getTransaction().commit();

				processed++;
			} catch (Exception e) {
				if (!wasActive && session.getTransaction() != null && session.getTransaction().isActive())
					session.getTransaction().rollback();

				throw e;
			}
		}

		return processed;
	}

	@SuppressWarnings("unchecked")
	private static List<Sigesalerts> readPending(Session session)
	{
		boolean wasActive = session.getTransaction() != null && session.getTransaction().isActive();
		if (!wasActive)
			session.beginTransaction();

		try {
			List<Sigesalerts> pending = new ArrayList<Sigesalerts>(session.createCriteria(Sigesalerts.class)
					.add(Restrictions.or(Restrictions.isNull("processado"), Restrictions.ne("processado", PROCESSED)))
					.addOrder(Order.asc("dateCriacao")).addOrder(Order.asc("id")).list());

			if (!wasActive)
				session.getTransaction().commit();

			return pending;
		} catch (RuntimeException e) {
			if (!wasActive && session.getTransaction().isActive())
				session.getTransaction().rollback();

			throw e;
		}
	}
}
