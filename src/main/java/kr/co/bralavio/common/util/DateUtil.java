/*
 * Formats and compares eight-digit year-month-day strings under strict resolving.
 * isInvalidDateTime is true when the day falls outside the inclusive from-to range, or when any of
 * the three strings fails to parse, such as an empty one.
 */
package kr.co.bralavio.common.util;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;

public class DateUtil {

	private static final DateTimeFormatter _DATE_FORMAT = DateTimeFormatter.ofPattern("uuuuMMdd")
			.withResolverStyle(ResolverStyle.STRICT);

	public static String getCurrentDate() {
		return LocalDate.now().format(_DATE_FORMAT);
	}

	public static boolean isInvalidDateTime(String date, String from, String to) {
		try {
			LocalDate value = LocalDate.parse(date, _DATE_FORMAT);
			return value.isBefore(LocalDate.parse(from, _DATE_FORMAT))
					|| value.isAfter(LocalDate.parse(to, _DATE_FORMAT));
		} catch (Exception e) {
			return true;
		}
	}

}
