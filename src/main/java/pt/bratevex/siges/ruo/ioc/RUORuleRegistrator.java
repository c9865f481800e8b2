/*
 * When the framework calls registerRules, adds the three RUO rule classes to the shared class
 * registry. RUOAppModules binds this class as the "RUORules" registrator.
 */
package pt.bratevex.siges.ruo.ioc;

import pt.bratevex.dif.rules.registration.ClassesRegistry;
import pt.bratevex.dif.rules.registration.IRulesRegistrator;
import pt.bratevex.siges.ruo.rules.ConfiguracaoRUORules;
import pt.bratevex.siges.ruo.rules.RUORules;
import pt.bratevex.siges.ruo.rules.RelatorioUnidadeOrganicaRules;

public class RUORuleRegistrator implements IRulesRegistrator {

	public void registerRules(ClassesRegistry classesRegistry) {
		classesRegistry.addClass(RUORules.class);
		classesRegistry.addClass(RelatorioUnidadeOrganicaRules.class);
		classesRegistry.addClass(ConfiguracaoRUORules.class);
	}

}
