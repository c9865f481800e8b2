// Stand-in for the framework's JSON answer of an @OnAJAX call (grids, combos).
package pt.bratevex.dif.presentation.ajax;

import pt.bratevex.dif.controller.interfaces.IDIFContext;

public interface IJSONResponse {

	/** The records behind the answer: for a grid, all rows of its current query (its filters, not one page). */
	JSONRawData getRawData(IDIFContext context) throws Exception;

	/** The JSON text answered to the request of that context (see {@link JSONResponseWriter}). */
	String toJSON(IDIFContext context);
}
