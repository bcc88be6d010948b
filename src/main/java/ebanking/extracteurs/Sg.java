/*
 * Logs in by fetching the login page and then posting the client code and secret. If the reply is
 * not the login form again, it follows the summary's account link. Holder and number are read from
 * the summary, and balance and rows from the movements page. Every fetch goes through Extracteur,
 * which carries the cookies from one request to the next.
 */
package ebanking.extracteurs;

import ebanking.beans.Compte;
import ebanking.beans.Transaction;
import ebanking.utils.MDate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.helper.StringUtil;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Reads two pages: the summary returned after login, with name and account number, then the
 * movements page linked from it, with balance and rows.
 */
public class Sg extends Extracteur {

	private final static String URL_LOGIN = "https://sgconnect.sgmaroc.com/identification";
	/**
	 * Target of the login post, and also how isAuthentified recognises the login page, by the
	 * action of its form.
	 */
	private final static String URL_AUTH = "https://sgconnect.sgmaroc.com/identification/valider";

	@Override
	protected Compte extractionResponse(List<Document> listeDocs) throws IOException {
		Compte compte = new Compte();
		List<Transaction> listeTrs = new ArrayList<Transaction>();
		Document doc = listeDocs.get(0);
		String text;

		// A missing element makes first() null, so text() throws; runExtraction turns that
		// RuntimeException into ParseException.
		compte.setBenefName(trim(doc.select(".synthese .titulaire").first().text()));
		compte.setNumeroCompte(trim(doc.select(".synthese .compte a").first().text()));

		doc = listeDocs.get(1);
		compte.setSolde(getDecimalValue(doc.select(".solde strong").first().text()));
		// Columns: date, libelle, date de valeur, debit, credit.
		for (Element element : doc.select("table.mouvements > tbody > tr")) {
			Elements tds = element.select("td");
			Transaction transaction = new Transaction();
			transaction.setDateExecution(MDate.converteToDate(trim(tds.get(0).text())));
			transaction.setDesc(trim(tds.get(1).text()));
			transaction.setDateValeur(MDate.converteToDate(trim(tds.get(2).text())));
			text = trim(tds.get(3).text());
			// A non-blank debit cell makes the row D with that amount; otherwise the credit cell
			// is read and the row is C, so a blank debit with a credit of 7300 gives C 7300.
			if (!StringUtil.isBlank(text)) {
				transaction.setTypeTransaction("D");
			} else {
				text = trim(tds.get(4).text());
				transaction.setTypeTransaction("C");
			}
			transaction.setValeur(getDecimalValue(text));
			// The page shows no status, so each row counts as booked.
			transaction.setTransactionStatus(STATUS_COMPTA);
			listeTrs.add(transaction);
		}
		// Keeps the first ten rows in page order: 14 rows give 10, and 2 rows give 2.
		compte.setListeTransactions(listeTrs.subList(0, Math.min(listeTrs.size(), LIMITE_TRANSACTION)));
		return compte;
	}

	@Override
	protected boolean isAuthentified(Document doc) {
		// Refused credentials give the login page back, whose form posts to the authentication URL.
		return doc.select("form").first() == null || !URL_AUTH.equals(doc.select("form").first().attr("action"));
	}

	@Override
	protected Document authentification() throws IOException {
		jsoupGet(URL_LOGIN);
		return jsoupPost(URL_AUTH, "codeClient", getUsername(), "codeSecret", getPassword());
	}

	@Override
	protected List<Document> dumpDocuments(Document auth) throws IOException {
		List<Document> listeDocs = new ArrayList<>();
		listeDocs.add(auth);
		// The movements link is absolute.
		listeDocs.add(jsoupGet(auth.select(".synthese .compte a").first().attr("href")));
		return listeDocs;
	}

}
