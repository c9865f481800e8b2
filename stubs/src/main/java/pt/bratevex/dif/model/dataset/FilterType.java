// Stand-in for the DIF filter kinds of a dataset query.
package pt.bratevex.dif.model.dataset;

public enum FilterType {
	EQUALS,
	NOT_EQUALS,
	LESSER_THAN,
	LESSER_OR_EQUALS_THAN,
	GREATER_THAN,
	GREATER_OR_EQUALS_THAN,
	/** contains, case-insensitive (a value holding '%' is used as the pattern itself) */
	LIKE,
	/** value = comma-separated list */
	IN,
	/** value = comma-separated list */
	NOT_IN,
	IS_NULL,
	IS_NOT_NULL,
	/** value = SQL snippet; on entity datasets the root table alias is this_, on SQLDataSet the result columns */
	SQL
}
