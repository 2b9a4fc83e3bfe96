/*
 * Renders notification rows with a title, message, timestamp and icon. It also offers a filter
 * that either shows all notifications or keeps only version-2 or type-1 ones. Row reads go through
 * notificationList, which the filter replaces, while origNotificationList keeps the constructor's
 * list for resets. After each filter pass NotificationsFragment is told whether the visible list
 * is empty.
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

import it.startit.fleet2track.NotificationsFragment;
import it.startit.fleet2track.R;
import it.startit.fleet2track.beans.Notification;

import java.util.List;

public class CustomAdapterNotifications extends ArrayAdapter<Notification> implements Filterable {

    /**
     * Visible list. It starts as the same reference as origNotificationList and is swapped by
     * publishResults.
     */
    private List<Notification> notificationList;

    private final List<Notification> origNotificationList;
    private Filter mFilter;

    private static class Holder {
        private TextView txt_alert, txt_datetime, txt_title;
        private ImageView img_notif;
    }

    public CustomAdapterNotifications(Context context, List<Notification> objects) {
        super(context, R.layout.customrow_notifications, objects);
        this.notificationList = objects;
        this.origNotificationList = objects;
    }

    @Override
    public int getCount() {
        return notificationList.size();
    }

    @Override
    public Notification getItem(int position) {
        return notificationList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return notificationList.get(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Dropped on recycled rows in favour of the Holder stored in the view's tag.
        Holder holder = new Holder();
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.customrow_notifications, null);

            holder.txt_alert = convertView.findViewById(R.id.txt_alert);
            holder.txt_datetime = convertView.findViewById(R.id.txt_datetime);
            holder.txt_title = convertView.findViewById(R.id.txt_title);
            holder.img_notif = convertView.findViewById(R.id.img_notif);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        Notification notification = notificationList.get(position);
        String h3 = notification.message;
        holder.txt_alert.setText(h3);
        holder.txt_title.setText(notification.title);

        holder.txt_datetime.setText(Constants.GUI_TIMESTAMP_FORMAT.format(notification.localDate));

        int img = R.drawable.ic_alert;
        // Version 1, type 0 notifications get the megaphone icon and always look unseen. Every
        // other notification, once seen, is dimmed to 60% opacity with a tinted background; for
        // example, a seen version-2 notification is dimmed.
        if (notification.version == 1 && notification.type == 0) {
            img = R.drawable.ic_megaphone;
            // Background and alpha are set in both branches because a recycled row may still hold
            // another row's styling.
            convertView.setBackgroundColor(Color.WHITE);
            convertView.setAlpha(1);
        } else {
            convertView.setBackgroundColor(notification.seen ? Color.parseColor("#f1f3f5") : Color.WHITE);
            convertView.setAlpha(notification.seen ? 0.60f : 1);
        }
        holder.img_notif.setImageResource(img);
        return convertView;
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
            // Only null is checked. Any non-null constraint, including empty text, applies the
            // version/type filter, and its text is ignored.
            if (constraint == null) {
                results.values = origNotificationList;
                results.count = origNotificationList.size();
            } else {
                // Keeps notifications whose version is 2 or whose type is 1, reading from the list
                // currently shown. So a version 1, type 0 notification is dropped, while version
                // 1, type 1 stays.
                List<Notification> nPlanetList = Stream.of(notificationList)
                        .filter(s -> s.version == 2 ||
                                s.type == 1)
                        .collect(Collectors.toList());
                results.values = nPlanetList;
                results.count = nPlanetList.size();
            }
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Swapping the reference here, on the UI thread, makes getCount and getView pick up
            // the filtered list on the next refresh.
            notificationList = (List<Notification>) results.values;
            notifyDataSetChanged();
            NotificationsFragment.showNoResultLabel(results.count == 0);
        }

    }

}
