package pt.bratevex.siges.users;

import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.controller.security.objects.IDIFUser;
import pt.bratevex.siges.users.preferences.NetpaUserPreferences;

/**
 * Builds the SIGES user of a request.
 */
public final class UsersUtil {

	private UsersUtil() {}

	/**
	 * The signed-in user as a DocenteUser (when a lecturer) or a FuncionarioUser; null when nobody is signed in.
	 */
	public static IFuncionarioUser newFuncionarioUser(IDIFContext context) {
		IDIFUser user = context == null || context.getSession() == null ? null : context.getSession().getUser();
		if (user == null)
			return null;
		if (NetpaUserPreferences.isDocente(user))
			return new DocenteUser(user);
		return new FuncionarioUser(user);
	}

	/**
	 * A user attribute as a Long (the identity manager may keep codes as Long, Number or String); null when absent
	 * or not a number.
	 */
	public static Long getLongAttribute(IDIFUser user, String key) {
		Object value = user == null ? null : user.getAttribute(key);
		if (value == null)
			return null;
		if (value instanceof Long)
			return (Long) value;
		if (value instanceof Number)
			return ((Number) value).longValue();
		String text = value.toString().trim();
		try {
			return text.isEmpty() ? null : Long.valueOf(text);
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
