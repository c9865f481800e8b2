// Stand-in for the maker's utility library: failure reading or writing a configuration.
package pt.bratevex.utils.config;

/**
 * A configuration could not be read or written.
 */
public class ConfigurationException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConfigurationException(String message) {
		super(message);
	}

	public ConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}
}
