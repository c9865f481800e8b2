// Stand-in for the DIF background job that runs until its work reports it is done.
package pt.bratevex.dif.utils.jobs;

import pt.bratevex.dif.controller.interfaces.IDIFSession;
import pt.bratevex.dif.dem.managers.impl.model.DIFRepositoryFactory;
import pt.bratevex.dif.utils.logging.DIFLogger;

/**
 * A daemon thread: {@link #executeEachTime()} runs, and runs again after {@link #getRetryIntervalMillis()} while it
 * returns false. An exception ends the job (logged).
 */
public abstract class SingleRunJob extends Thread {

	private final IDIFSession session;
	private final boolean mustHaveEncryptedDataAccess;

	protected SingleRunJob(IDIFSession session, boolean mustHaveEncryptedDataAccess)
	{
		this.session = session;
		this.mustHaveEncryptedDataAccess = mustHaveEncryptedDataAccess;
		setName(getClass().getSimpleName());
		setDaemon(true);
	}

	/** @return true when the job is finished */
	protected abstract boolean executeEachTime() throws Exception;

	protected IDIFSession getSession()
	{
		return session;
	}

	protected boolean isMustHaveEncryptedDataAccess()
	{
		return mustHaveEncryptedDataAccess;
	}

	protected long getRetryIntervalMillis()
	{
		return 60000L;
	}

	@Override
	public void run()
	{
		try {
			while (!executeEachTime())
				Thread.sleep(getRetryIntervalMillis());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (Throwable e) {
			DIFLogger.getLogger().error("Job " + getName() + " failed", e);
		} finally {
			DIFRepositoryFactory.closeSession();
		}
	}
}
