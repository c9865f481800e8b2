/*
 * Declares the "rainet" application and prepares it at start-up. The init method gets a SIGES
 * instance from the initializer registered in the IoC registry. It then calls getInstance on
 * RAIRules, ConfiguracaoRAIRules and RAIFlow so they exist before the first request, and finally
 * requests the instance's session.
 */
package pt.bratevex.siges.entities.rai;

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
import pt.bratevex.siges.rai.rules.ConfiguracaoRAIRules;
import pt.bratevex.siges.rai.rules.RAIFlow;
import pt.bratevex.siges.rai.rules.RAIRules;

@ApplicationDefinition(id = "rainet", name = "Rai Net", provider = "bratevex")
@Registrable
public class RAInetApplication {

	@Init
	public void init() throws SIGESException, MissingContextException,
			RuleGroupException, FlowException {

		// The initializer is asked for an instance with a null argument.
		ISIGESInstance sigesInstance = DIFIoCRegistry.getRegistry()
				.getImplementation(ISIGESInstanceInitializer.class)
				.getSIGESInstance(null);

		// Pre-initialize the rule and flow instances
		RAIRules.getInstance(sigesInstance);
		ConfiguracaoRAIRules.getInstance(sigesInstance);
		RAIFlow.getInstance(sigesInstance);
		
		// The returned session is not used here; the call only makes the instance produce it once.
		sigesInstance.getSession();
	}

}
