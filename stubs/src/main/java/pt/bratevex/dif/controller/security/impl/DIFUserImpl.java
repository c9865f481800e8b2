// Stand-in for the DIF web framework: a user read from the users file.
package pt.bratevex.dif.controller.security.impl;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import pt.bratevex.dif.controller.security.objects.IDIFUser;

public class DIFUserImpl implements IDIFUser {

	private final String id;

	private final String name;

	private final Set<String> groups = new LinkedHashSet<>();

	private final Map<String, Object> attributes = new LinkedHashMap<>();

	public DIFUserImpl(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getID() {
		return id;
	}

	public String getName() {
		return name;
	}

	public Object getAttribute(String key) {
		return attributes.get(key);
	}

	public boolean isInGroup(String groupId) {
		return groupId != null && groups.contains(groupId);
	}

	public Set<String> getGroups() {
		return groups;
	}

	public Map<String, Object> getAttributes() {
		return attributes;
	}

	@Override
	public String toString() {
		return id;
	}
}
