// Stand-in for the DIF operator that combines the filters of a FilterSet.
package pt.bratevex.dif.model.dataset;

public enum ConditionOperator {
	AND,
	OR
}
