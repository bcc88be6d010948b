/*
 * Shows the cards from DBHelper through CardAdapter and reloads them on resume, after any dialog
 * fragment detaches, and after a refresh. The menu opens BankDialog to add an account and starts a
 * Tasker refresh with this activity as listener. Tasker then drives the three onTask callbacks:
 * the progress bar, then storing each result and reopening the dialog for each refused login.
 */
package fr.seldator.ebanking.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.ProgressBar;

import ebanking.beans.Banque;
import ebanking.beans.Compte;
import ebanking.exceptions.AuthentificationException;

import fr.seldator.ebanking.R;
import fr.seldator.ebanking.adapter.CardAdapter;
import fr.seldator.ebanking.beans.ACompte;
import fr.seldator.ebanking.beans.AResult;
import fr.seldator.ebanking.dialog.BankDialog;
import fr.seldator.ebanking.other.TaskListener;
import fr.seldator.ebanking.other.Tasker;
import fr.seldator.ebanking.utils.BankUtils;
import fr.seldator.ebanking.utils.DBHelper;

import java.util.Date;
import java.util.List;

/**
 * Launcher: the stored accounts as cards, a menu to add an account of each bank that
 * EBankingServices serves, to refresh every card and to open the settings.
 */
public class HomeActivity extends EBankingActivity implements TaskListener {
    /**
     * The order of this array is the order of the add submenu; a bank left out of it gets no add
     * item.
     */
    private static final Banque[] BANQUES = {Banque.BP, Banque.BMCI, Banque.CIH, Banque.CDM, Banque.TGR,
            Banque.BMCE, Banque.SG, Banque.AWB};
    public static final int MENU_REFRESH = 1;
    public static final int MENU_SETTINGS = 2;
    /** The add item of a bank has this id plus the bank's ordinal. */
    public static final int MENU_ADD = 100;

    DBHelper dbHelper;
    CardAdapter adapter;
    ProgressBar progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);
        dbHelper = new DBHelper(this);
        progress = (ProgressBar) findViewById(R.id.progress);
        RecyclerView cards = (RecyclerView) findViewById(R.id.cards);
        cards.setLayoutManager(new LinearLayoutManager(this));
        adapter = new CardAdapter(dbHelper.getAllCards());
        cards.setAdapter(adapter);
        // BankDialog's Annuler deletes its card: show the cards again when a dialog closes.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentDetached(FragmentManager fm, Fragment f) {
                // A closed dialog may have added, changed or deleted a card, so the list is read
                // again from the database.
                adapter.swapItems(dbHelper.getAllCards());
            }
        }, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cards may have changed while the screen was away, so they are reread on each resume.
        adapter.swapItems(dbHelper.getAllCards());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Each add item's id encodes its bank: a bank of ordinal 3 gets id 103. MENU_REFRESH and
        // MENU_SETTINGS stay below MENU_ADD so the ranges never overlap.
        SubMenu add = menu.addSubMenu("Ajouter un compte");
        for (Banque banque : BANQUES)
            add.add(Menu.NONE, MENU_ADD + banque.ordinal(), Menu.NONE, banque.name());
        menu.add(Menu.NONE, MENU_REFRESH, Menu.NONE, "Tout mettre \u00e0 jour");
        menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, "Param\u00e8tres");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Decodes the add ids back to a bank: id 103 gives Banque.values()[3]. The range is
        // checked against all enum values, so any ordinal maps back, not only those in BANQUES.
        if (item.getItemId() >= MENU_ADD && item.getItemId() < MENU_ADD + Banque.values().length) {
            // A new account passes id 0 and an empty user. A refused login instead passes the
            // card's own id and username.
            showBankDialog(Banque.values()[item.getItemId() - MENU_ADD], 0, "");
        } else if (item.getItemId() == MENU_REFRESH) {
            // The refresh starts only when checkInternetAcces returns true.
            if (BankUtils.checkInternetAcces(this, false))
                new Tasker(this, null).execute();
        } else if (item.getItemId() == MENU_SETTINGS) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * The bank travels in the Bundle by its enum name, next to the card id and user.
     */
    private void showBankDialog(Banque banque, Integer id, String user) {
        BankDialog dialog = new BankDialog();
        Bundle args = new Bundle();
        args.putString("BANQUE", banque.name());
        args.putInt("ID", id);
        args.putString("USER", user);
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), BankDialog.TAG);
    }

    @Override
    public void onTaskStarted() {
        // Reset first, so a previous run's value is not shown.
        progress.setProgress(0);
        progress.setVisibility(View.VISIBLE);
    }

    @Override
    public void onTaskProgress(Integer prog) {
        progress.setProgress(prog);
    }

    /**
     * Stores each result as CardNotifier does, shows the cards again, and asks the login again for
     * a card whose bank refused it.
     */
    @Override
    public void onTaskFinished(List<AResult> results) {
        progress.setVisibility(View.GONE);
        // One timestamp, formatted by DBHelper.SDF, is shared by every result of this run.
        String now = DBHelper.SDF.format(new Date());
        for (AResult result : results) {
            Exception e = result.getException();
            if (e != null) {
                // Stores the exception with the time; continue then skips update and insertListeTr
                // for that card.
                dbHelper.updateException(result.getId(), now, e);
                if (e instanceof AuthentificationException) {
                    // card.getName() is the card's Banque. Each refused card opens its own dialog,
                    // so two refusals give two dialogs.
                    ACompte card = dbHelper.getCard(result.getId());
                    showBankDialog(card.getName(), card.getId(), card.getUsername());
                }
                continue;
            }
            Compte compte = result.getCompte();
            // The balance is stored as text: a balance of -1250 is stored as "-1250.0".
            dbHelper.update(result.getId(), compte.getNumeroCompte(), compte.getBenefName(), String.valueOf(compte.getSolde().doubleValue()), now);
            dbHelper.insertListeTr(result.getId(), compte.getListeTransactions());
        }
        // A single reload after the loop shows every stored result at once.
        adapter.swapItems(dbHelper.getAllCards());
    }
}
