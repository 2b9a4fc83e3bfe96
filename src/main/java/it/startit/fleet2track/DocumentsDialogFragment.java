/*
 * Shows one vehicle's attachments in a full-screen dialog, and opens or shares the attachment the
 * user picks. newInstance stores the plate in the arguments, and onCreate reads it back.
 * onCreateView registers a local broadcast receiver before refreshAttachments starts the
 * web-service request, so the receiver is already listening when the result broadcasts arrive. The
 * receiver does not read the fetched list from the intent: it reads the shared
 * GlobalData.mVehicleAttachmentsList, and it searches that same list by id when a stream broadcast
 * names an attachment. onDestroyView unregisters the receiver.
 */
package it.startit.fleet2track;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.annimon.stream.Stream;
import com.pnikosis.materialishprogress.ProgressWheel;

import it.startit.fleet2track.beans.VehicleAttachment;
import it.startit.fleet2track.datasources.WSGetVehicleAttachments;
import it.startit.fleet2track.util.CustomAdapterVehicleAttachment;
import it.startit.fleet2track.util.Functions;
import it.startit.fleet2track.util.GlobalData;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class DocumentsDialogFragment extends DialogFragment {

    private String plate;
    private FragmentChangeActivity mParent;
    private View mView;
    private Toolbar toolbar;

    /**
     * Assigned in onCreateView; the receiver looks the list view up again by id instead of using
     * this field.
     */
    public ListView listViewVehicleAttach;

    /**
     * The plate goes into the arguments under "plate" rather than into a constructor, so the
     * framework restores it when it re-creates the fragment and onCreate can read it back.
     */
    public static DocumentsDialogFragment newInstance(String plate) {
        DocumentsDialogFragment f = new DocumentsDialogFragment();
        Bundle args = new Bundle();
        args.putString("plate", plate);
        f.setArguments(args);
        return f;
    }

    /**
     * Picks a branch by action name; each branch calls requireNonNull on the action, so an intent
     * without an action throws NullPointerException.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Objects.requireNonNull(intent.getAction()).equals("GET_ATTACHMENTS_SUCCESS")) {
                // A null or empty shared list shows the no-documents panel instead of the list; in
                // both cases the progress wheel is hidden afterwards.
                if (GlobalData.mVehicleAttachmentsList != null && GlobalData.mVehicleAttachmentsList.size() > 0) {
                    mView.findViewById(R.id.list_attach_vehicle).setVisibility(View.VISIBLE);
                    // Sorts a copy by file name, so "b.pdf" and "a.jpg" show as a.jpg then b.pdf;
                    // the shared list keeps its own order.
                    Comparator<VehicleAttachment> comparator = Comparator.comparing(VehicleAttachment::getFileName)
                            .thenComparing(VehicleAttachment::getFileName);
                    List<VehicleAttachment> listSorted = GlobalData.mVehicleAttachmentsList.stream().sorted(comparator)
                            .collect(Collectors.toList());
                    ListView myList = mView.findViewById(R.id.list_attach_vehicle);
                    // The "vehicleData" tag matches the one checked for stream results below.
                    myList.setAdapter(new CustomAdapterVehicleAttachment(mParent,
                            R.id.list_attach_vehicle, listSorted, mParent, "vehicleData"));
                } else {
                    mView.findViewById(R.id.ll_no_documents).setVisibility(View.VISIBLE);
                }


                mView.findViewById(R.id.progress_vehicle_attachments).setVisibility(View.GONE);
            }
            else if (Objects.requireNonNull(intent.getAction()).equals("GET_ATTACHMENTS_FAILED")) {
                mView.findViewById(R.id.ll_no_documents).setVisibility(View.VISIBLE);
                mView.findViewById(R.id.progress_vehicle_attachments).setVisibility(View.GONE);
                Functions.showSimpleDialog(mParent, R.string.unexpected_error, R.string.get_attach_failed);
            }
            else if (Objects.requireNonNull(intent.getAction()).equals("GET_ATTACHMENT_STREAM_SUCCESS")) {
                // Only stream results tagged "vehicleData" are handled here; other types pass
                // through untouched.
                if (intent.getStringExtra("type").equals("vehicleData")) {
                    // Looks up the attachment whose id equals the "attachID" extra in the shared
                    // list; findIndexed yields an index/value pair and getSecond takes the value,
                    // so get() needs that attachment to still be in the list.
                    VehicleAttachment selectedAttach = Stream.of(GlobalData.mVehicleAttachmentsList)
                            .findIndexed((index, value) -> value.id.equals(intent.getStringExtra("attachID")))
                            .get().getSecond();
                    // The PARAM_SHARE extra chooses between sharing the file and opening it; it
                    // defaults to opening.
                    if (intent.getBooleanExtra("PARAM_SHARE", false))
                        Functions.shareFile(mParent, selectedAttach);
                    else Functions.openFile(mParent, selectedAttach);
                }
            }
            else if (Objects.requireNonNull(intent.getAction()).equals("GET_ATTACHMENT_STREAM_FAILED")) {
                Functions.showSimpleDialog(mParent, R.string.unexpected_error, R.string.get_attach_stream_failed);
            }
        }
    };

    /**
     * Starts the request, then puts the view into its loading state: the empty panel and the list
     * are hidden, and the wheel is shown and spinning until a broadcast hides it.
     */
    private void refreshAttachments() {
        new WSGetVehicleAttachments().getAttach(mParent, plate, "vehicleData");

        mView.findViewById(R.id.ll_no_documents).setVisibility(View.GONE);
        mView.findViewById(R.id.list_attach_vehicle).setVisibility(View.GONE);
        mView.findViewById(R.id.progress_vehicle_attachments).setVisibility(View.VISIBLE);
        ProgressWheel pw = mView.findViewById(R.id.progress_vehicle_attachments);
        pw.spin();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The instance and its plate survive configuration changes, but the views are inflated
        // again and onCreateView registers the receiver again each time.
        setRetainInstance(true);
        plate = getArguments().getString("plate");
        setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogTheme);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Uses mParent as the context, the same one used for registration in onCreateView, so this
        // pairs with that call.
        LocalBroadcastManager.getInstance(mParent).unregisterReceiver(mReceiver);
    }

    public boolean goBack() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host must be a FragmentChangeActivity, or this cast throws; mParent then serves as
        // context for the request, the adapter and the dialogs.
        mParent = (FragmentChangeActivity) getActivity();

        mView = inflater.inflate(R.layout.fragment_documents, container, false);
        toolbar = mView.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_baseline_arrow_back);
        toolbar.setNavigationOnClickListener(view -> dismiss());
        toolbar.setTitle(R.string.documents);

        TextView txtDocsRetrievingOfflineUnavailable = mView.findViewById(R.id.txt_docs_not_available_in_offline_mode);
        listViewVehicleAttach = mView.findViewById(R.id.list_attach_vehicle);

        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("GET_ATTACHMENTS_SUCCESS");
        mIntentFilter.addAction("GET_ATTACHMENT_STREAM_SUCCESS");
        mIntentFilter.addAction("GET_ATTACHMENTS_FAILED");
        mIntentFilter.addAction("GET_ATTACHMENT_STREAM_FAILED");
        mIntentFilter.addAction("ON_ACTIVITY_RESULT");
        LocalBroadcastManager.getInstance(mParent).registerReceiver(mReceiver, mIntentFilter);

        refreshAttachments();

        // The request has already been started; when offline, this only shows the offline notice
        // and hides the wheel.
        if (Functions.isNetworkAvailable(mParent.getApplicationContext()) && Functions.internetIsConnected()) {
            txtDocsRetrievingOfflineUnavailable.setVisibility(View.GONE);
        }
        else {
            txtDocsRetrievingOfflineUnavailable.setVisibility(View.VISIBLE);
            mView.findViewById(R.id.progress_vehicle_attachments).setVisibility(View.GONE);
        }

        return mView;
    }
}
