/*
 * Registers the RAP application with the framework and, in its init stage, gets the SIGES instance
 * initializer from the IoC registry and asks it for a SIGES instance. It then calls the two RAP
 * rule groups and the RAP flow with that instance, and ends by opening a session on it.
 */
package pt.bratevex.siges.entities.rap;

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
import pt.bratevex.siges.rap.rules.ConfiguracaoRAPRules;
import pt.bratevex.siges.rap.rules.RAPFlow;
import pt.bratevex.siges.rap.rules.RAPRules;

@ApplicationDefinition(
		id = "rapnet",
		name = "Rap Net",
		provider = "bratevex"
		)
@Registrable
public class RAPnetApplication {

	@Init
	public void init() throws SIGESException, MissingContextException, RuleGroupException, FlowException {
		ISIGESInstanceInitializer sigesInstanceInitializer = DIFIoCRegistry.getRegistry().getImplementation(ISIGESInstanceInitializer.class);

		ISIGESInstance siges = sigesInstanceInitializer.getSIGESInstance(null);

		// The returned objects are not kept, so each getInstance call here matters only for what
		// it does when given this SIGES instance during init.
		RAPRules.getInstance(siges);
		ConfiguracaoRAPRules.getInstance(siges);
		RAPFlow.getInstance(siges);

		//force init hibernate mapping
		siges.getSession();
	}

}
