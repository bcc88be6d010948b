/*
 * Reduces formatted amount text to digits, signs and one decimal separator.
 */
package ebanking.utils;

/**
 * Utiles pour l'extraction
 *
 */
public class Utils {
	/**
	 * Recuperer la valuer decimal du text
	 * @param text
	 * @return
	 */
	public static String getBigDecimalValue(String text) {
		String s = text.replaceAll("\\s", "");
		StringBuffer bf = new StringBuffer();

		char point = '.';
		char virgule = ',';

		// Only a '.' or ',' exactly two digits from the end is kept; for "1.234,56" the ','
		// survives and the '.' is dropped, giving "1234,56".
		int indiceOfDecimal = s.length() - 3;
		for (int i = s.length() - 1; i >= 0; i--) {
			int c = s.charAt(i);
			if (c >= '0' && c <= '9') {
				bf.append((char) c);
			} else if (indiceOfDecimal == i && (c == point || c == virgule)) {
				bf.append((char) c);
			} else if (c == '-' || c == '+') {
				bf.append((char) c);
			}
		}

		return bf.reverse().toString();
	}
}
