/*
 * Static helpers shared by the app's screens: they turn dates and amounts into display text, pick
 * a color or a bank logo for a value, fetch one account's data through EBankingServices, and check
 * network access. callServicesAndConvert is the path to the remote service: it builds the call
 * from an ACompte and hands back an AResult even when the service throws, with the failure stored
 * inside the result. The MSG constants hold a long and a short (_C) user message for network,
 * authentication and retrieval failures.
 */
package fr.seldator.ebanking.utils;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import ebanking.beans.Banque;
import ebanking.beans.Result;
import ebanking.exceptions.AuthentificationException;
import ebanking.exceptions.ParseException;
import ebanking.services.EBankingServices;

import fr.seldator.ebanking.R;
import fr.seldator.ebanking.beans.ACompte;
import fr.seldator.ebanking.beans.AResult;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BankUtils {

	private final static SimpleDateFormat SDF_JJMMAAAA = new SimpleDateFormat(
			"dd/MM/yyyy");

	public final static String MSG_IO = "Connexion réseau ou service web indisponible\nMerci de réessayer plus tard.";
	public final static String MSG_IO_C = "Réseau ou service indisponible.";
	public final static String MSG_AU = "L'authentification a échoué\nMerci de réessayer!";
	public final static String MSG_AU_C = "L'authentification a échoué.";
	public final static String MSG_EE = "La récupération de vos information bancaire a échoué\nMerci de réessayer plus tard.";
	public final static String MSG_EE_C = "La récupération a échoué.";

	public final static String TAG = BankUtils.class.getSimpleName();

	/**
	 * Day/month/year with no time part; a null date gives an empty string instead of an exception.
	 */
	public static String format(Date date) {
		return date == null ? "" : SDF_JJMMAAAA.format(date);
	}

	/**
	 * Uses the default locale's grouping and exactly two decimals, then puts a prefix chosen by
	 * typeAmount in front and devise right after, with no space. Example: -12.5 with "D" and an
	 * empty devise gives "- 12.50" in an English locale. "C" gives "+ ", and any other typeAmount,
	 * null included, gives no prefix.
	 */
	public static String formatSolde(Double solde, String devise,
			String typeAmount) {
		NumberFormat f = NumberFormat.getInstance();
		f.setMaximumFractionDigits(2);
		f.setMinimumFractionDigits(2);

		String prefixe = "";

		if ("D".equals(typeAmount)) {
			// A debit already shows its sign in the prefix, so a negative amount is made positive
			// to avoid a double minus; a positive debit is left as is.
			if (solde < 0) {
				solde = solde * -1;
			}
			prefixe = "- ";
		} else if ("C".equals(typeAmount)) {
			prefixe = "+ ";
		}

		return prefixe + f.format(solde) + devise;
	}

	/**
	 * 
	 * @param valeur
	 * @return VERT si valeur est supérieur a 0, ROUGE si valeur est inférieur à
	 *         0, GRIS si valeur est égale a 0
	 */
	public static int getTextColor(Double valeur) {
		// valeur is unboxed here, so a null argument throws instead of picking a color.
		return valeur > 0 ? Color.parseColor("#8BC441")
				: valeur < 0 ? Color.parseColor("#DA635D") : Color.parseColor("#92927F");
	}

	/**
	 * 
	 * @param txt
	 * @return VERT si txt est C, ROUGE si txt est D, 0 sinon
	 */
	public static int getTextColor(String txt) {
		// Reuses the numeric overload with -1 and 1 so debit and credit get the same colors as
		// negative and positive amounts; 0 is the platform's fully transparent color value.
		return "D".equals(txt) ? getTextColor(-1D) : "C".equals(txt) ? getTextColor(1D) : 0;

	}

	/**
	 * Manual check of formatSolde on a large value: with empty devise and typeAmount it prints the
	 * grouped number with two decimals and no prefix, such as 300,555,555,550.00 in an English
	 * locale.
	 */
	public static void main(String[] args) {
		Double d = 3.0055555555E11;

		System.out.println(formatSolde(d, "", ""));
	}

	/**
	 * Compares banque with each known Banque constant in turn and returns its large logo; an
	 * unmatched value falls back to the platform camera icon. banque must not be null, since
	 * equals is called on it.
	 */
	public static int getDrawable(Banque banque) {
		return banque.equals(Banque.BMCE) ? R.drawable.bmce : banque
				.equals(Banque.BMCI) ? R.drawable.bmci : banque
				.equals(Banque.BP) ? R.drawable.bp : banque.equals(Banque.AWB) ? R.drawable.awb
				: banque.equals(Banque.CDM) ? R.drawable.cdm : banque
						.equals(Banque.CA) ? R.drawable.ca : banque
						.equals(Banque.SG) ? R.drawable.sg : banque
						.equals(Banque.TGR) ? R.drawable.tgr : banque
						.equals(Banque.CIH) ? R.drawable.cih : android.R.drawable.ic_menu_camera;
	}

	/**
	 * Same mapping as getDrawable, but to the small logo variants, with the same fallback.
	 */
	public static int getSmallDrawable(Banque banque) {
		return banque.equals(Banque.BMCE) ? R.drawable.bmcep : banque
				.equals(Banque.BMCI) ? R.drawable.bmcip : banque
				.equals(Banque.BP) ? R.drawable.bpp
				: banque.equals(Banque.AWB) ? R.drawable.awbp
						: banque.equals(Banque.CDM) ? R.drawable.cdmp
								: banque.equals(Banque.CA) ? R.drawable.cap
										: banque.equals(Banque.SG) ? R.drawable.sgp
												: banque.equals(Banque.TGR) ? R.drawable.tgrp
														: banque.equals(Banque.CIH) ? R.drawable.cihp
																: android.R.drawable.ic_menu_camera;
	}

	/**
	 * The Result gets its bank set before the call so that, if the service throws, the returned
	 * AResult still tells which bank failed; on success it is replaced by the service's own
	 * Result. The three catch branches differ only in the log text, and the account id is attached
	 * so the caller can match the result to its account.
	 */
	public static AResult callServicesAndConvert(ACompte compte) {
		EBankingServices bank = new EBankingServices();
		Result result = new Result();
		result.setBanque(compte.getName());
		try {
			result = bank.get(compte.getName(), compte.getUsername(),
					compte.getPassword());
		} catch (AuthentificationException e) {
			e.printStackTrace();
			Log.e(TAG,
					"Authentificatin failed " + compte.getName().name() + " : "
							+ e.getMessage());
			result.setException(e);
		} catch (ParseException e) {
			e.printStackTrace();
			Log.e(TAG,
					"Parsing WEB " + compte.getName().name() + " : "
							+ e.getMessage());
			result.setException(e);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG,
					"Exception lors de la mise a jour de "
							+ compte.getName().name() + " : " + e.getMessage());
			result.setException(e);
		}

		return new AResult(result, compte.getId());
	}

	/**
	 * A network that is still connecting counts as available. When no usable network exists, a
	 * long toast tells the user unless silence is true, in which case the method just returns
	 * false.
	 */
	public static boolean checkInternetAcces(Context context, boolean silence) {
		boolean isNetworkActive = false;

		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnectedOrConnecting()) {
			if (!silence)
				Toast.makeText(context, "Aucun accès internet.",
						Toast.LENGTH_LONG).show();
		} else {
			isNetworkActive = true;
		}
		return isNetworkActive;

	}
}
