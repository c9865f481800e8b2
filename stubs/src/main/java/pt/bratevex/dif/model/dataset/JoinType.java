// Stand-in for the DIF join kinds of a dataset query.
package pt.bratevex.dif.model.dataset;

public enum JoinType {
	/** inner join */
	NORMAL,
	LEFT_OUTER_JOIN
}
