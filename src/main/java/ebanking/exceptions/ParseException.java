/*
 * Checked exception that only passes the caller's message to Exception.
 */
package ebanking.exceptions;

public class ParseException extends Exception {

    private static final long serialVersionUID = 1L;

    public ParseException(String value) {
        super(value);
    }

}
