/*
 * Renders transaction history rows with a date, a type label, the receiving account, the reference
 * number and an amount in LKR. Labels and signs are from the point of view of the phone number
 * stored in preferences. That number is read once in the constructor. Each row compares it
 * case-insensitively with the from and to accounts and combines the result with the direction
 * flag.
 */
package lk.dialog.ewallet.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.List;

import lk.dialog.ewallet.R;
import lk.dialog.ewallet.model.Transaction;
import lk.dialog.ewallet.util.AppPreferences;

public class TransactionAdapter extends BaseAdapter {
    private List<Transaction> transactions;
    /**
     * Two-digit year, month and day separated by slashes; the amount format always shows two
     * decimals, e.g. 1500 becomes 1500.00.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yy/MM/dd");
    private DecimalFormat amountFormat = new DecimalFormat("0.00");
    private LayoutInflater inflater;
    /**
     * If preferences return null here, equalsIgnoreCase yields false for every account, so each
     * row takes the neither-side case.
     */
    private String ownMsisdn = "";

    public TransactionAdapter(Context context, List<Transaction> transactionList) {
        AppPreferences pref = new AppPreferences(context);
        ownMsisdn = pref.getPhoneNumber();

        transactions = transactionList;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return transactions.size();
    }

    @Override
    public Object getItem(int position) {
        return transactions.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TransactionViewHolder cellViewHolder;
        if (convertView == null) {
            cellViewHolder = new TransactionViewHolder();
            convertView = inflater.inflate(R.layout.listrow_transaction, parent,
                    false);
            cellViewHolder.dateView = (TextView) convertView.findViewById(R.id.textViewDate);
            cellViewHolder.typeView = (TextView) convertView.findViewById(R.id.textViewType);
            cellViewHolder.aliasView = (TextView) convertView.findViewById(R.id.textViewAlias);
            cellViewHolder.rnView = (TextView) convertView.findViewById(R.id.textViewRn);
            cellViewHolder.amountView = (TextView) convertView.findViewById(R.id.textViewAmount);
            convertView.setTag(cellViewHolder);
        } else {
            cellViewHolder = (TransactionViewHolder) convertView.getTag();
        }
        Transaction transaction = (Transaction) getItem(position);
        cellViewHolder.dateView.setText(dateFormat.format(transaction.getDate()));

        // For TX_CTC rows, as sender, direction 1 reads Send money and any other value Receive
        // money; as receiver the mapping is reversed, so direction 1 reads Receive money.
        if (transaction.getTypeCode().equalsIgnoreCase("TX_CTC")){
            if(transaction.getFromAccount().equalsIgnoreCase(ownMsisdn)) {
                if (transaction.getDirection() == 1) {
                    cellViewHolder.typeView.setText("Send money");
                } else {
                    cellViewHolder.typeView.setText("Receive money");
                }
            } else {
                 // If the user is on neither side, the type name is shown.
                 if (transaction.getToAccount().equalsIgnoreCase(ownMsisdn)){
                     if (transaction.getDirection() == 1) {
                         cellViewHolder.typeView.setText("Receive money");
                     }  else {
                         cellViewHolder.typeView.setText("Send money");
                     }
                 } else {
                     cellViewHolder.typeView.setText(transaction.getTypeName());
                 }
            }

        } else {
            cellViewHolder.typeView.setText(transaction.getTypeName());
        }

        // The to-account is shown whichever side the user is on.
        cellViewHolder.aliasView.setText( transaction.getToAccount());
        cellViewHolder.rnView.setText("RN - " + transaction.getReferenceNumber());

        // The sign depends on which side of the transfer this user is on
        if (transaction.getFromAccount().equalsIgnoreCase(ownMsisdn)) {
            // As sender, direction 1 means money left this account: an amount of 250 with
            // direction 1 shows -250.00 LKR, any other direction +250.00 LKR.
            cellViewHolder.amountView.setText((transaction.getDirection() == 1 ? "-" : "+") + amountFormat.format(transaction.getAmount()) + " LKR");
        } else if ((transaction.getToAccount().equalsIgnoreCase(ownMsisdn))) {
            // As receiver the signs swap, so direction 1 shows +250.00 LKR. The sender test runs
            // first, so a transfer from and to the same number gets the sender's sign.
            cellViewHolder.amountView.setText((transaction.getDirection() == 1 ? "+" : "-") + amountFormat.format(transaction.getAmount()) + " LKR");
        } else {
            // On neither side the amount shows without a sign.
            cellViewHolder.amountView.setText(amountFormat.format(transaction.getAmount()) + " LKR");
        }

        return convertView;
    }

    static class TransactionViewHolder {
        TextView dateView;
        TextView typeView;
        TextView aliasView;
        TextView rnView;
        TextView amountView;
    }
}
