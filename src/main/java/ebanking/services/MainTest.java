/*
 * Runs one AWB extraction through the service with the locally declared credentials and ignores
 * the result.
 */
package ebanking.services;

import ebanking.beans.Banque;

/**
 * demo
 *
 */
public class MainTest {

	public static void main(String[] args) throws Exception {
		String username = "";
		String password = "";
		
			EBankingServices s = new EBankingServices();
			s.get(Banque.AWB, username, password);
	}

}
