package pt.bratevex.siges.fuc.ioc;

import pt.bratevex.dif.rules.registration.ClassesRegistry;
import pt.bratevex.dif.rules.registration.IRulesRegistrator;
import pt.bratevex.siges.model.rules.fuc.ConfiguracaoRules;
import pt.bratevex.siges.model.rules.fuc.FUCCMSRules;
import pt.bratevex.siges.model.rules.fuc.FichaRules;

/**
 * Registers the classes that have FUC rules.
 */
public class FUCRuleRegistrator implements IRulesRegistrator {

	/**
	 * Every class holding FUC rules must be added here; a class left out is not registered with the
	 * rules engine (and FUCFlow's condition rules could not be resolved).
	 */
	@Override
	public void registerRules(ClassesRegistry classesRegistry) {
		classesRegistry.addClass(FichaRules.class);
		classesRegistry.addClass(ConfiguracaoRules.class);
		classesRegistry.addClass(FUCCMSRules.class);
	}

}
