/*
 * Scrapes one account from a bank site. authentification posts the login form, and isAuthentified
 * checks whether that form came back. dumpDocuments fetches the financial summary and then the
 * movements page it links to, and extractionResponse reads those two documents by index into a
 * Compte. Amounts are stored unsigned, with the column they come from setting the type letter.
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

public class Bmce extends Extracteur {

	private final static String URL_AUTHE = "https://www.bmcedirect.ma/fr/identification/default.cgi";
	private final static String URL_ACCES = "https://www.bmcedirect.ma/fr/identification/identification.cgi";

	private final static String USERNAME = "";
	private final static String PASSWORD = "";

	@Override
	protected Compte extractionResponse(List<Document> listeDocs) throws IOException {
		Compte compte = new Compte();
		List<Transaction> listeTrs;
		Elements elems;
		Document doc, doc1;
		Element elem;
		String text;

		listeTrs = new ArrayList<Transaction>();
		compte.setListeTransactions(listeTrs);

		// nom + numero
		doc = listeDocs.get(0);
		elem = doc.select("#e_contentOK > p:nth-child(1) > span").first();
		// Every "M " substring is removed from the greeting text before trimming.
		compte.setBenefName(elem.text().replace("M ", "").trim());
		text = doc.select("#e_contenu > div > div.a_blocfctl.lister > table > tbody > tr:nth-child(2) > td.i.g > a")
				.first().text();
		// The account number is the link text before the word COMPTE, with dots removed: "012.345
		// COMPTE X" gives "012345". If the word is absent, indexOf returns -1 and substring
		// throws.
		compte.setNumeroCompte(text.substring(0, text.indexOf("COMPTE")).trim().replaceAll("\\.", ""));

		// solde
		doc1 = listeDocs.get(1);
		// The balance is the first row of the summary table on the movements page, with the
		// currency code removed.
		text = doc1.select("#e_contenu > div > div.a_blocfctl.lister > table.fiche > tbody > tr:nth-child(1) > td")
				.first().text().replace("MAD", "").trim();
		compte.setSolde(getDecimalValue(text));

		elems = doc1.select("#e_contenu > div > div.a_blocfctl.lister > table.liste > tbody > tr");

		for (Element element : elems) {
			Transaction transaction;
			Elements tds = element.select("td");
			transaction = new Transaction();
			transaction.setDateExecution(MDate.converteToDate(trim(tds.get(0).text())));
			// Each row carries a single date, so the value date reuses the execution date.
			transaction.setDateValeur(transaction.getDateExecution());
			transaction.setDesc(trim(tds.get(1).text()));
			text = trim(tds.get(2).text()).replace("MAD", "").trim();
			if (!StringUtil.isBlank(text)) {
				// Math.abs drops any sign, leaving the type letter to tell debit from credit.
				transaction.setValeur(Math.abs(getDecimalValue(text)));
				transaction.setTypeTransaction("D");
			} else {
				text = trim(tds.get(3).text()).replace("MAD", "").trim();
				transaction.setValeur(Math.abs(getDecimalValue(text)));
				transaction.setTypeTransaction("C");
			}
			// No status is set here, so it stays null; Transaction.hashCode skips a null status.
			listeTrs.add(transaction);
		}
		compte.setListeTransactions(listeTrs.subList(0, Math.min(listeTrs.size(), LIMITE_TRANSACTION)));

		System.out.println(compte);

		return compte;
	}

	@Override
	protected boolean isAuthentified(Document doc) {
		// Counts as logged in when the page has no form, or when its first form does not post to
		// the login URL.
		return (doc.select("form").first()==null || !URL_AUTHE.equals(doc.select("form").first().attr("action")));
	}

	@Override
	protected Document authentification() throws IOException {
		Document doc = jsoupGet(URL_ACCES);
		// The access page is fetched first and its result overwritten. The post sends the
		// credentials plus fixed x and y fields.
		doc = jsoupPost(URL_AUTHE, "_cm_user", getUsername(), "_cm_pwd", getPassword(), "x", "0", "y", "0");
		return doc;
	}

	@Override
	protected List<Document> dumpDocuments(Document auth) throws IOException {
		Element em=null;
		Document doc;
		List<Document> listeDocs = new ArrayList<>();
		String url = "https://www.bmcedirect.ma/fr/banque/situation_financiere.cgi";
		doc = jsoupGet(url);
		listeDocs.add(doc);
		Elements elems = doc.select(
				"#e_contenu > div > div.a_blocfctl.lister > table > tbody > tr > td > a");
		// Stops at the first link whose href starts with the movements page name, in either
		// relative or site-absolute form.
		for(int i=0; i<elems.size(); i++) {
			em = elems.get(i);
			if(em.attr("href").startsWith("mouvements.cgi") || em.attr("href").startsWith("/fr/banque/mouvements.cgi"))
				break;
		}
		// Adds only the site root when the href is already under the banking path; otherwise it
		// adds the root plus that path. "mouvements.cgi?c=1" gains the path, while
		// "/fr/banque/mouvements.cgi?c=1" does not.
		url = "https://www.bmcedirect.ma"+(em.attr("href").startsWith("/fr/banque/") ? "" : "/fr/banque/");
		url+= em.attr("href");
		doc = jsoupGet(url);
		listeDocs.add(doc);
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
		return StringUtil.isBlank(this.password) ? PASSWORD : super.getPassword();
	}

}
