/*
 * Holds the app-lock state in one process-wide instance: the password hash, loaded through
 * DBHelper on the first getInstance call, whether the prompt is on screen, and when the app last
 * paused. onPause stamps the time and askPassword compares against it, so the prompt comes back
 * only after an absence longer than DELAY seconds.
 */
package fr.seldator.ebanking.utils;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.Calendar;

public class CommunClass {
	/**
	 * Grace period in seconds; askPassword multiplies it by 1000 to compare with milliseconds.
	 */
	private static final int DELAY = 10;
	
	private static CommunClass instance = null;
	
	private String password = null;
	
	private boolean showing = false;
	
	private Context context = null;
	
	private long lastResume = 0;
	
	private CommunClass() {
		
	}
	
	/**
	 * Only the first caller's context is kept; contexts passed later are ignored.
	 */
	public static CommunClass getInstance(Context contexte) {
		if (instance == null) {
			instance = new CommunClass();
			instance.context = contexte;
			instance.chargerPassword();
		}
		return instance;
	}

	private void chargerPassword() {
		DBHelper db = new DBHelper(context);
		password = db.chargerPassword();
	}
	
	public boolean enablePassword() {
		return PreferenceManager.getDefaultSharedPreferences(instance.context)
				.getBoolean("notifications_enable_mdp", false);
	}
	
	public void hashAndSavePw(String pw) {
		DBHelper db = new DBHelper(context);
		 password = MD5Hashing.hashString(pw);
		 db.insertOrUpdateCommunT(password);
	}
	
	/**
	 * Reloads the hash from the database first, so the comparison sees the latest saved password.
	 */
	public boolean controlePassword(String pw) {
		chargerPassword();
		return password.equals(MD5Hashing.hashString(pw));
	}
	
	public void onPause() {
		if (enablePassword()) {
			lastResume = Calendar.getInstance().getTimeInMillis();
		}
	}
	
	/**
	 * An empty hash means no password is stored. lastResume starts at 0, so the first check after
	 * start asks; a pause stamped 8000 ms earlier gives 8000, not above 10000, so no prompt.
	 */
	public boolean askPassword() {
		return enablePassword() 
				&& !isShowing() 
				&& !"".equals(password)
				&& Calendar.getInstance().getTimeInMillis()
				 - lastResume > DELAY * 1000; 
	}

	public boolean isShowing() {
		return showing;
	}

	public void setShowing(boolean showing) {
		this.showing = showing;
	}

}
