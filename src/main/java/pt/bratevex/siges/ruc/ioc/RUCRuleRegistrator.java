/*
 * Adds the three RUC rule classes to the registry it is given, for the rules engine; RUCAppModules
 * binds this class as the IRulesRegistrator with id "RUCRules".
 */
package pt.bratevex.siges.ruc.ioc;

import pt.bratevex.dif.rules.registration.ClassesRegistry;
import pt.bratevex.dif.rules.registration.IRulesRegistrator;
import pt.bratevex.siges.entities.ruc.rules.ConfiguracaoRucRules;
import pt.bratevex.siges.entities.ruc.rules.RUCRules;
import pt.bratevex.siges.entities.ruc.rules.RelatorioRules;

/**
 * Registrator of the RUC Ruler Engine Static Classes
 * 
 */
public class RUCRuleRegistrator implements IRulesRegistrator {
	@Override
	public void registerRules(ClassesRegistry classesRegistry) {
		classesRegistry.addClass(RUCRules.class);
		classesRegistry.addClass(RelatorioRules.class);
		classesRegistry.addClass(ConfiguracaoRucRules.class);
	}
}
