/*
 * Implements the flow registrator bound in RACAppModules by adding the single RAC flow class to
 * the given classes registry.
 */
package pt.bratevex.siges.rac.ioc;

import pt.bratevex.dif.rules.registration.ClassesRegistry;
import pt.bratevex.dif.rules.registration.IFlowRegistrator;
import pt.bratevex.siges.rac.rules.RACFlow;

/**
 * Registo de Flow
 *
 */
public class RACFlowRegistrator implements IFlowRegistrator {

	@Override
	public void registerFlow( ClassesRegistry classesRegistry) {
		classesRegistry.addClass( RACFlow.class);
	}
}
