// Stand-in for the framework's JSON writer of @OnAJAX answers, called by the host.
package pt.bratevex.dif.presentation.ajax;

import java.util.LinkedHashMap;
import java.util.Map;

import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.presentation.restfull.RESTfullResponse;
import pt.bratevex.dif.presentation.views.jsp.objects.ajax.GenericServerProcessWorker;

/**
 * JSON text of what an @OnAJAX method returned:
 * <ul>
 * <li>a grid: {"success":true,"total":N,"result":[rows]} (rows keyed by field, FK paths as dotted keys, plus the calculated
 * fields); for a REST call (PUT/POST/DELETE) {"success":..,"message":..,"total":0|1,"result":[row]};</li>
 * <li>a combo: {"success":true,"total":N,"result":[{"id":..,"description":..}]};</li>
 * <li>a {@link RESTfullResponse}: {"success":..,"message":..,"data":..};</li>
 * <li>a ServerProcessResult (or its worker): the progress bean {"hasStarted","hasEnded","hasFailed","currentCount","totalCount",
 * "percentage","currentActionDescription","props",...};</li>
 * <li>anything else: its JSON value (a String as a JSON string, lists as arrays, beans through their getters).</li>
 * </ul>
 * Never throws: a failure while reading a grid is answered as {"success":false,"message":..}.
 */
public class JSONResponseWriter {

	public static String toJSON(Object response, IDIFContext context) {
		if (response instanceof IJSONResponse)
			return ((IJSONResponse) response).toJSON(context);
		if (response instanceof GenericServerProcessWorker)
			return JSONValues.write(((GenericServerProcessWorker) response).getResult());
		if (response instanceof RESTfullResponse) {
			RESTfullResponse rest = (RESTfullResponse) response;
			Map<String, Object> answer = new LinkedHashMap<String, Object>();
			answer.put("success", rest.getSuccess());
			answer.put("message", rest.getMessage());
			answer.put("data", rest.getData());
			return JSONValues.write(answer);
		}
		return JSONValues.write(response);
	}

	/** {"success":false,"message":..} for a failure. */
	public static String error(Throwable e) {
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		answer.put("success", Boolean.FALSE);
		answer.put("message", e == null ? null : String.valueOf(e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()));
		answer.put("total", 0);
		answer.put("result", new Object[0]);
		return JSONValues.write(answer);
	}
}
