/*
 * Declares the "rtcnet" application to the framework and, in its init-stage method, prepares it.
 * It gets the SIGES instance from the IoC registry's ISIGESInstanceInitializer implementation. It
 * hands that instance to the getInstance factories of the report rules, the RTC configuration
 * rules and the RTC flow, and then calls getSession on it.
 */
package pt.bratevex.siges.entities.rtc;

import pt.bratevex.dif.dem.annotations.Registrable;
import pt.bratevex.dif.dem.annotations.entities.ApplicationDefinition;
import pt.bratevex.dif.dem.annotations.siges.ISIGESInstanceInitializer;
import pt.bratevex.dif.dem.annotations.stage.Init;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.rules.exceptions.MissingContextException;
import pt.bratevex.dif.rules.exceptions.flow.FlowException;
import pt.bratevex.dif.rules.exceptions.rules.RuleGroupException;
import pt.bratevex.siges.SIGESException;
import pt.bratevex.siges.model.ISIGESInstance;
import pt.bratevex.siges.rtc.rules.ConfiguracaoRTCRules;
import pt.bratevex.siges.rtc.rules.RTCFlow;
import pt.bratevex.siges.rtc.rules.RelatorioTecnicoCientificoRules;

@ApplicationDefinition(id = "rtcnet", name = "RTC Net", provider="bratevex")
@Registrable
public class RTCnetApplication {

	@Init
	public void init() throws SIGESException, MissingContextException, RuleGroupException, FlowException {

		ISIGESInstance siges = ((ISIGESInstanceInitializer) DIFIoCRegistry.getRegistry().getImplementation(
				ISIGESInstanceInitializer.class)).getSIGESInstance(null);
		
		// The return values are discarded, so these calls run only for the effect of each
		// getInstance, in the order shown, and before the session call.
		RelatorioTecnicoCientificoRules.getInstance(siges);
		ConfiguracaoRTCRules.getInstance(siges);
		RTCFlow.getInstance(siges);
		siges.getSession();
	}
}
