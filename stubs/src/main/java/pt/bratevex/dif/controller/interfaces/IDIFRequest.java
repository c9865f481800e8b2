// Stand-in for the DIF web framework: the parameters of one request.
package pt.bratevex.dif.controller.interfaces;

import java.util.Map;

import pt.bratevex.dif.controller.objects.RESTAction;

/**
 * Request parameters (the raw body of a PUT/POST/DELETE is under "_body").
 */
public interface IDIFRequest {

	Object getParameter(String name);

	Map<String, Object> getParameters();

	/** The REST verb of a grid call (PUT/POST/DELETE), else null. */
	RESTAction getRestAction();
}
