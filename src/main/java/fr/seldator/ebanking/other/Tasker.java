/*
 * Runs bank-service refreshes for cards on a background AsyncTask thread and returns one AResult
 * per card. The context and the optional CardNotifier both receive the start, progress and finish
 * callbacks, but each only when it implements TaskListener. With no card arguments, every card
 * stored in DBHelper is refreshed and progress is published. With explicit cards, only those are
 * refreshed and no progress is reported. Each refresh may also send an analytics event.
 */
package fr.seldator.ebanking.other;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import fr.seldator.ebanking.CardNotifier;
import fr.seldator.ebanking.R;
import fr.seldator.ebanking.beans.ACompte;
import fr.seldator.ebanking.beans.AResult;
import fr.seldator.ebanking.utils.BankUtils;
import fr.seldator.ebanking.utils.DBHelper;

import java.util.ArrayList;
import java.util.List;

public class Tasker extends AsyncTask<ACompte, Integer, List<AResult>> {
    private static final String TAG = Tasker.class.getSimpleName();
    CardNotifier cardNotifier;
    Context context;

    public Tasker(Context context, CardNotifier cardNotifier) {
        this.cardNotifier = cardNotifier;
        this.context = context;
    }

    /**
     * Results are added in the same order the cards are processed. A failing service call is
     * represented inside the returned AResult, not by skipping the card.
     */
    private List<AResult> update(ACompte... cards) {
        List<AResult> listeResults = new ArrayList<>();
        DBHelper dbHelper = new DBHelper(context);
        Tracker mTracker = null;

        // Any failure to create the analytics tracker is swallowed and leaves it null. Refreshes
        // then go ahead without sending events.
        try {
            mTracker = GoogleAnalytics.getInstance(context.getApplicationContext()).newTracker(R.xml.global_tracker);
        } catch (Exception e) {

        }

        // Calling execute() with no cards means refreshing all stored cards. An empty database
        // gives an empty result list, and there is no division by zero because the loop never
        // runs.
        if (cards.length == 0) {
            Double k = 1.0;
            List<ACompte> listeComptes = dbHelper.getAllCards();
            for (ACompte card : listeComptes) {
                AResult r = BankUtils.callServicesAndConvert(card);
                if (mTracker != null) {
                    // Event action is the bank name of the card and the label is the result
                    // message.
                    mTracker.send(new HitBuilders.EventBuilder().setCategory("Tasker")
                            .setAction(card.getName().getName())
                            .setLabel(r.getMessage())
                            .build());
                }
                listeResults.add(r);
                // Percent done after each card, truncated by the int cast. For example, with 3
                // cards: 1/3*100 gives 33, then 66, then 100.
                publishProgress((int) (k / listeComptes.size() * 100.0));
                k++;
            }
        } else {
            for (ACompte card : cards) {
                AResult r = BankUtils.callServicesAndConvert(card);
                if (mTracker != null) {
                    mTracker.send(new HitBuilders.EventBuilder().setCategory("Tasker")
                            .setAction(card.getName().getName())
                            .setLabel(r.getMessage())
                            .build());
                }
                listeResults.add(r);
            }
        }

        Log.i(TAG, "Fin de mise a jour pour " + cards.length + " cartes!");
        return listeResults;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // AsyncTask runs this, onProgressUpdate and onPostExecute on the UI thread, so listeners
        // can update views directly.
        if (context instanceof TaskListener)
            ((TaskListener) context).onTaskStarted();
        if (cardNotifier != null && cardNotifier instanceof TaskListener)
            cardNotifier.onTaskStarted();
    }

    @Override
    protected void onPostExecute(List<AResult> results) {
        super.onPostExecute(results);
        if (context instanceof TaskListener)
            ((TaskListener) context).onTaskFinished(results);
        if (cardNotifier != null && cardNotifier instanceof TaskListener)
            cardNotifier.onTaskFinished(results);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // Only the first value is forwarded, as the single percentage that update publishes.
        if (values != null && values.length != 0) {
            if (context instanceof TaskListener)
                ((TaskListener) context).onTaskProgress(values[0]);
            if (cardNotifier != null && cardNotifier instanceof TaskListener)
                cardNotifier.onTaskProgress(values[0]);
            Log.d(TAG, "udapteProg " + values[0]);
        }
        Log.d(TAG, "udapteProg vide ");
    }

    @Override
    protected List<AResult> doInBackground(ACompte... cards) {
        // Runs on the worker thread, because every card triggers a network service call through
        // BankUtils.
        return update(cards);
    }
}
