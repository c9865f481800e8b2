// Stand-in for the framework's JavaScript page contribution: named snippets placed in a scope of the page.
package pt.bratevex.dif.presentation.views.jsp.objects.contributions;

import pt.bratevex.dif.presentation.views.jsp.interfaces.IDocumentContribution;

public class JavaScriptDocumentContribution implements IDocumentContribution {

	private final String id;

	private ScriptletScope scope = ScriptletScope.INLINE;

	private final StringBuilder script = new StringBuilder();

	public JavaScriptDocumentContribution(String contributionId) {
		this.id = contributionId;
	}

	public void addJavaScriptSnippet(String js) {
		if (js != null) {
			if (script.length() > 0)
				script.append('\n');
			script.append(js);
		}
	}

	public String getContent() {
		return script.toString();
	}

	public String getId() {
		return id;
	}

	public ScriptletScope getScope() {
		return scope;
	}

	public void setScope(ScriptletScope scope) {
		this.scope = scope;
	}
}
