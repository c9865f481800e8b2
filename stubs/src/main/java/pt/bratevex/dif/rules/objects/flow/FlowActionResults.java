// Stand-in for the DIF flow action outcome enum.
package pt.bratevex.dif.rules.objects.flow;

public enum FlowActionResults {
	SUCCESS,
	FAILED
}
