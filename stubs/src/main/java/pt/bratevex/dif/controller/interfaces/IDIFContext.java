// Stand-in for the DIF web framework: the context of one stage request.
package pt.bratevex.dif.controller.interfaces;

import java.util.Map;

/**
 * Request, session, stage results, result messages and redirect of one request.
 */
public interface IDIFContext {

	void addResultMessage(String type, String title, String message);

	void addResultMessage(String type, String title, String message, boolean popup);

	void addResultMessage(String type, String title, String message, boolean popup, boolean allowHTML);

	void addStageResult(String key, Object value);

	/** The live stage results map. */
	Map<String, Object> getStageResults();

	IDIFRequest getRequest();

	IDIFSession getSession();

	String getLanguage();

	/** Asks the client to go to that stage (class simple name) with that query string. */
	void redirectTo(String stageId, String queryString);
}
