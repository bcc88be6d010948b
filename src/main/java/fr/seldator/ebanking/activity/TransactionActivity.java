/*
 * Shows one account's transactions. onCreate reads a CARD_ID extra, loads that card and its
 * transactions through DBHelper, fills the header views and hands the transactions to a
 * TransactionAdapter behind the ListView. When no card is found, the activity shows a toast and
 * closes at once. The options menu is offered only after a card has loaded. Its delete action
 * removes the card from the database and closes the screen, while Up returns to the parent
 * activity.
 */
package fr.seldator.ebanking.activity;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import fr.seldator.ebanking.R;
import fr.seldator.ebanking.adapter.TransactionAdapter;
import fr.seldator.ebanking.app.MaBanque;
import fr.seldator.ebanking.beans.ACompte;
import fr.seldator.ebanking.beans.ATransaction;
import fr.seldator.ebanking.utils.BankUtils;
import fr.seldator.ebanking.utils.DBHelper;

import java.util.ArrayList;

public class TransactionActivity extends EBankingActivity {
    private static final String TAG = TransactionActivity.class.getSimpleName();

    TransactionAdapter adapter;
    ACompte card;
    /**
     * Set to this activity in onCreate.
     */
    public TransactionActivity view = null;
    /**
     * Filled from the database before the adapter is built, and passed to the adapter as the same
     * list.
     */
    public ArrayList<ATransaction> txs = new ArrayList<ATransaction>();

    ListView list;
    Tracker mTracker;
    DBHelper dbHelper;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transactions);

        AdView mAdView = (AdView) findViewById(R.id.adView2);

        AdRequest adRequest = new AdRequest.Builder()

                .addTestDevice("4297C33E8CD04A653409178C63B5EA5D")

                .addTestDevice("2CC389771383143A5A341D90D81B6433").build();
        MaBanque application = (MaBanque) getApplication();
        // Kept in a field so onOptionsItemSelected can send the delete event through the same
        // tracker.
        mTracker = application.getDefaultTracker();
        mTracker.setScreenName("Ecran Transactions");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        mAdView.loadAd(adRequest);

        view = this;
        // Created before the extras are read and kept for the delete action in
        // onOptionsItemSelected.
        dbHelper = new DBHelper(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        if (findViewById(android.R.id.home) != null) {
            findViewById(android.R.id.home).setVisibility(View.GONE);
        }


        ActionBar.LayoutParams params = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        // This local variable shadows the field of the same name, so the field still holds the
        // activity set above.
        View view = getLayoutInflater().inflate(R.layout.view_ab, null);

        getSupportActionBar().setCustomView(view, params);


        final Resources res = getResources();
        list = (ListView) findViewById(R.id.tx_list);
        // Bundle.getInt returns 0 for a missing key, so a missing extra and an id of 0 both leave
        // card null.
        if (getIntent().getExtras() != null && getIntent().getExtras().getInt("CARD_ID") != 0) {
            card = dbHelper.getCard(getIntent().getExtras().getInt("CARD_ID"));
            txs.addAll(dbHelper.getTransactionsByCompte(getIntent().getExtras().getInt("CARD_ID")));
        }
        // Finishing and returning here keeps the code below, which dereferences card, from running
        // when the extra was missing or getCard gave null.
        if (card == null) {
            Toast.makeText(this, "Aucune carte sélectionnée!", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // The card's bank name goes to the adapter, which puts it in the arguments of each
        // transaction dialog.
        adapter = new TransactionAdapter(this, txs, res, card.getName());
        list.setAdapter(adapter);

        TextView account = (TextView) findViewById(R.id.tx_account);
        TextView solde = (TextView) findViewById(R.id.tx_solde);
        TextView name = (TextView) findViewById(R.id.tx_name);
        ImageView logo = (ImageView) findViewById(R.id.tx_logo);
        logo.setImageDrawable(getResources().getDrawable(BankUtils.getDrawable(card.getName())));
        account.setText(this.card.getNumeroCompte());
        solde.setText(BankUtils.formatSolde(this.card.getSolde(), " MAD", ""));
        solde.setTextColor(card.getTextColor());
        name.setText(this.card.getBenefName());


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the menu hidden, so delete cannot be picked when no card loaded.
        boolean result = false;
        if (card != null) {
            getMenuInflater().inflate(R.menu.menu_add, menu);
            result= true;
        }
        return result;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_delete) {
            // Deletes by the card's id, then falls through to the superclass result instead of
            // returning true.
            dbHelper.delete(card.getId());
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Action")
                    .setAction("Supprimer")
                    .build());
            finish();
        } else if (id == android.R.id.home) {
            // Returning true marks Up as handled, so the superclass is not called.
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
