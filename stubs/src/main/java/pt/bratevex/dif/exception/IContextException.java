// Stand-in for the DIF web framework: an exception that collects context and logs itself.
package pt.bratevex.dif.exception;

import java.util.Map;

import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.log.LogLevel;

public interface IContextException {

	IContextException addToExceptionContext(String key, Object value);

	IContextException addToExceptionContext(Map<String, ?> context);

	IContextException addToExceptionContext(IDIFContext context);

	void log(LogLevel level);
}
