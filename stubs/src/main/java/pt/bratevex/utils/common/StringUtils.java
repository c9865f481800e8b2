// Stand-in for the maker's utility library: null-safe string helpers used by the program.
package pt.bratevex.utils.common;

/**
 * Null-safe string helpers.
 */
public class StringUtils {

	public static boolean isBlank(String s) {
		return s == null || s.trim().isEmpty();
	}

	public static boolean isNotBlank(String s) {
		return !isBlank(s);
	}

	public static boolean isNotEmpty(String s) {
		return s != null && !s.isEmpty();
	}

	public static boolean equals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public static String toStringOrNull(Object o) {
		return o == null ? null : o.toString();
	}

	/** The first value, or the second when the first is null. */
	public static String nvl(String value, String valueIfNull) {
		return value == null ? valueIfNull : value;
	}

	public static String toLowerFirstChar(String s) {
		if (s == null || s.isEmpty())
			return s;
		return Character.toLowerCase(s.charAt(0)) + s.substring(1);
	}
}
