/*
 * Implements the rules registrator bound in RACAppModules under the id RACRules, adding the three
 * RAC rule classes, one after another, to the classes registry passed to registerRules.
 */
package pt.bratevex.siges.rac.ioc;

import pt.bratevex.dif.rules.registration.ClassesRegistry;
import pt.bratevex.dif.rules.registration.IRulesRegistrator;
import pt.bratevex.siges.rac.rules.ConfiguracaoRACRules;
import pt.bratevex.siges.rac.rules.RACRules;
import pt.bratevex.siges.rac.rules.RelatorioCursoRules;

/**
 * Registo de regras
 *
 */
public class RACRuleRegistrator implements IRulesRegistrator {

	@Override
	public void registerRules( ClassesRegistry classesRegistry) {
		classesRegistry.addClass( RACRules.class);
		classesRegistry.addClass( RelatorioCursoRules.class);
		classesRegistry.addClass( ConfiguracaoRACRules.class);
	}
}
