package pt.bratevex.siges.model.rules;

import java.util.regex.Pattern;

/**
 * Helpers to write values into the SQL of the SIGES rules: the SQL datasets take a plain statement, so every
 * value is either a number or a checked, quoted literal.
 */
public final class SQLText {

	private static final Pattern NUMBER_LIST = Pattern.compile("\\s*-?\\d+(\\s*,\\s*-?\\d+)*\\s*");

	private static final Pattern CODE = Pattern.compile("[A-Za-z0-9_./ -]{1,30}");

	private SQLText() {}

	/**
	 * A comma-separated list of whole numbers without blanks ("1,2,3"), or null when the text is blank or not such
	 * a list.
	 */
	public static String numberList(String text) {
		if (text == null || !NUMBER_LIST.matcher(text).matches())
			return null;
		return text.replaceAll("\\s", "");
	}

	/**
	 * A code (school year, period...) as an SQL string literal, or null when it is blank or holds characters no code
	 * has.
	 */
	public static String literal(String code) {
		if (code == null || !CODE.matcher(code).matches())
			return null;
		return "'" + code.replace("'", "''") + "'";
	}

	/**
	 * True for null, blank and the "-1" that the filters use for "all".
	 */
	public static boolean isAll(Object value) {
		return value == null || value.toString().trim().isEmpty() || "-1".equals(value.toString().trim());
	}

	/**
	 * "202526" → "2025/2026"; other codes are returned as they are.
	 */
	public static String formatAnoLectivo(String codeLectivo) {
		if (codeLectivo != null && codeLectivo.matches("\\d{6}")) {
			int first = Integer.parseInt(codeLectivo.substring(0, 4));
			return first + "/" + (first + 1);
		}
		return codeLectivo;
	}
}
