/*
 * Chooses an extractor for the requested bank, runs its extraction with the given credentials, and
 * stamps the bank onto the result and its account. Each call builds a fresh extractor, so calls
 * share no extractor state.
 */
package ebanking.services;

import ebanking.beans.Banque;
import ebanking.beans.Result;
import ebanking.exceptions.AuthentificationException;
import ebanking.exceptions.ParseException;
import ebanking.extracteurs.Attijari;
import ebanking.extracteurs.BanquePopulaire;
import ebanking.extracteurs.Bmce;
import ebanking.extracteurs.Bmci;
import ebanking.extracteurs.CIH;
import ebanking.extracteurs.CreditDuMaroc;
import ebanking.extracteurs.Extracteur;
import ebanking.extracteurs.Sg;
import ebanking.extracteurs.TresorerieGeneraleDuRoyaume;

import java.io.IOException;

/**
 * Ebanking service pour decider la banque pour le webservice
 *
 */
public class EBankingServices {
	/**
	 * Récuperer les informations via une banque
	 * 
	 * @param banque
	 * @param username
	 * @param password
	 * @return
	 * @throws AuthentificationException
	 * @throws ParseException
	 * @throws IOException
	 */
	public Result get(Banque banque, String username, String password) throws AuthentificationException, ParseException, IOException {
		Extracteur e = null;
		// A bank with no case here leaves e null, and the method then returns null instead of
		// throwing.
		switch (banque) {
		case BP:
			e = new BanquePopulaire();
			break;
		case BMCI:
			e = new Bmci();
			break;
		case CIH:
			e = new CIH();
			break;
		case CDM:
			e = new CreditDuMaroc();
			break;
		case TGR:
			e = new TresorerieGeneraleDuRoyaume();
			break;
		case BMCE:
			e = new Bmce();
			break;
		case SG:
			e = new Sg();
			break;
		case AWB:
			e = new Attijari();
			break;

		default:
			break;
		}
		Result result = null;

		if (e != null) {
			result = e.runExtraction(username, password);
			// The result may carry no account, so the account's bank name is set only when one
			// exists; the result itself is tagged either way.
			if (result.getCompte() != null)
				result.getCompte().setName(banque);
			result.setBanque(banque);
		}

		return result;
	}

}
