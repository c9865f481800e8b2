/*
 * Adds the RAP flow class to the registry that the rules engine passes in.
 */
package pt.bratevex.siges.rap.ioc;

import pt.bratevex.dif.rules.registration.ClassesRegistry;
import pt.bratevex.dif.rules.registration.IFlowRegistrator;
import pt.bratevex.siges.rap.rules.RAPFlow;

public class RAPFlowRegistrator implements IFlowRegistrator {
	@Override
	public void registerFlow(ClassesRegistry classesRegistry) {
		classesRegistry.addClass(RAPFlow.class);
	}
}
