/*
 * Adds the RUCFlow class to the registry it is given; RUCAppModules binds this class as the
 * IFlowRegistrator with id "RUCFlows".
 */
package pt.bratevex.siges.ruc.ioc;

import pt.bratevex.dif.rules.registration.ClassesRegistry;
import pt.bratevex.dif.rules.registration.IFlowRegistrator;
import pt.bratevex.siges.entities.ruc.rules.RUCFlow;

/**
 * Registrator of the RUC Flow Classes
 *
 */
public class RUCFlowRegistrator implements IFlowRegistrator {
	@Override
	public void registerFlow(ClassesRegistry classesRegistry) {
		classesRegistry.addClass(RUCFlow.class);
	}
}
