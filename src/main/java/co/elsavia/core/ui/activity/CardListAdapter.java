/*
 * Binds each card of the list to a row showing its title and text. Every bind sends CARD_VIEWED,
 * and every click sends CARD_CLICKED, through the activity's local broadcast manager. The adapter
 * only reports events; whatever listens for them acts.
 */
package co.elsavia.core.ui.activity;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.elsavia.core.R;
import co.elsavia.core.model.RVCard;
import co.elsavia.core.ui.UiManager;

import java.util.List;

/**
 * Shows the cards of the list it is given, the same list object UiManager holds, one row each. A
 * bound card sends CARD_VIEWED and a clicked one CARD_CLICKED, with the card's id and URL.
 */
public class CardListAdapter extends RecyclerView.Adapter<CardListAdapter.CardViewHolder> {

    /**
     * Not final because changeCards swaps in another list.
     */
    private List<RVCard> mCards;
    private final CardListActivity mActivity;

    public CardListAdapter(List<RVCard> cards, CardListActivity activity) {
        mCards = cards;
        mActivity = activity;
    }

    public void changeCards(List<RVCard> cards) {
        mCards = cards;
        // Redraws every row, since nothing is known about which cards changed.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null list shows zero rows instead of failing.
        return mCards == null ? 0 : mCards.size();
    }

    @Override
    public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.elsavia_card_row, parent, false);
        return new CardViewHolder(row);
    }

    @Override
    public void onBindViewHolder(CardViewHolder holder, int position) {
        final RVCard card = mCards.get(position);
        holder.mTitle.setText(card.getTitle());
        holder.mText.setText(card.getText());
        // Holders are reused, so the listener is set anew on each bind. It captures the card bound
        // this time, not whichever card the row first showed.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(UiManager.UI_EVENT.CARD_CLICKED);
                intent.putExtra("IntentExtraCardID", card.getId());
                intent.putExtra("IntentExtraCardURL", card.getUrl());
                mActivity.getLocalBroadcastManager().sendBroadcast(intent);
            }
        });

        // Sent on every bind, so a card scrolled away and back reports CARD_VIEWED again.
        Intent intent = new Intent(UiManager.UI_EVENT.CARD_VIEWED);
        intent.putExtra("IntentExtraCardID", card.getId());
        mActivity.getLocalBroadcastManager().sendBroadcast(intent);
    }

    /**
     * Finds the title and text views once per row, so binding only sets their text.
     */
    static class CardViewHolder extends RecyclerView.ViewHolder {
        final TextView mTitle;
        final TextView mText;

        CardViewHolder(View row) {
            super(row);
            mTitle = (TextView) row.findViewById(R.id.card_title);
            mText = (TextView) row.findViewById(R.id.card_text);
        }
    }
}
