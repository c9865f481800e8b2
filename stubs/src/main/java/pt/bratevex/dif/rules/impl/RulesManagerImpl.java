// Stand-in for the DIF rules manager implementation (delegates to the shared RulesEngine).
package pt.bratevex.dif.rules.impl;

import java.util.Collection;
import java.util.Map;

import pt.bratevex.dif.rules.IRulesManager;
import pt.bratevex.dif.rules.exceptions.MissingContextException;
import pt.bratevex.dif.rules.exceptions.rules.RuleGroupException;

public class RulesManagerImpl implements IRulesManager {

	private final RulesEngine engine = RulesEngine.getInstance();

	@Override
	public <T> T getRuleGroupInstance(Class<T> ruleGroupClass) throws MissingContextException, RuleGroupException {
		return engine.getInstance(ruleGroupClass, null, null, false);
	}

	@Override
	public <T> T getRuleGroupInstance(Class<T> ruleGroupClass, Map<String, Object> contextParameters)
			throws MissingContextException, RuleGroupException {
		return engine.getInstance(ruleGroupClass, contextParameters, null, false);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T getRuleGroupInstance(Class<T> ruleGroupClass, Object... contextParameters)
			throws MissingContextException, RuleGroupException {
		if (contextParameters != null && contextParameters.length == 1 && contextParameters[0] instanceof Map)
			return engine.getInstance(ruleGroupClass, (Map<String, Object>) contextParameters[0], null, false);
		return engine.getInstance(ruleGroupClass, null, contextParameters, false);
	}

	@Override
	public void registerClasses(Collection<Class<?>> classes) {
		engine.registerRuleGroups(classes);
	}
}
