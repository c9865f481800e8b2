/*
 * Runs start-up work for the fuc application once the framework has registered it. The work is to
 * upgrade the general FUC configuration, check that the required user groups exist, create the
 * rule instances and start a background migration job. The init method does nothing unless the
 * application is registered. The configuration upgrade and the group checks come before any rule
 * instance or the job is created. A missing group therefore stops start-up with an exception, and
 * the job is never started.
 */
package pt.bratevex.siges.entities.fuc;

import java.util.Properties;

import pt.bratevex.dif.controller.security.managers.IIdentityManager;
import pt.bratevex.dif.dem.DEMRegistryImpl;
import pt.bratevex.dif.dem.annotations.Registrable;
import pt.bratevex.dif.dem.annotations.entities.ApplicationDefinition;
import pt.bratevex.dif.dem.annotations.siges.ISIGESInstanceInitializer;
import pt.bratevex.dif.dem.annotations.stage.Init;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.rules.IRulesManager;
import pt.bratevex.siges.entities.fuc.util.MigracaoDadosFUCParaReportJob;
import pt.bratevex.siges.model.ISIGESInstance;
import pt.bratevex.siges.model.rules.fuc.ConfiguracaoRules;
import pt.bratevex.siges.model.rules.fuc.FUCCMSRules;
import pt.bratevex.siges.model.rules.fuc.FichaRules;
import pt.bratevex.siges.model.rules.fuc.config.FUCConfiguration;
import pt.bratevex.siges.users.preferences.NetpaUserPreferencesException;
import pt.bratevex.utils.config.IConfigurations;

@ApplicationDefinition ( 
	id = "fuc", 
	name = "FUC - Ficha de Unidade Curricular", 
	provider = "bratevex" )
@Registrable
public class FUCApplication {

	// Holds the job started by init and stays null until init runs with the application
	// registered.
	public static MigracaoDadosFUCParaReportJob MigracaoDadosFUCParaReportJobWorker = null;
		
	// Resolved once, when the class loads, from the IoC registry and shared by every call to init.
	private static IIdentityManager identityManager = (IIdentityManager) DIFIoCRegistry.getRegistry().getImplementation(IIdentityManager.class);
	
	@Init
	public void init() throws Exception {
		
		String message = "";
		StringBuffer aux;
		
		if (DEMRegistryImpl.getRegistry().getApplication("fuc").isRegistered()) {
			
			IConfigurations configurationsManager = (IConfigurations) DIFIoCRegistry.
				getRegistry().
				getImplementation(IConfigurations.class);
			Properties confs = configurationsManager.readConfiguration("FUC", "General");	
			
			// Converts the legacy "CriarFUCsPorCurso" flag into the "CriarFUCsPor" setting
			if(confs.containsKey("CriarFUCsPorCurso") && !confs.containsKey("CriarFUCsPor")){				

				// Any value other than "true" (ignoring case) maps to per-UC creation: "TRUE"
				// gives CURSO, while "yes" or an empty value gives UC.
				if("true".equalsIgnoreCase(confs.getProperty("CriarFUCsPorCurso"))){
					confs.put("CriarFUCsPor", FUCConfiguration.TiposCriacaoFUC.CURSO);
				}else{
					confs.put("CriarFUCsPor", FUCConfiguration.TiposCriacaoFUC.UC);
				}

				// Writing the setting back means the next start finds CriarFUCsPor and skips this
				// conversion.
				configurationsManager.writeConfiguration("FUC", "General", confs);
			}
			
			if (identityManager.getGroup("docentes")==null) {
				message = message+"Não foi possivel carregar o grupo docentes!\n"; 
			}
		
			if (identityManager.getGroup("funcionariosAdministrativos")==null) {
				message = message+"Não foi possivel carregar o grupo funcionariosAdministrativos!\n"; 
			}
		
			// Messages are collected first, so both missing groups are printed and reported in one
			// exception.
			if (!message.isEmpty()) {
				
				aux = new StringBuffer(message);
				aux.insert(0, "\n#######################################################\n");
				aux.append("#######################################################\n");
				System.err.print(aux);
			
				throw new NetpaUserPreferencesException(message);
				
			}
			
			ISIGESInstanceInitializer sigesInstanceRegistry = (ISIGESInstanceInitializer) DIFIoCRegistry.getRegistry().getImplementation(ISIGESInstanceInitializer.class);
			
			ISIGESInstance sigesInstance = sigesInstanceRegistry.getSIGESInstance(null);
			
			IRulesManager rulesManager = (IRulesManager) DIFIoCRegistry.getRegistry().getImplementation(IRulesManager.class);

			// Requesting these rule instances for the docentes group creates them at start-up; the
			// returned values are not kept.
			rulesManager.getRuleGroupInstance(FUCCMSRules.class, new Object[]{"docentes"});
			
			ConfiguracaoRules.getInstance(sigesInstance, "docentes");
			
			FichaRules.getInstance(sigesInstance, "docentes");
			
			sigesInstance.getSession();
			
			// The job is built with null and false and started right away; its reference stays in
			// the static field.
			MigracaoDadosFUCParaReportJobWorker = new MigracaoDadosFUCParaReportJob(null, false);
			MigracaoDadosFUCParaReportJobWorker.start();
		}		
	}
}
