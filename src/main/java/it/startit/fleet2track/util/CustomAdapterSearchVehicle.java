/*
 * Supplies vehicle suggestions for a search box, each row showing a title from
 * Functions.getPinTitle and a vehicle icon. Typed text goes through the filter, which matches
 * against origDeviceList using the title chosen by labelValue. Matches are published into
 * deviceList, which getCount, getItem and getView read. After each pass FleetMapFragment is told
 * whether nothing matched. resetData restores the full list without redrawing.
 */
package it.startit.fleet2track.util;

import android.content.Context;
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

import it.startit.fleet2track.FleetMapFragment;
import it.startit.fleet2track.R;
import it.startit.fleet2track.beans.Trace;

import java.util.List;
import java.util.Locale;

public class CustomAdapterSearchVehicle extends ArrayAdapter<Trace> implements Filterable {

    /**
     * Visible suggestions; getCount reports 0 when this is null.
     */
    private List<Trace> deviceList;
    private final List<Trace> origDeviceList;
    private final Context context;
    private final String labelValue;
    /**
     * Created lazily on the first getFilter call and reused afterwards.
     */
    private Filter planetFilter;

    private static class Holder {
        public TextView txt_targa;
        public ImageView image;
    }

    public CustomAdapterSearchVehicle(List<Trace> planetList, Context ctx, String label) {
        super(ctx, R.layout.customrow_search_vehicle, planetList);
        this.deviceList = planetList;
        this.context = ctx;
        this.origDeviceList = planetList;
        this.labelValue = label;
    }

    @Override
    public int getCount() {
        return (null != deviceList) ? deviceList.size() : 0;
    }

    @Override
    public Trace getItem(int position) {
        return deviceList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return deviceList.get(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Replaced by the tag's Holder when a row is recycled.
        Holder holder = new Holder();
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.customrow_search_vehicle, null);
            holder.txt_targa = convertView.findViewById(R.id.text1);
            holder.image = convertView.findViewById(R.id.img);
            convertView.setTag(holder);
        } else
            holder = (Holder) convertView.getTag();
        Trace trace = deviceList.get(position);
        // Row text is built by Functions.getPinTitle from the trace and labelValue.
        String title = Functions.getPinTitle(trace, labelValue, true);
        holder.txt_targa.setText(title);
        holder.image.setImageResource(Functions.getVehicleIcon(trace));
        return convertView;
    }

    /**
     * Does not notify the view, so a refresh is needed before the restored list appears.
     */
    public void resetData() {
        deviceList = origDeviceList;
    }

    @Override
    public Filter getFilter() {
        if (planetFilter == null) {
            planetFilter = new deviceFilter();
        }
        return planetFilter;
    }

    private class deviceFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // Null or empty text shows all vehicles, for example after the search box is cleared.
            if (constraint == null || constraint.length() == 0) {
                results.values = origDeviceList;
                results.count = origDeviceList.size();
            } else {
                // Case-insensitive substring match with Italian upper-casing, run on every vehicle.
                List<Trace> nPlanetList = Stream.of(origDeviceList)
                        .filter(s ->
                                s.getTitlePrefsBased(labelValue).toUpperCase(Locale.ITALIAN)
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
            // Runs on the UI thread, so the refreshed list and the empty-result flag passed to
            // FleetMapFragment describe the same pass.
            deviceList = (List<Trace>) results.values;
            notifyDataSetChanged();
            FleetMapFragment.showNoResultSearchVehicle(results.count == 0);
        }

    }

}
