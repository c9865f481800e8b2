// Stand-in for the DIF web framework: a view (JSP target) a stage may return from @Execute.
package pt.bratevex.dif.dem.objects;

/**
 * A view. The host fills @View ViewObject fields with one whose target is the annotation's.
 */
public class ViewObject {

	private final String target;

	public ViewObject(String target) {
		this.target = target;
	}

	public String getTarget() {
		return target;
	}

	@Override
	public String toString() {
		return target;
	}
}
