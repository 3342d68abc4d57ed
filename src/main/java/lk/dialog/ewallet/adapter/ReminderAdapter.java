/*
 * Shows one calendar day's events as reminder rows. It takes each event's attached Reminder and
 * fills the row through bindReminderRow, which ReminderAdapter2 shares so both lists look the
 * same. The delete button on each row passes its reminder to one optional listener.
 */
package lk.dialog.ewallet.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.github.sundeepk.compactcalendarview.domain.Event;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.List;

import lk.dialog.ewallet.R;
import lk.dialog.ewallet.model.Reminder;

/**
 * The reminders of one calendar day. Items are the calendar's events, each carrying its Reminder
 * as data; the row's delete button tells OnReminderSelectedListener.
 */
public class ReminderAdapter extends BaseAdapter {
    /**
     * Held by reference; the caller replaces or edits the list and then notifies the adapter.
     */
    private List<Event> events;
    private LayoutInflater inflater;
    private OnReminderSelectedListener listener;

    public interface OnReminderSelectedListener {
        void onDeleteReminder(Reminder reminder);
    }

    public ReminderAdapter(Context context, List<Event> events) {
        this.events = events;
        inflater = LayoutInflater.from(context);
    }

    public void setOnReminderSelectedListener(OnReminderSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return events.size();
    }

    @Override
    public Event getItem(int position) {
        return events.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Every event's data must be a Reminder, or this cast throws a ClassCastException.
        final Reminder reminder = (Reminder) getItem(position).getData();
        convertView = bindReminderRow(inflater, convertView, parent, reminder);
        // The handler is replaced on every bind, so a recycled row deletes the reminder it now
        // shows.
        convertView.findViewById(R.id.btnDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onDeleteReminder(reminder);
                }
            }
        });
        return convertView;
    }

    /**
     * Fills a listrow_reminder row (inflated when convertView is null) with title, amount and
     * time. ReminderAdapter2 uses it for its children too.
     */
    static View bindReminderRow(LayoutInflater inflater, View convertView, ViewGroup parent, Reminder reminder) {
        // The amount always gets two decimals, so 1500 shows as "1500.00 LKR". The time uses a
        // 12-hour clock, so 14:05 shows as "02:05 PM", and a missing date leaves the time empty.
        // Both formatters use the default locale, which MainApplication.applyLanguage sets.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listrow_reminder, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.textViewTitle)).setText(reminder.getTitle());
        ((TextView) convertView.findViewById(R.id.textViewAmount)).setText(
                new DecimalFormat("0.00").format(reminder.getAmount()) + " LKR");
        ((TextView) convertView.findViewById(R.id.textViewTime)).setText(
                reminder.getDate() != null ? new SimpleDateFormat("hh:mm a").format(reminder.getDate()) : "");
        return convertView;
    }
}
