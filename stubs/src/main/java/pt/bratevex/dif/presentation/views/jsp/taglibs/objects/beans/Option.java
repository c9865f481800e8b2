// Stand-in for the framework's select option bean (key, label and optional HTML label).
package pt.bratevex.dif.presentation.views.jsp.taglibs.objects.beans;

public class Option<T> {

	private String htmlLabel;

	private T key;

	private String label;

	public Option(T key, String label) {
		this(key, label, null);
	}

	public Option(T key, String label, String htmlLabel) {
		this.key = key;
		this.label = label;
		this.htmlLabel = htmlLabel;
	}

	public String getHtmlLabel() {
		return htmlLabel != null ? htmlLabel : label;
	}

	public T getKey() {
		return key;
	}

	public String getLabel() {
		return label;
	}

	@Override
	public String toString() {
		return key + "=" + label;
	}
}
