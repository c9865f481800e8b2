// Stand-in for the framework's placement of a script contribution in the page.
package pt.bratevex.dif.presentation.views.jsp.objects.contributions;

public enum ScriptletScope {
	HEAD,
	INLINE,
	ON_LOAD;
}
