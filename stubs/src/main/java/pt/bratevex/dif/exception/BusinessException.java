// Stand-in for the DIF web framework: a business failure with context, logged to stderr.
package pt.bratevex.dif.exception;

import java.util.LinkedHashMap;
import java.util.Map;

import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.log.LogLevel;

/**
 * Collects context entries and logs message, context and cause.
 */
public class BusinessException extends Exception implements IContextException {

	private static final long serialVersionUID = 1L;

	private final Map<String, Object> exceptionContext = new LinkedHashMap<>();

	public BusinessException(String message) {
		super(message);
	}

	public BusinessException(String message, Throwable cause) {
		super(message, cause);
	}

	public IContextException addToExceptionContext(String key, Object value) {
		exceptionContext.put(key, value);
		return this;
	}

	public IContextException addToExceptionContext(Map<String, ?> context) {
		if (context != null)
			exceptionContext.putAll(context);
		return this;
	}

	public IContextException addToExceptionContext(IDIFContext context) {
		if (context != null) {
			exceptionContext.put("request", context.getRequest() == null ? null : context.getRequest().getParameters());
			exceptionContext.put("session", context.getSession() == null ? null : context.getSession().getSessionID());
		}
		return this;
	}

	public Map<String, Object> getExceptionContext() {
		return exceptionContext;
	}

	public void log(LogLevel level) {
		StringBuilder sb = new StringBuilder("[" + level + "] " + getMessage());
		for (Map.Entry<String, Object> e : exceptionContext.entrySet()) {
			String value;
			try {
				value = String.valueOf(e.getValue());
			}
			catch (RuntimeException ex) {
				value = "<" + ex + ">";
			}
			sb.append("\n  ").append(e.getKey()).append(" = ").append(value);
		}
		System.err.println(sb);
		if (getCause() != null)
			getCause().printStackTrace();
	}
}
