/*
 * Renders one list row per Poi alert from the first ContractIntervention of that Poi, and lets the
 * list switch between all alerts and only the unfinished ones. The constructor stores the passed
 * list twice: origAlertsList never changes, while alertsList is the list that the count, item and
 * row methods read. getFilter hands out one lazily built Filter. A null constraint restores the
 * original list, and any other constraint keeps rows whose first intervention is not completed.
 * Publishing swaps alertsList, refreshes the list and tells InterventionAlertsFragment whether the
 * result is empty.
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

import it.startit.fleet2track.InterventionAlertsFragment;
import it.startit.fleet2track.R;
import it.startit.fleet2track.beans.ContractIntervention;
import it.startit.fleet2track.beans.Poi;

import java.util.Date;
import java.util.List;

public class CustomAdapterIntervAlert extends ArrayAdapter<Poi> implements Filterable {

    /**
     * Rows currently shown. Each published filter result replaces this list, so getCount, getItem
     * and getView follow the filter rather than the list passed to the adapter.
     */
    private List<Poi> alertsList;

    /**
     * Same list reference as the one passed to the constructor; a null constraint republishes it.
     */
    private final List<Poi> origAlertsList;
    private final Context mContext;
    private Filter mFilter;

    private static class Holder {
        private TextView txt_alert, txt_datetime, txt_title;
        private ImageView img_notif;
    }

    public CustomAdapterIntervAlert(Context context, List<Poi> objects) {
        super(context, R.layout.customrow_notifications, objects);
        this.alertsList = objects;
        this.origAlertsList = objects;
        this.mContext = context;
    }

    @Override
    public int getCount() {
        return alertsList.size();
    }

    @Override
    public Poi getItem(int position) {
        return alertsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the Poi's hashCode, so two equal items report the same id.
        return alertsList.get(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // On a recycled row this fresh Holder is dropped and replaced by the one stored in the
        // view's tag, so every inflated row must get its tag set.
        Holder holder = new Holder();
        View rowView;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.customrow_notifications, null);

            holder.txt_alert = rowView.findViewById(R.id.txt_alert);
            holder.txt_datetime = rowView.findViewById(R.id.txt_datetime);
            holder.txt_title = rowView.findViewById(R.id.txt_title);
            holder.img_notif = rowView.findViewById(R.id.img_notif);

            rowView.setTag(holder);
        } else {
            rowView = convertView;
            holder = (Holder) rowView.getTag();
        }
        // Each Poi must carry at least one intervention, and only the first one drives the row.
        ContractIntervention intervention = (alertsList.get(position)).interventions.get(0);
        String h3 = intervention.notesAlert;
        holder.txt_alert.setText(h3);

        // These defaults stay when no branch below changes them: the alert icon and a red title.
        // For example, an intervention whose type is not 2 and whose status is outside 1 to 4
        // keeps red and gets no status suffix.
        int img = R.drawable.ic_alert;
        int color = R.color.contract_red;
        String temp;
        // type 2: weather alert
        if (intervention.type == 2) {
            temp = mContext.getResources().getString(R.string.weather_alert);
            if (intervention.isCompleted()) {
                temp += " (" + mContext.getResources().getString(R.string.finished) + ")";
                // Completed rows are dimmed to 70% opacity. The else branch resets alpha and
                // background because a recycled row may still carry the dimmed look.
                rowView.setBackgroundColor(Color.parseColor("#FFECECEC"));
                rowView.setAlpha(0.70f);
            } else {
                rowView.setAlpha(1);
                rowView.setBackgroundColor(Color.WHITE);
                // The ongoing label is added only when now lies strictly between check-in and
                // check-out. With check-in 10:00 and check-out 12:00, now 11:00 appends the
                // lowercased ongoing label, while 12:30 appends nothing.
                if (new Date().after(intervention.localCheckin) && new Date().before(intervention.localCheckout))
                    temp += " (" + mContext.getResources().getString(R.string.ongoing).toLowerCase() + ")";
            }
            img = R.drawable.thunderstorm;
            // Weather alerts show their check-in to check-out span; other alerts show only their
            // creation date.
            holder.txt_datetime.setText(Constants.GUI_TIMESTAMP_FORMAT.format(intervention.localCheckin) + " - " +
                    Constants.GUI_TIMESTAMP_FORMAT.format(intervention.localCheckout));
        } else {
            temp = mContext.getResources().getString(R.string.intervention_alert);
            // status: 4 done, 3 blocked, 2 in progress, 1 planned
            if (intervention.status == 4) {
                color = R.color.contract_green;
                temp += " (" + mContext.getResources().getString(R.string.interv_status_done) + ")";
                rowView.setBackgroundColor(Color.parseColor("#FFECECEC"));
                rowView.setAlpha(0.70f);
            } else {
                rowView.setAlpha(1);
                rowView.setBackgroundColor(Color.WHITE);
                if (intervention.status == 3) {
                    temp += " (" + mContext.getResources().getString(R.string.interv_status_blocked) + ")";
                    color = R.color.contract_orange;
                } else if (intervention.status == 2) {
                    temp += " (" + mContext.getResources().getString(R.string.interv_status_inprogress) + ")";
                    color = R.color.contract_blue;
                } else if (intervention.status == 1) {
                    temp += " (" + mContext.getResources().getString(R.string.interv_status_planned) + ")";
                    color = R.color.contract_blue;
                }
            }
            holder.txt_datetime.setText(Constants.GUI_TIMESTAMP_FORMAT.format(intervention.localCreationDate));
        }
        holder.txt_title.setText(temp);
        // color holds a resource id, so it is resolved to an actual color value before being
        // applied.
        holder.txt_title.setTextColor(mContext.getResources().getColor(color));
        holder.img_notif.setImageResource(img);
        return rowView;
    }

    @Override
    public Filter getFilter() {
        if (mFilter == null) {
            // Built once and reused, so every filtering call goes through the same filter
            // instance.
            mFilter = new deviceFilter();
        }
        return mFilter;
    }

    private class deviceFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // The constraint text is never read. Null means show everything, and any non-null
            // value, even an empty string, means hide completed alerts.
            if (constraint == null) {
                results.values = origAlertsList;
                results.count = origAlertsList.size();
            } else {
                // This filters the list currently shown, not the original, so applying it after
                // another non-null pass still yields only unfinished alerts.
                List<Poi> nPlanetList = Stream.of(alertsList)
                        .filter(s -> !s.interventions.get(0).isCompleted())
                        .collect(Collectors.toList());
                results.values = nPlanetList;
                results.count = nPlanetList.size();
            }
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread after performFiltering, so the list swap and
            // notifyDataSetChanged happen before the empty-state label is updated.
            alertsList = (List<Poi>) results.values;
            notifyDataSetChanged();
            InterventionAlertsFragment.showNoResultLabel(results.count == 0);
        }

    }

}
