package fr.seldator.ebanking;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * Service de mis a jours de notification à chaque intervalle de t
 *
 */
public class CardChecker extends IntentService {
    /*
        The name of the actions this Service will respond to
     */
    public static final String ACTION_CREATE = "fr.seldator.watchthis.action.CREATE";
    public static final String ACTION_CANCEL = "fr.seldator.watchthis.action.CANCEL";
    public static final String ACTION_RESTART = "fr.seldator.watchthis.action.RESTART";
    private static final String TAG = CardChecker.class.getSimpleName();

    public CardChecker() {
        super("CardChecker");
    }

    /*
        Called once for each intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // check if the Intent contains data
        if (intent != null) {
            // get the Android Alarm Manager
            AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

            // the PendingIntent will kickoff the CardNotifier (BroadcastReceiver)
            // which will be kicked off with the configured time interval
            PendingIntent pi = PendingIntent.getBroadcast(
                    this, 0,
                    new Intent(this, CardNotifier.class), PendingIntent.FLAG_UPDATE_CURRENT);

            // get the action for the intent, which will trigger the appropriate code block
            String action = intent.getAction();

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // The interval is stored as a string in minutes, 60 by default; a non-numeric value
            // makes parseInt throw.
            String frequencyString = prefs.getString("update_list", "60");

            int frequency = Integer.parseInt(frequencyString);

           /*
               Create a new notification based on a time interval
            */
            boolean enabled = prefs.getBoolean("notifications_new_message", false);

            // The message says every 10 seconds, but the alarm below uses frequency minutes, so 60
            // gives 3,600,000 ms.
            Log.i("NOTIFICATIONS", "Setting up notifications on handle intent of the card checker! Every 10 seconds...");
            // Creation and restart happen only when new-message notifications are enabled; cancel
            // does not check that preference.
            if (ACTION_CREATE.equals(action) && enabled) {
                Log.i(TAG, "Creating a new check every " + frequencyString + " minutes! (overriding to 10 seconds)");
                am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        SystemClock.elapsedRealtime() + frequency * 60 * 1000, frequency * 60 * 1000,
                        pi);
            }
           /*
                Disable the frequent checks
            */
            else if (ACTION_CANCEL.equals(action)) {
                Log.i(TAG, "Disabling the frequent checks!");
                am.cancel(pi);
            }
            else if (ACTION_RESTART.equals(action) && enabled) {
                Log.i(TAG, "Restarting the frequent checks every " + frequency + " minutes");
                // Cancelling first removes the old schedule before the new interval is set.
                am.cancel(pi);
                am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        SystemClock.elapsedRealtime() + frequency * 60 * 1000, frequency * 60 * 1000,
                        pi);
            }

        }
    }
}
