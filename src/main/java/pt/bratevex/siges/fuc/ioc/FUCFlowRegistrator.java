package pt.bratevex.siges.fuc.ioc;

import pt.bratevex.dif.rules.registration.ClassesRegistry;
import pt.bratevex.dif.rules.registration.IFlowRegistrator;
import pt.bratevex.siges.model.rules.fuc.FUCFlow;

/**
 * Registers FUCFlow as the one flow class of the FUC application.
 */
public class FUCFlowRegistrator implements IFlowRegistrator {

	@Override
	public void registerFlow(ClassesRegistry classesRegistry) {
		classesRegistry.addClass(FUCFlow.class);
	}

}
