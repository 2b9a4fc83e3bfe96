/*
 * Shows a dialog-styled screen for one car-sharing vehicle that is reached over a Bluetooth serial
 * link, named by the "device" argument. onCreateView finds the vehicle by MAC address in the
 * global car-sharing list, builds the attachment tabs, registers a local broadcast receiver and
 * starts loading attachments, while onStart and onStop open and close the serial service. Lock and
 * unlock send serial commands whose replies come back through onResponseReceived, which stores a
 * history event locally and pushes pending events to a web service. End reservation only records
 * and sends a history event; its outcome comes back as SEND_CAR_SHARING_COMMAND_* broadcasts,
 * matched to the click through mClosePrenotationClicked.
 */
package it.startit.fleet2track;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.annimon.stream.Stream;
import com.google.android.material.tabs.TabLayout;
import com.pnikosis.materialishprogress.ProgressWheel;

import it.startit.fleet2track.beans.Identity;
import it.startit.fleet2track.beans.VehicleAttachment;
import it.startit.fleet2track.bluetooth_terminal.SerialBaseFragment;
import it.startit.fleet2track.database.TBHistoryEvent;
import it.startit.fleet2track.database.TBVehiclesCarSharing;
import it.startit.fleet2track.database.viewmodel.VMHistoryEvent;
import it.startit.fleet2track.database.viewmodel.VMVehiclesCarSharing;
import it.startit.fleet2track.datasources.WSGetVehicleAttachments;
import it.startit.fleet2track.datasources.WSSendCarSharingHistoryData;
import it.startit.fleet2track.util.CustomAdapterVehicleAttachment;
import it.startit.fleet2track.util.Functions;
import it.startit.fleet2track.util.GlobalData;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

import static it.startit.fleet2track.util.Constants.GUI_DATE_FORMAT;
import static it.startit.fleet2track.util.GlobalData.clientCode;
import static it.startit.fleet2track.util.GlobalData.getListVehiclesCarSharing;
import static it.startit.fleet2track.util.GlobalData.isClientStock;
import static it.startit.fleet2track.util.GlobalData.listHistoryEvent;
import static it.startit.fleet2track.util.GlobalData.listVehiclesCarSharing;
import static it.startit.fleet2track.util.GlobalData.mVehicleAttachmentsList;
import static it.startit.fleet2track.util.GlobalData.mVehicleCarSharingAttachmentsList;
import static it.startit.fleet2track.util.GlobalData.personCode;

/**
 * Link-state callbacks from SerialBaseFragment only change the toolbar subtitle, the progress bar
 * and the lock and unlock buttons; the attachment and reservation UI is driven by broadcasts.
 */
public class TerminalDialogFragment extends SerialBaseFragment {

    /**
     * Read from the "device" argument; the same value both starts the serial service and selects
     * the vehicle by MAC address.
     */
    private String                           deviceAddress;
    private Toolbar                          toolbar;
    /**
     * Set in onCreateView from the hosting activity. It is the context for broadcasts, dialogs,
     * toasts and activity launches, and onDestroyView uses it to unregister the receiver.
     */
    private FragmentChangeActivity           mParent;
    private ProgressBar                      toolbarProgressBar;

    /**
     * Null when no vehicle matches deviceAddress, in which case the dialog dismisses itself.
     * refreshAttachments, startPhoto, startDoc and the history methods all dereference it.
     */
    public TBVehiclesCarSharing              vehicleCarSharing;
    /**
     * Recreated through the factory on every successful lock or unlock and on every end
     * reservation, rather than once.
     */
    private VMHistoryEvent historyEventViewModel;
    /**
     * Created only when the vehicle is found, so the SEND_CAR_SHARING_COMMAND_SUCCESS branch
     * relies on the receiver being registered in that same branch.
     */
    private VMVehiclesCarSharing vehiclesCarSharingViewModel;

    /**
     * Assigned in onCreateView, but the receiver looks both lists up again by id instead of using
     * these fields.
     */
    public ListView                          listViewVehicleAttach;
    public ListView                          listViewCarSharingAttach;

    public LinearLayout                      ll_end_reservation;

    private Button                           btn_lock;
    private Button                           btn_unlock;
    private Button                           btn_end_reservation;

    /**
     * Non-null only when the parent fragment implements DataListener; otherwise back navigation
     * skips the "resumeTimer" notification.
     */
    private DataListener dataListener;

    /**
     * True only between an end-reservation click and the next SEND_CAR_SHARING_COMMAND result.
     * Lock and unlock clicks reset it, so a command result that arrives after one of them changes
     * nothing but the progress bar.
     */
    private boolean                          mClosePrenotationClicked = false;

    /**
     * Set once a non-stock end reservation has removed the vehicle, so lock and unlock stay
     * disabled when the serial link reconnects.
     */
    private boolean                          mVehicleRemoved = false;

    private View                             mView;

    /**
     * Written by createImageFile and copied into GlobalData.currentPhotoPath by startPhoto. If no
     * file is created, the previous path is what gets copied.
     */
    String currentPhotoPath;

    /**
     * Stores the device MAC address under "device". onCreate and onCreateView read it back, so the
     * fragment must be built through this factory.
     */
    public static TerminalDialogFragment newInstance(String device) {
        TerminalDialogFragment fragment = new TerminalDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("device", device);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Shows spinners and hides the lists and the "no attachments" texts, then starts the web
     * requests; the GET_ATTACHMENTS_* broadcasts later swap the spinners for results. The
     * car-sharing request uses the same test that adds the car-sharing tab. For example, an id of
     * 0 fetches only "vehicleData".
     */
    private void refreshAttachments() {
        // CARSHARING
        if(!GlobalData.isPassepartout && (!vehicleCarSharing.getId().equals(0L))) {
            new WSGetVehicleAttachments().getAttach(mParent, vehicleCarSharing.getPlate(),"vehicleCarSharing", vehicleCarSharing.getId().toString() );
            mView.findViewById(R.id.txt_carsharing_no_attachments).setVisibility(View.GONE);
            mView.findViewById(R.id.list_attach_carsharing).setVisibility(View.GONE);
            mView.findViewById(R.id.progress_carsharing_attachments).setVisibility(View.VISIBLE);
            ((ProgressWheel)mView.findViewById(R.id.progress_carsharing_attachments)).spin();
        }

        // VEHICLE
        new WSGetVehicleAttachments().getAttach(mParent, vehicleCarSharing.getPlate(),"vehicleData");
        mView.findViewById(R.id.txt_vehicles_no_attachments).setVisibility(View.GONE);
        mView.findViewById(R.id.list_attach_vehicle).setVisibility(View.GONE);
        mView.findViewById(R.id.progress_vehicle_attachments).setVisibility(View.VISIBLE);
        ((ProgressWheel)mView.findViewById(R.id.progress_vehicle_attachments)).spin();
    }


    /**
     * Dispatches on the action string. Objects.requireNonNull throws on an intent with no action.
     * It is registered only after a matching vehicle is found and unregistered in onDestroyView.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if(Objects.requireNonNull(intent.getAction()).equals("GET_ATTACHMENTS_SUCCESS")) {
                // A null or empty list counts the same: the list stays hidden and the "no
                // attachments" text is shown.
                if (mVehicleAttachmentsList != null && mVehicleAttachmentsList.size() > 0) {
                    mView.findViewById(R.id.list_attach_vehicle).setVisibility(View.VISIBLE);
                    ((ListView) mView.findViewById(R.id.list_attach_vehicle)).setAdapter(new CustomAdapterVehicleAttachment(mParent, R.id.list_attach_vehicle, mVehicleAttachmentsList, mParent, "vehicleData"));
                } else
                    mView.findViewById(R.id.txt_vehicles_no_attachments).setVisibility(View.VISIBLE);
                if (mVehicleCarSharingAttachmentsList != null && mVehicleCarSharingAttachmentsList.size() > 0) {
                    mView.findViewById(R.id.list_attach_carsharing).setVisibility(View.VISIBLE);
                    ((ListView) mView.findViewById(R.id.list_attach_carsharing)).setAdapter(new CustomAdapterVehicleAttachment(mParent, R.id.list_attach_carsharing, mVehicleCarSharingAttachmentsList, mParent, "vehicleCarSharing"));
                } else
                    mView.findViewById(R.id.txt_carsharing_no_attachments).setVisibility(View.VISIBLE);
                // Both spinners are hidden here, including the car-sharing one, which was never
                // shown when that request was skipped.
                mView.findViewById(R.id.progress_vehicle_attachments).setVisibility(View.GONE);
                mView.findViewById(R.id.progress_carsharing_attachments).setVisibility(View.GONE);
            }
            else if(Objects.requireNonNull(intent.getAction()).equals("GET_ATTACHMENTS_FAILED")) {
                mView.findViewById(R.id.txt_vehicles_no_attachments).setVisibility(View.VISIBLE);
                mView.findViewById(R.id.txt_carsharing_no_attachments).setVisibility(View.VISIBLE);
                mView.findViewById(R.id.progress_vehicle_attachments).setVisibility(View.GONE);
                mView.findViewById(R.id.progress_carsharing_attachments).setVisibility(View.GONE);
                Functions.showSimpleDialog(mParent, R.string.unexpected_error, R.string.get_attach_failed);
            }
            else if(Objects.requireNonNull(intent.getAction()).equals("INSERT_ATTACHMENT_SUCCESS")) {
                // A successful insert reloads both lists from the server, so the spinners reappear
                // until GET_ATTACHMENTS_* arrives.
                refreshAttachments();
                Toast.makeText(mParent, R.string.insert_attach_success, Toast.LENGTH_SHORT).show();
            }
            else if(Objects.requireNonNull(intent.getAction()).equals("INSERT_ATTACHMENT_FAILED"))
                Functions.showSimpleDialog(mParent, R.string.unexpected_error, R.string.insert_attach_failed);

            else if(Objects.requireNonNull(intent.getAction()).equals("DELETE_ATTACHMENT_SUCCESS")) {
                refreshAttachments();
                Toast.makeText(mParent, R.string.delete_attach_success, Toast.LENGTH_SHORT).show();
            }
            else if(Objects.requireNonNull(intent.getAction()).equals("DELETE_ATTACHMENT_FAILED"))
                Functions.showSimpleDialog(mParent, R.string.unexpected_error, R.string.delete_attach_failed);

            else if(Objects.requireNonNull(intent.getAction()).equals("GET_ATTACHMENT_STREAM_SUCCESS")) {
                // The "type" extra picks the list. Only "vehicleData" selects the vehicle list,
                // and any other value searches the car-sharing list. An attachment with the
                // "attachID" extra is expected to exist in that list.
                VehicleAttachment data;
                if(intent.getStringExtra("type").equals("vehicleData"))
                    data = (VehicleAttachment) Stream.of(mVehicleAttachmentsList).findIndexed((index, vehicleAttachment) -> vehicleAttachment.id.equals(intent.getStringExtra("attachID"))).get().getSecond();
                else
                    data = (VehicleAttachment) Stream.of(mVehicleCarSharingAttachmentsList).findIndexed((index, vehicleAttachment) -> vehicleAttachment.id.equals(intent.getStringExtra("attachID"))).get().getSecond();
                // The same stream result is either shared or opened, depending on the PARAM_SHARE
                // extra, which defaults to open.
                if(intent.getBooleanExtra("PARAM_SHARE", false))
                    Functions.shareFile(mParent, data);
                else
                    Functions.openFile(mParent, data);
            }
            else if(Objects.requireNonNull(intent.getAction()).equals("GET_ATTACHMENT_STREAM_FAILED"))
                Functions.showSimpleDialog(mParent, R.string.unexpected_error, R.string.get_attach_stream_failed);

            else if(Objects.requireNonNull(intent.getAction()).equals("ON_ACTIVITY_RESULT")) {
                // Both codes default to 0 when absent. The whole intent is passed on as the result
                // data, so its other extras reach onActivityResult unchanged.
                int resultCode = intent.getIntExtra("resultCode", 0), requestCode = intent.getIntExtra("requestCOde", 0);
                onActivityResult(requestCode, resultCode, intent);
            }
            else if (intent.getAction().equals("SEND_CAR_SHARING_COMMAND_FAILED")) {
                // The progress bar is hidden on every failure; the dialog and the flag reset
                // happen only for an end-reservation request.
                showToolbarProgress(false);
                if (mClosePrenotationClicked) {
                    // A failure of a send from a service gets no dialog, but the end-reservation
                    // flag is still cleared.
                    if(!intent.getBooleanExtra("IS_FROM_SERVICE", false))
                        Functions.showSimpleDialog(mParent, R.string.unexpected_error, R.string.err_sending_command);
                    mClosePrenotationClicked = false;
                }
            }
            else if (intent.getAction().equals("SEND_CAR_SHARING_COMMAND_SUCCESS")) {
                showToolbarProgress(false);
                // Non-stock clients lose the vehicle: it is deleted from the database and from the
                // global list, and lock and unlock stay disabled through later reconnects. Stock
                // clients keep the vehicle, and only end reservation is disabled.
                if (mClosePrenotationClicked) {
                    if(!isClientStock) {
                        vehiclesCarSharingViewModel.deleteById(vehicleCarSharing.getId());
                        // Matched by id; when the vehicle is no longer in the global list, only
                        // the database delete takes effect.
                        TBVehiclesCarSharing objRemove = listVehiclesCarSharing.stream().filter(x -> x.getId().equals(vehicleCarSharing.getId())).findFirst().orElse(null);
                        if (objRemove != null)
                            listVehiclesCarSharing.remove(objRemove);
                        mVehicleRemoved = true;
                        btn_lock.setEnabled(false);
                        btn_lock.setAlpha(.5f);
                        btn_unlock.setEnabled(false);
                        btn_unlock.setAlpha(.5f);
                    }

                    btn_end_reservation.setEnabled(false);
                    btn_end_reservation.setAlpha(.5f);
                    Toast.makeText(mParent, R.string.success_sending_command, Toast.LENGTH_LONG).show();
                    mClosePrenotationClicked = false;
                }
            }
        }
    };

    /**
     * setRetainInstance keeps this instance and its fields across configuration changes.
     * getArguments is assumed non-null, as set by newInstance.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        setRetainInstance(true);

        deviceAddress = getArguments().getString("device");
        setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogTheme);

        // Only a parent fragment can be the listener; an activity host leaves dataListener null.
        Fragment parent = getParentFragment();
        if (parent instanceof DataListener)
            dataListener = (DataListener) parent;

    }

    /**
     * The only message sent in this code is "resumeTimer", on back navigation.
     */
    public interface DataListener {
        void onDataReceived(String data);
    }

    /**
     * The serial link lives only while the fragment is started, so each return to the foreground
     * reconnects and triggers onConnecting and onSerialConnected again.
     */
    @Override
    public void onStart() {
        super.onStart();
        startSerialService(deviceAddress);
    }

    @Override
    public void onStop() {
        super.onStop();
        stopSerialService();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(mParent).unregisterReceiver(mReceiver);
    }

    /**
     * Builds the whole screen. When no vehicle matches, it still returns the view, after calling
     * dismiss, without registering the receiver or loading attachments.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mParent = (FragmentChangeActivity) getActivity();

        mView = inflater.inflate(R.layout.fragment_terminal, container, false);
        TextView txt = mView.findViewById(R.id.txt_expiration);

        toolbar = mView.findViewById(R.id.toolbar);
        toolbarProgressBar  = toolbar.findViewById(R.id.toolbar_progress_bar);

        ll_end_reservation = mView.findViewById(R.id.ll_end_reservation);

        btn_lock = mView.findViewById(R.id.btn_lock);
        // The command string sent here comes back as commandType in onResponseReceived, where the
        // open and close cases are told apart.
        btn_lock.setOnClickListener(v -> {
            showToolbarProgress(true);
            mClosePrenotationClicked = false;
            sendCommand("lvcanclosealldoors");
        });

        btn_unlock = mView.findViewById(R.id.btn_unlock);
        btn_unlock.setOnClickListener(v -> {
            showToolbarProgress(true);
            mClosePrenotationClicked = false;
            sendCommand("lvcanopenalldoors");
        });

        btn_end_reservation = mView.findViewById(R.id.btn_end_reservation);
        // Setting the flag before sendTerminateCommand lets the SEND_CAR_SHARING_COMMAND_*
        // broadcast that follows be recognised as the end-reservation result.
        btn_end_reservation.setOnClickListener(v -> {
            showToolbarProgress(true);
            mClosePrenotationClicked = true;
            sendTerminateCommand();
        });

        // The end-reservation row is hidden with no identity, with userRole above 2, or for a
        // stock client. For example, role 2 for a non-stock client keeps it visible, and role 3
        // hides it.
        Identity identity = ((GlobalData)mParent.getApplicationContext()).getIdentity();
        if(identity != null) {
            if(identity.userRole > 2 || isClientStock)
                ll_end_reservation.setVisibility(getView().GONE);
        }
        else
            ll_end_reservation.setVisibility(getView().GONE);

        // Set title
        deviceAddress = getArguments().getString("device");
        // The first vehicle whose MAC address equals deviceAddress wins; orElse(null) sends
        // control to the dismiss branch below.
        vehicleCarSharing = getListVehiclesCarSharing().stream().filter(x -> x.getMacAddress().equals(deviceAddress)).findFirst().orElse(null);
        if(vehicleCarSharing != null) {
            toolbar.setTitle(vehicleCarSharing.getPlate());
            // The expiry line is built in every case but hidden for stock clients.
            txt.setText(getString(R.string.reservation_expiry) + ": " + GUI_DATE_FORMAT.format(vehicleCarSharing.getDateToUnix()));
            if(isClientStock)
                txt.setVisibility(View.GONE);
            toolbar.setNavigationIcon(R.drawable.ic_baseline_arrow_back);
            toolbar.setNavigationOnClickListener(v -> {
                if(dataListener != null)
                    dataListener.onDataReceived("resumeTimer");

                this.dismiss();
            });

            TabLayout tabLayout = mView.findViewById(R.id.tab_layout);
            ViewFlipper viewFlipper = mView.findViewById(R.id.view_flipper);
            TextView txt_not_available_in_offline_mode = mView.findViewById(R.id.txt_not_available_in_offline_mode);
            listViewVehicleAttach = mView.findViewById(R.id.list_attach_vehicle);
            listViewCarSharingAttach = mView.findViewById(R.id.list_attach_carsharing);

            // The vehicle tab is at position 0 and the optional car-sharing tab at 1. The tab
            // listener uses these positions directly as ViewFlipper child indices, so the layout's
            // child order must match.
            tabLayout.addTab(tabLayout.newTab().setText(R.string.vehicle));
            if (!GlobalData.isPassepartout && (!vehicleCarSharing.getId().equals(0L)))
                tabLayout.addTab(tabLayout.newTab().setText(R.string.car_sharing));

            vehiclesCarSharingViewModel = ViewModelProvider.AndroidViewModelFactory.getInstance(((GlobalData) mParent.getApplicationContext())).create(VMVehiclesCarSharing.class);

            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    viewFlipper.setDisplayedChild(tab.getPosition());
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {}

                @Override
                public void onTabReselected(TabLayout.Tab tab) {}
            });

            // Every action tested in mReceiver must be listed here, or its branch is never
            // reached.
            IntentFilter filter = new IntentFilter();
            filter.addAction("INSERT_ATTACHMENT_SUCCESS");
            filter.addAction("GET_ATTACHMENTS_SUCCESS");
            filter.addAction("DELETE_ATTACHMENT_SUCCESS");
            filter.addAction("GET_ATTACHMENT_STREAM_SUCCESS");
            filter.addAction("INSERT_ATTACHMENT_FAILED");
            filter.addAction("DELETE_ATTACHMENT_FAILED");
            filter.addAction("GET_ATTACHMENTS_FAILED");
            filter.addAction("GET_ATTACHMENT_STREAM_FAILED");
            filter.addAction("ON_ACTIVITY_RESULT");
            filter.addAction("SEND_CAR_SHARING_COMMAND_SUCCESS");
            filter.addAction("SEND_CAR_SHARING_COMMAND_FAILED");
            LocalBroadcastManager.getInstance(mParent).registerReceiver(mReceiver, filter);

            mView.findViewById(R.id.btn_attach_add).setOnClickListener(v -> {
                chooseImage();
            });

            // Called only after the receiver is registered, so the GET_ATTACHMENTS_* result cannot
            // be missed.
            refreshAttachments();

            // Activate btn_end_reservation only if online and expired
            if (Functions.isNetworkAvailable(mParent.getApplicationContext()) && Functions.internetIsConnected()) {
                Date dateTo = vehicleCarSharing.getDateToUnix();
                Date DateNow = new Date();
                if (DateNow.after(dateTo)) {
                    btn_end_reservation.setEnabled(true);
                    btn_end_reservation.setAlpha(1.0f);
                } else {
                    btn_end_reservation.setEnabled(false);
                    btn_end_reservation.setAlpha(.5f);
                }
            } else {
                tabLayout.setVisibility(View.GONE);
                viewFlipper.setVisibility(View.GONE);
                txt_not_available_in_offline_mode.setVisibility(View.VISIBLE);
                btn_end_reservation.setEnabled(false);
                btn_end_reservation.setAlpha(.5f);
            }

            return mView;
        }
        else {
            this.dismiss();
            return mView;
        }
    }

    /**
     * The selected index maps to the order of R.array.attachment_type: 0 starts a document pick
     * and 1 starts a photo capture.
     */
    public void chooseImage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mParent);
        builder.setTitle(R.string.choose_attach_type);
        builder.setCancelable(true);
        builder.setItems(R.array.attachment_type, (dialog, which) -> {
            if(which == 0) startDoc();
            else if(which == 1) startPhoto();
        });
        builder.show();
    }

    /**
     * Records the vehicle id globally before launching the camera for request code 256. Because
     * the activity starts the capture, the result goes to the activity; this fragment sees it only
     * through the ON_ACTIVITY_RESULT broadcast.
     */
    public void startPhoto() {
        GlobalData.vehicleIDclicked = vehicleCarSharing.getId().toString();

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(mParent.getApplicationContext().getPackageManager()) != null) {
            File file = null;
            try {

                // READ_MEDIA_IMAGES is checked from API 33 (TIRAMISU) on, and
                // WRITE_EXTERNAL_STORAGE below that. The camera is launched only if the check
                // passes and a file was created.
                String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.WRITE_EXTERNAL_STORAGE;
                if (Functions.isPermissionGranted(mParent, permission, 103))
                    file = createImageFile();

                GlobalData.currentPhotoPath = currentPhotoPath;
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(mParent, R.string.unexpected_error, Toast.LENGTH_LONG).show();
            }
            if (file != null) {
                // The authority string must match a FileProvider declared by the app, or
                // getUriForFile throws IllegalArgumentException.
                Uri photoURI = FileProvider.getUriForFile(mParent.getApplicationContext(), "it.startit.fleet2track.provider", file);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                mParent.startActivityForResult(intent, 256);
            }
        }
    }

    /**
     * Creates an empty file named "JPEG_<yyyyMMdd_HHmmss>_<random>.jpg" in Documents/Fleet2Track
     * and records its absolute path. createTempFile adds the random part, so two captures in the
     * same second still get distinct files.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        String path = "Fleet2Track";
        File storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), path);
        // The result of mkdirs is not checked; if the folder is missing, createTempFile throws
        // IOException, which startPhoto turns into an error toast.
        storageDir.mkdirs();
        File image = File.createTempFile(imageFileName, ".jpg", storageDir);

        currentPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Opens the system picker for any MIME type with multiple selection, under request code 1024;
     * the result follows the same activity and broadcast path as photos.
     */
    public void startDoc() {
        GlobalData.vehicleIDclicked = vehicleCarSharing.getId().toString();

        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        mParent.startActivityForResult(intent, 1024);
    }

    /**
     * Changes visibility only when it differs from the requested state. Any exception is logged
     * instead of thrown, such as a NullPointerException when a callback runs before onCreateView
     * has set toolbarProgressBar.
     */
    public void showToolbarProgress(boolean visible) {
        try {
            if (visible && toolbarProgressBar.getVisibility() != View.VISIBLE) {
                toolbarProgressBar.setVisibility(View.VISIBLE);
            }
            else if (!visible && toolbarProgressBar.getVisibility() != View.GONE) {
                toolbarProgressBar.setVisibility(View.GONE);
            }
        }
        catch(Exception ex){
            Log.e("", "showToolbarProgress error: " + ex.toString());
        }
    }

    // Bluetooth callbacks
    @Override
    public void onBluetoothNotSupported() {
        toolbar.setSubtitle(R.string.bluetooth_not_supported);
    }

    @Override
    public void onBluetoothNotEnabled() {
        toolbar.setSubtitle(R.string.bluetooth_disabled);
    }

    @Override
    public void onBluetoothPermissionsMissing() {
        toolbar.setSubtitle(R.string.permission_missing);
    }

    @Override
    public void onConnecting() {
        // The progress bar shown here is hidden by onSerialConnected, either connect-error
        // callback or onDisconnect.
        showToolbarProgress(true);
        toolbar.setSubtitle(getString(R.string.connecting) + "...");
    }

    @Override
    public void onDisconnect() {
        // Only the progress bar changes; the subtitle and the buttons keep their last state.
        showToolbarProgress(false);
    }

    @Override
    public void onSerialConnected() {
        // Lock and unlock are enabled only once the serial link is up, and only while the vehicle
        // has not been removed by an end reservation.
        toolbar.setSubtitle(R.string.connected);
        showToolbarProgress(false);
        // Lock and unlock are enabled only once the serial link is up, and only while the vehicle
        // has not been removed by an end reservation.
        if (!mVehicleRemoved) {
            btn_unlock.setEnabled(true);
            btn_unlock.setAlpha(1.0f);
            btn_lock.setEnabled(true);
            btn_lock.setAlpha(1.0f);
        }
    }

    @Override
    public void onSerialConnectError() {
        toolbar.setSubtitle(R.string.connection_failed);
        showToolbarProgress(false);
    }

    @Override
    public void onSerialConnectError(Exception e) {
        toolbar.setSubtitle(R.string.connection_failed);
        showToolbarProgress(false);
    }

    @Override
    public void onSerialIoError() {
        // Only the subtitle changes; the buttons stay enabled and the progress bar is left as it
        // is.
        toolbar.setSubtitle(R.string.connection_lost);
    }

    /**
     * Hides the progress bar started by a button click, then handles the reply by command type. A
     * successful open or close shows a toast, stores a history event in both the global list and
     * the database, and then starts sending pending events. Event type 11 is used for opening and
     * 12 for closing.
     */
    @Override
    public void onResponseReceived(String commandType, boolean success, String displayMessage) {
        showToolbarProgress(false);

        switch (commandType) {
            case "lvcanopenalldoors":
            case "lvcanclosealldoors":
                if (success) {
                    historyEventViewModel = ViewModelProvider.AndroidViewModelFactory.getInstance(((GlobalData) mParent.getApplicationContext())).create(VMHistoryEvent.class);
                    String id = java.util.UUID.randomUUID().toString();
                    // Seconds since the epoch: integer division drops the milliseconds, so 1234567
                    // ms becomes 1234.
                    long vDate = new Date().getTime() / 1000;
                    if (commandType.equals("lvcanopenalldoors")) {
                        Toast.makeText(mParent.getApplicationContext(), R.string.doors_opened_correctly, Toast.LENGTH_LONG).show();
                        TBHistoryEvent vehicleHistory = new TBHistoryEvent(1, id, vehicleCarSharing.getId(), clientCode, personCode, vehicleCarSharing.getPlate(), 11, vDate);
                        listHistoryEvent.add(vehicleHistory);
                        historyEventViewModel.insertHistoryEvent(vehicleHistory);

                        // The list has just received an element, so this test passes whenever the
                        // add above succeeded.
                        if(listHistoryEvent != null && listHistoryEvent.size() > 0)
                            new WSSendCarSharingHistoryData().sendCarSharingHistoryData(getContext(), false);
                    } else {
                        Toast.makeText(mParent.getApplicationContext(), R.string.doors_closed_correctly, Toast.LENGTH_LONG).show();
                        TBHistoryEvent vehicleHistory = new TBHistoryEvent(1, id, vehicleCarSharing.getId(), clientCode, personCode, vehicleCarSharing.getPlate(), 12, vDate);
                        listHistoryEvent.add(vehicleHistory);
                        historyEventViewModel.insertHistoryEvent(vehicleHistory);

                        if(listHistoryEvent != null && listHistoryEvent.size() > 0)
                            new WSSendCarSharingHistoryData().sendCarSharingHistoryData(getContext(), false);
                    }
                } else
                    Toast.makeText(mParent.getApplicationContext(), displayMessage, Toast.LENGTH_LONG).show();
                break;
            // A failed lvcangetinfo reply is silent; only a success shows its message.
            case "lvcangetinfo":
                if (success)
                    Toast.makeText(mParent.getApplicationContext(), displayMessage, Toast.LENGTH_LONG).show();
                break;
            // Any other command type shows displayMessage whether it succeeded or not.
            default:
                Toast.makeText(mParent.getApplicationContext(), displayMessage, Toast.LENGTH_LONG).show();
                break;
        }
    }

    /**
     * Sends nothing over the serial link. It stores a history event of type 3 in the global list
     * and the database, then starts the web upload, and the UI waits for a
     * SEND_CAR_SHARING_COMMAND_* broadcast.
     */
    private void sendTerminateCommand() {
        historyEventViewModel = ViewModelProvider.AndroidViewModelFactory.getInstance(((GlobalData) mParent.getApplicationContext())).create(VMHistoryEvent.class);
        String id = java.util.UUID.randomUUID().toString();
        long vDate = new Date().getTime() / 1000;

        TBHistoryEvent vehicleHistory = new TBHistoryEvent(1, id, vehicleCarSharing.getId(), clientCode, personCode, vehicleCarSharing.getPlate(), 3, vDate);
        listHistoryEvent.add(vehicleHistory);
        historyEventViewModel.insertHistoryEvent(vehicleHistory);

        if(listHistoryEvent != null && listHistoryEvent.size() > 0) {
            new WSSendCarSharingHistoryData().sendCarSharingHistoryData(getContext(), false);
        }
    }

    /**
     * Always returns false, whatever the fragment's state.
     */
    public boolean goBack(){
        return false;
    }
}
