// Stand-in for the maker's logging library: log levels.
package pt.bratevex.log;

public enum LogLevel {
	DEBUG, INFO, WARN, ERROR, FATAL
}
