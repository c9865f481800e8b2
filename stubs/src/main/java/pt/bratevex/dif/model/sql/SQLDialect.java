// Stand-in for the DIF SQL dialect of a SQLDataSet statement.
package pt.bratevex.dif.model.sql;

public enum SQLDialect {
	ORACLE
}
