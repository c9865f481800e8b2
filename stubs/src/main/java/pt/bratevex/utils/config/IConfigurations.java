// Stand-in for the maker's utility library: configuration sections kept by id and section id.
package pt.bratevex.utils.config;

import java.util.Properties;

/**
 * Reads and writes configuration sections, either as Properties or as annotated beans
 * (@ConfigID/@ConfigSectionID on the type, @ConfigDefault on the getters).
 */
public interface IConfigurations {

	<T> T readConfiguration(Class<T> configClass) throws ConfigurationException;

	Properties readConfiguration(String configId, String sectionId) throws ConfigurationException;

	void writeConfiguration(Object configBean) throws ConfigurationException;

	void writeConfiguration(String configId, String sectionId, Properties properties) throws ConfigurationException;
}
