/*
 * Builds a single-choice list of routes in which only available routes can be picked. Each getView
 * call inflates a fresh row. Tapping an available row stores it in selected, enables the external
 * button and redraws all rows, and each row's radio button is checked by comparing its code with
 * selected. getSelected returns that route, or null until a row is tapped.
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
import it.startit.fleet2track.beans.SalesforceRoute;

import java.util.List;

public class CustomAdapterSalesforceRoute extends ArrayAdapter<SalesforceRoute> {

    private final List<SalesforceRoute> items;
    private final Context context;

    private final MaterialButton btnRight;

    /**
     * Null until the first tap on an available row; nothing in this class clears it.
     */
    private SalesforceRoute selected;

    public CustomAdapterSalesforceRoute(Context context, int textviewid, List<SalesforceRoute> list, MaterialButton btnRight) {
        super(context, textviewid, list);
        this.items = list;
        this.context = context;
        this.btnRight = btnRight;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // No view recycling: convertView is ignored and a new row is inflated on every call.
        View root = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.customrow_salesforce_route, parent, false);

        RadioButton radioButton = root.findViewById(R.id.radio_route);
        TextView tvRoute = root.findViewById(R.id.tv_route_description);
        TextView tvStatus = root.findViewById(R.id.tv_route_status);

        final SalesforceRoute route = items.get(position);
        tvRoute.setText(route.getDescription());
        // Rows are matched by route code, so a different object with the same code still shows as
        // checked.
        radioButton.setChecked(selected != null && selected.getCode().equals(route.getCode()));

        if (route.isAvailable()) {
            tvStatus.setText(R.string.available);
            tvStatus.setTextColor(context.getColor(R.color.contract_green));
            root.setAlpha(1f);
            root.setClickable(true);
            root.setFocusable(true);
            // notifyDataSetChanged rebinds every row, which clears the previously checked radio
            // button.
            root.setOnClickListener(view -> {
                radioButton.setChecked(true);
                selected = route;
                btnRight.setEnabled(true);
                notifyDataSetChanged();
            });
        } else {
            // Unavailable rows show the assignee's name in the not-available text, are half
            // transparent and get no click listener.
            tvStatus.setText(context.getString(R.string.not_available, route.getAssignedToName()));
            tvStatus.setTextColor(context.getColor(R.color.gray_subtitle));
            root.setAlpha(.5f);
            root.setClickable(false);
            root.setFocusable(false);
        }
        return root;
    }

    public SalesforceRoute getSelected() {
        return selected;
    }
}
