package pt.bratevex.siges.entities.mail;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import pt.bratevex.dif.utils.logging.DIFLogger;
import pt.bratevex.dif.utils.mail.MailAction;

/**
 * The pool of mails the alert executors queue. {@link #addAction(MailAction)} queues the mail and sends what is queued;
 * a mail that cannot be sent stays queued and is tried again on the next call.
 */
public class BulkMailPersistentPool {

	private static final BulkMailPersistentPool POOL = new BulkMailPersistentPool();

	private final LinkedList<MailAction> queue = new LinkedList<MailAction>();

	private BulkMailPersistentPool()
	{}

	public static BulkMailPersistentPool getPool()
	{
		return POOL;
	}

	/**
	 * Queues the mail and sends the queue.
	 */
	public synchronized void addAction(MailAction mail)
	{
		if (mail != null)
			queue.add(mail);

		send();
	}

	/**
	 * Sends the queued mails, in order.
	 *
	 * @return the number of mails sent
	 */
	public synchronized int send()
	{
		int sent = 0;
		List<MailAction> failed = new ArrayList<MailAction>();

		while (!queue.isEmpty()) {
			MailAction mail = queue.removeFirst();

			try {
				mail.send();
				sent++;
			} catch (Exception e) {
				DIFLogger.getLogger().error("Cannot send " + mail + ": " + e.getMessage());
				failed.add(mail);
			}
		}
		queue.addAll(failed);

		return sent;
	}

	/** @return the number of mails waiting to be sent */
	public synchronized int getPendingCount()
	{
		return queue.size();
	}
}
