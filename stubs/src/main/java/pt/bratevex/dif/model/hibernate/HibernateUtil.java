// Stand-in for the DIF Hibernate helper: a user-readable message of a (database) exception.
package pt.bratevex.dif.model.hibernate;

import java.sql.SQLException;

public class HibernateUtil {

	/**
	 * @return the most specific cause of <code>e</code> (the deepest cause with a message, following SQLException's
	 *         next exceptions); its getMessage() is the message to show. Never null.
	 */
	public static Throwable getMessage(Throwable e, String language)
	{
		if (e == null)
			return new Exception("");
		Throwable best = e;
		Throwable current = e;
		int guard = 0;
		while (current != null && guard++ < 50) {
			if (current.getMessage() != null && !current.getMessage().isEmpty())
				best = current;
			Throwable next = current.getCause();
			if (next == null && current instanceof SQLException)
				next = ((SQLException) current).getNextException();
			if (next == current)
				break;
			current = next;
		}
		if (best.getMessage() == null)
			return new Exception(best.getClass().getSimpleName());
		return best;
	}
}
