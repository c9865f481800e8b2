// Stand-in for the Oracle JDBC connections of the SIGES session factory: H2 connections whose SQL passes through OracleSql first.
package pt.bratevex.dif.database;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;

import org.hibernate.connection.DriverManagerConnectionProvider;

/**
 * Hibernate's pooled DriverManager connections, each handed out wrapped: every statement the connection prepares,
 * calls or executes (also through its plain Statements) is given to {@link OracleSql#translate(String)} first, and an
 * anonymous PL/SQL block given to prepareCall is run by {@link OracleSql#block(Connection, String)}. Named by the
 * setting <code>hibernate.connection.provider_class</code>.
 */
public class OracleConnectionProvider extends DriverManagerConnectionProvider {

	/** The methods whose first String argument is SQL. */
	private static final List<String> SQL_METHODS = Arrays.asList("prepareStatement", "prepareCall", "nativeSQL", "execute", "executeQuery",
			"executeUpdate", "executeLargeUpdate", "addBatch");

	@Override
	public Connection getConnection() throws SQLException
	{
		Connection connection = super.getConnection();
		return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Connection.class }, new Translating(connection, connection));
	}

	@Override
	public void closeConnection(Connection connection) throws SQLException
	{
		super.closeConnection(Proxy.isProxyClass(connection.getClass()) ? (Connection) ((Translating) Proxy.getInvocationHandler(connection)).target : connection);
	}

	/** Passes SQL arguments through the translation, then calls the H2 object. */
	private static final class Translating implements InvocationHandler {

		private final Object target;
		private final Connection connection;

		Translating(Object target, Connection connection)
		{
			this.target = target;
			this.connection = connection;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
		{
			if (args != null && args.length > 0 && args[0] instanceof String && SQL_METHODS.contains(method.getName())) {
				if (method.getName().equals("prepareCall") && OracleSql.isBlock((String) args[0]))
					return OracleSql.block(connection, (String) args[0]);
				args[0] = OracleSql.translate((String) args[0]);
			}
			try {
				Object result = method.invoke(target, args);
				if (method.getName().equals("createStatement"))
					return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Statement.class }, new Translating(result, connection));
				return result;
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		}
	}
}
