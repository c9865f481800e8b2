// Stand-in for the DIF web framework: users and groups.
package pt.bratevex.dif.controller.security.managers;

import pt.bratevex.dif.controller.security.objects.IDIFGroup;

public interface IIdentityManager {

	/** The group of that id, or null when unknown. */
	IDIFGroup getGroup(String groupId);
}
