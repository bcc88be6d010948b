/*
 * Read-only dialog showing one transaction's dates, description, signed amount in MAD and status.
 * Which detail rows are visible depends on the bank passed in the BANQUE argument. The transaction
 * comes from the constructor, is saved into the instance state under "TR", and is restored in
 * onCreateDialog. This lets the dialog survive being recreated through the no-argument
 * constructor.
 */
package fr.seldator.ebanking.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import ebanking.beans.Banque;
import ebanking.utils.MDate;

import fr.seldator.ebanking.R;
import fr.seldator.ebanking.beans.ATransaction;
import fr.seldator.ebanking.utils.BankUtils;

import java.util.Arrays;
import java.util.List;

public class TransactionDialog extends DialogFragment {

    TextView dateExecution, dateValeur, description, valeur, statut;
    ATransaction tr;

    /**
     * The framework recreates fragments with the no-argument constructor, which is why
     * ValidFragment is suppressed here. tr then has to come back from the saved state.
     */
    @SuppressLint("ValidFragment")
    public TransactionDialog(ATransaction tr) {
        this.tr = tr;
    }

    public TransactionDialog() {

    }

    /**
     * The view ids are generic textView numbers, so the field each one feeds is fixed only by this
     * mapping.
     */
    public void loadViews(View v) {

        this.dateExecution = (TextView) v.findViewById(R.id.textView4);
        this.dateValeur = (TextView) v.findViewById(R.id.textView6);
        this.description = (TextView) v.findViewById(R.id.textView9);
        this.valeur = (TextView) v.findViewById(R.id.textView8);
        this.statut = (TextView) v.findViewById(R.id.textView10);
    }

    /**
     * Banks whose value-date row is removed from the layout.
     */
    public static final List<Banque> BANQUE_DT_VAL = Arrays.asList(Banque.BMCE);
    /**
     * Only banks listed here keep the status row; for all others it is removed.
     */
    public static final List<Banque> BANQUE_DT_STA_AUTORISE = Arrays.asList(Banque.CDM);

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // putSerializable requires ATransaction to be Serializable, and it is restored under the
        // same "TR" key.
        outState.putSerializable("TR", tr);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // After recreation the no-argument constructor leaves tr null, so the saved copy is
        // reloaded before any field is read.
        if (savedInstanceState != null)
            tr = (ATransaction) savedInstanceState.getSerializable("TR");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        Banque banque = Banque.valueOf(getArguments().getString("BANQUE"));
        View v = inflater.inflate(R.layout.transaction_details, null);
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        loadViews(v);
        // The row is detached from its parent, so it takes no space at all. The TextViews inside
        // were already looked up, so setting their text later still works.
        if (BANQUE_DT_VAL.contains(banque)) {
            LinearLayout ll = (LinearLayout) v.findViewById(R.id.layoutDateValeur);
            ((ViewManager) ll.getParent()).removeView(ll);
        }
        if (!BANQUE_DT_STA_AUTORISE.contains(banque)) {
            LinearLayout ll = (LinearLayout) v.findViewById(R.id.layoutStatut);
            ((ViewManager) ll.getParent()).removeView(ll);
        }
        dateExecution.setText(MDate.printDate(tr.getDateExecution()));
        dateValeur.setText(MDate.printDate(tr.getDateValeur()));
        description.setText(tr.getDesc());
        // The amount is formatted with the " MAD" suffix, and its sign and colour are chosen by
        // BankUtils from the transaction type.
        valeur.setText(BankUtils.formatSolde(tr.getValeur(), " MAD", tr.getTypeTransaction()));
        valeur.setTextColor(BankUtils.getTextColor(tr.getTypeTransaction()));
        statut.setText(tr.getTransactionStatus());
        builder.setView(v)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        TransactionDialog.this.getDialog().cancel();
                    }
                })
        ;
        return builder.create();
    }
}
