/*
 * Adds the RAIFlow class to the classes registry when the rules framework asks this registrator
 * for its flows.
 */
package pt.bratevex.siges.rai.ioc;

import pt.bratevex.dif.rules.registration.ClassesRegistry;
import pt.bratevex.dif.rules.registration.IFlowRegistrator;
import pt.bratevex.siges.rai.rules.RAIFlow;

public class RAIFlowRegistrator implements IFlowRegistrator{

	@Override
	public void registerFlow(ClassesRegistry classesRegistry) {
		classesRegistry.addClass(RAIFlow.class);
	}

}
