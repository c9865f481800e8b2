/*
 * Puts RUOFlow into the flow class registry; RUOAppModules binds this class as "RUOFlows".
 */
package pt.bratevex.siges.ruo.ioc;

import pt.bratevex.dif.rules.registration.ClassesRegistry;
import pt.bratevex.dif.rules.registration.IFlowRegistrator;
import pt.bratevex.siges.ruo.rules.RUOFlow;

public class RUOFlowRegistrator implements IFlowRegistrator {

	public void registerFlow(ClassesRegistry classesRegistry) {
		classesRegistry.addClass(RUOFlow.class);
	}
}
