/*
 * Shows a grid of cards whose images load from each card's URL, and ticks the one whose value
 * matches the host fragment's selectedCardValue. A tap reaches the OnCardSelectedListener as an
 * adapter position, which getCard turns back into the card. The host fragment also supplies the
 * Activity used to inflate cells.
 */
package lk.dialog.ewallet.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

import lk.dialog.ewallet.R;
import lk.dialog.ewallet.model.InternetCard;
import lk.dialog.ewallet.fragments.BillPaymentFragment2;
import lk.dialog.ewallet.util.DisplayOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class InternetCardAdapter extends RecyclerView.Adapter<InternetCardAdapter.InternetCardViewHolder> {

    /**
     * May be null, in which case getItemCount reports an empty grid; getCard needs it non-null.
     */
    private List<InternetCard> cards;

    public BillPaymentFragment2 host;
    private OnCardSelectedListener listener;

    public InternetCardAdapter(BillPaymentFragment2 host, List<InternetCard> cards, OnCardSelectedListener listener) {
        this.host = host;
        this.cards = cards;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return this.cards != null ? this.cards.size() : 0;
    }

    @Override
    public void onBindViewHolder(InternetCardViewHolder internetCardViewHolder, int position) {
        InternetCard card = this.cards.get(position);
        try {
          String iconUrl=card.getImageUrl();
            // Any exception while starting the image load is swallowed, so binding still reaches
            // the tick update below.
            ImageLoader.getInstance().displayImage(iconUrl,
                    internetCardViewHolder.icon, DisplayOptions.item_plain);
        } catch (Exception e) {
        }

        // The tick follows the host's selection only when a cell is bound, so a changed
        // selectedCardValue shows once cells are rebound; the card value is cast to int before
        // comparing.
        internetCardViewHolder.tick.setVisibility(host.selectedCardValue == (int)card.getValue() ? View.VISIBLE : View.GONE);

    }

    @Override
    public InternetCardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(this.host.getActivity())
                .inflate(R.layout.gridcell_internet_card, null);
        final InternetCardViewHolder cardViewHolder = new InternetCardViewHolder(itemView, listener);
        itemView.setTag(cardViewHolder);
        return cardViewHolder;
    }

    public class InternetCardViewHolder extends RecyclerView.ViewHolder {

        protected ImageView icon;
        protected ImageView tick;

        public InternetCardViewHolder(View view, final  OnCardSelectedListener listener ) {
            super(view);

            this.icon = (ImageView) view.findViewById(R.id.imageView);
            this.tick = (ImageView) view.findViewById(R.id.imageViewTick);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at tap time, so a recycled cell reports the card it now
                    // shows; it is RecyclerView.NO_POSITION (-1) while the cell has no position.
                    listener.onCardSelected(getAdapterPosition());
                }
            });
        }
    }

    public InternetCard getCard(int index){
        return this.cards.get(index);
    }

    public interface OnCardSelectedListener {
        public void onCardSelected(int position);
    }
}
