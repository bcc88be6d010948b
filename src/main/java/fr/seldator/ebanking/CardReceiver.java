package fr.seldator.ebanking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Broadcast receiver qui active les notifications au démarrage
 */
public class CardReceiver extends BroadcastReceiver {

    private static final String TAG = "NOTIFICATIONS";

    //called when the BroadcastReceiver gets an Intent it's registered to receive
    @Override
    public void onReceive(Context context, Intent intent) {
        // start the CardChecker service, which schedules the periodic checks
        // via the Android Alarm Manager
        Log.i(TAG, "Boot completed... starting EBANKING notification service...");
        // Starts CardChecker with ACTION_CREATE, which schedules the repeating alarm only when
        // notifications are enabled in preferences. It runs on every intent this receiver is
        // registered for, not only on boot.
        Intent service = new Intent(context, CardChecker.class);
        service.setAction(CardChecker.ACTION_CREATE);
        context.startService(service);
    }
}
