// Stand-in for the framework's background server process bound to the user's session and polled by AJAX.
package pt.bratevex.dif.presentation.views.jsp.objects.ajax;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import pt.bratevex.dif.controller.interfaces.IDIFSession;
import pt.bratevex.dif.startup.DIFStandInHost;

/**
 * One worker per session and worker id, kept in the session attributes under the id. The first call starts the executor
 * in a thread; later calls with the same id get the running worker, so the same AJAX call both starts the process and
 * polls it. When the executor returns the process has ended (unless it ended itself); the session entry is removed by
 * {@link #getResultAndCleanupAfterFinish()} once it has ended, so the next call starts a new run.
 */
public class GenericServerProcessWorker implements Runnable {

	private static final String DEFAULT_LANGUAGE = "pt";

	private final IServerProcessExecutor executor;

	private final String language;

	private final Map<String, Object> params;

	private final ServerProcessResult result = new ServerProcessResult();

	private final IDIFSession session;

	private final String workerId;

	protected GenericServerProcessWorker(IServerProcessExecutor executor, IDIFSession session, String workerId,
			Map<String, Object> params, String language) {
		this.executor = executor;
		this.session = session;
		this.workerId = workerId;
		this.params = params == null ? new HashMap<String, Object>() : params;
		this.language = language;
	}

	/**
	 * The session's worker under workerId, or a new one started now.
	 *
	 * @param runInThread
	 *            true: the executor runs in a background thread; false: it runs before this call returns
	 */
	public static GenericServerProcessWorker getInstance(IServerProcessExecutor executor, IDIFSession session, String workerId,
			Map<String, Object> params, boolean runInThread) {
		GenericServerProcessWorker worker;

		synchronized (lockOf(session)) {
			Object existing = session.getAttribute(workerId);
			if (existing instanceof GenericServerProcessWorker)
				return (GenericServerProcessWorker) existing;

			Object language = params == null ? null : params.get("language");
			worker = new GenericServerProcessWorker(executor, session, workerId, params,
					language instanceof String ? (String) language : DEFAULT_LANGUAGE);
			worker.result.setHasStarted(true);
			worker.result.setCurrentActionDescription("");
			session.addAttribute(workerId, worker);
		}

		if (runInThread) {
			// Like a request thread, the worker thread closes its database sessions when it ends.
			Thread thread = new Thread(() -> {
				try {
					worker.run();
				} finally {
					DIFStandInHost.closeThreadSessions();
				}
			}, "ServerProcess-" + workerId + "-" + session.getSessionID());
			thread.setDaemon(true);
			thread.start();
		} else {
			worker.run();
		}
		return worker;
	}

	private static Object lockOf(IDIFSession session) {
		Map<String, Object> attributes = session.getAttributes();
		return attributes != null ? attributes : session;
	}

	public IServerProcessExecutor getExecutor() {
		return executor;
	}

	public ServerProcessResult getResult() {
		return result;
	}

	/** The current progress; once the process has ended the worker leaves the session. */
	public ServerProcessResult getResultAndCleanupAfterFinish() {
		if (result.getHasEnded()) {
			synchronized (lockOf(session)) {
				if (session.getAttribute(workerId) == this)
					session.getAttributes().remove(workerId);
			}
		}
		return result;
	}

	public String getWorkerId() {
		return workerId;
	}

	/** Reports progress: what is being done, and how far (current of total). */
	public void notify(String description, Integer current, Integer total) {
		result.setCurrentActionDescription(description);
		if (total != null)
			result.setTotalCount(total);
		if (current != null)
			result.setCurrentCount(current);
	}

	public void run() {
		try {
			executor.execute(this, params, language);
		} catch (Throwable t) {
			t.printStackTrace();
			setProcessFailed();
		} finally {
			if (!result.getHasEnded())
				setProcessEnded();
		}
	}

	public void setProcessEnded() {
		if (result.getFinishDate() == null)
			result.setFinishDate(new Date());
		result.setHasEnded(true);
	}

	public void setProcessFailed() {
		result.setHasFailed(true);
	}

	public void setTotal(int total) {
		result.setTotalCount(total);
	}

	@Override
	public String toString() {
		return "GenericServerProcessWorker[" + workerId + ", " + result + "]";
	}
}
