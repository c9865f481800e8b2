/*
 * Hands the rules framework both RAI rule groups, RAIRules and ConfiguracaoRAIRules, by adding
 * their classes to the registry it passes in.
 */
package pt.bratevex.siges.rai.ioc;

import pt.bratevex.dif.rules.registration.ClassesRegistry;
import pt.bratevex.dif.rules.registration.IRulesRegistrator;
import pt.bratevex.siges.rai.rules.ConfiguracaoRAIRules;
import pt.bratevex.siges.rai.rules.RAIRules;

public class RAIRuleRegistrator implements IRulesRegistrator{

	@Override
	public void registerRules(ClassesRegistry classesRegistry) {
		
		classesRegistry.addClass(RAIRules.class);
		classesRegistry.addClass(ConfiguracaoRAIRules.class);
	}

}
