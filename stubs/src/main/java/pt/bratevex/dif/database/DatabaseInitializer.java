// Stand-in for the Oracle server's set-up: creates the SIGES schema and the sample data in an empty H2 database.
package pt.bratevex.dif.database;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import pt.bratevex.dif.startup.DIFSettings;

/**
 * Opens the database of the setting <code>siges.jdbc.url</code>; runs <code>siges-schema.sql</code> (classpath) when
 * the marker table SIGES.T_TBINSTITUIC is absent, then <code>siges-sample-data.sql</code> when that table is empty, and
 * always <code>oracle-dictionary.sql</code> (the Oracle dictionary views). Idempotent.
 */
public final class DatabaseInitializer {

	public static final String URL_KEY = "siges.jdbc.url";
	public static final String SCHEMA_SCRIPT = "siges-schema.sql";
	public static final String SAMPLE_DATA_SCRIPT = "siges-sample-data.sql";
	public static final String DICTIONARY_SCRIPT = "oracle-dictionary.sql";

	private DatabaseInitializer()
	{}

	/** Initializes the database of the setting siges.jdbc.url. */
	public static void initialize() throws SQLException
	{
		String url = DIFSettings.get(URL_KEY);
		if (url == null || url.isEmpty())
			throw new SQLException("No setting " + URL_KEY);
		initialize(url);
	}

	/**
	 * @param url JDBC URL of the H2 database
	 */
	public static synchronized void initialize(String url) throws SQLException
	{
		try (Connection connection = DriverManager.getConnection(url, "sa", "")) {
			if (!hasMarkerTable(connection))
				runScript(connection, SCHEMA_SCRIPT);
			if (isMarkerTableEmpty(connection))
				runScript(connection, SAMPLE_DATA_SCRIPT);
			runScript(connection, DICTIONARY_SCRIPT);
		}
	}

	private static boolean hasMarkerTable(Connection connection) throws SQLException
	{
		DatabaseMetaData md = connection.getMetaData();
		try (ResultSet rs = md.getTables(null, "SIGES", "T_TBINSTITUIC", null)) {
			return rs.next();
		}
	}

	private static boolean isMarkerTableEmpty(Connection connection) throws SQLException
	{
		try (Statement st = connection.createStatement(); ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM SIGES.T_TBINSTITUIC")) {
			return rs.next() && rs.getLong(1) == 0;
		}
	}

	private static void runScript(Connection connection, String resource) throws SQLException
	{
		if (DatabaseInitializer.class.getClassLoader().getResource(resource) == null)
			throw new SQLException("Script not found on the classpath: " + resource);
		boolean autoCommit = connection.getAutoCommit();
		connection.setAutoCommit(true);
		try (Statement st = connection.createStatement()) {
			st.execute("RUNSCRIPT FROM 'classpath:/" + resource + "' CHARSET 'UTF-8'");
		} finally {
			connection.setAutoCommit(autoCommit);
		}
	}
}
