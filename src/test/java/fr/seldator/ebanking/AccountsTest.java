/*
 * Drives HomeActivity and TransactionActivity under Robolectric the way a user would, against the
 * local HTTPS server that BankStandIn.start() opens. It then checks the cards, dialogs, toasts and
 * rows stored through DBHelper. AsyncTasks run on the calling thread, but their results are still
 * posted to the paused main looper, so every view-reading helper calls idle() first. add() opens a
 * new HomeActivity and stores it in home, so card(), cardCount() and bankDialog() always read the
 * home screen opened last. Tests expect an empty database at their start, which is why they refer
 * to card ids 1 and 2.
 */
package fr.seldator.ebanking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import ebanking.beans.Banque;
import ebanking.exceptions.AuthentificationException;

import fr.seldator.ebanking.activity.HomeActivity;
import fr.seldator.ebanking.activity.TransactionActivity;
import fr.seldator.ebanking.dialog.BankDialog;
import fr.seldator.ebanking.utils.BankUtils;
import fr.seldator.ebanking.utils.DBHelper;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import standin.BankStandIn;

/**
 * What a user does with the accounts from the home screen, with the banks' stand-in serving
 * stubs/bank/accounts.txt.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    /**
     * Home screen opened last; card(), cardCount() and bankDialog() dereference it, so a test must
     * set it, directly or through add(), before calling them.
     */
    private HomeActivity home;

    /**
     * Runs once per class; start() returns at once when its server already exists, so other test
     * classes calling it too does nothing.
     */
    @BeforeClass
    public static void startBanks() throws Exception {
        BankStandIn.start();
    }

    @Before
    public void runTasksInPlace() {
        // Background work of each AsyncTask then runs inline on the test thread, so a click's
        // network fetch is done when performClick returns; only the posted result still waits for
        // idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static void idle() {
        // Runs every task queued on the paused main looper, such as layout passes, fragment
        // transactions and AsyncTask results; views read before this can be missing or stale.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(View parent, int id) {
        // Throws ClassCastException if the view with that id is not a TextView, and
        // NullPointerException if parent has no view with that id.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private View card(int position) {
        idle();
        // getChildAt counts only the attached, laid-out children, so position is among the cards
        // on screen, which covers every card while a test holds only a few.
        return ((RecyclerView) home.findViewById(R.id.cards)).getChildAt(position);
    }

    private int cardCount() {
        idle();
        // Counts attached children rather than adapter items, so it matches the number of cards
        // only while they all fit on screen.
        return ((RecyclerView) home.findViewById(R.id.cards)).getChildCount();
    }

    /** The BankDialog showing on the home screen. */
    private AlertDialog bankDialog() {
        // The dialog shown by a menu click, or the one reopened after a refused login, is only
        // attached after the main looper runs.
        idle();
        AlertDialog showing = null;
        // Scans every fragment rather than looking one up by tag; if several BankDialogs are
        // showing, the last in the list wins, and the result is null when none shows.
        for (Fragment fragment : home.getSupportFragmentManager().getFragments())
            if (fragment instanceof BankDialog && ((BankDialog) fragment).getDialog().isShowing())
                showing = (AlertDialog) ((BankDialog) fragment).getDialog();
        return showing;
    }

    /** Adds an account from the home screen's menu, as a user does. */
    private AlertDialog add(Banque banque, String login, String password) {
        // setupActivity creates, starts and resumes a new HomeActivity, so the database is read
        // again from scratch.
        home = Robolectric.setupActivity(HomeActivity.class);
        // Each bank has its own add item, numbered MENU_ADD plus the Banque ordinal; a constant
        // with ordinal 3 uses MENU_ADD + 3.
        shadowOf(home).clickMenuItem(HomeActivity.MENU_ADD + banque.ordinal());
        AlertDialog dialog = bankDialog();
        ((TextView) dialog.findViewById(R.id.username)).setText(login);
        ((TextView) dialog.findViewById(R.id.password)).setText(password);
        // The login runs inline here; the dialog is returned so callers can check whether it
        // stayed open, which means the input was rejected.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    @Test
    public void homeListsTheStoredCards() {
        // Seeds the database before any activity exists, so HomeActivity lists both cards as soon
        // as it is created.
        DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
        // insertCard returns the new card's id, which update and updateException need to find the
        // row again.
        int ok = db.insertCard(Banque.BP, "bp.client", "4821");
        db.update(ok, "21211111111111", "KARIM ALAOUI", "-15.5", "10/12/2026 09:30");
        int ko = db.insertCard(Banque.CIH, "cih.client", "x");
        db.updateException(ko, "10/12/2026 09:31", new AuthentificationException());

        home = Robolectric.setupActivity(HomeActivity.class);
        assertEquals(2, cardCount());
        View first = card(0);
        assertEquals("BP", text(first, R.id.title));
        assertEquals("KARIM ALAOUI", text(first, R.id.txtName));
        assertEquals("21211111111111", text(first, R.id.txtUrl));
        // The expected texts come from the same BankUtils formatter and colour rule the screen
        // uses, so these assertions don't hard-code a currency format or a colour for a negative
        // balance.
        assertEquals(BankUtils.formatSolde(-15.5, " MAD", ""), text(first, R.id.txtContent));
        assertEquals(BankUtils.getTextColor(-15.5), ((TextView) first.findViewById(R.id.txtContent)).getCurrentTextColor());
        assertEquals("Derni\u00e8re mise \u00e0 jour: 10/12/2026 09:30", text(first, R.id.txtLastUpdate));
        assertEquals(View.INVISIBLE, first.findViewById(R.id.imageButtonNotification).getVisibility());
        assertEquals("CIH", text(card(1), R.id.title));
        assertEquals(View.VISIBLE, card(1).findViewById(R.id.imageButtonNotification).getVisibility());
    }

    @Test
    public void addAnAccount() {
        // An empty password is rejected before any card is stored: a toast shows, the dialog stays
        // open and the database holds no card.
        AlertDialog dialog = add(Banque.BP, "bp.client", "");
        assertEquals("Merci de verfier vos donn\u00e9es d'authentification!", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertEquals(0, new DBHelper(home).getAllCards().size());

        ((TextView) dialog.findViewById(R.id.password)).setText("4821");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(1, cardCount());
        assertEquals("KARIM ALAOUI", text(card(0), R.id.txtName));
        assertEquals("21211111111111", text(card(0), R.id.txtUrl));
        assertEquals(BankUtils.formatSolde(15230.5, " MAD", ""), text(card(0), R.id.txtContent));
        // Card id 1 is the first row of an empty database; its ten transactions are those the
        // server holds for that login.
        assertEquals(10, new DBHelper(home).getTransactionsByCompte(1).size());
    }

    @Test
    public void aRefusedLoginAsksItAgain() {
        // A wrong password still stores the card, shows its warning icon and reopens a BankDialog
        // with the login already filled in.
        add(Banque.SG, "sg.client", "wrong");
        assertEquals(View.VISIBLE, card(0).findViewById(R.id.imageButtonNotification).getVisibility());
        AlertDialog again = bankDialog();
        assertEquals("sg.client", text(again.getWindow().getDecorView(), R.id.username));
        ((TextView) again.findViewById(R.id.password)).setText("sg2026");
        // Correcting the password updates that same card rather than adding one: the count stays 1
        // and the icon hides again.
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(1, cardCount());
        assertEquals("FATIMA ZAHRA KADIRI", text(card(0), R.id.txtName));
        assertEquals(View.INVISIBLE, card(0).findViewById(R.id.imageButtonNotification).getVisibility());

        add(Banque.CDM, "cdm.client", "wrong");
        // Cancelling the reopened dialog of a second refused account leaves only the first card
        // and no stored card with id 2.
        bankDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(1, cardCount());
        assertNull(new DBHelper(home).getCard(2));
    }

    @Test
    public void refreshOneCardAndThenAll() {
        DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
        // Both cards are stored without holder or balance, so a name shows only after a refresh
        // fills it in.
        db.insertCard(Banque.TGR, "tgr.client", "tresor1");
        db.insertCard(Banque.AWB, "awb.client", "wafa99");
        home = Robolectric.setupActivity(HomeActivity.class);
        // The refresh button of a card updates that card alone, which is why the second card's
        // name is still empty.
        card(0).findViewById(R.id.card_update).performClick();
        assertEquals("AHMED BERRADA", text(card(0), R.id.txtName));
        assertEquals("", text(card(1), R.id.txtName));

        View progress = home.findViewById(R.id.progress);
        // MENU_REFRESH refreshes every card; the progress bar shows until idle() delivers the
        // posted results, and it then hides at 100.
        shadowOf(home).clickMenuItem(HomeActivity.MENU_REFRESH);
        assertEquals(View.VISIBLE, progress.getVisibility());
        idle();
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(100, ((android.widget.ProgressBar) progress).getProgress());
        assertEquals("HICHAM EL AMRANI", text(card(1), R.id.txtName));
    }

    @Test
    public void theWarningIconShowsTheCardMessage() {
        add(Banque.CIH, "cih.client", "wrong");
        // The warning icon shows a snackbar inside the card's own snackbarlocation view, with the
        // message stored for the failed refresh, here the authentication one.
        card(0).findViewById(R.id.imageButtonNotification).performClick();
        idle();
        assertEquals(BankUtils.MSG_AU, text(card(0).findViewById(R.id.snackbarlocation), R.id.snackbar_text));
    }

    private TransactionActivity openTransactions(int position) {
        return transactionsScreen(position).get();
    }

    private ActivityController<TransactionActivity> transactionsScreen(int position) {
        // Robolectric records the intent the click starts instead of launching it, so the screen
        // is built from that intent here, and its card extras carry over.
        card(position).findViewById(R.id.card_tx).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        // The controller is returned rather than the activity, so transactionDetails can recreate
        // the screen.
        return Robolectric.buildActivity(TransactionActivity.class, intent).setup();
    }

    @Test
    public void transactionsOfACard() {
        add(Banque.CDM, "cdm.client", "cdm-pass");
        TransactionActivity tx = openTransactions(0);
        assertEquals("021 780 0001234 5", text(tx.getWindow().getDecorView(), R.id.tx_account));
        assertEquals("OMAR CHRAIBI", text(tx.getWindow().getDecorView(), R.id.tx_name));
        assertEquals(BankUtils.formatSolde(6700.0, " MAD", ""), text(tx.getWindow().getDecorView(), R.id.tx_solde));
        View row = row(tx, 0);
        assertEquals("PAIEMENT CARTE ZARA", text(row, R.id.txd_name));
        assertEquals("12/12/2026", text(row, R.id.txd_date));
        assertEquals(BankUtils.formatSolde(1299.0, " MAD", "D"), text(row, R.id.txd_amount));

        // clickMenuItem returns true only when the activity handled the up item; the parent it
        // resolves to must be HomeActivity.
        assertTrue(shadowOf(tx).clickMenuItem(android.R.id.home));
        assertEquals(HomeActivity.class.getName(), NavUtils.getParentActivityIntent(tx).getComponent().getClassName());
    }

    @Test
    public void anAccountWithoutTransactions() {
        add(Banque.BP, "bp.nouveau", "1357");
        // An account without movements gets a single placeholder row using txdNone_name instead of
        // an empty list.
        assertEquals("Aucune transaction r\u00e9cente.", text(row(openTransactions(0), 0), R.id.txdNone_name));
    }

    @Test
    public void transactionsWithoutACard() {
        // Covers both a missing CARD_ID extra and an id with no stored card; each must toast and
        // finish the screen.
        for (Intent intent : new Intent[] {new Intent(), new Intent().putExtra("CARD_ID", 42)}) {
            TransactionActivity tx = Robolectric.buildActivity(TransactionActivity.class, intent).setup().get();
            assertEquals("Aucune carte s\u00e9lectionn\u00e9e!", ShadowToast.getTextOfLatestToast());
            assertTrue(tx.isFinishing());
        }
    }

    /** The row that the transactions screen shows at that position. */
    private static View row(TransactionActivity tx, int position) {
        idle();
        // ListView rows exist as children only after a layout pass, hence the idle() first.
        return ((ListView) tx.findViewById(R.id.tx_list)).getChildAt(position);
    }

    /** Opens the details of the list's row at that position. */
    private View details(TransactionActivity tx, int position) {
        row(tx, position).performClick();
        idle();
        // The click shows the dialog through a fragment transaction, which only completes once the
        // looper has run.
        return shownDetails(tx);
    }

    private static View shownDetails(TransactionActivity tx) {
        // Looks the dialog up by that literal tag; a tag that doesn't match gives null and a
        // NullPointerException on the next line.
        DialogFragment fragment = (DialogFragment) tx.getSupportFragmentManager().findFragmentByTag("transationItem");
        return fragment.getDialog().getWindow().getDecorView();
    }

    @Test
    public void transactionDetails() {
        add(Banque.CDM, "cdm.client", "cdm-pass");
        ActivityController<TransactionActivity> tx = transactionsScreen(0);
        details(tx.get(), 0);
        // Turning the screen builds the dialog again from its saved state.
        tx.recreate();
        idle();
        View cdm = shownDetails(tx.get());
        assertEquals("12/12/2026", text(cdm, R.id.textView4));
        assertEquals("12/12/2026", text(cdm, R.id.textView6));
        assertEquals("PAIEMENT CARTE ZARA", text(cdm, R.id.textView9));
        assertEquals(BankUtils.formatSolde(1299.0, " MAD", "D"), text(cdm, R.id.textView8));
        assertEquals("En attente", text(cdm, R.id.textView10));

        // A second account becomes card 1, and its first row's details lack the value-date and
        // status layouts altogether: findViewById gives null, so they are not merely hidden.
        add(Banque.BMCE, "bmce.client", "azerty");
        View bmce = details(openTransactions(1), 1);
        assertEquals("VIREMENT DE M. TAZI", text(bmce, R.id.textView9));
        assertNull(bmce.findViewById(R.id.layoutDateValeur));
        assertNull(bmce.findViewById(R.id.layoutStatut));
    }

    @Test
    public void bmciPendingEntriesShowWithoutDate() {
        add(Banque.BMCI, "bmci.client", "739150");
        // The first row of this account is a pending card entry, shown with an empty date.
        View row = row(openTransactions(0), 0);
        assertEquals("Encours carte", text(row, R.id.txd_name));
        assertEquals("", text(row, R.id.txd_date));
    }

    @Test
    public void deleteAnAccount() {
        add(Banque.TGR, "tgr.client", "tresor1");
        TransactionActivity tx = openTransactions(0);
        // Deleting from the transactions screen finishes it and removes the account's
        // transactions; a new home screen then lists no card.
        shadowOf(tx).clickMenuItem(R.id.action_delete);
        assertTrue(tx.isFinishing());
        assertEquals(0, new DBHelper(tx).getTransactionsByCompte(1).size());
        home = Robolectric.setupActivity(HomeActivity.class);
        assertEquals(0, cardCount());
    }
}
