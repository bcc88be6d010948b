/*
 * Holds one bank movement: its dates, description, amount, debit or credit type and status. It
 * also provides a fixed-width text form and a hash built from the amount, execution date,
 * description and status.
 */
package ebanking.beans;

import ebanking.utils.MDate;

import java.io.Serializable;
import java.util.Date;
import java.util.Formatter;

public class Transaction implements Serializable {
	private String idTransaction;

	private Date dateExecution;

	private Date dateValeur;

	private String typeTransaction;

	private String desc;

	private String urlData;

	private Double valeur;

	private String transactionStatus;

	public Double getValeur() {
		return valeur;
	}

	public void setValeur(Double val) {
		this.valeur = val;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public Date getDateValeur() {
		return dateValeur;
	}

	public void setDateValeur(Date date) {
		this.dateValeur = date;
	}

	public String getUrlData() {
		return urlData;
	}

	public void setUrlData(String urlData) {
		this.urlData = urlData;
	}

	public Date getDateExecution() {
		return dateExecution;
	}

	public void setDateExecution(Date dateExecution) {
		this.dateExecution = dateExecution;
	}

	public String getTransactionStatus() {
		return transactionStatus;
	}

	public void setTransactionStatus(String transactionStatus) {
		this.transactionStatus = transactionStatus;
	}

	public String getTypeTransaction() {
		return typeTransaction;
	}

	public void setTypeTransaction(String typeTransaction) {
		this.typeTransaction = typeTransaction;
	}

	public String getIdTransaction() {
		return idTransaction;
	}

	public void setIdTransaction(String idTransaction) {
		this.idTransaction = idTransaction;
	}

	@SuppressWarnings("resource")
	@Override
	public String toString() {
		Formatter fmt = new Formatter();
		// Each field is right-aligned in a fixed width, with the description taking 75 columns.
		// The line starts with a newline, so a list of transactions prints one row each.
		fmt.format("\n%12s %12s %12s %75s %15s %5s", MDate.printDate(dateExecution), MDate.printDate(dateValeur),
				valeur, desc, getTransactionStatus(), getTypeTransaction());
		return fmt.toString();
	}

	/**
	 * Combines the fields with the usual multiply-by-31 scheme. val and desc must be non-null or
	 * hashCode throws NullPointerException, while a null date or status is skipped rather than
	 * hashed. Example with date and status null: result goes from 1 to 31 + val.hashCode(), then
	 * to 31*(31 + val.hashCode()) + desc.hashCode().
	 */
	public static int hashCode(Double val, Date date, String desc, String statut) {
		final int prime = 31;
		int result = 1;
		result = prime * result + val.hashCode();
		if (date != null)
			result = prime * result + date.hashCode();
		result = prime * result + desc.hashCode();
		if (statut != null)
			result = prime * result + statut.hashCode();
		return result;
	}

	@Override
	public int hashCode() {
		// Uses the execution date, not the value date, so two movements that differ only in value
		// date hash alike.
		return hashCode(this.getValeur(), this.getDateExecution(), this.getDesc(), this.getTransactionStatus());
	}

}
