// Stand-in for the DIF flow base class: flows are abstract subclasses that the flow manager instantiates.
package pt.bratevex.dif.rules.objects.flow;

public abstract class AbstractFlow {

	protected AbstractFlow() {
		super();
	}
}
