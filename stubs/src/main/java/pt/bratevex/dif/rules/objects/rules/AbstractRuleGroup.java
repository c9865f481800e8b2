// Stand-in for the DIF rule group base class: rule groups are abstract subclasses that the rules manager instantiates.
package pt.bratevex.dif.rules.objects.rules;

public abstract class AbstractRuleGroup {

	public AbstractRuleGroup() {
		super();
	}
}
