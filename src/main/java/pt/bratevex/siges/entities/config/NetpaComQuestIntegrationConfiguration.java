package pt.bratevex.siges.entities.config;

import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.utils.config.ConfigurationException;
import pt.bratevex.utils.config.IConfigurations;
import pt.bratevex.utils.config.annotations.ConfigDefault;
import pt.bratevex.utils.config.annotations.ConfigID;
import pt.bratevex.utils.config.annotations.ConfigIgnore;
import pt.bratevex.utils.config.annotations.ConfigSectionID;
import pt.bratevex.utils.config.annotations.ConfigVirtualPathForNode;

/**
 * Settings of the integration with the survey system (configuration "NetpaComQuestIntegration",
 * section "General").
 */
@ConfigID("NetpaComQuestIntegration")
@ConfigSectionID("General")
@ConfigVirtualPathForNode("SIGES/ComQuest")
public class NetpaComQuestIntegrationConfiguration {

	/**
	 * Filled by the first successful getInstance call and kept afterwards.
	 */
	private static NetpaComQuestIntegrationConfiguration configuration = null;

	private Long codigoContaComQuest;

	private String comQuestURL;

	@ConfigIgnore
	public static NetpaComQuestIntegrationConfiguration getInstance() throws ConfigurationException {
		if (configuration == null) {
			configuration = DIFIoCRegistry.getRegistry().getImplementation(IConfigurations.class)
					.readConfiguration(NetpaComQuestIntegrationConfiguration.class);
		}

		return configuration;
	}

	/**
	 * The survey-system account whose surveys may be linked to RUC models. No default: surveys of
	 * every account are offered.
	 */
	public Long getCodigoContaComQuest() {
		return codigoContaComQuest;
	}

	public void setCodigoContaComQuest(Long codigoContaComQuest) {
		this.codigoContaComQuest = codigoContaComQuest;
	}

	/**
	 * Base address of the survey system, used to build the links that open a survey.
	 */
	@ConfigDefault("http://127.0.0.1:8080/comquest")
	public String getComQuestURL() {
		return comQuestURL;
	}

	public void setComQuestURL(String comQuestURL) {
		this.comQuestURL = comQuestURL;
	}
}
