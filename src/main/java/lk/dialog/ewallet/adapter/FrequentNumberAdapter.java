/*
 * Turns the caller's list of saved numbers into rows showing alias, number and account name. Each
 * row is reused through a tag holder. Its pay button reports the account it currently shows to a
 * single optional listener.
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
import lk.dialog.ewallet.model.AccountInfo;

/**
 * List of frequently used numbers: alias, number and account. A tap on the row is the list's
 * item click; the row's pay button tells OnNumberSelectedListener.
 */
public class FrequentNumberAdapter extends BaseAdapter {
    /**
     * Kept by reference, not copied. Changes the caller makes to the list appear after
     * notifyDataSetChanged, and the list must not be null.
     */
    private List<AccountInfo> accounts;
    private LayoutInflater inflater;
    private OnNumberSelectedListener listener;

    public interface OnNumberSelectedListener {
        void onItemSelected(AccountInfo account);
    }

    public FrequentNumberAdapter(Context context, List<AccountInfo> accounts) {
        this.accounts = accounts;
        inflater = LayoutInflater.from(context);
    }

    public void setOnNumberSelectedListener(OnNumberSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return accounts.size();
    }

    @Override
    public AccountInfo getItem(int position) {
        return accounts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        NumberViewHolder holder;
        // The four views are looked up only when the row is first inflated; recycled rows get them
        // from the holder.
        if (convertView == null) {
            holder = new NumberViewHolder();
            convertView = inflater.inflate(R.layout.listrow_frequent_number, parent, false);
            holder.aliasView = (TextView) convertView.findViewById(R.id.textViewAlias);
            holder.numberView = (TextView) convertView.findViewById(R.id.textViewNumber);
            holder.accountView = (TextView) convertView.findViewById(R.id.textViewAccount);
            holder.payButton = (TextView) convertView.findViewById(R.id.textViewPay);
            convertView.setTag(holder);
        } else {
            holder = (NumberViewHolder) convertView.getTag();
        }
        // Final so the click handler below captures this row's account as it is at bind time.
        final AccountInfo account = getItem(position);
        holder.aliasView.setText(account.getAlias());
        holder.numberView.setText(account.getNumber());
        holder.accountView.setText(account.getAccountName());
        // Set on every bind, so a recycled row pays the account it now shows.
        holder.payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps before a listener is set are ignored.
                if (listener != null) {
                    listener.onItemSelected(account);
                }
            }
        });
        return convertView;
    }

    private static class NumberViewHolder {
        TextView aliasView;
        TextView numberView;
        TextView accountView;
        TextView payButton;
    }
}
