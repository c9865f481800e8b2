package pt.bratevex.siges.model.rules.netpa.config;

import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.utils.config.ConfigurationException;
import pt.bratevex.utils.config.IConfigurations;
import pt.bratevex.utils.config.annotations.ConfigDefault;
import pt.bratevex.utils.config.annotations.ConfigID;
import pt.bratevex.utils.config.annotations.ConfigIgnore;
import pt.bratevex.utils.config.annotations.ConfigSectionID;
import pt.bratevex.utils.config.annotations.ConfigVirtualPathForNode;

/**
 * Settings shared by all the NETPA applications.
 */
@ConfigID("NETPA")
@ConfigSectionID("General")
@ConfigVirtualPathForNode("SIGES/Netpa")
public class NetpaConfiguration {

	/**
	 * Filled by the first successful getInstance call.
	 */
	private static NetpaConfiguration configuration = null;

	private boolean multiInstituicaoActiva;

	@ConfigIgnore
	public static NetpaConfiguration getInstance() throws ConfigurationException {
		if (configuration == null) {
			configuration = DIFIoCRegistry.getRegistry().getImplementation(IConfigurations.class)
					.readConfiguration(NetpaConfiguration.class);
		}
		return configuration;
	}

	/**
	 * <p>
	 * Indica se a gestão multi-instituição está activa. Quando activa, os funcionários (não docentes) só vêem as
	 * instituições a que estão associados.
	 * </p>
	 */
	@ConfigDefault("false")
	public boolean getMultiInstituicaoActiva() {
		return multiInstituicaoActiva;
	}

	public void setMultiInstituicaoActiva(boolean multiInstituicaoActiva) {
		this.multiInstituicaoActiva = multiInstituicaoActiva;
	}
}
