package pt.bratevex.siges.model.rules.fuc;

import pt.bratevex.dif.rules.annotations.ContextParameter;
import pt.bratevex.dif.rules.annotations.RuleGroup;
import pt.bratevex.dif.rules.objects.rules.AbstractRuleGroup;

/**
 * Rule group for the content (CMS) of the FUC areas. The applications only obtain it (with the
 * group "docentes" as its one positional context value, or with none); it has no rules of its own.
 */
@RuleGroup(name = "cms", parentGroup = "NETPA.FUC")
public abstract class FUCCMSRules extends AbstractRuleGroup {

	/**
	 * The user group the rules are used for ("docentes"); null when obtained without context.
	 */
	@ContextParameter
	String group;

}
