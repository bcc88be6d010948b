/*
 * Holds one account's holder name, number, balance, bank and transaction list, as filled by the
 * bank extractors, and renders them as a fixed-width text block.
 */
package ebanking.beans;

import java.util.Formatter;
import java.util.List;

public class Compte {
	private String benefName;
	
	private Double solde;

	private String numeroCompte;

	private List<Transaction> listeTransactions;

	private Banque name;

	public String getBenefName() {
		return benefName;
	}
	public void setBenefName(String benefName) {
		this.benefName = benefName;
	}
	
	public Double getSolde() {
		return solde;
	}

	public void setSolde(Double solde) {
		this.solde = solde;
	}

	public String getNumeroCompte() {
		return numeroCompte;
	}

	public void setNumeroCompte(String numeroCompte) {
		this.numeroCompte = numeroCompte;
	}

	public List<Transaction> getListeTransactions() {
		return listeTransactions;
	}

	public void setListeTransactions(List<Transaction> listeTransactions) {
		this.listeTransactions = listeTransactions;
	}
	
	public Banque getName() {
		return name;
	}

	public void setName(Banque name) {
		this.name = name;
	}
	
	@SuppressWarnings("resource")
	@Override
	public String toString() {
		// A Formatter with no destination writes to an internal StringBuilder, so toString returns
		// the accumulated text. listeTransactions must be set, or size() throws
		// NullPointerException. The header line is followed by the list's own toString, where each
		// Transaction begins on a new line.
		Formatter fmt = new Formatter();
		fmt.format("\n%12s [%12s] %12s %4s(Ts)", 
				this.benefName,this.numeroCompte,this.solde,this.listeTransactions.size());
		fmt.format("\n%s", this.listeTransactions.toString());
		return fmt.toString();
	}
}
