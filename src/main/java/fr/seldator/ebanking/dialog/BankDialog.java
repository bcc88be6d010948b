/*
 * Dialog where the user enters or edits login details for one bank card, given by the BANQUE, ID
 * and USER arguments. An ID of 0 means the card is not stored yet. On "Valider" the details are
 * saved through DBHelper, the stored card is reloaded, and a Tasker refreshes it in the
 * background. "Annuler" deletes a stored card. The positive button's real listener is attached in
 * onStart, which replaces AlertDialog's automatic dismissal so the dialog can stay open when
 * checks fail.
 */
package fr.seldator.ebanking.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import ebanking.beans.Banque;

import fr.seldator.ebanking.R;
import fr.seldator.ebanking.beans.ACompte;
import fr.seldator.ebanking.other.Tasker;
import fr.seldator.ebanking.utils.BankUtils;
import fr.seldator.ebanking.utils.DBHelper;

import org.jsoup.helper.StringUtil;

public class BankDialog extends DialogFragment {
    public final static String TAG = BankDialog.class.getSimpleName();
    ImageView logo;
    Banque banque;
    TextView username, password;
    /**
     * Card id from the ID argument. It is 0 until the card has been inserted, and it is then
     * overwritten with the new database id.
     */
    Integer id;

    public void loadViews(View v) {
        this.logo = (ImageView) v.findViewById(R.id.banque_logo);
        this.username = (TextView) v.findViewById(R.id.username);
        this.password = (TextView) v.findViewById(R.id.password);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // BANQUE must hold the exact name of a Banque constant, otherwise valueOf throws
        // IllegalArgumentException.
        Banque banque = Banque.valueOf(getArguments().getString("BANQUE"));
        this.banque = banque;
        View v = inflater.inflate(R.layout.banque, null);
        loadViews(v);
        logo.setImageDrawable(getResources().getDrawable(BankUtils.getDrawable(banque)));
        id = getArguments().getInt("ID");
        // Prefills the username when editing. The password field starts empty, so it must be typed
        // again.
        username.setText(getArguments().getString("USER", ""));

        builder.setView(v)
                .setPositiveButton("Valider", new DialogInterface.OnClickListener() {
                    // Left empty on purpose: onStart replaces this button's click handling so the
                    // dialog does not close on its own.
                    public void onClick(DialogInterface dialog, int id) {

                    }
                })
                .setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Log.d(BankDialog.TAG, "Delete card " + BankDialog.this.id);
                        // Only a card that is already stored (id not 0) is deleted. A new, unsaved
                        // card is just discarded.
                        if (BankDialog.this.id != 0) {
                            DBHelper dbHelper = new DBHelper(getActivity());
                            dbHelper.delete(BankDialog.this.id);
                        }
                        BankDialog.this.getDialog().cancel();
                    }
                })
        ;
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();    //super.onStart() is where dialog.show() is actually called on the underlying dialog, so we have to do it after this point
        // getDialog can be null when the fragment shows no dialog, so the button is only wired
        // when one exists.
        final AlertDialog d = (AlertDialog) getDialog();
        if (d != null) {
            Button positiveButton = d.getButton(Dialog.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Boolean wantToCloseDialog = false;
                    Log.i("TAAAAAG", banque + " is the bank!");
                    boolean usernameCheck = StringUtil.isBlank(username.getText().toString());
                    boolean passwordCheck = StringUtil.isBlank(password.getText().toString());

                    // Both fields must be non-blank. Otherwise a toast asks the user to check the
                    // data, and the dialog stays open.
                    if (!usernameCheck && !passwordCheck) {
                        DBHelper dbHelper = new DBHelper(getActivity());
                        Integer cardID = id;
                        // First save inserts and gets a new id. Later saves, including a retry
                        // after a failed connectivity check, update that same row.
                        if (cardID == 0) {
                            cardID = dbHelper.insertCard(banque, username.getText().toString(), password.getText().toString());
                        } else {
                            dbHelper.updateCard(username.getText().toString(), password.getText().toString(), cardID);
                        }
                        // Storing the id back prevents a second click from inserting a duplicate
                        // card.
                        id = cardID;
                        Log.d(BankDialog.TAG, "Valider card" + cardID);
                        ACompte card = dbHelper.getCard(cardID);
                        // The dialog only closes once a refresh can start. If the connectivity
                        // check fails, the details are already saved but the dialog stays open.
                        // The Tasker gets the activity as context and no CardNotifier.
                        if (BankUtils.checkInternetAcces(getActivity(), false)) {
                            new Tasker(getActivity(), null).execute(card);
                            wantToCloseDialog = true;
                        }
                    } else {
                        Toast.makeText(getActivity(), "Merci de verfier vos donn\u00e9es d'authentification!", Toast.LENGTH_SHORT).show();
                    }
                    if (wantToCloseDialog)
                        d.dismiss();
                    //else dialog stays open.
                }
            });
        }
    }
}
