// Stand-in for the DIF web framework: the context of one request of the stand-in host.
package pt.bratevex.dif.controller.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.controller.interfaces.IDIFRequest;
import pt.bratevex.dif.controller.interfaces.IDIFSession;

/**
 * Request, session, stage results, result messages and redirect of one request.
 */
public class DIFContextImpl implements IDIFContext {

	/** One result message. */
	public static class ResultMessage {

		public final String type;

		public final String title;

		public final String message;

		ResultMessage(String type, String title, String message) {
			this.type = type;
			this.title = title;
			this.message = message;
		}
	}

	private final IDIFRequest request;

	private final IDIFSession session;

	private final Map<String, Object> stageResults = new LinkedHashMap<>();

	private final List<ResultMessage> resultMessages = new ArrayList<>();

	private String redirect;

	public DIFContextImpl(IDIFRequest request, IDIFSession session) {
		this.request = request;
		this.session = session;
	}

	public void addResultMessage(String type, String title, String message) {
		resultMessages.add(new ResultMessage(type, title, message));
	}

	public void addResultMessage(String type, String title, String message, boolean popup) {
		addResultMessage(type, title, message);
	}

	public void addResultMessage(String type, String title, String message, boolean popup, boolean allowHTML) {
		addResultMessage(type, title, message);
	}

	public void addStageResult(String key, Object value) {
		stageResults.put(key, value);
	}

	public Map<String, Object> getStageResults() {
		return stageResults;
	}

	public IDIFRequest getRequest() {
		return request;
	}

	public IDIFSession getSession() {
		return session;
	}

	public String getLanguage() {
		return "pt";
	}

	public void redirectTo(String stageId, String queryString) {
		redirect = "/" + stageId + (queryString == null || queryString.isEmpty() ? "" : "?" + queryString);
	}

	public List<ResultMessage> getResultMessages() {
		return resultMessages;
	}

	/** "/&lt;Stage&gt;?&lt;query&gt;" when redirectTo was called, else null. */
	public String getRedirect() {
		return redirect;
	}
}
