/*
 * Lets an auto-complete field suggest saved entries. It keeps the full list and a filtered subset.
 * AccountFilter builds the subset off the main thread, and publishResults swaps it in so the count
 * and rows change together. getView reads only the subset, and the field converts a picked entry
 * back to text through convertResultToString.
 */
package lk.dialog.ewallet.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import lk.dialog.ewallet.R;
import lk.dialog.ewallet.model.FrequentAccount;

/**
 * Suggestions for an AutoCompleteTextView: phone-book contacts and recent numbers. A suggestion
 * matches when its name or number contains the typed text (the number also by its digits alone),
 * and choosing one puts its number into the field.
 */
public class AccountAdapter extends BaseAdapter implements Filterable {
    /**
     * The full source list. Filtering always starts from it, so narrowing is never cumulative.
     */
    private final List<FrequentAccount> accounts;
    /**
     * Starts as the full list, so every entry shows before any filtering runs.
     */
    private List<FrequentAccount> matches;
    private final LayoutInflater inflater;
    private Filter filter;

    public AccountAdapter(Context context, List<FrequentAccount> accounts) {
        this.accounts = accounts;
        this.matches = accounts;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return matches != null ? matches.size() : 0;
    }

    @Override
    public FrequentAccount getItem(int position) {
        // Positions are assumed to lie below getCount; an out-of-range position throws.
        return matches.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AccountViewHolder holder;
        // A new row is inflated only when there is no recycled one. Its views are found once and
        // kept in the tag holder, so recycled rows skip findViewById.
        if (convertView == null) {
            holder = new AccountViewHolder();
            convertView = inflater.inflate(R.layout.listrow_account, parent, false);
            holder.nameView = (TextView) convertView.findViewById(R.id.textViewName);
            holder.numberView = (TextView) convertView.findViewById(R.id.textViewNumber);
            convertView.setTag(holder);
        } else {
            holder = (AccountViewHolder) convertView.getTag();
        }
        FrequentAccount account = getItem(position);
        // A recent number has no name: only its number is shown.
        holder.nameView.setText(account.getName());
        // A null name hides the name view so the row does not keep an empty line; a null number is
        // handled the same way.
        holder.nameView.setVisibility(account.getName() != null ? View.VISIBLE : View.GONE);
        holder.numberView.setText(account.getNumber());
        holder.numberView.setVisibility(account.getNumber() != null ? View.VISIBLE : View.GONE);
        return convertView;
    }

    @Override
    public Filter getFilter() {
        // One filter is created lazily and reused for every call.
        if (filter == null) {
            filter = new AccountFilter();
        }
        return filter;
    }

    private class AccountFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Null input becomes "", which every non-null name and number contains, so an empty
            // field matches all entries that have either one.
            String typed = constraint != null ? constraint.toString().toLowerCase() : "";
            // The typed digits are compared with the number's own digits, so formatting does not
            // matter. Typing "077 12" gives "07712", which matches a number stored as "077-123
            // 4567", whose digits are "0771234567".
            String typedDigits = typed.replaceAll("[^0-9]", "");
            List<FrequentAccount> found = new ArrayList<>();
            if (accounts != null) {
                for (FrequentAccount account : accounts) {
                    String name = account.getName();
                    String number = account.getNumber();
                    if ((name != null && name.toLowerCase().contains(typed))
                            || (number != null && (number.contains(typed) || (typedDigits.length() > 0
                            && number.replaceAll("[^0-9]", "").contains(typedDigits))))) {
                        found.add(account);
                    }
                }
            }
            FilterResults results = new FilterResults();
            results.values = found;
            results.count = found.size();
            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // matches now holds the new subset, which may be empty; getView and getCount read it
            // from here on.
            matches = (List<FrequentAccount>) results.values;
            // An empty result invalidates the data set instead of only notifying a change, so the
            // drop-down closes.
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }

        /** The text put into the field: the number, or the name of an entry that has none. */
        @Override
        public CharSequence convertResultToString(Object resultValue) {
            FrequentAccount account = (FrequentAccount) resultValue;
            return account.getNumber() != null ? account.getNumber() : account.getName();
        }
    }

    private static class AccountViewHolder {
        TextView nameView;
        TextView numberView;
    }
}
