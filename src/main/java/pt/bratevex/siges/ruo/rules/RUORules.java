/*
 * Empty rule group RUO under NETPA, named as parent by the configuration rule group.
 */
package pt.bratevex.siges.ruo.rules;

import pt.bratevex.dif.rules.annotations.RuleGroup;
import pt.bratevex.dif.rules.objects.rules.AbstractRuleGroup;

@RuleGroup(
		name = "RUO",
		parentGroup = "NETPA"
)
public abstract class RUORules extends AbstractRuleGroup {}
