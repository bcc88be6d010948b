package ebanking.extracteurs;

import ebanking.beans.Compte;

import java.io.IOException;
import java.util.List;

import org.jsoup.helper.StringUtil;
import org.jsoup.nodes.Document;

/**
 * The extraction and dump steps return null, so only the login request sequence is filled in.
 */
public class Attijari extends Extracteur {

	private final static String AUTH_URL = "https://attijarinet.attijariwafa.com/particulier/security_check";

	private final static String USERNAME = "";
	private final static String PASSWORD = "";

	private final static String HOME_URL = "https://attijarinet.attijariwafa.com/particulier/";

	@Override
	protected Compte extractionResponse(List<Document> listeDocs) throws IOException {
		return null;
	}

	@Override
	protected boolean isAuthentified(Document doc) {
		// Prints the final page URI to stderr and always reports success, whatever page came back.
		System.err.println(doc.baseUri());
		return true;
	}

	@Override
	protected Document authentification() throws IOException {
		// The home page is fetched before posting credentials; its result is discarded and
		// immediately overwritten.
		Document doc = jsoupGet(HOME_URL);
		doc = jsoupPost(AUTH_URL, "j_username", getUsername(), "j_password", getPassword());
		return doc;
	}

	@Override
	protected List<Document> dumpDocuments(Document auth) throws IOException {
		return null;
	}

	/**
	 * A blank configured username falls back to the class constant; otherwise the parent value is
	 * used.
	 */
	@Override
	public String getUsername() {
		return StringUtil.isBlank(this.username) ? USERNAME : super.getUsername();
	}

	@Override
	public String getPassword() {
		return StringUtil.isBlank(this.password) ? PASSWORD : super.getPassword();
	}

}
