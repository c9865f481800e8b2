/*
 * Initialises the ruonet application. When the framework runs the @Init method, it gets the SIGES
 * instance from the IoC registry. It then builds the report, configuration and flow rule
 * singletons against that instance and opens its session.
 */
package pt.bratevex.siges.entities.ruo;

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
import pt.bratevex.siges.ruo.rules.ConfiguracaoRUORules;
import pt.bratevex.siges.ruo.rules.RUOFlow;
import pt.bratevex.siges.ruo.rules.RelatorioUnidadeOrganicaRules;

@ApplicationDefinition(id = "ruonet", name = "Ruo Net", provider="bratevex")
@Registrable
public class RUOnetApplication {

	@Init
	public void init() throws SIGESException, MissingContextException, RuleGroupException, FlowException {

		ISIGESInstance siges = DIFIoCRegistry.getRegistry().getImplementation(ISIGESInstanceInitializer.class).getSIGESInstance(null);
		// Return values are discarded. Each getInstance call is made for its side effect of
		// creating the rule object bound to this SIGES instance.
		RelatorioUnidadeOrganicaRules.getInstance(siges);
		ConfiguracaoRUORules.getInstance(siges);
		RUOFlow.getInstance(siges);

		siges.getSession();

	}

}
