/*
 * Adds three RTC rule classes to the ClassesRegistry given to registerRules; a rule class left out
 * of this list is not registered by this registrator.
 */
package pt.bratevex.siges.rtc.ioc;

import pt.bratevex.dif.rules.registration.ClassesRegistry;
import pt.bratevex.dif.rules.registration.IRulesRegistrator;
import pt.bratevex.siges.rtc.rules.ConfiguracaoRTCRules;
import pt.bratevex.siges.rtc.rules.RTCRules;
import pt.bratevex.siges.rtc.rules.RelatorioTecnicoCientificoRules;

/**
 * Register the classes that have rules
 */
public class RTCRuleRegistrator implements IRulesRegistrator {

	@Override
	public void registerRules(ClassesRegistry classesRegistry) {
		classesRegistry.addClass(RTCRules.class);
		classesRegistry.addClass(RelatorioTecnicoCientificoRules.class);
		classesRegistry.addClass(ConfiguracaoRTCRules.class);
	}

}
