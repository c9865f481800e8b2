// Stand-in for the DIF web framework: the parameters of one request of the stand-in host.
package pt.bratevex.dif.controller.impl;

import java.util.LinkedHashMap;
import java.util.Map;

import pt.bratevex.dif.controller.interfaces.IDIFRequest;
import pt.bratevex.dif.controller.objects.RESTAction;

/**
 * Query and form parameters (Strings), the raw body under "_body", and the REST verb.
 */
public class DIFRequestImpl implements IDIFRequest {

	private final Map<String, Object> parameters;

	private final RESTAction restAction;

	public DIFRequestImpl(Map<String, ?> parameters, RESTAction restAction) {
		this.parameters = new LinkedHashMap<>(parameters);
		this.restAction = restAction;
	}

	/** The value of that parameter (exact name, else any case), or null. */
	public Object getParameter(String name) {
		if (name == null)
			return null;
		if (parameters.containsKey(name))
			return parameters.get(name);
		for (Map.Entry<String, Object> e : parameters.entrySet())
			if (e.getKey().equalsIgnoreCase(name))
				return e.getValue();
		return null;
	}

	public boolean hasParameter(String name) {
		if (parameters.containsKey(name))
			return true;
		for (String k : parameters.keySet())
			if (k.equalsIgnoreCase(name))
				return true;
		return false;
	}

	public Map<String, Object> getParameters() {
		return parameters;
	}

	public RESTAction getRestAction() {
		return restAction;
	}
}
