/*
 * Receives the periodic alarm broadcast and, when internet access is available, starts a Tasker
 * run with itself as listener. When the run finishes, each result first updates its account row or
 * records its error. Fetched transactions are then compared with the stored ones, and any
 * difference triggers a re-save and phone notifications. The context saved in onReceive is reused
 * by the finish callback and by notify, so onReceive must run before them.
 */
package fr.seldator.ebanking;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import ebanking.beans.Banque;
import ebanking.beans.Compte;
import ebanking.beans.Transaction;

import fr.seldator.ebanking.activity.HomeActivity;
import fr.seldator.ebanking.beans.ACompte;
import fr.seldator.ebanking.beans.AResult;
import fr.seldator.ebanking.beans.ATransaction;
import fr.seldator.ebanking.other.TaskListener;
import fr.seldator.ebanking.other.Tasker;
import fr.seldator.ebanking.utils.BankUtils;
import fr.seldator.ebanking.utils.DBHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Notification pour chaque nouvelle transaction
 */
public class CardNotifier extends BroadcastReceiver implements TaskListener{

    private static final String TAG = "NOTIFICATIONS";
    /**
     * Set in onReceive and read later by onTaskFinished and notify; it stays null until a
     * broadcast has arrived.
     */
    private Context context = null;
    private static final String DESC_NOTIFICATION = "Nouvelle transaction bancaire!";
    private static final String DESC_NOTIFICATION2 = "Du changement sur votre compte bancaire ";

    // will receive the Android Alarm Manager's broadcast at the configured
    // frequency or interval
    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        Log.i(TAG, "Got a request to update the cards !!");
        final DBHelper db = new DBHelper(context);
        // The card list is only counted for the log; the fetching is left to the Tasker.
        List<ACompte> cards = db.getAllCards();
        Log.i(TAG, "About to check " + cards.size() + " cards!");
        //a chque maj ou completion de la maj
        if(BankUtils.checkInternetAcces(context, true))
            new Tasker(context, this).execute();
    }

    @Override
    public void onTaskStarted() {

    }

    @Override
    public void onTaskProgress(Integer prog) {
    }

    @Override
    public void onTaskFinished(List<AResult> results) {

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String tresholdString = prefs.getString("treshold_list", "0");

        int treshold = Integer.parseInt(tresholdString);


        final DBHelper dbHelper = new DBHelper(context);

        // Counts notifications posted in this run so each gets its own id and none replaces
        // another; the inner notify call receives the already incremented value but does not use
        // it.
        int notificationId=0;
        // Preparing the intent for the notification start activity
        Intent notificationIntent = new Intent(context, HomeActivity.class);
        PendingIntent pi = PendingIntent.getActivity(context, 0,
        notificationIntent,
        0);

         //Instanciation des service pour envoyé des notifications
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // One builder serves every notification in the run, so the vibration pattern set here
        // applies to all of them, and each notify call overwrites the previous title and text.
        NotificationCompat.Builder nb = new NotificationCompat.Builder(context);
        boolean vibrate = prefs.getBoolean("notifications_vibrate", true);
        Log.i(TAG, "Vibrate? " + vibrate);
        if(vibrate)
            nb.setVibrate(new long[] { 1000, 1000});

        for(AResult result:results){

            //Nettoyer l'exeption
            Exception exception = result.getException();
            // A failed fetch only records the error with the current timestamp; the account row
            // and its transactions are left untouched.
            if(exception!=null) {
                dbHelper.updateException(result.getId(), DBHelper.SDF.format(new Date()), exception);
                continue;
            }

            Compte compte = result.getCompte();
            // The balance is stored as the text of its double value.
            dbHelper.update(result.getId(), compte.getNumeroCompte(), compte.getBenefName(), String.valueOf(compte.getSolde().doubleValue()), DBHelper.SDF.format(new Date()));

            List<ATransaction>  oldTrs = dbHelper.getTransactionsByCompte(result.getId());
            List<Transaction> newTrs = compte.getListeTransactions();

            boolean notifer = false;
            List<Transaction> listeNewTransaction = new ArrayList<>();

            // Fewer fetched than stored transactions is read as a changed history. Every fetched
            // transaction is queued for re-saving and one generic balance-change notification is
            // sent. notifer stays false, so no per-transaction notification follows; for example,
            // 8 fetched against 10 stored gives exactly one notification.
            if(newTrs.size()<oldTrs.size()){
                 listeNewTransaction.addAll( newTrs);
                //notifer sur changement de solde
                mNotificationManager.notify(notificationId++, notify(notificationId, mNotificationManager, nb, pi, DESC_NOTIFICATION2, " " + compte.getName().name() + "."));
            }
            else{

                // Otherwise each fetched transaction that no stored one matches is queued as new;
                // with nothing stored, all of them are.
                for(Transaction trNew:newTrs){
                    boolean trouve=false;
                    for(ATransaction trOld:oldTrs)
                        if (isIdentique(trOld,trNew,compte.getName())){
                             trouve=true;
                            break;
                        }
                    if(!trouve || oldTrs.isEmpty())
                        listeNewTransaction.add(trNew);
                }
                notifer=true;
            }

            if(!listeNewTransaction.isEmpty()) {
                // The whole fetched list is passed for insertion, not only the unmatched
                // transactions.
                dbHelper.insertListeTr(result.getId(), compte.getListeTransactions());
                Log.d(TAG, "You have change in card " + result.getId());
            } else
                Log.d(TAG, "No change in card " + result.getId());

            if(notifer && !listeNewTransaction.isEmpty())
                for(Transaction tr:listeNewTransaction) {
                    // Only amounts strictly above the threshold notify; with the default threshold
                    // of 0, a zero-valued transaction stays silent.
                    if (tr.getValeur() > treshold)
                        mNotificationManager.notify(notificationId++, notify(notificationId, mNotificationManager, nb, pi, DESC_NOTIFICATION,  BankUtils.formatSolde(tr.getValeur(), " MAD", tr.getTypeTransaction()) + " sur votre compte " + compte.getName().name() + "."));
                }
        }
    }

    /**
     * Every branch compares hash codes, so a match depends only on how the two transaction classes
     * compute them.
     */
    private boolean isIdentique(ATransaction oldTr, Transaction newTr, Banque banque){
         switch (banque) {
            case CDM:
                return oldTr.hashCode()==newTr.hashCode();

            case BMCI:
            case TGR:
                return oldTr.hashCode()==newTr.hashCode();

             default:
                 return oldTr.hashCode()==newTr.hashCode();
         }
    }

    /**
     * Permet defaire une notifactoin
     * @param i
     * @param mNotificationManager
     * @param nb
     * @param pi
     * @param title
     * @param content
     * @return
     */
    private Notification notify(int i, NotificationManager mNotificationManager, NotificationCompat.Builder nb, PendingIntent pi, String title, String content){
        // Building reuses the shared builder, so the returned notification also carries what was
        // set on it earlier, such as vibration.
        Notification mNotification = nb
                .setContentIntent(pi)
                .setSmallIcon(R.drawable.icon)
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(content)
                .build();

        try {
            // An analytics event is sent with the title as its action; any failure here is
            // swallowed so the notification is still returned.
            Tracker mTracker = GoogleAnalytics.getInstance(context.getApplicationContext()).newTracker(R.xml.global_tracker);
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Notification")
                    .setAction(title)
                    .build());
        }
        catch (Exception ex){
        }

        return mNotification;
    }
}
