/*
 * Null-tolerant string helpers: a fallback for null, and truncation that appends three dots, so
 * ellipsis of abcdef at 3 gives abc...
 */
package kr.co.bralavio.common.util;

public class StringUtil {

	public static String defaultString(String value, String defaultValue) {
		return (value == null) ? defaultValue : value;
	}

	public static String ellipsis(String value, int length) {
		if (value == null || value.length() <= length) {
			return value;
		}
		return value.substring(0, length) + "...";
	}

}
