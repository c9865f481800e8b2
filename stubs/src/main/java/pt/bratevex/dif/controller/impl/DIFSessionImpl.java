// Stand-in for the DIF web framework: an HTTP session of the stand-in host.
package pt.bratevex.dif.controller.impl;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import pt.bratevex.dif.controller.interfaces.IDIFSession;
import pt.bratevex.dif.controller.security.objects.IDIFUser;

/**
 * Session attributes (live, null values allowed) and the signed-in user.
 */
public class DIFSessionImpl implements IDIFSession {

	private final String sessionID = UUID.randomUUID().toString();

	private final Map<String, Object> attributes = Collections.synchronizedMap(new HashMap<>());

	private volatile IDIFUser user;

	public String getSessionID() {
		return sessionID;
	}

	public Object getAttribute(String key) {
		return attributes.get(key);
	}

	public void addAttribute(String key, Object value) {
		attributes.put(key, value);
	}

	public Map<String, Object> getAttributes() {
		return attributes;
	}

	public IDIFUser getUser() {
		return user;
	}

	public void setUser(IDIFUser user) {
		this.user = user;
	}

	public boolean isLogged() {
		return user != null;
	}
}
