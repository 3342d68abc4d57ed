/*
 * Lists saved Vehicle entries with their type and number, each row offering a delete button and a
 * whole-row tap. Both taps go to the one optional OnVehicleActionListener with the Vehicle bound
 * to that row. Rows are recycled through a holder kept in the row's tag.
 */
package lk.dialog.ewallet.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import lk.dialog.ewallet.R;
import lk.dialog.ewallet.model.Vehicle;

public class VehicleAdapter extends BaseAdapter {
    private List<Vehicle> vehicles;

    private LayoutInflater inflater;
    /**
     * May stay null; each click checks it at tap time, so taps before setListener do nothing.
     */
    private OnVehicleActionListener listener;

    public void setListener(OnVehicleActionListener listener) {
        this.listener = listener;
    }

    public interface OnVehicleActionListener {
        void onDeleteVehicle(Vehicle vehicle);

        void onSelectVehicle(Vehicle vehicle);
    }

    public VehicleAdapter(Context context, List<Vehicle> vehicles){
        this.vehicles = vehicles;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // The vehicle list must be non-null; there is no null guard.
        return this.vehicles.size();
    }

    @Override
    public Vehicle getItem(int position) {
        return this.vehicles.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        VehicleViewHolder cellViewHolder;
        // Only a newly inflated row looks up its views; a recycled one reuses the holder kept in
        // its tag.
        if (convertView == null) {
            cellViewHolder = new VehicleViewHolder();
            convertView = inflater.inflate(R.layout.listrow_vehicle, parent,
                    false);
            cellViewHolder.typeView = (TextView) convertView.findViewById(R.id.textViewType);
            cellViewHolder.numberView = (TextView) convertView.findViewById(R.id.textViewNumber);
            cellViewHolder.deleteButton = (RelativeLayout) convertView.findViewById(R.id.btnDelete);
            cellViewHolder.rowLayout = (RelativeLayout) convertView.findViewById(R.id.listrow_vehicle);
            convertView.setTag(cellViewHolder);
        } else {
            cellViewHolder = (VehicleViewHolder) convertView.getTag();
        }

        final Vehicle vehicle = getItem(position);
        cellViewHolder.typeView.setText(vehicle.getType());
        cellViewHolder.numberView.setText(vehicle.getNumber());

        // Handlers are replaced on every bind so a recycled row acts on the vehicle it now shows
        // instead of the one it was first built for.
        cellViewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onDeleteVehicle(vehicle);
                }
            }
        });

        // The whole row selects the vehicle; the delete button has its own click listener, so a
        // tap on it goes to onDeleteVehicle instead.
        cellViewHolder.rowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSelectVehicle(vehicle);
                }
            }
        });

        return convertView;
    }

    private static class VehicleViewHolder {
        TextView typeView;
        TextView numberView;
        RelativeLayout deleteButton;
        RelativeLayout rowLayout;
    }
}
