/*
 * Opens the app's home screen once under Robolectric, against the server BankStandIn.start()
 * opens, and prints what it shows instead of asserting anything. When -Dbank names a Banque
 * constant, it first adds that account through the menu's BankDialog, using -Dlogin and
 * -Dpassword. print() walks each card's view tree depth first, printing every text and the warning
 * icon when it is visible. Last, it reports whether a BankDialog is showing again, which is what a
 * refused login leads to.
 */
package fr.seldator.ebanking;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ebanking.beans.Banque;

import fr.seldator.ebanking.activity.HomeActivity;
import fr.seldator.ebanking.dialog.BankDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;

import standin.BankStandIn;

/**
 * The app's start (README): HomeActivity under Robolectric with the banks' stand-in serving. With
 * -Dbank, -Dlogin and -Dpassword it first adds that account from the home screen's menu.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        BankStandIn.start();
        // AsyncTasks run inline, so only the posted results need the looper idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        String bank = System.getProperty("bank");
        if (bank != null) {
            // Banque.valueOf throws IllegalArgumentException when the property names no constant.
            shadowOf(home).clickMenuItem(HomeActivity.MENU_ADD + Banque.valueOf(bank).ordinal());
            // The BankDialog is attached only after the looper runs, so the tag lookup below would
            // otherwise find nothing.
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = (AlertDialog) ((BankDialog) home.getSupportFragmentManager().findFragmentByTag(BankDialog.TAG)).getDialog();
            ((TextView) dialog.findViewById(R.id.username)).setText(System.getProperty("login"));
            ((TextView) dialog.findViewById(R.id.password)).setText(System.getProperty("password"));
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Delivers the login result, which either adds the card or reopens the dialog.
            shadowOf(Looper.getMainLooper()).idle();
        }
        RecyclerView cards = (RecyclerView) home.findViewById(R.id.cards);
        System.out.println("\n== Home screen: " + cards.getChildCount() + " card(s)\n");
        for (int i = 0; i < cards.getChildCount(); i++)
            print((ViewGroup) cards.getChildAt(i));
        // Without -Dbank nothing was added, so an empty list skips the check.
        for (Fragment f : bank == null ? new ArrayList<Fragment>() : home.getSupportFragmentManager().getFragments())
            if (f instanceof BankDialog && ((BankDialog) f).getDialog().isShowing())
                System.out.println("== The bank refused the login: its dialog is open again");
    }

    /** Prints a card's texts, and its warning icon when it shows. */
    private static void print(ViewGroup group) {
        // Nested groups are printed in place, so texts come out in layout order.
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            if (v instanceof ViewGroup)
                print((ViewGroup) v);
            else if (v instanceof TextView)
                System.out.println("  " + ((TextView) v).getText());
            else if (v.getId() == R.id.imageButtonNotification && v.getVisibility() == View.VISIBLE)
                System.out.println("  (warning icon)");
        }
    }
}
