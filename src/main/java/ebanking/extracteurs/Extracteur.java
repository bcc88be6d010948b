package ebanking.extracteurs;

import ebanking.beans.Compte;
import ebanking.beans.Result;
import ebanking.exceptions.AuthentificationException;
import ebanking.exceptions.ParseException;
import ebanking.utils.Utils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * Base of the extractors: logs into a bank's site, fetches its pages and reads the account from
 * them, keeping the site's cookies across the requests.
 */
public abstract class Extracteur {
	public final static String STATUS_COMPTA = "Comptabilis\u00e9e";
	public final static String STATUS_RESERVE = "R\u00e9serv\u00e9e";
	/**
	 * The most rows an extractor keeps.
	 */
	public final static int LIMITE_TRANSACTION = 10;
	public final static Double ZERO = 0D;
	public final static boolean DEBUG = false;

	private final static int TIMEOUT = 30000;

	protected String username;
	protected String password;

	private String message;
	/**
	 * Shared by every request of this instance. Answers add to it and nothing removes from it, so
	 * one instance keeps one session.
	 */
	private Map<String, String> cookies = new HashMap<>();

	protected abstract Document authentification() throws IOException;

	protected abstract boolean isAuthentified(Document doc);

	protected abstract List<Document> dumpDocuments(Document auth) throws IOException;

	protected abstract Compte extractionResponse(List<Document> listeDocs) throws IOException;

	/**
	 * Does nothing unless overridden. runExtraction reaches it only after the account was read.
	 */
	protected void logout() throws IOException {
	}

	/**
	 * Logs in, fetches the pages and reads the account; a page that the extractor can't read ends in
	 * ParseException.
	 */
	public Result runExtraction(String username, String password)
			throws AuthentificationException, ParseException, IOException {
		// Kept so that authentification() can read them through getUsername and getPassword.
		this.username = username;
		this.password = password;
		Compte compte;
		// Any RuntimeException from reading the pages, like a missing element, a bad date or an
		// unreadable number, becomes ParseException. IOException passes through unchanged.
		try {
			Document auth = authentification();
			if (!isAuthentified(auth))
				throw new AuthentificationException();
			compte = extractionResponse(dumpDocuments(auth));
		} catch (RuntimeException e) {
			throw new ParseException(getClass().getSimpleName() + " : " + e);
		}
		// Skipped when any step above throws.
		logout();
		Result result = new Result();
		result.setCompte(compte);
		result.setMessage(message);
		return result;
	}

	protected Document jsoupGet(String url) throws IOException {
		return execute(Jsoup.connect(url).method(Connection.Method.GET));
	}

	protected Document jsoupPost(String url, String... keyvals) throws IOException {
		return execute(Jsoup.connect(url).data(keyvals).method(Connection.Method.POST));
	}

	private Document execute(Connection con) throws IOException {
		// Sends the cookies gathered so far and merges those of the answer, so the login's session
		// reaches the later pages.
		Connection.Response res = con.cookies(cookies).timeout(getTimeout()).execute();
		setCookies(res.cookies());
		return res.parse();
	}

	public Map<String, String> getCookies() {
		return cookies;
	}

	public void setCookies(Map<String, String> cookies) {
		// A cookie of the same name is overwritten, and the others are kept.
		this.cookies.putAll(cookies);
	}

	public int getTimeout() {
		return TIMEOUT;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	protected void setMessage(String message) {
		this.message = message;
	}

	/**
	 * An amount as the page shows it; one with no digit is zero.
	 */
	protected Double getDecimalValue(String text) {
		// Comma decimals become dots for Double.valueOf. Text it can't read throws
		// NumberFormatException, which runExtraction turns into ParseException.
		String value = Utils.getBigDecimalValue(text).replace(',', '.');
		return value.isEmpty() ? ZERO : Double.valueOf(value);
	}

	/**
	 * Also strips the non-breaking spaces that jsoup's text() keeps.
	 */
	protected String trim(String text) {
		return text.replace('\u00a0', ' ').trim();
	}
}
