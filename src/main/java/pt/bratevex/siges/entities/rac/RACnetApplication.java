package pt.bratevex.siges.entities.rac;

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
import pt.bratevex.siges.rac.rules.ConfiguracaoRACRules;
import pt.bratevex.siges.rac.rules.RACFlow;
import pt.bratevex.siges.rac.rules.RelatorioCursoRules;

@ApplicationDefinition(id = "racnet", name = "Rac Net", provider = "bratevex")
@Registrable
public class RACnetApplication {

	/**
	 * Runs once when the racnet application starts. The SIGES instance comes from the initializer
	 * registered in the IoC registry, called with a null argument.
	 */
	@Init
	public void init() throws SIGESException, MissingContextException, RuleGroupException, FlowException {

		ISIGESInstance sigesInstance = DIFIoCRegistry.getRegistry()
				.getImplementation(ISIGESInstanceInitializer.class)
				.getSIGESInstance(null);

		// Pre-initialize the rule and flow instances
		RelatorioCursoRules.getInstance(sigesInstance);
		ConfiguracaoRACRules.getInstance(sigesInstance);
		RACFlow.getInstance(sigesInstance);

		// The returned session is not used. The call only opens the Hibernate mapping early.
		sigesInstance.getSession();
	}

}
