package ebanking.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Dates read from and printed for the banks' pages.
 */
public class MDate {
	private final static String PATTERN = "dd/MM/yyyy";

	public static Date converteToDate(String text) {
		return converteToDate(text, PATTERN);
	}

	/**
	 * A text that is not a date of the pattern throws IllegalArgumentException, so the extraction
	 * ends in ParseException.
	 */
	public static Date converteToDate(String text, String pattern) {
		try {
			// A new SimpleDateFormat on each call; the parse is lenient, so a 32nd day rolls into
			// the next month.
			return new SimpleDateFormat(pattern).parse(text.trim());
		} catch (java.text.ParseException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	public static String printDate(Date date) {
		// A null date prints as an empty string.
		return date == null ? "" : new SimpleDateFormat(PATTERN).format(date);
	}
}
