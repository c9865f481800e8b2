/*
 * Empty abstract rule group whose annotation names it RUC and places it under the parent group
 * NETPA.
 */
package pt.bratevex.siges.entities.ruc.rules;

import pt.bratevex.dif.rules.annotations.RuleGroup;
import pt.bratevex.dif.rules.objects.rules.AbstractRuleGroup;

@RuleGroup(
        name = "RUC",
        parentGroup = "NETPA"
        )
public abstract class RUCRules extends AbstractRuleGroup {

}
