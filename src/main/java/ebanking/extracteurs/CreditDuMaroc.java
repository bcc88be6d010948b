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
 * Reads two pages: the home page returned after login, with name and account number, then the
 * operations page linked from it, with balance, signed amounts and each operation's status.
 */
public class CreditDuMaroc extends Extracteur {

	private final static String SRV_URL = "https://cdmnet.creditdumaroc.ma";

	@Override
	protected Compte extractionResponse(List<Document> listeDocs) throws IOException {
		Compte compte = new Compte();
		List<Transaction> listeTrs = new ArrayList<Transaction>();
		Document doc = listeDocs.get(0);

		compte.setBenefName(trim(doc.getElementById("client").text()));
		// The first account link. dumpDocuments follows the href of this same link for the
		// operations page.
		compte.setNumeroCompte(trim(doc.select("#comptes a").first().text()));

		doc = listeDocs.get(1);
		compte.setSolde(getDecimalValue(doc.getElementById("solde").text()));
		// Columns: date, date de valeur, libelle, signed amount, status.
		for (Element element : doc.select("#operations > tbody > tr")) {
			Elements tds = element.select("td");
			Transaction transaction = new Transaction();
			transaction.setDateExecution(MDate.converteToDate(trim(tds.get(0).text())));
			transaction.setDateValeur(MDate.converteToDate(trim(tds.get(1).text())));
			transaction.setDesc(trim(tds.get(2).text()));
			Double valeur = getDecimalValue(tds.get(3).text());
			// A negative amount is a debit; zero counts as a credit. The value is stored unsigned,
			// e.g. -1299 gives D and 1299.
			transaction.setTypeTransaction(valeur < 0 ? "D" : "C");
			transaction.setValeur(Math.abs(valeur));
			// Kept as the page writes it, e.g. "En attente", where the other extractors set
			// STATUS_COMPTA.
			transaction.setTransactionStatus(trim(tds.get(4).text()));
			listeTrs.add(transaction);
		}
		// At most LIMITE_TRANSACTION rows, from the top of the table.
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
		jsoupGet(SRV_URL + "/login");
		return jsoupPost(SRV_URL + "/login", "identifiant", getUsername(), "motdepasse", getPassword());
	}

	@Override
	protected List<Document> dumpDocuments(Document auth) throws IOException {
		List<Document> listeDocs = new ArrayList<>();
		listeDocs.add(auth);
		// The href is appended to SRV_URL, so the page must give it as a path.
		listeDocs.add(jsoupGet(SRV_URL + auth.select("#comptes a").first().attr("href")));
		return listeDocs;
	}

}
