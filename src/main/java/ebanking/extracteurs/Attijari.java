/*
 * Scrapes one account with jsoup. authentification posts the credentials, dumpDocuments fetches
 * the pages in a fixed order, and extractionResponse reads them back by index into a Compte. Index
 * 0 must be the accounts page and index 1 the movements page, so those two methods must change
 * together. Credentials fall back to class constants when the inherited fields are blank.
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
 * Reads two pages after login: the accounts page with name and account number, then the movements
 * page linked from it for balance and rows.
 */
public class Attijari extends Extracteur {

	private final static String AUTH_URL = "https://attijarinet.attijariwafa.com/particulier/security_check";

	private final static String USERNAME = "";
	private final static String PASSWORD = "";

	private final static String HOME_URL = "https://attijarinet.attijariwafa.com/particulier/";

	@Override
	protected Compte extractionResponse(List<Document> listeDocs) throws IOException {
		Compte compte = new Compte();
		List<Transaction> listeTrs = new ArrayList<Transaction>();
		Document doc = listeDocs.get(0);
		String text;

		// first() returns null when a selector matches nothing, so a changed page layout ends here
		// with NullPointerException. Spaces are removed from the account number.
		compte.setBenefName(trim(doc.select("#client > .nom").first().text()));
		compte.setNumeroCompte(trim(doc.select("#comptes a.compte").first().text()).replace(" ", ""));

		doc = listeDocs.get(1);
		// The currency label is stripped before the balance is parsed.
		compte.setSolde(getDecimalValue(doc.select("#solde").first().text().replace("MAD", "")));
		// Columns: date, date de valeur, libelle, debit, credit; a blank debit cell is a credit.
		for (Element element : doc.select("#operations > tbody > tr")) {
			Elements tds = element.select("td");
			Transaction transaction = new Transaction();
			transaction.setDateExecution(MDate.converteToDate(trim(tds.get(0).text())));
			transaction.setDateValeur(MDate.converteToDate(trim(tds.get(1).text())));
			transaction.setDesc(trim(tds.get(2).text()));
			text = trim(tds.get(3).text());
			if (!StringUtil.isBlank(text)) {
				transaction.setTypeTransaction("D");
			} else {
				text = trim(tds.get(4).text());
				transaction.setTypeTransaction("C");
			}
			transaction.setValeur(getDecimalValue(text));
			transaction.setTransactionStatus(STATUS_COMPTA);
			listeTrs.add(transaction);
		}
		// subList gives a view capped at LIMITE_TRANSACTION. The min keeps it in range when the
		// table has fewer rows: for example, 3 rows give all 3.
		compte.setListeTransactions(listeTrs.subList(0, Math.min(listeTrs.size(), LIMITE_TRANSACTION)));

		System.out.println(compte);

		return compte;
	}

	@Override
	protected boolean isAuthentified(Document doc) {
		System.err.println(doc.baseUri());
		// Accepts every document and only prints its base URI to standard error.
		return true;
	}

	@Override
	protected Document authentification() throws IOException {
		// The home page response is overwritten by the login post's response, which is what gets
		// returned.
		Document doc = jsoupGet(HOME_URL);
		doc = jsoupPost(AUTH_URL, "j_username", getUsername(), "j_password", getPassword());
		return doc;
	}

	@Override
	protected List<Document> dumpDocuments(Document auth) throws IOException {
		List<Document> listeDocs = new ArrayList<>();
		Document doc = jsoupGet(HOME_URL + "comptes");
		listeDocs.add(doc);
		// The account link is relative to the home URL; without a session the page has none.
		listeDocs.add(jsoupGet(HOME_URL + doc.select("#comptes a.compte").first().attr("href")));
		return listeDocs;
	}

	@Override
	public String getUsername() {
		// A blank inherited username selects the class constant; otherwise the base class getter
		// supplies the value.
		return StringUtil.isBlank(this.username) ? USERNAME : super.getUsername();
	}

	@Override
	public String getPassword() {
		// Same fallback as getUsername, applied to the password.
		return StringUtil.isBlank(this.password) ? PASSWORD : super.getPassword();
	}

}
