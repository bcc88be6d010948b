/*
 * Checked exception whose constructor fixes an authentication-failure message.
 */
package ebanking.exceptions;

public class AuthentificationException extends Exception {

	private static final long serialVersionUID = 1L;

	public AuthentificationException() {
		super("DonnÃ©es d'authentification erronÃ©es");
	}

}
