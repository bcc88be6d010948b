/*
 * Opens the app's SQLite database and reads and writes its three tables: comptes (one row per bank
 * account with login, password, bank name, balance, last update text and the name of the last
 * refresh failure), myTransaction (the latest transactions of each account, keyed by its id) and
 * communT (a single row, id 1, holding the lock password hash). Balances and dates are stored as
 * text: balances are read back with Double.parseDouble, and dates are written and parsed with SDF,
 * an empty string meaning no date. Card rows come back as ACompte objects and transaction rows as
 * ATransaction objects built from the cursor. A refresh is recorded by one of the update methods
 * or updateException, and the account's transactions are replaced as a whole by insertListeTr.
 */
package fr.seldator.ebanking.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import ebanking.beans.Banque;
import ebanking.beans.Transaction;

import fr.seldator.ebanking.beans.ACompte;
import fr.seldator.ebanking.beans.ATransaction;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jsoup.helper.StringUtil;

public class DBHelper extends SQLiteOpenHelper {
	public static final String DATABASE_NAME = "EBanking.db";

	public static final String CARDS_TABLE_NAME = "comptes";
	public static final String CARDS_COLUMN_ID = "id";
	public static final String CARDS_COLUMN_LOGIN = "login";
	public static final String CARDS_COLUMN_PASSWORD = "password";
	public static final String CARDS_COLUMN_BANQUE = "banque";
	public static final String CARDS_COLUMN_BENEFICIAIRE = "benef";
	public static final String CARDS_COLUMN_SOLDE = "solde";
	public static final String CARDS_COLUMN_COMPTE = "compte";
	public static final String CARDS_COLUMN_LAST_UPDATE = "lastupdate";
	public static final String CARDS_COLUMN_EXCEPTION = "Exception";

	public static final String CM_TABLE_NAME = "communT";
	public static final String CM_COLUMN_ID = "id";
	public static final String CM_COLUMN_PASSWD = "password";

	public static final String TR_TABLE_NAME = "myTransaction";
	public static final String TR_COLUMN_IDBANQ = "idBanque";
	public static final String TR_COLUMN_VALEUR = "valeur";
	public static final String TR_COLUMN_DESC = "desc";
	public static final String TR_COLUMN_DTEXEC = "dateExecution";
	public static final String TR_COLUMN_HASH = "hashcode";
	public static final String TR_COLUMN_DTVALE = "dateValeur";
	public static final String TR_COLUMN_STATUT = "statut";
	public static final String TR_COLUMN_TYPETR = "typeTransaction";

	/**
	 * Used both by onCreate and by onUpgrade, so fresh and upgraded databases end with the same
	 * comptes columns. The declared type "string" gives the column numeric affinity under SQLite's
	 * rules, but the class names stored in it are not numbers and stay text.
	 */
	private static final String DATABASE_ALTER_CARDS_1 = "ALTER TABLE "
			+ CARDS_TABLE_NAME + " ADD COLUMN " + CARDS_COLUMN_EXCEPTION
			+ " string;";

	/**
	 * Shared pattern for lastupdate and the transaction date columns; getAllCards and getCard
	 * parse lastupdate back with it, so any other format makes that row fail to load.
	 */
	public static final SimpleDateFormat SDF = new SimpleDateFormat(
			"dd/MM/yyyy HH:mm");

	public static final String TAG = "DBHelper";

	/**
	 * Raising this number makes the platform call onUpgrade, or onDowngrade when it is lowered, on
	 * existing databases.
	 */
	public static final int DATABASE_VERSION = 7;

	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The comptes table is created without the Exception column, which the ALTER on the next
		// line adds.
		db.execSQL("create table "
				+ CARDS_TABLE_NAME
				+ " (id integer primary key, login text, password text, banque text, benef text, solde text, compte text, lastupdate text)");
		db.execSQL(DATABASE_ALTER_CARDS_1);

		// The transactions table has no primary key; idBanque points at comptes.id, and the
		// hashcode column keeps Transaction.hashCode() as text for isTransactionExists.
		StringBuffer bf = new StringBuffer("");
		bf.append("create table ").append(TR_TABLE_NAME).append(" ( ");

		bf.append(TR_COLUMN_IDBANQ).append(" integer ").append(" , ");
		bf.append(TR_COLUMN_VALEUR).append("   text ").append(" , ");
		bf.append(TR_COLUMN_DESC).append("   text ").append(" , ");
		bf.append(TR_COLUMN_DTEXEC).append("   text ").append(" , ");
		bf.append(TR_COLUMN_HASH).append("   text ").append(" , ");
		bf.append(TR_COLUMN_DTVALE).append("   text ").append(" , ");
		bf.append(TR_COLUMN_STATUT).append("   text ").append(" , ");
		bf.append(TR_COLUMN_TYPETR).append("   text ").append(" , ");
		bf.append("FOREIGN KEY( " + TR_COLUMN_IDBANQ + " ) REFERENCES ")
				.append(CARDS_TABLE_NAME).append("(" + CARDS_COLUMN_ID + " ) ");

		bf.append(" ) ");
		db.execSQL(bf.toString());

		// communT holds at most the single row with id 1, written by insertOrUpdateCommunT.
		StringBuffer bf1 = new StringBuffer("");
		bf1.append("create table ").append(CM_TABLE_NAME).append(" ( ");
		bf1.append(CM_COLUMN_ID).append(" integer primary key ").append(" , ");
		bf1.append(CM_COLUMN_PASSWD).append("   text ");

		bf1.append(" ) ");
		db.execSQL(bf1.toString());
	}

	/**
	 * Insert with CONFLICT_IGNORE returns -1 when row 1 already exists, and only then is the row
	 * updated. Example: the first call inserts row 1; a second call is ignored by the insert, gets
	 * -1 and overwrites the hash.
	 */
	public void insertOrUpdateCommunT(String passwordT) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues initialValues = new ContentValues();
		initialValues.put(CM_COLUMN_ID, 1);
		initialValues.put(CM_COLUMN_PASSWD, passwordT);
		int id = (int) db.insertWithOnConflict(CM_TABLE_NAME, null,
				initialValues, SQLiteDatabase.CONFLICT_IGNORE);
		if (id == -1) {
			db.update(CM_TABLE_NAME, initialValues, CM_COLUMN_ID + "=?",
					new String[] { "1" });
		}

	}

	/**
	 * Returns an empty string when the row is missing or cannot be read; CommunClass takes an
	 * empty value to mean no password is set.
	 */
	public String chargerPassword() {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor res = db.rawQuery("select * from " + CM_TABLE_NAME
				+ " where " + CM_COLUMN_ID + " = 1", null);
		res.moveToFirst();
		String pwd = "";
		if (res.isAfterLast() == false) {
			try {
				pwd = res.getString(res.getColumnIndex(CM_COLUMN_PASSWD));
			} catch (Exception e) {
				Log.e(TAG, "Could not load a card", e);
			}
		}
		res.close();
		Log.i(TAG, "Password loaded");
		return pwd;
	}

	/**
	 * Returns the new row id, or -1 when the insert fails. The balance starts at zero, stored as
	 * text in the solde column, and the last update date is empty so getAllCards maps it to null;
	 * benef and Exception stay null until a refresh.
	 */
	public Integer insertCard(Banque name, String username, String password) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put(CARDS_COLUMN_LOGIN, username);
		contentValues.put(CARDS_COLUMN_PASSWORD, password);
		contentValues.put(CARDS_COLUMN_BANQUE, name.name());
		contentValues.put(CARDS_COLUMN_LAST_UPDATE, "");
		contentValues.put(CARDS_COLUMN_SOLDE, 0D);
		contentValues.put(CARDS_COLUMN_COMPTE, "");
		return Long.valueOf(db.insert(CARDS_TABLE_NAME, null, contentValues))
				.intValue();
	}

	/**
	 * Changes only the credentials; balance, dates and the failure mark are kept.
	 */
	public void updateCard(String username, String password, Integer id) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put(CARDS_COLUMN_LOGIN, username);
		contentValues.put(CARDS_COLUMN_PASSWORD, password);
		db.update(CARDS_TABLE_NAME, contentValues, CARDS_COLUMN_ID + " = ? ",
				new String[] { Integer.toString(id) });
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Adds the Exception column only for databases older than version 7. onDowngrade reuses
		// this method: there oldVersion is above 7, so nothing runs, and the helper's default
		// refusal to downgrade is replaced by a no-op.
		if (oldVersion < 7)
			db.execSQL(DATABASE_ALTER_CARDS_1);
	}

	/**
	 * Returns an open cursor on the account row; the caller has to close it.
	 */
	public Cursor getData(int id) {
		SQLiteDatabase db = this.getReadableDatabase();
		return db.rawQuery("select * from " + CARDS_TABLE_NAME
				+ " where " + CARDS_COLUMN_ID + "=" + id, null);
	}

	public int numberOfRows() {
		SQLiteDatabase db = this.getReadableDatabase();
		return (int) DatabaseUtils.queryNumEntries(db, CARDS_TABLE_NAME);
	}

	/**
	 * Refreshes only balance and date and leaves the failure mark as it was; returns true whether
	 * or not a row matched.
	 */
	public boolean update(Integer id, String newSolde, String newDate) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put(CARDS_COLUMN_LAST_UPDATE, newDate);
		contentValues.put(CARDS_COLUMN_SOLDE, newSolde);
		db.update(CARDS_TABLE_NAME, contentValues, CARDS_COLUMN_ID + " = ? ",
				new String[] { Integer.toString(id) });
		return true;
	}

	/**
	 * Full refresh after a successful fetch: besides the account data it sets the Exception column
	 * to null, so an earlier failure mark disappears.
	 */
	public boolean update(Integer id, String compte, String benef,
			String newSolde, String newDate) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put(CARDS_COLUMN_LAST_UPDATE, newDate);
		contentValues.put(CARDS_COLUMN_SOLDE, newSolde);
		contentValues.put(CARDS_COLUMN_BENEFICIAIRE, benef);
		contentValues.put(CARDS_COLUMN_COMPTE, compte);
		contentValues.putNull(CARDS_COLUMN_EXCEPTION);
		db.update(CARDS_TABLE_NAME, contentValues, CARDS_COLUMN_ID + " = ? ",
				new String[] { Integer.toString(id) });
		return true;
	}

	/**
	 * Records a failed refresh by the exception's simple class name, for example ParseException,
	 * and keeps the last known balance.
	 */
	public boolean updateException(Integer id, String newDate, Exception e) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put(CARDS_COLUMN_LAST_UPDATE, newDate);
		contentValues.put(CARDS_COLUMN_EXCEPTION, e.getClass().getSimpleName());
		db.update(CARDS_TABLE_NAME, contentValues, CARDS_COLUMN_ID + " = ? ",
				new String[] { Integer.toString(id) });
		return true;
	}

	/**
	 * Deletes the account's transactions before the account row on the same connection; returns
	 * the number of accounts deleted, 0 when the id is unknown.
	 */
	public Integer delete(Integer id) {
		SQLiteDatabase db = this.getWritableDatabase();
		deleteTrs(id, db);
		return db.delete(CARDS_TABLE_NAME, CARDS_COLUMN_ID + " = ? ",
				new String[] { Integer.toString(id) });
	}

	/**
	 * Each row is turned into an ACompte; a row whose bank name is not a Banque constant, whose
	 * balance is not a number or whose date does not match SDF is logged and skipped, so the list
	 * can be shorter than numberOfRows. A blank lastupdate becomes a null date.
	 */
	public ArrayList<ACompte> getAllCards() {
		ArrayList<ACompte> array_list = new ArrayList<ACompte>();

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor res = db.rawQuery("select * from " + CARDS_TABLE_NAME, null);
		res.moveToFirst();

		while (res.isAfterLast() == false) {
			try {
				array_list.add(new ACompte(res.getInt(res
						.getColumnIndex(CARDS_COLUMN_ID)), res.getString(res
						.getColumnIndex(CARDS_COLUMN_BENEFICIAIRE)), res
						.getString(res.getColumnIndex(CARDS_COLUMN_COMPTE)),
						Banque.valueOf(res.getString(res
								.getColumnIndex(CARDS_COLUMN_BANQUE))), null,
						Double.parseDouble(res.getString(res
								.getColumnIndex(CARDS_COLUMN_SOLDE))),
						StringUtil
								.isBlank(res.getString(res
										.getColumnIndex(CARDS_COLUMN_LAST_UPDATE))) ? null
								: SDF.parse(res.getString(res
										.getColumnIndex(CARDS_COLUMN_LAST_UPDATE))),
						res.getString(res
								.getColumnIndex(CARDS_COLUMN_LOGIN)), res
								.getString(res
										.getColumnIndex(CARDS_COLUMN_PASSWORD)), res
								.getString(res
										.getColumnIndex(CARDS_COLUMN_EXCEPTION))));
			} catch (Exception e) {
				Log.e(TAG, "Could not load a card", e);
			}
			res.moveToNext();
		}
		res.close();
		return array_list;
	}

	/**
	 * Returns null when no row has this id, since reading from an empty cursor throws, or when a
	 * value fails to convert; the cursor is closed in every case.
	 */
	public ACompte getCard(Integer idCard) {
		SQLiteDatabase db = this.getReadableDatabase();
		Log.i("DB", "Trying to get card #" + idCard);
		Cursor res = db.rawQuery("select * from " + CARDS_TABLE_NAME
				+ " where " + CARDS_COLUMN_ID + "=" + idCard.intValue(), null);
		try {
			res.moveToFirst();

			return new ACompte(res.getInt(res.getColumnIndex(CARDS_COLUMN_ID)),
					res.getString(res.getColumnIndex(CARDS_COLUMN_BENEFICIAIRE)),
					res.getString(res.getColumnIndex(CARDS_COLUMN_COMPTE)),
					Banque.valueOf(res.getString(res
							.getColumnIndex(CARDS_COLUMN_BANQUE))), null,
					Double.parseDouble(res.getString(res
							.getColumnIndex(CARDS_COLUMN_SOLDE))),
					StringUtil.isBlank(res.getString(res
							.getColumnIndex(CARDS_COLUMN_LAST_UPDATE))) ? null
							: SDF.parse(res.getString(res
									.getColumnIndex(CARDS_COLUMN_LAST_UPDATE))),
					res.getString(res.getColumnIndex(CARDS_COLUMN_LOGIN)),
					res.getString(res.getColumnIndex(CARDS_COLUMN_PASSWORD)),
					res.getString(res.getColumnIndex(CARDS_COLUMN_EXCEPTION)));
		} catch (Exception e) {
			Log.i("DB", "Returning null: " + e.getMessage());
		} finally {
			res.close();
		}
		return null;
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		onUpgrade(db, oldVersion, newVersion);
	}

	/**
	 * Replaces the account's stored transactions: all of its old rows are deleted first, then each
	 * item of trs is inserted in list order. The database is closed at the end, and the method
	 * returns 0 whatever happens.
	 */
	public Integer insertListeTr(Integer idCompte, List<Transaction> trs) {
		SQLiteDatabase db = this.getWritableDatabase();
		deleteTrs(idCompte, db);

		Iterator<Transaction> itTr = trs.iterator();
		while (itTr.hasNext()) {
			Transaction tr = itTr.next();
			insertTr(idCompte, tr);
		}
		db.close();
		return 0;
	}

	/**
	 * Takes the connection from the caller so delete and insertListeTr run on the same connection.
	 */
	public Integer deleteTrs(Integer id, SQLiteDatabase db) {
		Log.i("NOTIFICATIONS", "DELETING");
		return db.delete(TR_TABLE_NAME, TR_COLUMN_IDBANQ + " = ? ",
				new String[] { Integer.toString(id) });
	}

	/**
	 * Null dates are stored as empty strings, matching how empty dates are written for cards; the
	 * hash is stored so isTransactionExists can later find this transaction.
	 */
	public void insertTr(Integer idCompte, Transaction tr) {
		SQLiteDatabase db = this.getReadableDatabase();
		ContentValues contentValues = new ContentValues();

		contentValues.put(TR_COLUMN_IDBANQ, String.valueOf(idCompte));
		contentValues.put(TR_COLUMN_HASH, tr.hashCode());
		contentValues.put(TR_COLUMN_VALEUR, String.valueOf(tr.getValeur()));
		contentValues.put(TR_COLUMN_DESC, tr.getDesc());
		if (tr.getDateExecution() != null)
			contentValues.put(TR_COLUMN_DTEXEC,
					SDF.format(tr.getDateExecution()));
		else
			contentValues.put(TR_COLUMN_DTEXEC, "");

		if (tr.getDateValeur() != null)
			contentValues.put(TR_COLUMN_DTVALE, SDF.format(tr.getDateValeur()));
		else
			contentValues.put(TR_COLUMN_DTVALE, "");
		contentValues.put(TR_COLUMN_STATUT, tr.getTransactionStatus());
		contentValues.put(TR_COLUMN_TYPETR, tr.getTypeTransaction());
		db.insert(TR_TABLE_NAME, null, contentValues);
	}

	/**
	 * Searches every account's rows, not one account's, and compares the value as text, matching
	 * how insertTr stored the hash. Example: a stored hash of -42 is found by calling this method
	 * with -42.
	 */
	public boolean isTransactionExists(int trHashCode) {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor res = db.rawQuery("select * from " + TR_TABLE_NAME
				+ " where " + TR_COLUMN_HASH + "='" + trHashCode + "'", null);

		try {
			return res.getCount() > 0;
		} finally {
			res.close();
		}
	}

	/**
	 * The query takes the account id as a bound argument; each row is converted by ATransaction
	 * with this helper passed in, and rows that fail are logged and skipped.
	 */
	public ArrayList<ATransaction> getTransactionsByCompte(Integer idCompte) {
		ArrayList<ATransaction> array_list = new ArrayList<ATransaction>();

		SQLiteDatabase db = this.getReadableDatabase();

		Cursor res = db
				.rawQuery("select * from " + TR_TABLE_NAME
						+ " where " + TR_COLUMN_IDBANQ + " = ? ",
						new String[] { Integer.toString(idCompte) });
		res.moveToFirst();

		while (res.isAfterLast() == false) {
			try {
				array_list.add(new ATransaction(res, this));
			} catch (Exception e) {
				Log.e(TAG, "Could not load a card", e);
			}
			res.moveToNext();
		}
		res.close();
		return array_list;
	}
}
