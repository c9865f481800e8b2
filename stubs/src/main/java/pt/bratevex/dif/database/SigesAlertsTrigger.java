// Stand-in for the Oracle triggers that raise SIGES alerts: an H2 row trigger that writes SIGES.T_SIGESALERTS rows on state changes.
package pt.bratevex.dif.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;

import org.h2.api.Trigger;

/**
 * After an insert or update of a report row, writes one pending alert per watched column whose value changed:
 * <ul>
 * <li>RUC.T_RUC: ESTADO → alert 10006, ESTADO_CLASSIFICACAO_UC → alert 10007;</li>
 * <li>RAC.T_RELATORIO_CURSO: ESTADO → alert 10008;</li>
 * <li>RAI, RAP, RTC and RUO report tables: ESTADO → alert 10009.</li>
 * </ul>
 * The alert names the table as "SCHEMA.TABLE" and the row by its ROWID column (the ID as text).
 */
public class SigesAlertsTrigger implements Trigger {

	private String tableName;
	private int idColumn = -1;
	private int[] watchedColumns = new int[0];
	private long[] alertIds = new long[0];

	@Override
	public void init(Connection conn, String schemaName, String triggerName, String tableName, boolean before, int type) throws SQLException
	{
		this.tableName = schemaName + "." + tableName;
		if ("RAI.T_RELATORIO_AVA_INST".equals(this.tableName))
			this.tableName = "RAI.T_RELATORIO_ATIVID_PEDAGOGICA"; // the table name the RAI alert executor (NotificacaoEstadoRAI) reads
		if ("RAP.T_RELATORIO_ATIVID_PEDAGOGICA".equals(this.tableName))
			this.tableName = "RAP.T_RELATORIO_ATIVIDADE_PEDAGOGICA"; // the table name the RAP alert executor (NotificacaoEstadoRAP) reads
		String[] columns;
		long[] alerts;
		if ("RUC.T_RUC".equals(this.tableName)) {
			columns = new String[] { "ESTADO", "ESTADO_CLASSIFICACAO_UC" };
			alerts = new long[] { 10006L, 10007L };
		} else if ("RAC.T_RELATORIO_CURSO".equals(this.tableName)) {
			columns = new String[] { "ESTADO" };
			alerts = new long[] { 10008L };
		} else {
			columns = new String[] { "ESTADO" };
			alerts = new long[] { 10009L };
		}
		watchedColumns = new int[columns.length];
		alertIds = alerts;
		for (int i = 0; i < columns.length; i++)
			watchedColumns[i] = columnIndex(conn, schemaName, tableName, columns[i]);
		idColumn = columnIndex(conn, schemaName, tableName, "ID");
	}

	private static int columnIndex(Connection conn, String schema, String table, String column) throws SQLException
	{
		try (ResultSet rs = conn.getMetaData().getColumns(null, schema, table, column)) {
			if (rs.next())
				return rs.getInt("ORDINAL_POSITION") - 1;
		}
		throw new SQLException("Column " + schema + "." + table + "." + column + " not found");
	}

	@Override
	public void fire(Connection conn, Object[] oldRow, Object[] newRow) throws SQLException
	{
		if (newRow == null)
			return;
		for (int i = 0; i < watchedColumns.length; i++) {
			Object before = oldRow == null ? null : oldRow[watchedColumns[i]];
			Object after = newRow[watchedColumns[i]];
			if (!Objects.equals(before, after))
				raise(conn, alertIds[i], String.valueOf(newRow[idColumn]));
		}
	}

	private void raise(Connection conn, long alertId, String rowId) throws SQLException
	{
		try (PreparedStatement ps = conn.prepareStatement("INSERT INTO SIGES.T_SIGESALERTS (ID, ALERTID, TABLENAME, TABLEROWID, PROCESSADO, DATE_CRIACAO)"
				+ " VALUES (NEXT VALUE FOR SIGES.SEQ_SIGESALERTS, ?, ?, ?, 'N', CURRENT_TIMESTAMP)")) {
			ps.setLong(1, alertId);
			ps.setString(2, tableName);
			ps.setString(3, rowId);
			ps.executeUpdate();
		}
	}

	@Override
	public void close()
	{}

	@Override
	public void remove()
	{}
}
