// Stand-in for the Oracle server's SQL: rewrites the Oracle SQL that H2 cannot run and runs anonymous PL/SQL blocks over H2.
package pt.bratevex.dif.database;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLSyntaxErrorException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What H2 in Oracle mode cannot run, rewritten or run as the Oracle server would:
 * <ul>
 * <li><code>A.x = B.y(+)</code> in the WHERE of a SELECT whose FROM lists tables with commas: B becomes
 * <code>LEFT JOIN B ON A.x = B.y</code> right after A in the FROM list and the condition leaves the WHERE (the other
 * conditions on B stay there);</li>
 * <li><code>NVL(expr, &lt;numeric literal&gt;)</code>: the literal is given as a string literal, so that H2 types the
 * result by the first argument, as Oracle does;</li>
 * <li><code>a / b</code>: the divisor (a word, a parenthesised expression or a function call) is cast to NUMBER, so
 * that integers divide exactly, as Oracle's NUMBERs do;</li>
 * <li>anonymous blocks (<code>DECLARE … BEGIN … END;</code>) given to prepareCall: run statement by statement by
 * {@link #block(Connection, String)}.</li>
 * </ul>
 * Text in string literals, quoted names and comments is left alone.
 */
public final class OracleSql {

	/** Tokens: string literal, quoted name, comments, blanks, the (+) marker, words (with dots), two-character operators, any other character. */
	private static final Pattern TOKEN = Pattern.compile("'[^']*+(?:''[^']*+)*+'|\"[^\"]*+(?:\"\"[^\"]*+)*+\"|--[^\\n]*+|/\\*.*?\\*/|\\s++|\\(\\s*\\+\\s*\\)"
			+ "|[\\w$#.]++|\\|\\||:=|<>|!=|<=|>=|.", Pattern.DOTALL);
	private static final Pattern HINT = Pattern.compile("(?i)\\(\\s*\\+\\s*\\)|\\bNVL\\s*\\(|/");
	private static final List<String> CLAUSE_ENDS = Arrays.asList("GROUP", "ORDER", "HAVING", "UNION", "MINUS", "INTERSECT", "CONNECT", "START",
			"FETCH", "OFFSET", "FOR");

	private OracleSql()
	{}

	/** @return the statement with its (+) joins, NVL numeric literals and divisors rewritten for H2 (the same text when it has none) */
	public static String translate(String sql)
	{
		if (sql == null || !HINT.matcher(sql).find())
			return sql;
		List<String> tokens = tokens(sql, true);
		for (int i = 0; i < tokens.size(); i++) {
			int from = tokens.get(i).equals("/") ? next(tokens, i) : tokens.size();
			if (from >= tokens.size())
				continue;
			int to = tokens.get(from).equals("(") ? from : next(tokens, from);
			if (to < tokens.size() && tokens.get(to).equals("(") && (to == from || tokens.get(from).matches("[\\w$#.]+")))
				for (int depth = 0; to < tokens.size(); to++) {
					depth += tokens.get(to).equals("(") ? 1 : tokens.get(to).equals(")") ? -1 : 0;
					if (depth == 0)
						break;
				}
			else
				to = from;
			tokens.add(Math.min(to + 1, tokens.size()), ")");
			tokens.add(Math.min(to + 1, tokens.size()), " AS NUMBER");
			tokens.addAll(from, Arrays.asList("CAST", "("));
		}
		for (int i = 0; i < tokens.size(); i++) {
			int open = tokens.get(i).equalsIgnoreCase("NVL") ? next(tokens, i) : tokens.size();
			if (open >= tokens.size() || !tokens.get(open).equals("("))
				continue;
			int depth = 0;
			int comma = -1;
			int close = -1;
			for (int j = open; j < tokens.size() && close < 0; j++) {
				String t = tokens.get(j);
				depth += t.equals("(") ? 1 : t.equals(")") ? -1 : 0;
				if (t.equals(")") && depth == 0)
					close = j;
				else if (t.equals(",") && depth == 1)
					comma = j;
			}
			String literal = comma < 0 || close < 0 ? "" : String.join("", tokens.subList(comma + 1, close)).replaceAll("\\s+", "");
			if (literal.matches("[-+]?\\d+(\\.\\d+)?")) {
				tokens.subList(comma + 1, close).clear();
				tokens.add(comma + 1, "'" + literal + "'");
			}
		}
		String result = String.join("", tokens);
		for (String joined; (joined = outerJoins(result)) != null;)
			result = joined;
		return result;
	}

	/**
	 * Rewrites the (+) conditions of the query block of the first (+) marker.
	 * 
	 * @return the new statement, or null when there is no marker or its block is not one this rewrite knows
	 */
	private static String outerJoins(String sql)
	{
		List<String> t = tokens(sql, true);
		int mark = 0;
		while (mark < t.size() && !marker(t.get(mark)))
			mark++;
		int where = mark == t.size() ? -1 : back(t, mark, "WHERE");
		int from = where < 0 ? -1 : back(t, where, "FROM");
		if (from < 0)
			return null;
		// the WHERE clause's end and its conditions, split at the ANDs of its own level
		int end = where + 1;
		List<int[]> conditions = new ArrayList<int[]>();
		int start = where + 1;
		boolean between = false;
		for (int depth = 0; end < t.size(); end++) {
			String w = t.get(end).toUpperCase();
			depth += w.equals("(") ? 1 : w.equals(")") ? -1 : 0;
			if (depth < 0 || depth == 0 && CLAUSE_ENDS.contains(w))
				break;
			if (depth == 0 && w.equals("AND") && !between) {
				conditions.add(new int[] { start, end });
				start = end + 1;
			}
			between = depth == 0 && w.equals("BETWEEN") || between && !w.equals("AND");
		}
		conditions.add(new int[] { start, end });
		// the FROM list: items at its own level, each known by its alias (its last word)
		List<String> items = new ArrayList<String>();
		Map<String, Integer> itemOfAlias = new HashMap<String, Integer>();
		for (int i = from + 1, itemStart = from + 1, depth = 0; i <= where; i++) {
			depth += t.get(i).equals("(") ? 1 : t.get(i).equals(")") ? -1 : 0;
			if (i == where || depth == 0 && t.get(i).equals(",")) {
				itemOfAlias.put(name(t.get(previous(t, i))), items.size());
				items.add(String.join("", t.subList(itemStart, i)).trim());
				itemStart = i + 1;
			}
		}
		// the (+) conditions, grouped by the table they make optional: B joins A, then leaves the FROM list
		Map<String, List<String>> joins = new LinkedHashMap<String, List<String>>();
		Map<String, String> joinedTo = new HashMap<String, String>();
		List<String> kept = new ArrayList<String>();
		for (int[] c : conditions) {
			String optional = null;
			List<String> aliases = new ArrayList<String>();
			StringBuilder on = new StringBuilder();
			for (int i = c[0]; i < c[1]; i++) {
				String token = t.get(i);
				if (marker(token))
					optional = qualifier(t.get(previous(t, i)));
				else
					on.append(token);
				if (token.indexOf('.') > 0 && Character.isLetter(token.charAt(0)))
					aliases.add(qualifier(token));
			}
			if (optional == null) {
				kept.add(on.toString().trim());
				continue;
			}
			for (String alias : aliases)
				if (!alias.equals(optional))
					joinedTo.putIfAbsent(optional, alias);
			joins.computeIfAbsent(optional, k -> new ArrayList<String>()).add(on.toString().trim());
		}
		for (Map.Entry<String, List<String>> join : joins.entrySet()) {
			Integer optional = itemOfAlias.get(join.getKey());
			Integer base = itemOfAlias.get(joinedTo.get(join.getKey()));
			if (optional == null || base == null || optional.equals(base))
				return null;
			items.set(base, items.get(base) + " LEFT JOIN " + items.get(optional) + " ON " + String.join(" AND ", join.getValue()));
			items.set(optional, null);
			for (Map.Entry<String, Integer> alias : itemOfAlias.entrySet())
				if (alias.getValue().equals(optional))
					alias.setValue(base);
		}
		items.removeIf(item -> item == null);
		return String.join("", t.subList(0, from + 1)) + " " + String.join(", ", items) + (kept.isEmpty() ? " " : " WHERE " + String.join(" AND ", kept) + " ")
				+ String.join("", t.subList(end, t.size()));
	}

	/** @return true for the (+) marker */
	private static boolean marker(String token)
	{
		return token.length() > 1 && token.startsWith("(");
	}

	/** @return the index of the word before index i at the same parenthesis level, or -1 */
	private static int back(List<String> t, int i, String word)
	{
		for (int depth = 0; --i >= 0;) {
			depth += t.get(i).equals(")") ? 1 : t.get(i).equals("(") ? -1 : 0;
			if (depth < 0)
				return -1;
			if (depth == 0 && t.get(i).equalsIgnoreCase(word))
				return i;
		}
		return -1;
	}

	/** @return the alias part of a column name ("OPC" of "OPC.CD_GRUPO") */
	private static String qualifier(String column)
	{
		return name(column.substring(0, Math.max(column.lastIndexOf('.'), 0)));
	}

	/** @return the last segment of a dotted name, upper-cased */
	private static String name(String dotted)
	{
		return dotted.substring(dotted.lastIndexOf('.') + 1).toUpperCase();
	}

	private static boolean blank(String token)
	{
		return token.isBlank() || token.startsWith("--") || token.startsWith("/*");
	}

	private static int next(List<String> t, int i)
	{
		do
			i++;
		while (i < t.size() && blank(t.get(i)));
		return i;
	}

	private static int previous(List<String> t, int i)
	{
		do
			i--;
		while (i > 0 && blank(t.get(i)));
		return i;
	}

	private static List<String> tokens(String sql, boolean withBlanks)
	{
		List<String> tokens = new ArrayList<String>();
		Matcher m = TOKEN.matcher(sql);
		while (m.find())
			if (withBlanks || !blank(m.group()))
				tokens.add(m.group());
		return tokens;
	}

	/** @return true when the statement is an anonymous PL/SQL block */
	public static boolean isBlock(String sql)
	{
		List<String> t = tokens(sql, false);
		return !t.isEmpty() && (t.get(0).equalsIgnoreCase("DECLARE") || t.get(0).equalsIgnoreCase("BEGIN"));
	}

	/**
	 * @param connection the H2 connection the block's statements run on
	 * @param sql an anonymous block
	 * @return a CallableStatement that runs the block when executed
	 */
	public static CallableStatement block(Connection connection, String sql)
	{
		return (CallableStatement) Proxy.newProxyInstance(OracleSql.class.getClassLoader(), new Class<?>[] { CallableStatement.class }, new Block(connection, sql));
	}

	/**
	 * An anonymous block, run statement by statement over H2: declarations (a type, and for a collection type the empty
	 * constructor <code>TYPE()</code>), <code>SELECT … INTO v FROM …</code>, <code>IF condition THEN … END IF;</code>,
	 * <code>EXECUTE IMMEDIATE expression</code>, <code>v := expression</code> and <code>? := v</code> (an out
	 * parameter). Expressions and conditions are evaluated by H2 with the variables and the ? parameters bound.
	 */
	private static final class Block implements InvocationHandler {

		private final Connection connection;
		private final List<String> tokens;
		private final int[] parameterAt;
		private final Map<Integer, Object> in = new HashMap<Integer, Object>();
		private final Map<Integer, Object> out = new HashMap<Integer, Object>();
		private final Map<String, Object> variables = new HashMap<String, Object>();

		Block(Connection connection, String sql)
		{
			this.connection = connection;
			this.tokens = tokens(sql, false);
			this.parameterAt = new int[tokens.size()];
			for (int i = 0, n = 0; i < tokens.size(); i++)
				parameterAt[i] = tokens.get(i).equals("?") ? ++n : 0;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
		{
			String name = method.getName();
			if (name.startsWith("set") && args != null && args.length > 1 && args[0] instanceof Integer) {
				in.put((Integer) args[0], name.equals("setNull") ? null : args[1]);
				return null;
			}
			switch (name) {
			case "registerOutParameter":
			case "close":
				return null;
			case "execute":
				run();
				return false;
			case "executeUpdate":
				run();
				return 0;
			case "getObject":
				return out.get(args[0]);
			case "getArray":
				return array(out.get(args[0]));
			default:
				throw new SQLFeatureNotSupportedException(name + " is not supported on an anonymous block");
			}
		}

		private String word(int i)
		{
			return i < tokens.size() ? tokens.get(i).toUpperCase() : "END";
		}

		private int find(int i, String word)
		{
			while (i < tokens.size() && !word(i).equals(word))
				i++;
			return i;
		}

		private void run() throws SQLException
		{
			variables.clear();
			int i = 0;
			if (word(0).equals("DECLARE"))
				for (i = 1; i < tokens.size() && !word(i).equals("BEGIN"); i = find(i, ";") + 1) {
					int end = find(i, ";");
					boolean empty = i + 6 == end && tokens.get(i + 3).equalsIgnoreCase(tokens.get(i + 1)) && tokens.get(i + 4).equals("(");
					variables.put(word(i), !word(i + 2).equals(":=") ? null : empty ? new ArrayList<Object>() : value(i + 3, end));
				}
			statements(i + 1, true);
		}

		/** Runs (or, when not active, skips) the statements from index i up to their END; @return the index of that END */
		private int statements(int i, boolean active) throws SQLException
		{
			while (!word(i).equals("END")) {
				if (word(i).equals("IF")) {
					int then = find(i, "THEN");
					List<Object> binds = new ArrayList<Object>();
					String test = "SELECT CASE WHEN " + sql(i + 1, then, binds) + " THEN 1 ELSE 0 END FROM DUAL";
					boolean yes = active && ((Number) query(test, binds)).intValue() == 1;
					i = find(statements(then + 1, yes), ";") + 1;
					continue;
				}
				int end = find(i, ";");
				if (active)
					statement(i, end);
				i = end + 1;
			}
			return i;
		}

		private void statement(int i, int end) throws SQLException
		{
			if (word(i).equals("SELECT")) {
				int into = find(i, "INTO");
				List<Object> binds = new ArrayList<Object>();
				String select = sql(i, into, binds) + " " + sql(into + 2, end, binds);
				variables.put(word(into + 1), query(select, binds));
			} else if (word(i).equals("EXECUTE") && word(i + 1).equals("IMMEDIATE")) {
				try (Statement st = connection.createStatement()) {
					st.execute(translate(String.valueOf(value(i + 2, end))));
				}
			} else if (word(i + 1).equals(":=")) {
				if (parameterAt[i] > 0)
					out.put(parameterAt[i], value(i + 2, end));
				else
					variables.put(word(i), value(i + 2, end));
			} else
				throw new SQLSyntaxErrorException("Not supported in an anonymous block: " + String.join(" ", tokens.subList(i, end)));
		}

		/** @return the value of the expression of tokens from..to (a variable's own value, or evaluated by H2) */
		private Object value(int from, int to) throws SQLException
		{
			if (to == from + 1 && variables.containsKey(word(from)))
				return variables.get(word(from));
			List<Object> binds = new ArrayList<Object>();
			return query("SELECT " + sql(from, to, binds) + " FROM DUAL", binds);
		}

		/** @return the tokens from..to as SQL, variables and parameters as ?, their values added to binds */
		private String sql(int from, int to, List<Object> binds)
		{
			StringBuilder sql = new StringBuilder();
			for (int i = from; i < to; i++) {
				boolean bound = parameterAt[i] > 0 || variables.containsKey(word(i));
				if (bound)
					binds.add(parameterAt[i] > 0 ? in.get(parameterAt[i]) : variables.get(word(i)));
				sql.append(bound ? "?" : tokens.get(i)).append(' ');
			}
			return sql.toString().trim();
		}

		/** @return the first column of the first row of the statement, its ? bound to the values in order */
		private Object query(String statement, List<Object> binds) throws SQLException
		{
			try (PreparedStatement ps = connection.prepareStatement(translate(statement))) {
				for (int i = 0; i < binds.size(); i++)
					ps.setObject(i + 1, binds.get(i));
				try (ResultSet rs = ps.executeQuery()) {
					if (!rs.next())
						throw new SQLException("No data found: " + statement);
					Object value = rs.getObject(1);
					return value instanceof Array ? new ArrayList<Object>(Arrays.asList((Object[]) ((Array) value).getArray())) : value;
				}
			}
		}

		/** @return a collection value as a java.sql.Array of strings */
		private static Array array(Object value)
		{
			if (value == null)
				return null;
			String[] items = ((List<?>) value).stream().map(item -> item == null ? null : item.toString()).toArray(String[]::new);
			return (Array) Proxy.newProxyInstance(OracleSql.class.getClassLoader(), new Class<?>[] { Array.class }, (proxy, method, args) -> {
				if (method.getName().equals("getArray"))
					return items;
				if (method.getName().equals("free"))
					return null;
				throw new SQLFeatureNotSupportedException(method.getName() + " is not supported on a collection value");
			});
		}
	}
}
