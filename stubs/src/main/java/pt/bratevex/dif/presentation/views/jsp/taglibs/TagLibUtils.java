// Stand-in for the framework's tag-library helpers: HTML links and URLs of stages and documents.
package pt.bratevex.dif.presentation.views.jsp.taglibs;

/**
 * Static HTML/URL helpers. Stage URLs follow the host: {@code /<StageClassSimpleName>?params}; a document of a stage is
 * {@code /<Stage>?_document=<id>&params}.
 */
public class TagLibUtils {

	/**
	 * The source of a JavaScript function {@code functionName(url[, title])} that opens the URL in a popup window.
	 *
	 * @param windowName
	 *            the window name (blank = a new window each time)
	 * @param windowFeatures
	 *            the window.open features (blank = a default size)
	 */
	public static String generatePopupFunction(String functionName, String windowName, String windowFeatures) {
		String name = isBlank(windowName) ? "" : windowName;
		String features = isBlank(windowFeatures) ? "width=900,height=700,resizable=yes,scrollbars=yes" : windowFeatures;

		return "function " + functionName + "(url, title) {\n" + "\tvar w = window.open(url, '" + js(name) + "', '" + js(features)
				+ "');\n" + "\tif (w) { w.focus(); }\n" + "\treturn false;\n" + "}\n";
	}

	public static String getDocLink(String stageId, String documentId, String queryString) {
		return "/" + stageId + "?_document=" + documentId + joinQuery("&", queryString);
	}

	/**
	 * An HTML anchor.
	 *
	 * @param href
	 *            the URL or "javascript:..." code
	 * @param target
	 *            the target window (null = none)
	 * @param text
	 *            the HTML content of the link
	 * @param title
	 *            the tooltip (null = none)
	 * @param cssClass
	 *            the CSS class (null = none)
	 * @param onClick
	 *            the onclick code (null = none)
	 */
	public static String getLink(String href, String target, String text, String title, String cssClass, String onClick) {
		StringBuilder link = new StringBuilder("<a href=\"").append(attr(href == null ? "#" : href.trim())).append('"');

		if (!isBlank(target))
			link.append(" target=\"").append(attr(target)).append('"');
		if (!isBlank(title))
			link.append(" title=\"").append(attr(title)).append('"');
		if (!isBlank(cssClass))
			link.append(" class=\"").append(attr(cssClass)).append('"');
		if (!isBlank(onClick))
			link.append(" onclick=\"").append(attr(onClick)).append('"');

		return link.append('>').append(text == null ? "" : text).append("</a>").toString();
	}

	public static String getStageLinkWithParameters(String stageId, String queryString) {
		return "/" + stageId + joinQuery("?", queryString);
	}

	private static String attr(String value) {
		return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static boolean isBlank(String s) {
		return s == null || s.trim().isEmpty();
	}

	private static String joinQuery(String separator, String queryString) {
		if (isBlank(queryString))
			return "";

		String query = queryString.trim();

		if (query.startsWith("#"))
			return query;
		while (query.startsWith("&") || query.startsWith("?"))
			query = query.substring(1);

		return separator + query;
	}

	private static String js(String value) {
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}
}
