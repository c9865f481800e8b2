// Stand-in for the DIF rules manager: builds a new instance of an abstract rule group on each call, its context parameters set.
package pt.bratevex.dif.rules;

import java.util.Collection;
import java.util.Map;

import pt.bratevex.dif.rules.exceptions.MissingContextException;
import pt.bratevex.dif.rules.exceptions.rules.RuleGroupException;

/**
 * Rule groups are abstract classes annotated with @RuleGroup; the manager makes a generated subclass, sets its
 * {@literal @}ContextParameter fields and gives a new instance on each call.
 */
public interface IRulesManager {

	/** A group without context values (its context parameter fields stay null). */
	<T> T getRuleGroupInstance(Class<T> ruleGroupClass) throws MissingContextException, RuleGroupException;

	/** Context values by name: keys match the {@literal @}ContextParameter field names case-insensitively. */
	<T> T getRuleGroupInstance(Class<T> ruleGroupClass, Map<String, Object> contextParameters)
			throws MissingContextException, RuleGroupException;

	/** Context values by position: the declaration order of the {@literal @}ContextParameter fields. */
	<T> T getRuleGroupInstance(Class<T> ruleGroupClass, Object... contextParameters)
			throws MissingContextException, RuleGroupException;

	/** Registers rule group classes (the host passes the classes of the bound IRulesRegistrators). */
	void registerClasses(Collection<Class<?>> classes);
}
