/*
 * Feeds a list widget one row per Merchant with its name and address, reusing recycled rows
 * through a holder kept in the row's tag so views are looked up only when a row is first inflated.
 */
package lk.dialog.ewallet.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import lk.dialog.ewallet.R;
import lk.dialog.ewallet.model.Merchant;

public class MerchantAdapter extends BaseAdapter {
    private List<Merchant> merchants;
    private LayoutInflater inflater;


    public MerchantAdapter(Context context, List<Merchant> merchants){
        this.merchants = merchants;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // No null check here: the merchant list must be non-null.
        return this.merchants.size();
    }

    @Override
    public Merchant getItem(int position) {
        return this.merchants.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow positions rather than particular
        // merchants.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MerchantViewHolder cellViewHolder;
        // A null convertView means no recycled row is available; the new row's holder is stored as
        // its tag so later calls skip findViewById.
        if (convertView == null) {
            cellViewHolder = new MerchantViewHolder();
            convertView = inflater.inflate(R.layout.listrow_merchant, parent,
                    false);
            cellViewHolder.nameView = (TextView) convertView.findViewById(R.id.textViewName);
            cellViewHolder.addressView = (TextView) convertView.findViewById(R.id.textViewAddress);
            convertView.setTag(cellViewHolder);
        } else {
            cellViewHolder = (MerchantViewHolder) convertView.getTag();
        }
        Merchant merchant = getItem(position);
        cellViewHolder.nameView.setText(merchant.getName());
        cellViewHolder.addressView.setText(merchant.getAddress());
        return convertView;
    }

    private static class MerchantViewHolder {
        TextView nameView;
        TextView addressView;
    }
}
