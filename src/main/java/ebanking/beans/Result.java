package ebanking.beans;

/**
 * What one extraction returns: the account read, or the exception that stopped it, with the
 * bank's message and the bank it came from.
 */
public class Result {
	private Compte compte;

	/**
	 * Never set by Extracteur.runExtraction; the caller fills it when the extraction failed.
	 */
	private Exception exception;

	private String message;

	/**
	 * Not set by Extracteur.runExtraction; the tests expect EBankingServices.get to return it set.
	 */
	private Banque banque;

	public Compte getCompte() {
		return compte;
	}

	public void setCompte(Compte compte) {
		this.compte = compte;
	}

	public Exception getException() {
		return exception;
	}

	public void setException(Exception exception) {
		this.exception = exception;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Banque getBanque() {
		return banque;
	}

	public void setBanque(Banque banque) {
		this.banque = banque;
	}
}
