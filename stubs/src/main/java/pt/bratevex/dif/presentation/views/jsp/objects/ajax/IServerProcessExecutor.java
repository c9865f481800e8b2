// Stand-in for the framework's body of a background server process (run by GenericServerProcessWorker).
package pt.bratevex.dif.presentation.views.jsp.objects.ajax;

import java.util.Map;

public interface IServerProcessExecutor {

	/** Runs the process; reports progress through the worker. Returning ends the process. */
	void execute(GenericServerProcessWorker worker, Map<String, Object> params, String language);
}
