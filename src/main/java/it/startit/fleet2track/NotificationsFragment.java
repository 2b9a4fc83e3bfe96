/*
 * Lists the notifications fetched from the web service and opens the matching action when one is
 * tapped. onCreateView registers a receiver and starts the request. The reply is a broadcast
 * carrying JSON that Gson turns into a list, and setupView binds that list to the adapter or the
 * empty-state label is shown instead. The inflated view is kept in a static field so the static
 * showNoResultLabel can reach it without an instance.
 */
package it.startit.fleet2track;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import it.startit.fleet2track.beans.Notification;
import it.startit.fleet2track.datasources.WSGetNotifications;
import it.startit.fleet2track.util.CustomAdapterNotifications;
import it.startit.fleet2track.util.Functions;
import it.startit.fleet2track.util.GlobalData;

import java.util.List;

public class NotificationsFragment extends Fragment {

    /**
     * Static so showNoResultLabel can be called from outside. onDestroyView clears it only while
     * it still belongs to this fragment.
     */
    private static View view;
    private FragmentChangeActivity parent;
    private List<Notification> notifications;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_notifications, container, false);
        parent = (FragmentChangeActivity) getActivity();
        // Needed for onCreateOptionsMenu to be called, so the refresh item appears.
        setHasOptionsMenu(true);

        IntentFilter filter = new IntentFilter();
        filter.addAction("GET_NOTIFICATIONS_SUCCESS");
        filter.addAction("GET_NOTIFICATIONS_FAILED");
        LocalBroadcastManager.getInstance(parent).registerReceiver(mReceiver, filter);

        getNotifications();

        return view;
    }

    private void getNotifications(){
        // The false flag differs from the login flow's call. The reply arrives as a
        // GET_NOTIFICATIONS_* broadcast.
        new WSGetNotifications().getNotifications(parent, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clears items contributed by the activity or other fragments before adding this screen's
        // menu.
        menu.clear();
        inflater.inflate(R.menu.menu_notifications, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_refresh) {
            getNotifications();
            return true;
        }
        return false;
    }

    // Receiver Function
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if(intent.getAction().equals("GET_NOTIFICATIONS_SUCCESS")) {
                String jsonMyObject = intent.getStringExtra("EXTRA_NOTIFICATIONS");
                Gson gson = new Gson();
                // The anonymous TypeToken keeps the generic List<Notification> type for Gson. A
                // missing extra makes fromJson return null, which the next check treats as no
                // results.
                notifications = gson.fromJson(jsonMyObject, new TypeToken<List<Notification>>() {
                }.getType());
                if(notifications != null && notifications.size() > 0)
                    setupView();
                else
                    showNoResultLabel(true);
            } else if (intent.getAction().equals("GET_NOTIFICATIONS_FAILED")) {
                showNoResultLabel(true);
            }
        }
    };

    private void setupView(){
        final CustomAdapterNotifications listAdapter = new CustomAdapterNotifications(getContext(), notifications);

        // The alarms filter is offered only to a user with a saved person code.
        if(!Functions.getStringFromPrefs(parent, "PREFS_PERSON_CODE").isEmpty()) {
            view.findViewById(R.id.ll_check_allarmi).setVisibility(View.VISIBLE);
            CheckBox checkBox = view.findViewById(R.id.checkBox_allarmi);
            // Checked filters the adapter with "allarmi", and unchecked passes null to remove the
            // filter.
            checkBox.setOnCheckedChangeListener((compoundButton, b) -> listAdapter.getFilter().filter(b ? "allarmi" : null));
        }

        ListView listviewNotifications = view.findViewById(R.id.notificationsList);
        listviewNotifications.setAdapter(listAdapter);
        listviewNotifications.setOnItemClickListener((adapterView, view, i, l) -> {

            // Reads from the adapter, so the position refers to the filtered list that is on
            // screen.
            final Notification ntf = listAdapter.getItem(i);

            // Version-2 notifications are routed by target and elementId. Older ones are routed by
            // type, and type 1 opens on the map.
            if (ntf.version == 2) {
                if (ntf.target == 1 && ntf.elementId != null && ntf.elementId.length() > 0) {
                    if (Functions.isUserSignedUp(parent)) {
                        if(GlobalData.canAccessMapContracts())
                            parent.onNotificationContractClicked(ntf);
                    } else {
                        // A user who is not signed up gets a warning instead of the detail screen.
                        goBack();
                        Functions.showWarningDialog(parent, getString(R.string.login_to_see_alert));
                    }
                }
            } else {
                if (ntf.type == 1) {
                    if (Functions.isUserSignedUp(parent)) {
                        if(GlobalData.canAccessMap)
                            parent.onNotificationClicked(ntf);
                    } else {
                        goBack();
                        Functions.showWarningDialog(parent, getString(R.string.login_to_see_alert));
                    }
                } else {
                    MaterialDialog.SingleButtonCallback callback = (dialog, which) -> dialog.dismiss();

                    // With a link, the dialog gets a second button that opens the link. Its label
                    // falls back to a generic "go" text when no description is given.
                    if (ntf.link != null) {
                        MaterialDialog.SingleButtonCallback callbackDownload = (dialog, which) -> {
                            dialog.dismiss();
                            // An intent no app can open is ignored, so the tap simply closes the
                            // dialog.
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ntf.link)));
                            } catch (Exception ignored) {
                            }
                        };

                        String linkDescription = ntf.linkDescription != null ? ntf.linkDescription : getString(R.string.go);
                        Functions.showDialog(parent, ntf.title, ntf.message, linkDescription, callbackDownload, getString(R.string.close), callback);
                    } else {
                        Functions.showDialog(parent, ntf.title, ntf.message, getString(R.string.close), callback, "", null);
                    }
                }
            }
        });

        // Hides the empty label once a list is bound and clears the unread badge.
        showNoResultLabel(false);
        Functions.removeNotificationBadge(parent);
    }

    public static void showNoResultLabel(boolean show) {
        if (view != null)
            view.findViewById(R.id.ll_no_notif).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        LocalBroadcastManager.getInstance(parent).unregisterReceiver(mReceiver);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A newer instance may already have replaced the static view, in which case it is left in
        // place.
        if (view == getView())
            view = null;
    }

    /**
     * Never consumes the back press, so the host handles it.
     */
    public boolean goBack() {
        return false;
    }
}
