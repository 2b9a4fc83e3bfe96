/*
 * Renders Trace points as history rows showing time with seconds, address, speed in km/h and an
 * event icon. When a trace has valid dinTime data, a highlighted block shows its description and
 * span: dinNumber 1 gets a red tint with white text, and any other value a yellow tint with black
 * text. Each row is inflated fresh, so every colour and visibility is set explicitly on each call.
 */
package it.startit.fleet2track.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import it.startit.fleet2track.R;
import it.startit.fleet2track.beans.Trace;

import java.util.List;

public class CustomAdapterHistory extends ArrayAdapter<Trace> {

    private Context mContext;

    public CustomAdapterHistory(Context context, List<Trace> objects) {
        super(context, R.layout.customrow_history, objects);

        deviceList = objects;
        mContext = context;

    }

    /**
     * The same list passed to ArrayAdapter. getView indexes it directly.
     */
    private List<Trace> deviceList;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = layoutInflater.inflate(R.layout.customrow_history, null);

        final Trace t = deviceList.get(position);

        TextView txtData = rowView.findViewById(R.id.txt_data);
        TextView txtAddress = rowView.findViewById(R.id.txt_indirizzo);
        TextView txtSpeed = rowView.findViewById(R.id.txt_velocita);

        LinearLayout llDinTime = rowView.findViewById(R.id.din_time_container);
        TextView tvDescr = rowView.findViewById(R.id.txt_din_time_descr);
        TextView tvDinTimeSpan = rowView.findViewById(R.id.txt_din_time_value);

        txtAddress.setText(t.getAddress());
        // %d needs an integral speed value. The number is formatted with the default locale.
        txtSpeed.setText(String.format("%d km/h", t.getSpeed()));

        setIconEvent(t, rowView);

        txtData.setText(t.getDateFormattedWithSeconds());

        // Guards every access to t.dinTime below.
        if (t.hasValidDinTime()) {

            tvDescr.setText(t.dinTime.dinDescr);
            tvDinTimeSpan.setText(t.dinTime.dinTimeSpan);
            llDinTime.setVisibility(View.VISIBLE);

            // Exactly 1 selects red and white. Every other number takes the yellow branch.
            if (t.dinTime.dinNumber == 1) {

                llDinTime.setBackgroundTintList(ContextCompat.getColorStateList(mContext, R.color.f2t_red));
                tvDescr.setTextColor(ContextCompat.getColor(mContext, android.R.color.white));
                tvDinTimeSpan.setTextColor(ContextCompat.getColor(mContext, android.R.color.white));

            } else {

                llDinTime.setBackgroundTintList(ContextCompat.getColorStateList(mContext, R.color.yellow_badge));
                tvDescr.setTextColor(ContextCompat.getColor(mContext, android.R.color.black));
                tvDinTimeSpan.setTextColor(ContextCompat.getColor(mContext, android.R.color.black));

            }

        } else {
            // GONE, not INVISIBLE, so rows without dinTime data take no extra height.
            llDinTime.setVisibility(View.GONE);
        }

        return rowView;
    }

    private void setIconEvent(Trace t, View rowView) {
        ImageView imgEvento = rowView.findViewById(R.id.img_evento);
        // Colour 0 is fully transparent, clearing any background on the icon.
        imgEvento.setBackgroundColor(0);

        imgEvento.setImageResource(Functions.getEventListIcon(t));
    }
}
