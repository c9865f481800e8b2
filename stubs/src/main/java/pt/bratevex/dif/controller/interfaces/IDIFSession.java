// Stand-in for the DIF web framework: the user's session.
package pt.bratevex.dif.controller.interfaces;

import java.util.Map;

import pt.bratevex.dif.controller.security.objects.IDIFUser;

public interface IDIFSession {

	String getSessionID();

	Object getAttribute(String key);

	void addAttribute(String key, Object value);

	/** The live attribute map. */
	Map<String, Object> getAttributes();

	/** The signed-in user, or null. */
	IDIFUser getUser();

	boolean isLogged();
}
