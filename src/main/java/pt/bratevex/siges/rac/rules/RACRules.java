/*
 * Declares the empty "RAC" rule group under "NETPA", which holds no rules of its own.
 */
package pt.bratevex.siges.rac.rules;

import pt.bratevex.dif.rules.annotations.RuleGroup;
import pt.bratevex.dif.rules.objects.rules.AbstractRuleGroup;

@RuleGroup(name = "RAC", parentGroup = "NETPA")
public abstract class RACRules
	extends AbstractRuleGroup
{
	

}
