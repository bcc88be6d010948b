package fr.seldator.ebanking.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ebanking.beans.Banque;

import fr.seldator.ebanking.R;
import fr.seldator.ebanking.beans.ATransaction;
import fr.seldator.ebanking.dialog.TransactionDialog;
import fr.seldator.ebanking.utils.BankUtils;

import java.util.ArrayList;

/**
 * ListView adapter for one account's transactions; an empty list still produces a single "no
 * transaction" row.
 */
public class TransactionAdapter extends BaseAdapter {

    private AppCompatActivity activity;
    private ArrayList data;
    /**
     * Static, so the inflater is replaced by every new instance and taken from the most recent
     * activity.
     */
    private static LayoutInflater inflater = null;
    private static final Double ZERO = 0.0;

    public Resources res;
    ATransaction tempValues = null;
    int index = 0;
    private Banque banque;

    /*************
     * TransactionAdapter Constructor
     *****************/
    public TransactionAdapter(AppCompatActivity a, ArrayList d, Resources resLocal, Banque banque) {

        /********** Take passed values **********/
        activity = a;
        data = d;
        res = resLocal;
        this.banque = banque;
        /***********  Layout inflater used for the row layouts ***********/
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    /******** Size of the passed list, at least 1 for the empty row ************/
    public int getCount() {

        // Returns 1 for an empty list so the placeholder row has a position.
        if (data.size() <= 0)
            return 1;
        return data.size();
    }

    /**
     * Item and id are just the position; clicks read the transaction from data directly.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    /********* Holder class for the inflated row elements *********/
    public static class ViewHolder {

        public TextView name;
        public TextView date;
        public TextView amount;

    }

    /****** Called for each row, creates each ListView row *****/
    public View getView(int position, View convertView, ViewGroup parent) {

        View vi = convertView;
        ViewHolder holder;

        if (convertView == null) {

            /****** Inflate tx.xml for each row *******/
            vi = inflater.inflate(R.layout.tx, null);

            /****** View Holder Object to contain tx.xml elements ******/

            holder = new ViewHolder();
            holder.name = (TextView) vi.findViewById(R.id.txd_name);
            holder.date = (TextView) vi.findViewById(R.id.txd_date);
            holder.amount = (TextView) vi.findViewById(R.id.txd_amount);


            /************
             *  Store holder in the view tag ************/
            vi.setTag(holder);
        } else
            holder = (ViewHolder) vi.getTag();

        // The placeholder row is inflated fresh and returned without a tag, so a later recycled
        // view of that layout would have no holder.
        if (data.size() <= 0) {
            vi = inflater.inflate(R.layout.txnone, null);
            holder = new ViewHolder();
            holder.name = (TextView) vi.findViewById(R.id.txdNone_name);
            holder.name.setText("Aucune transaction récente.");

        } else {
            /***** Get each Model object from Arraylist ********/
            // Each position reads its own transaction; a listener holding that position is set
            // again on every bind, so recycled rows open the right item.
            tempValues = (ATransaction) data.get(position);

            holder.name.setText(tempValues.getDesc());

            holder.date.setText(BankUtils.format(tempValues.getDateExecution()));
            holder.amount.setText(BankUtils.formatSolde(tempValues.getValeur(), " MAD", tempValues.getTypeTransaction()));
            holder.amount.setTextColor(BankUtils.getTextColor(tempValues.getTypeTransaction()));
            vi.setOnClickListener(new OnItemClickListener(position,activity.getBaseContext()));
        }
        return vi;
    }

    private class OnItemClickListener implements View.OnClickListener {
        private int mPosition;
        private Context context;

        OnItemClickListener(int position, Context context) {
            mPosition = position;
            this.context = context;
        }

        @Override
        public void onClick(View view) {


            FragmentManager fm = activity.getSupportFragmentManager();
            // The bank name goes into the dialog arguments by its enum name under "BANQUE".
            final TransactionDialog newFragment = new TransactionDialog((ATransaction) data.get(mPosition));
            Bundle b = new Bundle();
            b.putString("BANQUE", banque.name());
            newFragment.setArguments(b);
            newFragment.show(fm, "transationItem");


        }

    }

}
