// Stand-in for the maker's utility library: date formatting helpers.
package pt.bratevex.utils.common;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date helpers.
 */
public class DateUtils {

	/** The date as dd-MM-yyyy (empty for null). */
	public static String simpleDateToString(Date date) {
		return date == null ? "" : new SimpleDateFormat("dd-MM-yyyy").format(date);
	}
}
