// Stand-in for the framework's raw records of a JSON answer (what getRawData returns).
package pt.bratevex.dif.presentation.ajax;

import java.util.List;

public class JSONRawData {

	private final List<?> results;

	private final long total;

	public JSONRawData(List<?> results) {
		this(results, results == null ? 0 : results.size());
	}

	public JSONRawData(List<?> results, long total) {
		this.results = results;
		this.total = total;
	}

	/** The records (entities or SQL rows for grids). */
	public List<?> getResults() {
		return results;
	}

	public long getTotal() {
		return total;
	}
}
