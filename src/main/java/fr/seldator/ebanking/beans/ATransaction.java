/*
 * Builds app transactions in one of two ways: by copying a library Transaction field by field, or
 * by reading one database row through a Cursor. Stored dates are parsed with the shared SDF
 * pattern.
 */
package fr.seldator.ebanking.beans;

import android.database.Cursor;

import ebanking.beans.Transaction;

import fr.seldator.ebanking.utils.DBHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.jsoup.helper.StringUtil;

public class ATransaction extends Transaction {

    public ATransaction(Transaction tr) {
        setValeur(tr.getValeur());
        setDateExecution(tr.getDateExecution());
        setDateValeur(tr.getDateValeur());
        setDesc(tr.getDesc());
        setTypeTransaction(tr.getTypeTransaction());
        setTransactionStatus(tr.getTransactionStatus());
    }

    /**
     * Reads the columns by name. A non-numeric valeur throws NumberFormatException, and a
     * malformed date throws ParseException to the caller.
     */
    public ATransaction(Cursor res, DBHelper db) throws ParseException {
            setValeur(Double.parseDouble(res.getString(res.getColumnIndex("valeur"))));
            // A blank or null date column leaves the date unset, so no parse is attempted.
            if (!StringUtil.isBlank(res.getString(res.getColumnIndex("dateExecution")))) {
                setDateExecution(SDF.parse(res.getString(res.getColumnIndex("dateExecution"))));
            }
            if (!StringUtil.isBlank(res.getString(res.getColumnIndex("dateValeur")))) {
                setDateValeur(SDF.parse(res.getString(res.getColumnIndex("dateValeur"))));
            }
            setDesc(res.getString(res.getColumnIndex("desc")));
            setTypeTransaction(res.getString(res.getColumnIndex("typeTransaction")));
            setTransactionStatus(res.getString(res.getColumnIndex("statut")));
    }

    public ATransaction() {

    }

    /**
     * Pattern is day/month/year with 24-hour hours and minutes, the text form expected in the
     * dateExecution and dateValeur columns.
     */
    public static final SimpleDateFormat SDF = new SimpleDateFormat("dd/MM/yyyy HH:mm");

}
