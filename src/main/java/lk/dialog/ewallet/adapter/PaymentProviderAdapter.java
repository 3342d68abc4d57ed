/*
 * Binds PaymentProvider entries into grid cells showing the provider name and, for every type
 * except "other", a remotely loaded icon on a normal cell background; "other" entries get their
 * own background and no icon. Taps on a cell's root layout pass the bound provider to the listener
 * given through setListener, which the constructor does not take, so it must be set before cells
 * are tapped.
 */
package lk.dialog.ewallet.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import lk.dialog.ewallet.R;
import lk.dialog.ewallet.model.PaymentProvider;
import lk.dialog.ewallet.util.DisplayOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class PaymentProviderAdapter extends RecyclerView.Adapter<PaymentProviderAdapter.PaymentProviderViewHolder> {

    private List<PaymentProvider> providers;
    /**
     * Read at tap time, so setListener may be called after the adapter is attached but must come
     * before any tap.
     */
    private OnProviderSelectedListener listener;
    private Context context;

    public PaymentProviderAdapter(Context context, List<PaymentProvider> providers) {
        this.context = context;
        this.providers = providers;
    }

    @Override
    public int getItemCount() {
        return this.providers != null ? this.providers.size() : 0;
    }

    @Override
    public void onBindViewHolder(PaymentProviderViewHolder holder, int position) {


        final PaymentProvider provider = this.providers.get(position);
        // Both branches set background and icon visibility because a recycled cell may have shown
        // the other kind of provider. The type must be non-null, since equals is called on it.
        if (provider.getType().equals("other")) {
            holder.itemLayout.setBackground(context.getResources().getDrawable(R.drawable.icon_other));
            holder.iconView.setVisibility(View.GONE);
        } else {
            holder.iconView.setVisibility(View.VISIBLE);
            holder.itemLayout.setBackground(context.getResources().getDrawable(R.drawable.ic_cell_normal));
            try {
                // The icon path is appended directly to the fixed host prefix with no separator;
                // an exception while starting the load is ignored and binding goes on to the
                // title.
                String iconUrl = "https://payments.example" + provider.getIconPath();
                ImageLoader.getInstance().displayImage(iconUrl,
                        holder.iconView, DisplayOptions.item_plain);
            } catch (Exception e) {
            }
        }

        holder.titleView.setText(provider.getName());

        // A new handler is attached on every bind so it captures the provider now shown, not one
        // from an earlier use of the recycled view.
        holder.rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onProviderSelected(provider);
            }
        });
    }

    public void setListener(OnProviderSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public PaymentProviderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(this.context).inflate(R.layout.gridcell_payment_provider, null);
        final PaymentProviderViewHolder providerViewHolder = new PaymentProviderViewHolder(itemView);
        itemView.setTag(providerViewHolder);
        return providerViewHolder;
    }

    public class PaymentProviderViewHolder extends RecyclerView.ViewHolder {
        protected TextView titleView;
        protected ImageView iconView;
        protected RelativeLayout itemLayout;
        protected RelativeLayout rootLayout;

        public PaymentProviderViewHolder(View view) {
            super(view);
            this.titleView = (TextView) view.findViewById(R.id.textViewTitle);
            this.iconView = (ImageView) view.findViewById(R.id.imageViewIcon);
            this.itemLayout = (RelativeLayout) view.findViewById(R.id.item);
            this.rootLayout = (RelativeLayout) view.findViewById(R.id.root);
        }
    }

    public interface OnProviderSelectedListener {
        public void onProviderSelected(PaymentProvider provider);
    }

}
