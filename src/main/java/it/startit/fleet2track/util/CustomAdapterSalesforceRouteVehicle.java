/*
 * Single-choice picker for vehicles, keyed by plate. A vehicle can be picked when it is available
 * or when isMine returns true. Tapping one stores it in selected, enables btnRight and redraws
 * every row, so only the row whose plate matches selected's plate stays checked. getSelected
 * returns the picked vehicle, or null before any tap.
 */
package it.startit.fleet2track.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

import it.startit.fleet2track.R;
import it.startit.fleet2track.beans.SalesforceRouteVehicle;

import java.util.List;

public class CustomAdapterSalesforceRouteVehicle extends ArrayAdapter<SalesforceRouteVehicle> {

    private final List<SalesforceRouteVehicle> items;
    private final Context context;

    private final MaterialButton btnRight;

    /**
     * Null until an available or own vehicle is tapped; nothing here resets it.
     */
    private SalesforceRouteVehicle selected;

    public CustomAdapterSalesforceRouteVehicle(Context context, int textviewid, List<SalesforceRouteVehicle> list, MaterialButton btnRight) {
        super(context, textviewid, list);
        this.items = list;
        this.context = context;
        this.btnRight = btnRight;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call, reusing the route row layout, and convertView is
        // not used.
        View root = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.customrow_salesforce_route, parent, false);

        RadioButton radioButton = root.findViewById(R.id.radio_route);
        TextView tvPlate = root.findViewById(R.id.tv_route_description);
        TextView tvStatus = root.findViewById(R.id.tv_route_status);

        final SalesforceRouteVehicle vehicle = items.get(position);
        tvPlate.setText(vehicle.plate);
        // Rows are compared by plate, so another object with the same plate still shows as
        // checked.
        radioButton.setChecked(selected != null && selected.plate.equals(vehicle.plate));

        if (vehicle.available || vehicle.isMine()) {
            // isMine takes priority for the label: a vehicle that is both available and mine shows
            // the availableUsed text.
            if(vehicle.isMine()) {
                tvStatus.setText(R.string.availableUsed);
            } else {
                tvStatus.setText(R.string.available);
            }
            tvStatus.setTextColor(context.getColor(R.color.contract_green));
            root.setAlpha(1f);
            root.setClickable(true);
            root.setFocusable(true);
            root.setOnClickListener(view -> {
                radioButton.setChecked(true);
                selected = vehicle;
                btnRight.setEnabled(true);
                notifyDataSetChanged();
            });
        } else {
            // Unavailable vehicles show their in-use description inside the not-available text,
            // are half transparent and cannot be tapped.
            tvStatus.setText(context.getString(R.string.not_available, vehicle.getInUseDescription()));
            tvStatus.setTextColor(context.getColor(R.color.gray_subtitle));
            root.setAlpha(.5f);
            root.setClickable(false);
            root.setFocusable(false);
        }
        return root;
    }

    public SalesforceRouteVehicle getSelected() {
        return selected;
    }
}
