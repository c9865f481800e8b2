// Stand-in for the DIF rules class registry that registrators fill with rule group / flow classes.
package pt.bratevex.dif.rules.registration;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class ClassesRegistry {

	private final Set<Class<?>> classes = new LinkedHashSet<Class<?>>();

	public void addClass(Class<?> cls) {
		if (cls != null)
			classes.add(cls);
	}

	/** The classes added so far, in order (the host passes them to IRulesManager/IFlowManager.registerClasses). */
	public Set<Class<?>> getClasses() {
		return Collections.unmodifiableSet(classes);
	}
}
