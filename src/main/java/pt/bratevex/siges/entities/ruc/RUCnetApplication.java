/*
 * Runs once at start-up for the RUC application and does nothing unless the "rucnet" application
 * is registered. It first moves the older true/false setting CriarRUCsPorCurso in the RUC/General
 * configuration to the newer CriarRUCsPor setting, but only when the newer key is still absent. It
 * then gets a SIGES instance and passes it to the report, configuration and flow rule singletons
 * before opening a session.
 */
package pt.bratevex.siges.entities.ruc;

import java.util.Properties;

import pt.bratevex.dif.dem.DEMRegistryImpl;
import pt.bratevex.dif.dem.annotations.Registrable;
import pt.bratevex.dif.dem.annotations.entities.ApplicationDefinition;
import pt.bratevex.dif.dem.annotations.siges.ISIGESInstanceInitializer;
import pt.bratevex.dif.dem.annotations.stage.Init;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.rules.exceptions.MissingContextException;
import pt.bratevex.dif.rules.exceptions.flow.FlowException;
import pt.bratevex.dif.rules.exceptions.rules.RuleGroupException;
import pt.bratevex.siges.SIGESException;
import pt.bratevex.siges.entities.ruc.rules.ConfiguracaoRucRules;
import pt.bratevex.siges.entities.ruc.rules.RUCFlow;
import pt.bratevex.siges.entities.ruc.rules.RelatorioRules;
import pt.bratevex.siges.model.ISIGESInstance;
import pt.bratevex.siges.model.rules.fuc.config.FUCConfiguration;
import pt.bratevex.utils.config.ConfigurationException;
import pt.bratevex.utils.config.IConfigurations;

@ApplicationDefinition(id = "rucnet", name = "RUC Net", provider = "bratevex")
@Registrable
public class RUCnetApplication {
	
	@Init
	public void init() throws SIGESException, MissingContextException, RuleGroupException, FlowException, ConfigurationException {
		
		boolean rucRegistered = DEMRegistryImpl.getRegistry().getApplication("rucnet").isRegistered();
		if (rucRegistered) {
			Properties confs = ((IConfigurations) DIFIoCRegistry.getRegistry().getImplementation(
					IConfigurations.class)).readConfiguration("RUC", "General");
			// The configuration is written back only here, so a configuration that already has
			// CriarRUCsPor, or lacks the old key, is left untouched.
			if (confs.containsKey("CriarRUCsPorCurso") && !confs.containsKey("CriarRUCsPor")) {
				// For example, "TRUE" maps to CURSO, while "yes" or an empty value maps to UC.
				if ("true".equalsIgnoreCase(confs.getProperty("CriarRUCsPorCurso"))) {
					confs.put("CriarRUCsPor", FUCConfiguration.TiposCriacaoFUC.CURSO);
				}
				else {
					confs.put("CriarRUCsPor", FUCConfiguration.TiposCriacaoFUC.UC);
				}
				((IConfigurations) DIFIoCRegistry.getRegistry().getImplementation(IConfigurations.class)).writeConfiguration("RUC", "General", confs);
			}
			
			// The instance is requested with a null argument.
			ISIGESInstance sigesInstance = ((ISIGESInstanceInitializer) DIFIoCRegistry.getRegistry().getImplementation( ISIGESInstanceInitializer.class )).getSIGESInstance( null );
			
			// The returned instances are not kept: each getInstance call here only receives this
			// SIGES instance.
			RelatorioRules.getInstance( sigesInstance );
			ConfiguracaoRucRules.getInstance( sigesInstance );
			RUCFlow.getInstance( sigesInstance );
			
			// The returned session is not used.
			sigesInstance.getSession();
			
		}
		
	}
	
}
