/*
 * Shows scanned beacons, each with a checkbox to select it and an editable name, and writes user
 * edits straight back into the Beacon list passed in. Rows are recycled through a view holder.
 * Listeners are attached once, when a row is inflated, and find their beacon through the position
 * tag refreshed on every bind, so a reused row always edits the beacon it currently shows. Each
 * checkbox change also sends a local "BEACON_CHECK_STATE_CHANGE" broadcast.
 */
package it.startit.fleet2track.util;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.textfield.TextInputEditText;

import it.startit.fleet2track.R;
import it.startit.fleet2track.beans.Beacon;

import java.util.ArrayList;

public class BeaconAdapter extends ArrayAdapter<Beacon> implements Constants {



    /**
     * The same list object is handed to ArrayAdapter, so edits made here are visible to the caller
     * holding that list.
     */
    private ArrayList<Beacon> beacons;
    private Context mContext;

    public BeaconAdapter(Context context, ArrayList<Beacon> beacons) {
        super(context, 0, beacons);
        this.beacons = beacons;
        mContext = context;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        BeaconViewHolder holder;

        final Beacon beacon = beacons.get(position);

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.customrow_beacon, null);
            holder = new BeaconViewHolder(convertView);
            final BeaconViewHolder rowHolder = holder;

            // One watcher per row view. It reads the name field's tag when text changes, not a
            // position captured here.
            holder.name.addTextChangedListener(new MyTextWatcher(holder.name));
            holder.chk.setOnCheckedChangeListener((buttonView, isChecked) -> {
                // The position comes from the tag because this listener outlives the row's first
                // binding.
                beacons.get((int) buttonView.getTag()).setChecked(isChecked);

                rowHolder.name.setEnabled(isChecked);
                rowHolder.viewDisabled.setVisibility(isChecked ? View.GONE : View.VISIBLE);

                LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("BEACON_CHECK_STATE_CHANGE"));
            });
            // Tapping the overlay checks the box, which runs the listener above: the name is
            // enabled and the overlay hidden.
            holder.viewDisabled.setOnClickListener(v1 -> rowHolder.chk.setChecked(true));

            convertView.setTag(holder);

        } else
            holder = (BeaconViewHolder) convertView.getTag();

        // Tags must be updated before setText and setChecked below. Both can fire the listeners,
        // which write into the beacon at the tag position. With stale tags, binding a recycled row
        // that was showing row 3 for row 7 would overwrite beacon 3 with beacon 7's values.
        holder.chk.setTag(position);
        holder.name.setTag(position);
        holder.viewDisabled.setTag(position);

        holder.imgNoPosition.setVisibility(beacon.hasPosition() ? View.GONE : View.VISIBLE);
        holder.plate.setText(beacon.getDevice().getName());
        holder.rssi.setText(mContext.getString(R.string.beacon_signal, beacon.getRssi()));
        // Fires afterTextChanged, which writes the same name back into this beacon.
        holder.name.setText(beacon.getName());
        holder.name.setEnabled(beacon.isChecked());
        // Puts the cursor at the end of the restored name.
        holder.name.setSelection(holder.name.getText().length());
        // If a recycled row's box was in the other state, this fires the change listener. That
        // sets the same value on the beacon and also sends the broadcast.
        holder.chk.setChecked(beacon.isChecked());

        return convertView;

    }

    static class BeaconViewHolder {

        TextView plate;
        TextView rssi;
        CheckBox chk;
        ImageView imgNoPosition;
        TextInputEditText name;
        View viewDisabled;

        BeaconViewHolder(View v) {
            plate = v.findViewById(R.id.plate_beacon);
            rssi = v.findViewById(R.id.rssi_beacon);
            name = v.findViewById(R.id.name_beacon);
            chk = v.findViewById(R.id.chk_beacon);
            viewDisabled = v.findViewById(R.id.view_disabled);
            imgNoPosition = v.findViewById(R.id.img_no_position);
        }

    }


    public class MyTextWatcher implements TextWatcher {

        private EditText mEditText;

        public MyTextWatcher(EditText editText) {
            mEditText = editText;
        }

        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
        }

        public void afterTextChanged(Editable s) {

            // Also runs on the programmatic setText in getView, not only on user typing.
            beacons.get(((int) mEditText.getTag())).setName((s.toString()));

        }

    }

}
