/*
 * Scrapes one account from a site whose pages are nested tables, so most values are found by long
 * positional CSS paths that stop matching if the layout shifts. authentification logs in with two
 * posts. dumpDocuments lists the auth document, the account summary and the detail page that the
 * summary links to, and extractionResponse reads that list by index. isAuthentified treats a page
 * without any form as logged in.
 */
package ebanking.extracteurs;

import ebanking.beans.Compte;
import ebanking.beans.Transaction;
import ebanking.utils.MDate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jsoup.helper.StringUtil;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class BanquePopulaire extends Extracteur {

	private final static String SRV_URL = "https://bpnet.gbp.ma";
	private final static String USERNAME = "";
	private final static String PASSWORD = "";

	@Override
	protected Compte extractionResponse(List<Document> listeDocs) throws IOException {

		Compte compte = new Compte();
		Document doc;
		Elements elms;
		List<Transaction> listeTransactions;
		Transaction transaction;

		// Index 0 is the document passed to dumpDocuments as auth. The holder name is the text of
		// its cell, with colons removed.
		Element elm = listeDocs.get(0).select(
				"#entete > tbody > tr:nth-child(2) > td > table > tbody > tr > td:nth-child(1) > table > tbody > tr > td:nth-child(1)")
				.first();
		compte.setBenefName(elm.text().replace(":", "").trim());
		// The account number comes from the summary page's first account link, the same link
		// dumpDocuments follows, with spaces removed.
		compte.setNumeroCompte(listeDocs.get(1).select(
				"body > form > table > tbody > tr > td > table > tbody > tr:nth-child(1) > td > table > tbody > tr > td > table > tbody > tr:nth-child(2) > td:nth-child(1) > div > a > b > font")
				.first().text().replace(" ", ""));

		doc = listeDocs.get(2);
		// The balance cell on the detail page carries a currency word, which is stripped before
		// parsing.
		compte.setSolde(getDecimalValue(doc.select(
				"body > form > table > tbody > tr:nth-child(1) > td > table > tbody > tr > td > table > tbody > tr:nth-child(4) > td:nth-child(3)")
				.first().text().replace("DIRHAM", "").trim()));
		elms = doc.select(
				"body > form > table > tbody > tr:nth-child(4) > td > table > tbody > tr:nth-child(1) > td > table > tbody > tr > td > table > tbody > tr ");
		listeTransactions = new ArrayList<>();
		// The first three and last three rows are skipped. With 10 rows, k runs from 3 to 6 and
		// gives 4 transactions; 6 or fewer rows give none.
		for (int k = 3; k < elms.size() - 3; k++) {
			Elements tds = elms.get(k).select("td");
			transaction = new Transaction();
			// Dates here are parsed with a two-digit-year pattern.
			transaction.setDateExecution(MDate.converteToDate(tds.get(0).text(), "dd/MM/yy"));
			transaction.setDateValeur(MDate.converteToDate(tds.get(1).text(), "dd/MM/yy"));
			transaction.setDesc(tds.get(2).text());
			// Character 160 is the non-breaking space that jsoup yields for an entity-only cell,
			// so a debit cell starting with it sends the reader to the credit column. The debit
			// cell text must not be empty, or charAt throws.
			if (tds.get(4).text().charAt(0) != 160) {
				transaction.setValeur(getDecimalValue(tds.get(4).text()));
				transaction.setTypeTransaction("D");
			} else {
				transaction.setValeur(getDecimalValue(tds.get(5).text()));
				transaction.setTypeTransaction("C");
			}
			transaction.setTransactionStatus(STATUS_COMPTA);
			listeTransactions.add(transaction);
		}
		// Reversing before the cap makes the limit keep the table's last rows, which are now at
		// the front.
		Collections.reverse(listeTransactions);
		compte.setListeTransactions(listeTransactions.subList(0, Math.min(listeTransactions.size(), LIMITE_TRANSACTION)));

		System.err.println(compte);

		return compte;
	}

	@Override
	protected boolean isAuthentified(Document doc) {
		return doc.select("form").size() == 0;
	}

	@Override
	protected Document authentification() throws IOException {
		Document doc = jsoupGet(SRV_URL);
		String url;
		url = SRV_URL + "/identification/controle.asp";
		// Posts the contract number and password to the login handler, then makes a second post to
		// the account index. Only that last response is returned.
		doc = jsoupPost(url, "id", "0", "Contrat", getUsername(), "Password", getPassword());
		url = SRV_URL + "/compte/index2.asp?page=";
		doc = jsoupPost(url, "cache", "");

		return doc;
	}

	@Override
	protected List<Document> dumpDocuments(Document auth) throws IOException {
		Document doc;
		List<Document> docs = new ArrayList<Document>();
		docs.add(auth);
		doc = jsoupGet(SRV_URL + "/Compte/Syn_Cpt.asp");

		docs.add(doc);

		Element elm = doc.select(
				"body > form > table > tbody > tr > td > table > tbody > tr:nth-child(1) > td > table > tbody > tr > td > table > tbody > tr:nth-child(2) > td:nth-child(1) > div > a")
				.first();
		// The href is resolved under the server's account path. The selector must match, or elm is
		// null and attr throws.
		String url = SRV_URL + "/compte/" + elm.attr("href");
		doc = jsoupGet(url);
		docs.add(doc);

		return docs;
	}

	@Override
	public String getUsername() {
		// A blank inherited username selects the class constant; otherwise the base class getter
		// supplies the value.
		return StringUtil.isBlank(this.username) ? USERNAME : super.getUsername();
	}

	@Override
	public String getPassword() {
		return StringUtil.isBlank(this.password) ? PASSWORD : super.getPassword();
	}

}
