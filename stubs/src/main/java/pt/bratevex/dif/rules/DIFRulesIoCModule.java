// Stand-in for the DIF rules IoC module: binds the rules and flow managers as singletons.
package pt.bratevex.dif.rules;

import pt.bratevex.dif.rules.impl.FlowManagerImpl;
import pt.bratevex.dif.rules.impl.RulesManagerImpl;
import pt.bratevex.utils.ioc.modules.IIoCModule;
import pt.bratevex.utils.ioc.modules.IoCBinder;

public class DIFRulesIoCModule implements IIoCModule {

	@Override
	public void configure(IoCBinder binder) {
		binder.bind(IRulesManager.class, RulesManagerImpl.class).withId("RulesManagerImpl").asSingleton();
		binder.bind(IFlowManager.class, FlowManagerImpl.class).withId("FlowManagerImpl").asSingleton();
	}
}
