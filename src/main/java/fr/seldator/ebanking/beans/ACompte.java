package fr.seldator.ebanking.beans;

import ebanking.beans.Banque;
import ebanking.beans.Compte;
import ebanking.beans.Transaction;
import ebanking.exceptions.AuthentificationException;
import ebanking.exceptions.ParseException;

import fr.seldator.ebanking.utils.BankUtils;

import java.util.Date;
import java.util.List;

import org.jsoup.helper.StringUtil;

/**
 * An account as the app stores it: the extracted account with its card id, the bank's login, the
 * last update and the name of the exception that stopped the last refresh.
 */
public class ACompte extends Compte {
    private Integer id;
    private Date lastUpdate;
    private String username;
    private String password;
    /**
     * A simple class name compared in getMessage. Blank means the last refresh succeeded.
     */
    private String exception;

    public ACompte(Integer id, String benefName, String numeroCompte, Banque name, List<Transaction> listeTransactions,
                   Double solde, Date lastUpdate, String username, String password, String exception) {
        setBenefName(benefName);
        setNumeroCompte(numeroCompte);
        setName(name);
        setListeTransactions(listeTransactions);
        setSolde(solde);
        this.id = id;
        this.lastUpdate = lastUpdate;
        this.username = username;
        this.password = password;
        this.exception = exception;
    }

    /**
     * For an account just extracted: no update time, no login and no exception.
     */
    public ACompte(Compte compte, Integer id) {
        this(id, compte.getBenefName(), compte.getNumeroCompte(), compte.getName(), compte.getListeTransactions(),
                compte.getSolde(), null, null, null, null);
    }

    public Integer getId() {
        return id;
    }

    public Date getLastUpdate() {
        return lastUpdate;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    /**
     * The user's text for the stored exception, blank when the last refresh succeeded.
     */
    public String getMessage() {
        if (StringUtil.isBlank(exception))
            return "";
        if (AuthentificationException.class.getSimpleName().equals(exception))
            return BankUtils.MSG_AU;
        // Any other name, IOException's included, gives MSG_IO.
        return ParseException.class.getSimpleName().equals(exception) ? BankUtils.MSG_EE : BankUtils.MSG_IO;
    }

    public int getTextColor() {
        return BankUtils.getTextColor(getSolde());
    }
}
