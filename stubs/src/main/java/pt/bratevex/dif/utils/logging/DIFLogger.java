// Stand-in for the DIF logger: a log4j-like facade over slf4j.
package pt.bratevex.dif.utils.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DIFLogger {

	private static final DIFLogger INSTANCE = new DIFLogger(LoggerFactory.getLogger("DIF"));

	private final Logger logger;

	private DIFLogger(Logger logger)
	{
		this.logger = logger;
	}

	public static DIFLogger getLogger()
	{
		return INSTANCE;
	}

	public void debug(Object message)
	{
		if (message instanceof Throwable)
			logger.debug(String.valueOf(((Throwable) message).getMessage()), (Throwable) message);
		else
			logger.debug(String.valueOf(message));
	}

	public void info(Object message)
	{
		if (message instanceof Throwable)
			logger.info(String.valueOf(((Throwable) message).getMessage()), (Throwable) message);
		else
			logger.info(String.valueOf(message));
	}

	public void warn(Object message)
	{
		if (message instanceof Throwable)
			logger.warn(String.valueOf(((Throwable) message).getMessage()), (Throwable) message);
		else
			logger.warn(String.valueOf(message));
	}

	public void error(Object message)
	{
		if (message instanceof Throwable)
			logger.error(String.valueOf(((Throwable) message).getMessage()), (Throwable) message);
		else
			logger.error(String.valueOf(message));
	}

	public void error(Object message, Throwable cause)
	{
		logger.error(String.valueOf(message), cause);
	}
}
