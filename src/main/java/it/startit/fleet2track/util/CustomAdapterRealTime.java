/*
 * Shows real-time vehicle traces as rows with a label, date, address, daily kilometres and two
 * icons, and filters them by a text search. labelValue is fixed at construction. It chooses which
 * Trace field labels each row and which title the search is matched against. The filter always
 * searches origTraceList and publishes the matches into traceList, which every row method reads.
 * resetData points traceList back at the original list without notifying the view.
 */
package it.startit.fleet2track.util;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;

import it.startit.fleet2track.R;
import it.startit.fleet2track.RealtimeListFragment;
import it.startit.fleet2track.beans.Trace;

import java.util.List;
import java.util.Locale;

public class CustomAdapterRealTime extends ArrayAdapter<Trace> implements Filterable {

    /**
     * Visible traces, replaced by each published filter result or by resetData.
     */
    private List<Trace> traceList;
    private final List<Trace> origTraceList;
    private final String labelValue;
    private Filter mFilter;


    private static class Holder {
        public TextView txt_plate, txt_date, txt_address,txt_dailykm;
        public ImageView img_icon,tableIcon;
    }

    public CustomAdapterRealTime(Context context, List<Trace> objects, String label) {
        super(context, R.layout.customrow_realtime, objects);
        this.traceList = objects;
        this.origTraceList = objects;
        this.labelValue = label;
    }

    @Override
    public int getCount() {
        return traceList.size();
    }

    @Override
    public Trace getItem(int position) {
        return traceList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return traceList.get(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder = new Holder();
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.customrow_realtime, null);
            holder.txt_plate = convertView.findViewById(R.id.TablePlate);
            holder.txt_date = convertView.findViewById(R.id.TableDate);
            holder.txt_address = convertView.findViewById(R.id.TableAddress);
            holder.txt_dailykm = convertView.findViewById(R.id.TableDailyKm);
            holder.img_icon = convertView.findViewById(R.id.TableEvent);
            holder.tableIcon = convertView.findViewById(R.id.tableIcon);
            // Set once when the row is inflated, so recycled rows keep the transparent icon
            // background.
            holder.img_icon.setBackgroundColor(Color.TRANSPARENT);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        Trace trace = traceList.get(position);
        holder.txt_date.setText(trace.getDateFormatted());
        // "s" labels the row with the vehicle id, the "d" branch with the driver, and any other
        // value with the plate.
        if (labelValue.equals("s"))
            holder.txt_plate.setText(trace.getVehicleId());
        else if (labelValue.equals("d"))            // driver
            holder.txt_plate.setText(trace.getDriver());
        else
            holder.txt_plate.setText(trace.getPlate());
        holder.txt_address.setText(trace.getAddress());
        // Daily kilometres get a fixed " Km" suffix, so 42 is shown as "42 Km".
        holder.txt_dailykm.setText(trace.getDailyKm() + " Km");
        holder.img_icon.setImageResource(getIconEvent(trace));
        holder.tableIcon.setImageResource(Functions.getVehicleIcon(trace));
        return convertView;
    }

    /**
     * Public wrapper that returns the event icon resource chosen by Functions.getEventListIcon for
     * the given trace.
     */
    public int getIconEvent(Trace temp) {
        return Functions.getEventListIcon(temp);
    }


    /**
     * Restores the full list without calling notifyDataSetChanged, so the caller must refresh or
     * re-filter before the list redraws.
     */
    public void resetData() {
        traceList = origTraceList;
    }

    @Override
    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new deviceFilter();
        }
        return mFilter;
    }

    private class deviceFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // Null and empty text both restore all traces, so clearing the search box shows the
            // full list.
            if (constraint == null || constraint.length() == 0) {
                results.values = origTraceList;
                results.count = origTraceList.size();
            } else {
                // Case-insensitive substring match with Italian upper-casing on both sides, so
                // "ab" matches "XAB12". It searches every vehicle of the list.
                List<Trace> nPlanetList = Stream.of(origTraceList)
                        .filter(s ->
                                s.getTitlePrefsBased(labelValue)
                                        .toUpperCase(Locale.ITALIAN)
                                        .contains(constraint.toString().toUpperCase(Locale.ITALIAN)))
                        .collect(Collectors.toList());
                results.values = nPlanetList;
                results.count = nPlanetList.size();
            }
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread. RealtimeListFragment is told whether zero traces matched.
            traceList = (List<Trace>) results.values;
            notifyDataSetChanged();
            RealtimeListFragment.showNoResultLabel(results.count == 0);
        }

    }

}
