/*
 * Binds a caller-owned list of work shifts to recycled card views, choosing one of three card
 * bodies by the shift's type field: 3 shows a lunch card, 2 an absence card, and any other value a
 * work-shift card. A work-shift card is then drawn in one of three states, checked in this order:
 * canceled, finished (end date set) or ongoing. Only ongoing cards show cancel, stop and edit
 * buttons, and each sends a local broadcast carrying the shift id. Child views are looked up once
 * per inflated card and cached in a holder kept as the view's tag, so each bind only sets text,
 * colours and visibility.
 */
package it.startit.fleet2track.util;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import it.startit.fleet2track.R;
import it.startit.fleet2track.beans.WorkShift;

import java.util.Date;
import java.util.List;

public class TimeTrackingCardAdapter extends ArrayAdapter<WorkShift> {
    /**
     * This is the list passed to the constructor, not a copy, so changes the caller makes to it
     * show up directly in getCount and getItem.
     */
    private List<WorkShift> mWorkshifts;

    public TimeTrackingCardAdapter(@NonNull Context context, int resource, List<WorkShift> workShifts) {
        // The list is not handed to the superclass, so ArrayAdapter's own storage stays empty;
        // getCount and getItem are overridden to read mWorkshifts instead. ArrayAdapter's add,
        // remove and clear therefore do not change what is displayed.
        super(context, resource);
        this.mWorkshifts = workShifts;
    }

    @Override
    public int getCount() {
        return mWorkshifts.size();
    }

    @Override
    public WorkShift getItem(int position) {
        return mWorkshifts.get(position);
    }

    /**
     * indexOf compares with equals and returns the first match, or -1 if the shift is not in the
     * list.
     */
    public int getItemIndex(WorkShift item) {
        return mWorkshifts.indexOf(item);
    }

    /**
     * Caches every child view of one card so a recycled card needs no further findViewById calls.
     */
    static class CardViewHolder {
        TextView line1_1, line1_2, line1_3_time, line1_3_ongoing, line1_3_canceled;
        TextView txt_plate, txt_notes, txt_notes_title, txt_causal_canceled, txt_causal_canceled_title;
        TextView txt_duration, txt_duration_title, txt_absence_descr, txt_absence_time_from, txt_absence_time_to;
        TextView txt_at, txt_place;
        LinearLayout dots_down, dots_up;
        LinearLayout ll_buttons;
        LinearLayout layout_lunch, layout_workshift, layout_absence;
        RelativeLayout layoutCard;
        Button btn_cancel, btn_edit, btn_stop;
        ProgressBar progressBar;
        View overlay;
        View ll_padding;
    }

    @NonNull
    @Override
    public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
        CardViewHolder viewHolder;
        int resId;

        // A null convertView means there is no card to reuse: inflate one, look up its children
        // once and store the holder as the tag for later reuse.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            resId = R.layout.customcard_time_tracking;
            // attachToRoot is false because the list view adds the returned view to the parent
            // itself.
            convertView = inflater.inflate(resId, parent, false);

            viewHolder = new CardViewHolder();
            viewHolder.line1_1 = (TextView) convertView.findViewById(R.id.line1_1);
            viewHolder.line1_2 = (TextView) convertView.findViewById(R.id.line1_2);
            viewHolder.line1_3_time = (TextView) convertView.findViewById(R.id.line1_3_time);
            viewHolder.line1_3_ongoing = (TextView) convertView.findViewById(R.id.line1_3_ongoing);
            viewHolder.line1_3_canceled = (TextView) convertView.findViewById(R.id.line1_3_canceled);
            viewHolder.txt_notes = (TextView) convertView.findViewById(R.id.txt_notes);
            viewHolder.txt_plate = (TextView) convertView.findViewById(R.id.txt_plate);
            viewHolder.txt_causal_canceled = (TextView) convertView.findViewById(R.id.txt_causal_canceled);
            viewHolder.txt_causal_canceled_title = (TextView) convertView.findViewById(R.id.txt_causal_canceled_title);
            viewHolder.txt_duration = (TextView) convertView.findViewById(R.id.txt_duration);
            viewHolder.txt_notes_title = (TextView) convertView.findViewById(R.id.txt_notes_title);
            viewHolder.txt_duration_title = (TextView) convertView.findViewById(R.id.txt_duration_title);
            viewHolder.txt_absence_descr = (TextView) convertView.findViewById(R.id.txt_absence_descr);
            viewHolder.txt_absence_time_from = (TextView) convertView.findViewById(R.id.txt_absence_time_from);
            viewHolder.txt_absence_time_to = (TextView) convertView.findViewById(R.id.txt_absence_time_to);
            viewHolder.txt_at = (TextView) convertView.findViewById(R.id.txt_at);
            viewHolder.txt_place = (TextView) convertView.findViewById(R.id.txt_place);
            viewHolder.layoutCard = (RelativeLayout) convertView.findViewById(R.id.layout_card);
            viewHolder.overlay = convertView.findViewById(R.id.ll_overlay);
            viewHolder.layout_lunch = (LinearLayout) convertView.findViewById(R.id.layout_lunch_time);
            viewHolder.layout_workshift = (LinearLayout) convertView.findViewById(R.id.layout_workshift);
            viewHolder.layout_absence = (LinearLayout) convertView.findViewById(R.id.layout_absence);
            viewHolder.dots_down = (LinearLayout) convertView.findViewById(R.id.dots_down);
            viewHolder.dots_up = (LinearLayout) convertView.findViewById(R.id.dots_up);
            viewHolder.ll_buttons = (LinearLayout) convertView.findViewById(R.id.ll_buttons);
            viewHolder.btn_cancel = (Button) convertView.findViewById(R.id.btn_cancel);
            viewHolder.btn_edit = (Button) convertView.findViewById(R.id.btn_edit);
            viewHolder.btn_stop = (Button) convertView.findViewById(R.id.btn_stop);
            viewHolder.ll_padding = convertView.findViewById(R.id.ll_padding);
            viewHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
            convertView.setTag(viewHolder);
        } else {
            // A recycled card may last have shown a different type or state, so every branch below
            // sets the visibility of each view it relies on rather than trusting the old values.
            viewHolder = (CardViewHolder) convertView.getTag();
        }

        final WorkShift workshift = getItem(position);
        // Type 3 is a lunch card. Only the lunch body and the connecting dots are shown, and the
        // notes and place fields fill its two lines.
        if (workshift.type == 3) {
            viewHolder.layout_absence.setVisibility(View.GONE);
            viewHolder.layout_lunch.setVisibility(View.VISIBLE);
            viewHolder.layout_workshift.setVisibility(View.GONE);
            viewHolder.dots_up.setVisibility(View.VISIBLE);
            viewHolder.dots_down.setVisibility(View.VISIBLE);
            viewHolder.txt_at.setText(workshift.notes);
            viewHolder.txt_place.setText(workshift.place);
            viewHolder.layoutCard.setBackgroundResource(R.drawable.card_background_white);
        }
        else if (workshift.type == 2) {
            viewHolder.layout_absence.setVisibility(View.VISIBLE);
            viewHolder.layout_lunch.setVisibility(View.GONE);
            viewHolder.layout_workshift.setVisibility(View.GONE);
            viewHolder.dots_up.setVisibility(View.GONE);
            viewHolder.dots_down.setVisibility(View.GONE);
            viewHolder.layoutCard.setBackgroundResource(R.drawable.card_background_white);
            viewHolder.txt_absence_descr.setText(workshift.notes);
            viewHolder.txt_absence_time_from.setText(Functions.GUI_TIMESTAMP_FORMAT.format(workshift.startLocalDate));
            viewHolder.txt_absence_time_to.setText(Functions.GUI_TIMESTAMP_FORMAT.format(workshift.endLocalDate));
        }
        else {
            viewHolder.layout_absence.setVisibility(View.GONE);
            viewHolder.layout_lunch.setVisibility(View.GONE);
            viewHolder.layout_workshift.setVisibility(View.VISIBLE);
            viewHolder.dots_up.setVisibility(View.GONE);
            viewHolder.dots_down.setVisibility(View.GONE);
            // Shifts are numbered from the end of the list. With 5 shifts, index 0 shows 5 and
            // index 4 shows 1. The number comes from indexOf rather than position, so duplicate
            // entries that are equal get the first match's number.
            viewHolder.line1_1.setText(getContext().getResources().getString(R.string.workshift_number, String.valueOf(mWorkshifts.size() - getItemIndex(workshift))));

            // Shifts not started today show the date as well as the time
            String dateStr;
            // The deprecated getters compare day of month, month and year in the device's local
            // time zone. A shift started at 23:50 yesterday and viewed at 00:10 today differs in
            // day, so it gets the short timestamp instead of the time alone.
            Date now = new Date();
            if (workshift.startLocalDate.getDate() != now.getDate()
                    || workshift.startLocalDate.getMonth() != now.getMonth()
                    || workshift.startLocalDate.getYear() != now.getYear())
                dateStr = Functions.GUI_TIMESTAMP_FORMAT_SHORT.format(workshift.startLocalDate);
            else
                dateStr = Functions.GUI_TIME_FORMAT.format(workshift.startLocalDate);
            viewHolder.line1_2.setText(dateStr);
            // The canceled flag is checked before the end date, so a canceled shift is drawn red
            // with its cancel reason even if an end date is set.
            if (workshift.canceled) {
                viewHolder.progressBar.setVisibility(View.GONE);
                viewHolder.ll_padding.setVisibility(View.VISIBLE);
                viewHolder.ll_buttons.setVisibility(View.GONE);
                viewHolder.line1_3_time.setVisibility(View.GONE);
                viewHolder.line1_3_ongoing.setVisibility(View.GONE);
                viewHolder.line1_3_canceled.setVisibility(View.VISIBLE);
                viewHolder.txt_duration.setVisibility(View.GONE);
                viewHolder.txt_duration_title.setVisibility(View.GONE);
                viewHolder.txt_causal_canceled_title.setVisibility(View.VISIBLE);
                viewHolder.txt_causal_canceled.setVisibility(View.VISIBLE);
                viewHolder.txt_causal_canceled.setText(workshift.cancelCausal);
                viewHolder.line1_1.setTextColor(getContext().getResources().getColor(R.color.red1));
                viewHolder.layoutCard.setBackgroundResource(R.drawable.card_background_red);
                // The overlay is shown only on canceled cards. The other two states hide it again
                // so a recycled card does not keep it.
                viewHolder.overlay.setVisibility(View.VISIBLE);
            } else {
                // A set end date means the shift is finished. The card shows the end time and the
                // duration text, with no buttons and no progress bar.
                if (workshift.endLocalDate != null) {
                    viewHolder.progressBar.setVisibility(View.GONE);
                    viewHolder.ll_padding.setVisibility(View.VISIBLE);
                    viewHolder.ll_buttons.setVisibility(View.GONE);
                    viewHolder.line1_3_time.setText(Functions.GUI_TIME_FORMAT.format(workshift.endLocalDate));
                    viewHolder.line1_3_time.setVisibility(View.VISIBLE);
                    viewHolder.line1_3_ongoing.setVisibility(View.GONE);
                    viewHolder.line1_3_canceled.setVisibility(View.GONE);
                    viewHolder.txt_duration.setText(workshift.duration);
                    viewHolder.txt_duration.setVisibility(View.VISIBLE);
                    viewHolder.txt_duration_title.setVisibility(View.VISIBLE);
                    viewHolder.txt_causal_canceled_title.setVisibility(View.GONE);
                    viewHolder.txt_causal_canceled.setVisibility(View.GONE);
                    viewHolder.line1_1.setTextColor(getContext().getResources().getColor(R.color.accent));
                    viewHolder.layoutCard.setBackgroundResource(R.drawable.card_background);
                    viewHolder.overlay.setVisibility(View.GONE);
                } else {
                    // No end date and not canceled means the shift is still running. The card
                    // shows a progress bar, the "ongoing" label and the action buttons.
                    viewHolder.progressBar.setVisibility(View.VISIBLE);
                    viewHolder.ll_padding.setVisibility(View.GONE);
                    viewHolder.ll_buttons.setVisibility(View.VISIBLE);
                    viewHolder.line1_3_time.setVisibility(View.GONE);
                    viewHolder.line1_3_ongoing.setVisibility(View.VISIBLE);
                    viewHolder.line1_3_canceled.setVisibility(View.GONE);
                    viewHolder.txt_duration.setVisibility(View.GONE);
                    viewHolder.txt_duration_title.setVisibility(View.GONE);
                    viewHolder.txt_causal_canceled_title.setVisibility(View.GONE);
                    viewHolder.txt_causal_canceled.setVisibility(View.GONE);
                    viewHolder.line1_1.setTextColor(getContext().getResources().getColor(android.R.color.holo_green_light));
                    viewHolder.layoutCard.setBackgroundResource(R.drawable.card_background_green);
                    viewHolder.overlay.setVisibility(View.GONE);
                    // Click listeners are set only in this branch. The other states hide
                    // ll_buttons, so listeners left on a recycled card cannot be tapped. Each
                    // lambda captures the shift bound here, so the broadcast carries this card's
                    // id.
                    viewHolder.btn_cancel.setOnClickListener(view -> LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("REQUEST_CANCEL_WORKSHIFT")
                            .putExtra("id", workshift.id)));
                    viewHolder.btn_stop.setOnClickListener(view -> LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("REQUEST_STOP_WORKSHIFT")
                            .putExtra("id", workshift.id)));
                    viewHolder.btn_edit.setOnClickListener(view -> LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("REQUEST_EDIT_WORKSHIFT")
                            .putExtra("id", workshift.id)));
                }
            }

            // The plate is set for every work-shift state. Lunch and absence cards hide the layout
            // that holds it.
            viewHolder.txt_plate.setText(workshift.plate);

            // Notes that are null, empty or only whitespace hide both the notes text and its
            // title.
            if (workshift.notes != null && workshift.notes.trim().length() > 0) {
                viewHolder.txt_notes.setText(workshift.notes);
                viewHolder.txt_notes.setVisibility(View.VISIBLE);
                viewHolder.txt_notes_title.setVisibility(View.VISIBLE);
            }
            else {
                viewHolder.txt_notes.setVisibility(View.GONE);
                viewHolder.txt_notes_title.setVisibility(View.GONE);
            }
        }

        return convertView;
    }
}
