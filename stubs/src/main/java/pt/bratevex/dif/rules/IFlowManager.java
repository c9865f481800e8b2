// Stand-in for the DIF flow manager: builds a new flow instance on each call, whose flow actions first check their condition rule.
package pt.bratevex.dif.rules;

import java.util.Collection;
import java.util.Map;

import pt.bratevex.dif.rules.exceptions.MissingContextException;
import pt.bratevex.dif.rules.exceptions.flow.FlowException;
import pt.bratevex.dif.rules.exceptions.rules.RuleGroupException;

/**
 * Flows are abstract classes annotated with @Flow. Every {@literal @}FlowAction method of the generated subclass
 * resolves and evaluates its conditionRule first; a refused condition gives FlowActionResult(FAILED) with a
 * FlowException "&lt;conditionRule&gt;: The condition rule was invalid [&lt;detail&gt;]".
 */
public interface IFlowManager {

	<T> T getFlowInstance(Class<T> flowClass) throws MissingContextException, RuleGroupException, FlowException;

	/** Context values by name: keys match the {@literal @}ContextParameter field names case-insensitively. */
	<T> T getFlowInstance(Class<T> flowClass, Map<String, Object> contextParameters)
			throws MissingContextException, RuleGroupException, FlowException;

	/** Context values by position: the declaration order of the {@literal @}ContextParameter fields. */
	<T> T getFlowInstance(Class<T> flowClass, Object... contextParameters)
			throws MissingContextException, RuleGroupException, FlowException;

	/** Registers flow classes (the host passes the classes of the bound IFlowRegistrators). */
	void registerClasses(Collection<Class<?>> classes);
}
