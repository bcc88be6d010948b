/*
 * Binds a list of ACompte cards to RecyclerView rows built from card_layout. Each card's id is
 * returned as its view type, so onCreateViewHolder receives that id and wires the row's click
 * targets to it. The transactions text opens TransactionActivity with CARD_ID. The update text
 * runs a Tasker on the card when internet access is available. The notification icon scrolls to
 * the row and shows the card's message in a Snackbar. onBindViewHolder fills the text fields and
 * shows that icon only for a non-blank message. These steps share the layout manager stored on
 * attach and the context stored when holders are created.
 */
package fr.seldator.ebanking.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import fr.seldator.ebanking.R;
import fr.seldator.ebanking.activity.TransactionActivity;
import fr.seldator.ebanking.beans.ACompte;
import fr.seldator.ebanking.other.Tasker;
import fr.seldator.ebanking.utils.BankUtils;
import fr.seldator.ebanking.utils.DBHelper;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

import org.jsoup.helper.StringUtil;

public class CardAdapter extends RecyclerView.Adapter<CardAdapter.CardViewHolder> {

    private static final String TAG = CardAdapter.class.getSimpleName();

    /**
     * Holds whatever list the constructor or swapItems received.
     */
    private List<ACompte> cardList;
    /**
     * Set in onCreateViewHolder and read later by onBindViewHolder and the click listeners.
     */
    private Context context;
    /**
     * Stored in onAttachedToRecyclerView so the notification click can scroll through
     * tryMoveSelection.
     */
    RecyclerView.LayoutManager lm;

    public CardAdapter(List<ACompte> cardList) {
        this.cardList = cardList;

    }

    /**
     * Swaps the list reference and redraws every row, since no per-item changes are computed.
     */
    public void swapItems(List<ACompte> items) {
        cardList=items;
        notifyDataSetChanged();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.lm = recyclerView.getLayoutManager();
        // Redraws a card in place, so a Snackbar shown in it stays.
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
    }

    /**
     * The adapter position is refreshed and scrolled to only when it lies in 0..getItemCount()-1.
     */
    private boolean tryMoveSelection(final RecyclerView.LayoutManager lm, int position) {
        // If still within valid bounds, move the selection, notify to redraw, and scroll
        if (position >= 0 && position < getItemCount()) {
            // Rebinds only this row; with change animations off it is redrawn in place.
            notifyItemChanged(position);
            lm.scrollToPosition(position);
            return true;
        }

        return false;
    }

    /**
     * The id parameter is the view type, which getItemViewType sets to the card id, so each
     * listener below is fixed to one card.
     */
    @Override
    public CardViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int id) {
        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.card_layout, viewGroup, false);
        this.context = viewGroup.getContext();
        TextView tx = (TextView) itemView.findViewById(R.id.card_tx);
        TextView update = (TextView) itemView.findViewById(R.id.card_update);
        ImageView notification = (ImageView) itemView.findViewById(R.id.imageButtonNotification);
        tx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(CardAdapter.this.context, TransactionActivity.class);
                // Passes the card id that TransactionActivity reads back; an id of 0 there is
                // treated as no card.
                i.putExtra("CARD_ID", id);
                viewGroup.getContext().startActivity(i);
            }
        });
        update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The card is read fresh from the database on each click, not taken from the bound
                // list.
                DBHelper dbHelper = new DBHelper(viewGroup.getContext());
                ACompte card =dbHelper.getCard(id);
                    if (BankUtils.checkInternetAcces(CardAdapter.this.context, false)) {

                        // The Tasker runs only when checkInternetAcces returns true; otherwise the
                        // click does nothing.
                        new Tasker(CardAdapter.this.context,null).execute(card);
                    }

            }
        });

        // The Snackbar is anchored in this card's own CoordinatorLayout, so it appears inside the
        // card.
        final CoordinatorLayout snackbarLayout =(CoordinatorLayout) itemView.findViewById(R.id.snackbarlocation);
        notification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Scrolls to and redraws this card, at its current position in the list.
                tryMoveSelection(lm, ((RecyclerView) viewGroup).getChildAdapterPosition(itemView));
                DBHelper dbHelper = new DBHelper(viewGroup.getContext());
                ACompte card =dbHelper.getCard(id);
                Snackbar snackbar = Snackbar.make(snackbarLayout, card.getMessage(), Snackbar.LENGTH_LONG);
                View snackbarView = snackbar.getView();
                snackbarView.setBackgroundColor(Color.parseColor("#A4A4A4"));
                // The Snackbar's message view is centred and recoloured after the background is
                // set.
                TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
                textView.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
                textView.setTextColor(Color.parseColor("#C00212"));
                snackbar.show();
            }
        });
        return new CardViewHolder(itemView);
    }

    @Override
    public int getItemViewType(int position) {
        // For cards with ids 3 and 7, the view types are 3 and 7, so a holder built for card 7 is
        // only recycled for card 7.
        ACompte item = cardList.get(position);
        return item.getId();
    }

    @Override
    public void onBindViewHolder(CardViewHolder holder, int position) {
        ACompte card = cardList.get(position);
        holder.title.setText(card.getName().name());
        // A null date clears the text, so a reused row does not keep another card's date.
        if(card.getLastUpdate() ==null){
            holder.lastUpdated.setText("");
        }else{
            holder.lastUpdated.setText("Dernière mise à jour: " + DBHelper.SDF.format(card.getLastUpdate()));
        }
        holder.change.setText(BankUtils.formatSolde(card.getSolde(), " MAD", ""));
        holder.change.setTextColor(card.getTextColor());
        holder.account.setText(card.getNumeroCompte());
        holder.name.setText(card.getBenefName());
        // Relies on context having been set by onCreateViewHolder, which runs before any bind.
        holder.logo.setImageDrawable(context.getResources().getDrawable(BankUtils.getSmallDrawable(card.getName())));
        // The icon follows the card's message, which a successful refresh clears.
        if (!StringUtil.isBlank(card.getMessage())) {
            holder.notification.setVisibility(View.VISIBLE);
        } else {
            holder.notification.setVisibility(View.INVISIBLE);
        }

    }

    @Override
    public int getItemCount() {
        // Counts the current list, so swapItems changes the count at once.
        return cardList.size();
    }

    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap image = null;
            try {
                InputStream in = new java.net.URL(urldisplay).openStream();
                image = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e(TAG, "Error retrieving image for URL " + urldisplay, e);
            }
            return image;
        }

        protected void onPostExecute(Bitmap result) {
            bmImage.setImageBitmap(result);
            bmImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up each row view once, so binding does not repeat findViewById.
     */
    public static class CardViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        ImageView logo;
        TextView name;
        TextView account;
        TextView change;
        TextView lastUpdated;
        ImageView notification;
        View viewBarre;

        public CardViewHolder(View itemView) {
            super(itemView);

            this.logo = (ImageView) itemView.findViewById(R.id.card_logo);
            this.title = (TextView) itemView.findViewById(R.id.title);
            this.name = (TextView) itemView.findViewById(R.id.txtName);
            this.account = (TextView) itemView.findViewById(R.id.txtUrl);
            this.change = (TextView) itemView.findViewById(R.id.txtContent);
            this.lastUpdated = (TextView) itemView.findViewById(R.id.txtLastUpdate);
            this.notification = (ImageView) itemView.findViewById(R.id.imageButtonNotification);
            this.viewBarre = itemView.findViewById(R.id.view_card);
            // The icon starts hidden, and onBindViewHolder shows it when the card has a message.
            this.notification.setVisibility(View.INVISIBLE);


        }

    }
}
