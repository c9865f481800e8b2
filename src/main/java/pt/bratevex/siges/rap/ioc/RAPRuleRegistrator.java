/*
 * Registers the two RAP rule groups, RAPRules and ConfiguracaoRAPRules, with the rules framework's
 * class registry so they can be instantiated as rule groups.
 */
package pt.bratevex.siges.rap.ioc;

import pt.bratevex.dif.rules.registration.ClassesRegistry;
import pt.bratevex.dif.rules.registration.IRulesRegistrator;
import pt.bratevex.siges.rap.rules.ConfiguracaoRAPRules;
import pt.bratevex.siges.rap.rules.RAPRules;

public class RAPRuleRegistrator implements IRulesRegistrator {

	@Override
	public void registerRules(ClassesRegistry classesRegistry) {
		classesRegistry.addClass(RAPRules.class);
		classesRegistry.addClass(ConfiguracaoRAPRules.class);
	}

}
