/*
 * Serves an expandable list of reminders grouped by day. Groups come from the key list and each
 * group's children from the map under that key, looked up on every call. The owner keeps the two
 * in step. Child rows reuse ReminderAdapter's row layout, and their delete buttons report to one
 * optional listener.
 */
package lk.dialog.ewallet.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import lk.dialog.ewallet.R;
import lk.dialog.ewallet.model.Reminder;

/**
 * Reminders grouped by day: groups are the day keys in their list order, children the reminders
 * the map holds under each key. Both are read live, so the owner fills them and calls
 * notifyDataSetChanged. The child row's delete button tells ReminderActionListener.
 */
public class ReminderAdapter2 extends BaseExpandableListAdapter {
    /**
     * The order of this list is the order of the groups on screen.
     */
    private List<String> groups;
    /**
     * Keyed by the same strings as groups. A key missing here shows as a group with no children.
     */
    private HashMap<String, List<Reminder>> children;
    private LayoutInflater inflater;
    private ReminderActionListener listener;

    public interface ReminderActionListener {
        void onDeleteReminder(Reminder reminder);
    }

    public ReminderAdapter2(Context context, List<String> groups, HashMap<String, List<Reminder>> children) {
        this.groups = groups;
        this.children = children;
        inflater = LayoutInflater.from(context);
    }

    public void setActionListener(ReminderActionListener listener) {
        this.listener = listener;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A key with no entry counts as zero children instead of throwing.
        List<Reminder> reminders = children.get(groups.get(groupPosition));
        return reminders != null ? reminders.size() : 0;
    }

    @Override
    public String getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Reminder getChild(int groupPosition, int childPosition) {
        // Unlike getChildrenCount, this expects the key to be present. The list asks only for
        // positions below that count, so a missing key never reaches it.
        return children.get(groups.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are positions, so they change whenever the lists change; hasStableIds reports false
        // to match.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listrow_reminder_group, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.textViewDate)).setText(getGroup(groupPosition));
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final Reminder reminder = getChild(groupPosition, childPosition);
        // A recycled row still carries the old delete handler until the line below replaces it.
        convertView = ReminderAdapter.bindReminderRow(inflater, convertView, parent, reminder);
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

    /** Children must be selectable, or the list's OnChildClickListener never fires. */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
