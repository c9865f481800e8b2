// Stand-in for the DIF sort direction.
package pt.bratevex.dif.model.dataset;

public enum SortMode {
	ASCENDING,
	DESCENDING
}
