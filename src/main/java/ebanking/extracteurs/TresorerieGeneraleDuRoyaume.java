package ebanking.extracteurs;

import ebanking.beans.Compte;
import ebanking.beans.Transaction;
import ebanking.utils.MDate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Reads two pages after login: the account page with name, number and balance, then the
 * operations page, whose rows give the direction of each amount.
 */
public class TresorerieGeneraleDuRoyaume extends Extracteur {

	private final static String SRV_URL = "https://ebanking.tgr.gov.ma";

	@Override
	protected Compte extractionResponse(List<Document> listeDocs) throws IOException {
		Compte compte = new Compte();
		List<Transaction> listeTrs = new ArrayList<Transaction>();
		// The cells of every row in one list; cells 0 to 2 belong to the first row.
		Elements tds = listeDocs.get(0).select("#compte > tbody > tr > td");

		// Account row: number, holder, balance.
		compte.setNumeroCompte(trim(tds.get(0).text()));
		compte.setBenefName(trim(tds.get(1).text()));
		compte.setSolde(getDecimalValue(tds.get(2).text()));

		// Columns: date, date de valeur, libelle, sens (D or C), amount.
		for (Element element : listeDocs.get(1).select("#operations > tbody > tr")) {
			tds = element.select("td");
			Transaction transaction = new Transaction();
			transaction.setDateExecution(MDate.converteToDate(trim(tds.get(0).text())));
			transaction.setDateValeur(MDate.converteToDate(trim(tds.get(1).text())));
			transaction.setDesc(trim(tds.get(2).text()));
			// The sens text, trimmed, becomes the type as is.
			transaction.setTypeTransaction(trim(tds.get(3).text()));
			// The direction comes from the sens column, so the amount is stored as read.
			transaction.setValeur(getDecimalValue(tds.get(4).text()));
			transaction.setTransactionStatus(STATUS_COMPTA);
			listeTrs.add(transaction);
		}
		compte.setListeTransactions(listeTrs.subList(0, Math.min(listeTrs.size(), LIMITE_TRANSACTION)));
		return compte;
	}

	@Override
	protected boolean isAuthentified(Document doc) {
		// The login form comes back when the credentials are refused.
		return doc.select("form").isEmpty();
	}

	@Override
	protected Document authentification() throws IOException {
		// The GET comes first so that its cookies go with the POST.
		jsoupGet(SRV_URL + "/connexion");
		return jsoupPost(SRV_URL + "/connexion", "login", getUsername(), "password", getPassword());
	}

	@Override
	protected List<Document> dumpDocuments(Document auth) throws IOException {
		List<Document> listeDocs = new ArrayList<>();
		// Both pages are fetched by fixed path; only the session cookies carry over from the
		// login.
		listeDocs.add(jsoupGet(SRV_URL + "/compte"));
		listeDocs.add(jsoupGet(SRV_URL + "/compte/operations"));
		return listeDocs;
	}

}
