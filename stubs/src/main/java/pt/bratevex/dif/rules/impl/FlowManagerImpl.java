// Stand-in for the DIF flow manager implementation (delegates to the shared RulesEngine).
package pt.bratevex.dif.rules.impl;

import java.util.Collection;
import java.util.Map;

import pt.bratevex.dif.rules.IFlowManager;
import pt.bratevex.dif.rules.exceptions.MissingContextException;
import pt.bratevex.dif.rules.exceptions.flow.FlowException;
import pt.bratevex.dif.rules.exceptions.rules.RuleGroupException;

public class FlowManagerImpl implements IFlowManager {

	private final RulesEngine engine = RulesEngine.getInstance();

	@Override
	public <T> T getFlowInstance(Class<T> flowClass) throws MissingContextException, RuleGroupException, FlowException {
		return engine.getInstance(flowClass, null, null, true);
	}

	@Override
	public <T> T getFlowInstance(Class<T> flowClass, Map<String, Object> contextParameters)
			throws MissingContextException, RuleGroupException, FlowException {
		return engine.getInstance(flowClass, contextParameters, null, true);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T getFlowInstance(Class<T> flowClass, Object... contextParameters)
			throws MissingContextException, RuleGroupException, FlowException {
		if (contextParameters != null && contextParameters.length == 1 && contextParameters[0] instanceof Map)
			return engine.getInstance(flowClass, (Map<String, Object>) contextParameters[0], null, true);
		return engine.getInstance(flowClass, null, contextParameters, true);
	}

	@Override
	public void registerClasses(Collection<Class<?>> classes) {
		engine.registerFlows(classes);
	}
}
