/*
 * Shows contract points of interest as coloured pins on a map, with a bottom sheet for the latest
 * intervention of the tapped pin. Field users can check in, check out, block, annotate or attach
 * photos to that intervention, and external users can add, edit or remove alerts. Data arrive
 * asynchronously: web-service helpers are started from here and report back through local
 * broadcasts, which mReceiver routes into setupPoiFeatures, the updatePoiFeature methods and
 * result dialogs. Every map operation waits on isMapReady, which is set by the map control's
 * onReady callback, and callers that arrive earlier re-post themselves every 500 ms.
 * GlobalData.mPoiInterventions is the shared pin data, and the static flags firstTime,
 * mustCenterMap and the two waitingForPosition flags carry state between calls and across
 * instances.
 */
package it.startit.fleet2track;

import android.Manifest;
import android.animation.Animator;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.annimon.stream.Stream;
import com.azure.android.maps.control.DallaTia;
import com.azure.android.maps.control.AzureMaps;
import com.azure.android.maps.control.MapControl;
import com.azure.android.maps.control.MapMath;
import com.azure.android.maps.control.data.Position;
import com.azure.android.maps.control.events.OnCameraIdle;
import com.azure.android.maps.control.events.OnCameraMove;
import com.azure.android.maps.control.events.OnCameraMoveStarted;
import com.azure.android.maps.control.events.OnClick;
import com.azure.android.maps.control.events.OnFeatureClick;
import com.azure.android.maps.control.layer.PolygonLayer;
import com.azure.android.maps.control.layer.SymbolLayer;
import com.azure.android.maps.control.options.CameraBoundsOptions;
import com.azure.android.maps.control.options.CameraOptions;
import com.azure.android.maps.control.options.Expression;
import com.azure.android.maps.control.options.LineLayerOptions;
import com.azure.android.maps.control.options.PolygonLayerOptions;
import com.azure.android.maps.control.options.StyleOptions;
import com.azure.android.maps.control.options.SymbolLayerOptions;
import com.azure.android.maps.control.source.DataSource;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.snackbar.Snackbar;
import com.mapbox.geojson.BoundingBox;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.Polygon;
import com.vincent.filepicker.activity.ImagePickActivity;
import com.vincent.filepicker.filter.entity.ImageFile;

import it.startit.fleet2track.beans.Attachment;
import it.startit.fleet2track.beans.AzurePlace;
import it.startit.fleet2track.beans.ContractIntervention;
import it.startit.fleet2track.beans.Notification;
import it.startit.fleet2track.beans.Poi;
import it.startit.fleet2track.datasources.AzureSearchAPI;
import it.startit.fleet2track.datasources.WSAddInterventionAlert;
import it.startit.fleet2track.datasources.WSDeleteInterventionAlert;
import it.startit.fleet2track.datasources.WSGetContractsInterventions;
import it.startit.fleet2track.datasources.WSGetContractsInterventionsWithinRadius;
import it.startit.fleet2track.datasources.WSInsertAttachment;
import it.startit.fleet2track.datasources.WSUpdateIntervention;
import it.startit.fleet2track.util.AutoSuggestAddressAdapter;
import it.startit.fleet2track.util.Constants;
import it.startit.fleet2track.util.Functions;
import it.startit.fleet2track.util.GlobalData;
import it.startit.fleet2track.util.MapStyleAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The default constructor retains the instance, so the view cached in main_view, the map fields
 * and the selection survive re-creation of the host, and onCreateView reattaches listeners to the
 * same views.
 */
public class ContractsMapFragment extends Fragment {

    private Context mContext;
    private FragmentChangeActivity mActivity;

    /**
     * Inflated only on the first onCreateView; later calls reuse this same view tree, so listeners
     * set there replace earlier ones on the same widgets.
     */
    private View main_view;
    static {
        // Runs once when the class loads, before any map control exists, so every map in the
        // process uses this key and the device's default language code for labels.
        AzureMaps.setSubscriptionKey("YOUR_AZURE_MAPS_SUBSCRIPTION_KEY");
        AzureMaps.setLanguage(Locale.getDefault().getLanguage()); // default language
    }

    private FloatingActionMenu floatingActionMenu;
    /**
     * Fallback camera target for centerEmptyMap when no country bounds are available; it is shown
     * at zoom 5.
     */
    private static final Point DEFAULT_LOC = Point.fromLngLat(11.789048, 42.447179); // z=5;
    /**
     * Static, so it stays false for later instances in the same process once setupPoiFeatures has
     * finished one pass; it gates the loading message, the empty-data toast, the ongoing weather
     * alert snackbar and the first automatic fit.
     */
    public static boolean firstTime = true;
    /**
     * While true, data reloads, location updates and the first map setup refit the camera to all
     * pins. User gestures, focusing a pin, the my-location button and "search here" clear it. The
     * fit-bounds button and refresh set it again.
     */
    public static boolean mustCenterMap = true;
    private MapControl mMapControl;
    private DallaTia mMapView;
    /**
     * The pin source and the feature list are kept in step: every add or clear is applied to both,
     * so the list can be searched by property in getFeatureByPoiCode, centerMap and the centering
     * helpers. Both are created in initMap and stay null until the map is ready.
     */
    private DataSource mPinDataSource;
    private List<Feature> mPinDataFeatures;
    /**
     * Set only inside the onReady callback; setupPoiFeatures, centerMap, drawUserLocationPushpin
     * and the updatePoiFeature methods poll it every 500 ms until it is true.
     */
    private boolean isMapReady = false;

    private FloatingActionButton fabCompass, fabFitBounds, fabListAlerts, fabAddAlert, fabMyLocation;
    private LinearLayout loadingPoints;

    //Search
    private static final long AUTO_COMPLETE_DELAY = 300;
    /**
     * Message code for the debounce handler; together with AUTO_COMPLETE_DELAY it means a
     * suggestion request goes out only 300 ms after the last keystroke.
     */
    private static final int TRIGGER_AUTO_COMPLETE = 100;
    private ImageButton btnSearchBoxSearch, btnSearchBoxClear, btnSearchBoxBack;
    private Button btnSearchPoiHere;
    private AutoCompleteTextView searchBox;
    private AutoSuggestAddressAdapter autoSuggestAdapter;
    /**
     * Created at the end of setupAddressAutoSuggest, after the text watcher that uses it is
     * attached; typing can only happen once the view is shown, so the watcher never sees it null.
     */
    private Handler handler;

    /**
     * In pixels. onAttach replaces the initial 100 with 90 dp, for example 270 px at density 3,
     * before any camera fit uses it.
     */
    private int MAP_PADDING = 100;
    /**
     * SEARCH_MODE_ON becomes true after an address suggestion is picked and makes the "search
     * here" button reappear when the map is panned or the search box loses focus.
     * SEARCH_VIEW_OPENED mirrors the search box focus.
     */
    private boolean SEARCH_MODE_ON = false;
    private boolean SEARCH_VIEW_OPENED = false;

    /**
     * A countdown of camera-idle events: when it is non-zero, each idle event increments
     * timesMapCompleted, and reaching the target resets both to zero.
     */
    private int shouldHideLoadingAfterXTimes = 0;
    private int timesMapCompleted = 0;

    /**
     * Read once when the fragment is constructed; it selects which button row is wired and shown,
     * whether the add-alert FAB exists, the attachment entity type and whether the user position
     * joins the camera fit.
     */
    private final boolean IS_EXTERNAL_USER = GlobalData.isExternalUserContract();

    LinearLayout mBottomSheet, mLayoutAlert;
    TextView mTxtName, mTxtAddress, mTxtNotesAlert, mTxtIntervStatus, mTxtIntervTime, mTxtIntervNotes, mBtnClose;
    LinearLayout mUserButtonsContainer, mBtnCheckin, mBtnCheckout, mBtnBlocked, mBtnUndoBlocked, mBtnAddNotes, mBtnAddImage, mBtnNavigate;
    LinearLayout mExternalUserButtonsContainer, mBtnExternalAddAlert, mBtnExternalRemoveAlert, mBtnExternalNotesAlert, mBtnExternalAddImageAlert, mBtnExternalNavigate;
    private DataSource mUserPositionDataSource;
    private List<Feature>  mUserPositionDataFeatures;
    /**
     * Indexed directly by the style spinner position, so entry i must match the style shown at
     * position i by MapStyleAdapter.
     */
    private static final String[] MAP_STYLES = new String[]{"road", "night", "satellite_road_labels", "grayscale_light", "grayscale_dark"};
    /**
     * Starts at 0, which matches the "road" style initMap applies, so an initial spinner selection
     * at position 0 does not reapply the style.
     */
    private int mStyleSpinnerPosition;

    /**
     * Time of the last pin tap. The map OnClick handler treats a click within 1000 ms of it as
     * part of the same tap and keeps the bottom sheet open.
     */
    private long pinClickedTimestamp = 0L;
    /**
     * Set when a check-in or check-out was confirmed while the last known location was older than
     * 30 s. The next UPDATE_LOCATION_ACTION_BROADCAST clears the flag and sends the pending
     * request. Because the flags are static, they are shared across instances.
     */
    public static boolean waitingForPositionCheckin = false;
    public static boolean waitingForPositionCheckout = false;

    /**
     * Passed to the first interventions request in onCreateView; null requests the unfiltered
     * list.
     */
    private String selectedPoiCode;

    /**
     * The Poi shown in the bottom sheet, or null while it is hidden. Every sheet button checks it
     * first, and getSelectedIntervention reads its last intervention.
     */
    private Poi selectedPoi = null;

    /**
     * Consumed only once: drawPoiFeatures, showNotification and setCurrentNotification all set it
     * back to null after use.
     */
    public Notification currentNotification;

    /**
     * Shared by every CircleCanvas, created lazily on the first draw. Each draw sets its colour
     * again, so one fragment can render differently coloured icons through the same objects.
     */
    private Paint mCirclePaint;
    private Paint mCircleStrokePaint;

    public ContractsMapFragment() {
        // Retaining the instance keeps fields, the cached view and the map control across
        // configuration changes instead of creating a new fragment.
        this.setRetainInstance(true);
    }

    public ContractsMapFragment(final Notification notif){
        // The notification is handled later by setupPoiFeatures/drawPoiFeatures once pins are
        // drawn, or dropped if mustShowNotification rejects it.
        this.currentNotification = notif;
    }

    public ContractsMapFragment(final String selectedPoiCode){
        // Lets the first data request ask for a specific point of interest.
        this.selectedPoiCode = selectedPoiCode;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Stores the context for broadcasts, services and web-service calls. The cast below
        // requires the host activity to be a FragmentChangeActivity, otherwise attaching throws
        // ClassCastException.
        mContext = context;
        mActivity = (FragmentChangeActivity) getActivity();
        // Converts 90 dp to pixels for camera padding: at density 2 this gives 180 px.
        MAP_PADDING = (int) (90*getResources().getDisplayMetrics().density);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Forwards the lifecycle to the map control once it exists; any exception from the control
        // is swallowed so the fragment lifecycle continues.
        try {
            if(mMapControl != null)
                mMapControl.onStart();
        } catch (Exception _ex){}
    }

    /**
     * Builds or reuses the layout, registers for web-service and location broadcasts, wires the
     * style picker, map control, FABs and the bottom-sheet buttons for the current user type,
     * starts the first data request and sets up address search. The map itself is only usable
     * after the onReady callback.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        if(main_view == null){
            main_view = inflater.inflate(R.layout.fragment_contracts_map,
                container, false);
        }
        setHasOptionsMenu(true);
        // Lets this screen rotate with the sensor whatever orientation the previous screen
        // requested.
        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        // Each action listed here is handled in mReceiver. The receiver is unregistered before
        // registering, which is a no-op the first time, so a retained instance calling
        // onCreateView again does not end up registered twice.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("GET_CONTRACT_INTERVENTIONS_FAILED");
        intentFilter.addAction("GET_CONTRACT_INTERVENTIONS_SUCCESS");
        intentFilter.addAction("GET_CONTRACT_INTERVENTIONS_WITHIN_RADIUS_FAILED");
        intentFilter.addAction("GET_CONTRACT_INTERVENTIONS_WITHIN_RADIUS_SUCCESS");
        intentFilter.addAction("INSERT_ATTACHMENT_SUCCESS");
        intentFilter.addAction("INSERT_ATTACHMENT_FAILED");
        intentFilter.addAction("UPDATE_CONTRACT_INTERVENTION_SUCCESS");
        intentFilter.addAction("UPDATE_CONTRACT_INTERVENTION_FAILED");
        intentFilter.addAction("ADD_INTERVENTION_ALERT_SUCCESS");
        intentFilter.addAction("ADD_INTERVENTION_ALERT_FAILED");
        intentFilter.addAction("DELETE_INTERVENTION_ALERT_SUCCESS");
        intentFilter.addAction("DELETE_INTERVENTION_ALERT_FAILED");
        intentFilter.addAction("UPDATE_LOCATION_ACTION_BROADCAST");
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mReceiver);
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mReceiver, intentFilter);

        //Style picker
        Spinner spinner = (Spinner) main_view.findViewById(R.id.spinner_style);
        spinner.setAdapter(new MapStyleAdapter(mActivity));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Ignores reselection of the current style, including the spinner's initial
                // callback at position 0.
                if (i == mStyleSpinnerPosition) {
                    return;
                }
                mStyleSpinnerPosition = i;
                mMapView.setStyle(StyleOptions.style(MAP_STYLES[i]));
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        mMapControl = main_view.findViewById(R.id.map_view);
        // The map control must receive the saved state before it creates the map; onReady below
        // then fires asynchronously.
        mMapControl.onCreate(savedInstanceState);
        // Once the map is delivered, isMapReady unblocks every deferred call and initMap adds
        // images, sources, layers and events.
        mMapControl.onReady(map -> {
            mMapView = map;
            isMapReady = true;
            initMap();
        });
        floatingActionMenu = (FloatingActionMenu) main_view.findViewById(R.id.material_design_android_floating_action_menu);
        fabAddAlert = (FloatingActionButton) main_view.findViewById(R.id.floating_action_btn_map_add_interv_alert);
        fabListAlerts = (FloatingActionButton) main_view.findViewById(R.id.floating_action_btn_map_interv_alerts);
        fabFitBounds = (FloatingActionButton) main_view.findViewById(R.id.floating_action_btn_map_fitbounds);
        fabCompass = (FloatingActionButton) main_view.findViewById(R.id.floating_action_btn_map_compass);
        loadingPoints = (LinearLayout) main_view.findViewById(R.id.loading_points);

        fabMyLocation = (FloatingActionButton) main_view.findViewById(R.id.floating_action_btn_map_my_location);

        // These FABs stay hidden until they have a purpose: the compass when the map is rotated,
        // fit-bounds after the user moves away from the automatic view, my-location once a
        // position has been drawn.
        fabCompass.setVisibility(View.GONE);
        fabFitBounds.setVisibility(View.GONE);
        fabMyLocation.setVisibility(View.GONE);


        fabCompass.setOnClickListener(v -> {
            // Resets the bearing to north and rotates the compass icon back to 0 over 200 ms
            // before hiding it.
            mMapView.setCamera(CameraOptions.bearing(0d));
            ViewCompat.animate(fabCompass)
                    .rotation(0f)
                    .withLayer()
                    .setDuration(200L)
                    .withEndAction(() -> {
                        fabCompass.setVisibility(View.GONE);
                    })
                    .setInterpolator(new LinearInterpolator()).start();
        });

        main_view.findViewById(R.id.floating_action_btn_map_style).setOnClickListener(v -> {
            // The style FAB only opens the hidden spinner's dropdown; the spinner listener applies
            // the choice.
            spinner.performClick();
        });

        fabMyLocation.setOnClickListener(v -> {
            // centerOnUserPosition returns false while no user marker has been drawn, in which
            // case auto-centering and the fit-bounds button stay as they are.
            if(centerOnUserPosition()) {
                fabFitBounds.setVisibility(View.VISIBLE);
                mustCenterMap = false;
            }
        });
        fabFitBounds.setOnClickListener(v -> {
            // Fitting to all pins turns automatic centering back on for later reloads and location
            // updates.
            centerMap();
            fabFitBounds.setVisibility(View.GONE);
            mustCenterMap = true;
        });
        fabListAlerts.setOnClickListener(v -> {
            floatingActionMenu.close(true);
            mActivity.addContent(new InterventionAlertsFragment());
        });
        // Only external users get the add-alert action. It offers a type chooser where item 0
        // focuses the address search box and item 1 opens the weather-alert dialog; for other
        // users the FAB is hidden.
        if (IS_EXTERNAL_USER)
            fabAddAlert.setOnClickListener(v -> {
                floatingActionMenu.close(true);
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle(R.string.choose_alert_type);
                builder.setCancelable(true);
                builder.setItems(R.array.intervention_alert_type, (di, i) -> {
                    if (i == 0)
                        startSearch();
                    else if (i == 1) {
                        Functions.showDialogAddNewWeatherAlert(mActivity, getFragmentManager(), null);
                    }
                    di.dismiss();
                });
                builder.show();
        });
        else
            fabAddAlert.setVisibility(View.GONE);

        // Starts loading interventions (optionally for selectedPoiCode); the result arrives as a
        // GET_CONTRACT_INTERVENTIONS broadcast that calls setupPoiFeatures.
        new WSGetContractsInterventions().getContractsInterventions(mContext, selectedPoiCode);

        // Lookups are done on every onCreateView; with a retained instance they resolve to the
        // same cached views.
        mBottomSheet = main_view.findViewById(R.id.bottom_sheet);
        mLayoutAlert = main_view.findViewById(R.id.layout_alert);
        mTxtName = mBottomSheet.findViewById(R.id.txt_infowindow_poi_name);
        mTxtAddress = mBottomSheet.findViewById(R.id.txt_infowindow_poi_address);
        mTxtNotesAlert = mBottomSheet.findViewById(R.id.txt_infowindow_notes_alert);
        mTxtIntervStatus = mBottomSheet.findViewById(R.id.txt_infowindow_inverv_status);
        mTxtIntervTime = mBottomSheet.findViewById(R.id.txt_infowindow_inverv_time);
        mTxtIntervNotes = mBottomSheet.findViewById(R.id.txt_infowindow_notes);
        mBtnClose = mBottomSheet.findViewById(R.id.btn_infowindow_close);
        mBtnClose.setOnClickListener(v -> {hideBottomSheet();});

        mUserButtonsContainer = main_view.findViewById(R.id.ll_buttons_user);
        mBtnCheckin = main_view.findViewById(R.id.btn_infowindow_checkin);
        mBtnCheckout = main_view.findViewById(R.id.btn_infowindow_checkout);
        mBtnBlocked = main_view.findViewById(R.id.btn_infowindow_blocked);
        mBtnUndoBlocked = main_view.findViewById(R.id.btn_infowindow_undo_blocked);
        mBtnAddNotes = main_view.findViewById(R.id.btn_infowindow_notes);
        mBtnAddImage = main_view.findViewById(R.id.btn_infowindow_add_image);
        mBtnNavigate = main_view.findViewById(R.id.btn_infowindow_navigate);

        mExternalUserButtonsContainer = main_view.findViewById(R.id.ll_buttons_external_user);
        mBtnExternalAddAlert = main_view.findViewById(R.id.btn_infowindow_external_add_alert);
        mBtnExternalRemoveAlert = main_view.findViewById(R.id.btn_infowindow_external_remove_alert);
        mBtnExternalNotesAlert = main_view.findViewById(R.id.btn_infowindow_external_notes_alert);
        mBtnExternalAddImageAlert = main_view.findViewById(R.id.btn_infowindow_external_add_alert_image);
        mBtnExternalNavigate = main_view.findViewById(R.id.btn_infowindow_external_navigate);

        // Shared by both user types: a photo can be picked only when the selected pin has at least
        // one intervention, because onActivityResult attaches the images to that intervention's
        // id.
        View.OnClickListener btnAddImageListener = view -> {
            if (selectedPoi != null) {
                if (getSelectedIntervention() != null)
                    pickPhoto();
            }
        };
        View.OnClickListener btnNavigateListener = view -> {
            if (selectedPoi != null && selectedPoi.location != null) {
                // Opens an external maps app with directions to the pin, passing the destination
                // as "latitude,longitude", for example 42.44,11.78.
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?daddr=" + selectedPoi.location.getLatitude() + "," + selectedPoi.location.getLongitude()));
                mActivity.startActivity(intent);
            }
        };
        // External users get the alert buttons and the field-user row is hidden; field users get
        // the reverse in the else branch.
        if (IS_EXTERNAL_USER) {
            mUserButtonsContainer.setVisibility(View.GONE);
            mBtnExternalAddAlert.setOnTouchListener(Functions.touchEffectImage);
            mBtnExternalRemoveAlert.setOnTouchListener(Functions.touchEffectImage);
            mBtnExternalNotesAlert.setOnTouchListener(Functions.touchEffectImage);
            mBtnExternalAddImageAlert.setOnTouchListener(Functions.touchEffectImage);
            mBtnExternalNavigate.setOnTouchListener(Functions.touchEffectImage);

            mBtnExternalAddImageAlert.setOnClickListener(btnAddImageListener);
            mBtnExternalNavigate.setOnClickListener(btnNavigateListener);
            // Edits the alert notes of the latest intervention, prefilled with the current text;
            // empty input is allowed, so the notes can be cleared.
            mBtnExternalNotesAlert.setOnClickListener(v -> {
                if (selectedPoi != null) {
                    ContractIntervention intervention = getSelectedIntervention();
                    if (intervention != null) {
                        MaterialDialog editDialog = new MaterialDialog.Builder(mActivity)
                                .title(R.string.edit_alert)
                                .onPositive((dialog, which) -> new WSUpdateIntervention().updateNotesAlert(mContext, intervention.id, dialog.getInputEditText().getText().toString()))
                                .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE)
                                .input(mActivity.getResources().getString(R.string.notes), intervention.notesAlert != null ? intervention.notesAlert : "", true, (dialog, input) -> {
                                }).show();
                        // Keeps the soft keyboard from switching to fullscreen extract mode, for
                        // example in landscape.
                        editDialog.getInputEditText().setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
                    }
                }
            });
            // Adds a new alert to the selected pin's code. Empty input is not allowed here, so the
            // positive action needs some description text. Success arrives as
            // ADD_INTERVENTION_ALERT_SUCCESS.
            mBtnExternalAddAlert.setOnClickListener(v -> {
                if (selectedPoi != null) {
                    MaterialDialog editDialog = new MaterialDialog.Builder(mActivity)
                            .title(R.string.add_alert)
                            .onPositive((dialog, which) -> new WSAddInterventionAlert().addPoiAlert(mContext, selectedPoi.code, dialog.getInputEditText().getText().toString()))
                            .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE)
                            .input(mActivity.getResources().getString(R.string.description), "", false, (dialog, input) -> {
                            }).show();
                    editDialog.getInputEditText().setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
                }
            });
            // Deleting asks for confirmation first; the intervention is captured when the button
            // is tapped, so the request uses that id even if the selection changes while the
            // dialog is open.
            mBtnExternalRemoveAlert.setOnClickListener(v -> {
                if (selectedPoi != null) {
                    ContractIntervention intervention = getSelectedIntervention();
                    if (intervention != null) {
                        MaterialDialog.SingleButtonCallback callback = (dialog, which) -> {
                            dialog.dismiss();
                            new WSDeleteInterventionAlert().sendRequest(mContext, intervention.id);
                        };
                        Functions.showDialog(mActivity, R.string.attenzione, R.string.confirm_delete_alert, R.string.conferma, callback, R.string.cancel, (dialog, which) -> dialog.dismiss());
                    }
                }
            });
        }
        else {
            mExternalUserButtonsContainer.setVisibility(View.GONE);
            mBtnCheckin.setOnTouchListener(Functions.touchEffectImage);
            mBtnCheckout.setOnTouchListener(Functions.touchEffectImage);
            mBtnUndoBlocked.setOnTouchListener(Functions.touchEffectImage);
            mBtnBlocked.setOnTouchListener(Functions.touchEffectImage);
            mBtnAddNotes.setOnTouchListener(Functions.touchEffectImage);
            mBtnAddImage.setOnTouchListener(Functions.touchEffectImage);
            mBtnNavigate.setOnTouchListener(Functions.touchEffectImage);

            // Check-in runs in three stages: confirmation, then the GPS provider must be enabled,
            // then the last location must be at most 30000 ms old. If the location is older, the
            // request is deferred until the next location broadcast.
            mBtnCheckin.setOnClickListener(v -> {
                if (selectedPoi != null) {
                    if (getSelectedIntervention() != null) {
                        MaterialDialog.SingleButtonCallback callback = (dialog, which) -> {
                            dialog.dismiss();
                            if (checkPositionEnabled()) {
                                if (GlobalData.isLastLocationStillValid(30000))
                                    callRequestCheckIn();
                                else {
                                    // A waiting overlay is shown; mReceiver hides it and sends the
                                    // check-in when a fresh location arrives.
                                    waitingForPositionCheckin = true;
                                    showLoading(R.string.waiting_for_position);
                                }
                            }
                        };
                        Functions.showDialog(mActivity, R.string.attenzione, R.string.confirm_checkin, R.string.conferma, callback, R.string.cancel, (dialog, which) -> dialog.dismiss());
                    }
                }
            });
            // Same flow as check-in, deferred through waitingForPositionCheckout when the location
            // is older than 30 s.
            mBtnCheckout.setOnClickListener(v -> {
                if (selectedPoi != null) {
                    if (getSelectedIntervention() != null) {
                            MaterialDialog.SingleButtonCallback callback = (dialog, which) -> {
                                dialog.dismiss();
                                if (checkPositionEnabled()) {
                                    if (GlobalData.isLastLocationStillValid(30000))
                                        callRequestCheckout();
                                    else {
                                        waitingForPositionCheckout = true;
                                        showLoading(R.string.waiting_for_position);
                                    }
                                }
                            };
                        Functions.showDialog(mActivity, R.string.attenzione, R.string.confirm_checkout, R.string.conferma, callback, R.string.cancel, (dialog, which) -> dialog.dismiss());
                    }
                }
            });
            // Sends status 1 with the flag true. getSelectedIntervention is read again when
            // confirmed, so a selection changed in the meantime is the one updated.
            mBtnUndoBlocked.setOnClickListener(v -> {
                if (selectedPoi != null) {
                    if (getSelectedIntervention() != null) {
                        MaterialDialog.SingleButtonCallback callback = (dialog, which) -> {
                            dialog.dismiss();
                            new WSUpdateIntervention().updateStatus(mContext, getSelectedIntervention().id, 1, true);
                        };
                        Functions.showDialog(mActivity, R.string.attenzione, R.string.confirm_undo_blocked, R.string.conferma, callback, R.string.cancel, (dialog, which) -> dialog.dismiss());
                    }
                }
            });
            // Marks the latest intervention with status 3 (shown as blocked in the bottom sheet),
            // passing false as the flag.
            mBtnBlocked.setOnClickListener(v -> {
                if (selectedPoi != null) {
                    if (getSelectedIntervention() != null) {
                        MaterialDialog.SingleButtonCallback callback = (dialog, which) -> {
                            dialog.dismiss();
                            new WSUpdateIntervention().updateStatus(mContext, getSelectedIntervention().id, 3, false);
                        };
                        Functions.showDialog(mActivity, R.string.attenzione, R.string.confirm_blocked, R.string.conferma, callback, R.string.cancel, (dialog, which) -> dialog.dismiss());
                    }
                }
            });
            // Edits the intervention notes, prefilled with the current value; empty input is
            // allowed, so the notes can be cleared.
            mBtnAddNotes.setOnClickListener(v -> {
                if (selectedPoi != null) {
                    ContractIntervention intervention = getSelectedIntervention();
                    if (intervention != null) {
                        MaterialDialog editDialog =  new MaterialDialog.Builder(mActivity)
                                .title(R.string.edit_notes)
                                .onPositive((dialog, which) -> new WSUpdateIntervention().updateNotes(mContext, intervention.id, dialog.getInputEditText().getText().toString()))
                                .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE)
                                .input(mActivity.getResources().getString(R.string.notes), intervention.notes != null ? intervention.notes : "", true, (dialog, input) -> {}).show();
                        editDialog.getInputEditText().setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
                    }
                }
            });
            mBtnAddImage.setOnClickListener(btnAddImageListener);
            mBtnNavigate.setOnClickListener(btnNavigateListener);
        }

        // Sets up the search box and creates the debounce handler; it must run on each
        // onCreateView because the listeners it wires reference this instance's fields.
        setupAddressAutoSuggest();
        return main_view;
    }

    /**
     * Focusing the search box triggers its focus listener, which opens the reveal overlay and
     * swaps the buttons; the keyboard is then requested for it.
     */
    private void startSearch(){
        searchBox.setFocusableInTouchMode(true);
        searchBox.setFocusable(true);
        searchBox.requestFocus();
        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(searchBox, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears items left by other screens before inflating this one.
        menu.clear();
        inflater.inflate(R.menu.menu_map_contracts, menu);

        // Tutorials run in a chain: the toolbar tutorial first, which then starts the
        // floating-menu tutorial; if both were already shown, the drawer tutorial is checked
        // directly.
        if(!checkMapToolbarTutorial() && !checkMapFloatingMenuTutorial())
            mActivity.checkDrawerMenuTutorial();

    }

    private boolean checkMapToolbarTutorial(){
        // The preference is set before the tutorial is shown, so it appears only once even if it
        // is interrupted; the 300 ms delay gives the toolbar menu item views time to exist before
        // targeting them.
        if(!Functions.getBooleanFromPrefs(GlobalData.prefs, "PREFS_TUTORIAL_CONTRACTS_MAP_TOOLBAR")){
            Functions.putBooleanInPrefs(mContext, "PREFS_TUTORIAL_CONTRACTS_MAP_TOOLBAR", true);

            new Handler(Looper.getMainLooper()).postDelayed(() -> getToolbarMenuTutorial().start(), 300L);
            return true;
        }


        return false;
    }

    private boolean checkMapFloatingMenuTutorial(){
        if(!Functions.getBooleanFromPrefs(GlobalData.prefs, "PREFS_TUTORIAL_CONTRACTS_MAP")){
            Functions.putBooleanInPrefs(mContext, "PREFS_TUTORIAL_CONTRACTS_MAP", true);
            // The menu is opened first so the FAB targets are on screen when the sequence starts
            // 300 ms later.
            if (!floatingActionMenu.isOpened())
                floatingActionMenu.open(true);
            new Handler(Looper.getMainLooper()).postDelayed(() -> getFloatingMenuTutorial().start(), 300L);

            return true;
        }
        return false;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {

            switch (item.getItemId()) {

                case R.id.action_search:
                    startSearch();
                    return true;
                // Refresh restores automatic centering, hides fit-bounds, reloads every
                // intervention (null code) and closes the search box.
                case R.id.action_refresh:
                    mustCenterMap = true;
                    fabFitBounds.setVisibility(View.GONE);
                    new WSGetContractsInterventions().getContractsInterventions(mContext, null);
                    closeSearchbox();
                    return true;

                default:
                    return false;
        }
    }

    /**
     * Two toolbar targets, search and refresh. Only the first is not cancelable. Finishing or
     * cancelling the sequence continues with the floating-menu tutorial.
     */
    private TapTargetSequence getToolbarMenuTutorial(){
        List<TapTarget> targets = new ArrayList<>();
        targets.add(TapTarget.forToolbarMenuItem(mActivity.getToolbar(), R.id.action_search, getString(R.string.research), getString(R.string.intervention_search_hint))
            .dimColor(R.color.black_overlay)
            .outerCircleColor(R.color.f2t_dark_red)
            .targetCircleColor(R.color.f2t_red)
            .cancelable(false)
            .transparentTarget(true)
            .descriptionTextColor(android.R.color.white)
            .textColor(android.R.color.white)
            .id(0));
        targets.add(TapTarget.forToolbarMenuItem(mActivity.getToolbar(), R.id.action_refresh, getString(R.string.refresh), getString(R.string.intervention_refresh_hint))
            .dimColor(R.color.black_overlay)
            .outerCircleColor(R.color.f2t_dark_red)
            .targetCircleColor(R.color.f2t_red)
            .cancelable(true)
            .transparentTarget(true)
            .descriptionTextColor(android.R.color.white)
            .textColor(android.R.color.white)
            .id(1));

        return  new TapTargetSequence(mActivity).targets(targets).listener(new TapTargetSequence.Listener() {
            @Override
            public void onSequenceFinish() {
                checkMapFloatingMenuTutorial();
            }

            @Override
            public void onSequenceStep(TapTarget lastTarget, boolean targetClicked) {
            }

            @Override
            public void onSequenceCanceled(TapTarget lastTarget) {
                checkMapFloatingMenuTutorial();
            }
        });

    }
    /**
     * Finds the search views and wires them. The "search here" button, the focus reveal, the
     * suggestion list and the 300 ms debounce that feeds makeApiCall are all set up here.
     */
    private void setupAddressAutoSuggest() {
        searchBox =  main_view.findViewById(R.id.searchbox);
        btnSearchBoxSearch =  main_view.findViewById(R.id.btn_searchbox_search);
        btnSearchBoxClear =  main_view.findViewById(R.id.btn_clear_searchbox);
        btnSearchBoxBack =  main_view.findViewById(R.id.btn_searchbox_back);
        btnSearchPoiHere = main_view.findViewById(R.id.btn_searchbox_search_poi_here);
        // "Search here" queries interventions around the current camera centre; the button hides
        // itself, and automatic centering is turned off so the result does not refit the map.
        btnSearchPoiHere.setOnClickListener(v -> {
            btnSearchPoiHere.setVisibility(View.GONE);
            mustCenterMap = false;
            fabFitBounds.setVisibility(View.VISIBLE);

            double[] screenPixels = Functions.getScreenPixels(mActivity);
            // Half the smaller screen dimension in pixels: a 1080x2340 screen gives 540, and the
            // third argument becomes 540/512, about 1.05.
            double size = Math.min(screenPixels[0], screenPixels[1]) / 2.0;

            double metersInPixels = Functions.getMetersInPixels(mMapView.getCamera().zoom, size, size / 512.0d);

            Position pos = mMapView.getCamera().center;

            // The computed value is sent as the radius; the reply arrives as
            // GET_CONTRACT_INTERVENTIONS_WITHIN_RADIUS_SUCCESS, which calls setupPoiFeatures.
            new WSGetContractsInterventionsWithinRadius().getInterventionsWithinRadius(mActivity, pos.getLatitude(), pos.getLongitude(), metersInPixels);
        });
        btnSearchBoxBack.setOnClickListener(v -> {
            // Clearing focus runs the focus listener's closing branch; the keyboard is hidden
            // separately.
            searchBox.clearFocus();
            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
        });
        // Clearing text while the box is unfocused also leaves search mode, so "search here" stops
        // appearing on pan.
        btnSearchBoxClear.setOnClickListener(v -> {
            searchBox.setText("");
            if(!searchBox.isFocused() && SEARCH_MODE_ON){
                SEARCH_MODE_ON = false;
                btnSearchPoiHere.setVisibility(View.GONE);
            }
        });
        btnSearchBoxSearch.setOnClickListener(v -> {
            startSearch();
        });

        // Opening shows clear and back, hides the search and "search here" buttons, and reveals
        // the overlay. Closing reverses this, keeps clear visible while text remains, and restores
        // "search here" if search mode is on.
        searchBox.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                SEARCH_VIEW_OPENED = true;
                main_view.findViewById(R.id.progress_horizontal).setVisibility(View.GONE);

                btnSearchBoxClear.setVisibility(View.VISIBLE);
                btnSearchBoxBack.setVisibility(View.VISIBLE);
                btnSearchBoxSearch.setVisibility(View.GONE);
                btnSearchPoiHere.setVisibility(View.GONE);

                // get the center for the clipping circle
                View v1 = main_view.findViewById(R.id.revealview);
                // The reveal grows from the centre of the search button's size, up to the
                // overlay's larger side, for example 0 to 1080 px for a 1080x400 overlay.
                Animator anim = ViewAnimationUtils.createCircularReveal(v1, btnSearchBoxSearch.getWidth()/2, btnSearchBoxSearch.getHeight()/2, 0, Math.max(v1.getWidth(), v1.getHeight()));
                anim.setInterpolator(new AccelerateDecelerateInterpolator());
                anim.setDuration(500);
                v1.setVisibility(View.VISIBLE);
                anim.start();
            } else {
                SEARCH_VIEW_OPENED = false;
                main_view.findViewById(R.id.progress_horizontal).setVisibility(View.GONE);

                btnSearchBoxBack.setVisibility(View.GONE);
                if(searchBox.getText().toString().trim().length() == 0)
                    btnSearchBoxClear.setVisibility(View.GONE);
                btnSearchBoxSearch.setVisibility(View.VISIBLE);
                View v1 = main_view.findViewById(R.id.revealview);
                v1.setVisibility(View.INVISIBLE);
                if(SEARCH_MODE_ON)
                    btnSearchPoiHere.setVisibility(View.VISIBLE);
            }


        });

        autoSuggestAdapter = new AutoSuggestAddressAdapter(mActivity,
                R.layout.customrow_autosuggest_address);

        searchBox.setAdapter(autoSuggestAdapter);

        searchBox.setDropDownVerticalOffset(10);
        // Tapping the box reopens the last suggestions only while it has focus.
        searchBox.setOnClickListener(v->{
            if(SEARCH_VIEW_OPENED)
                searchBox.showDropDown();
        });

        // Picking a suggestion closes search and the sheet, zooms to the place at level 15 and
        // enters search mode so "search here" becomes available.
        searchBox.setOnItemClickListener((parent, view, position, id) -> {
            closeSearchbox();
            hideBottomSheet();
            AzurePlace place = autoSuggestAdapter.getObject(position);

            centerOnLocation(place.location.getLongitude(), place.location.getLatitude(), 15);
            btnSearchPoiHere.setVisibility(View.VISIBLE);

            SEARCH_MODE_ON = true;
        });

        searchBox.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each text change cancels the pending message and schedules a new one, so typing
                // "Roma" quickly triggers a single request 300 ms after the last letter.
                handler.removeMessages(TRIGGER_AUTO_COMPLETE);
                handler.sendEmptyMessageDelayed(TRIGGER_AUTO_COMPLETE,
                        AUTO_COMPLETE_DELAY);

            }
        });

        handler = new Handler(Looper.getMainLooper(), msg -> {
            if (msg.what == TRIGGER_AUTO_COMPLETE) {
                // Requires at least three characters: "Rom" triggers a lookup, "Ro" does not.
                if (!TextUtils.isEmpty(searchBox.getText()) && searchBox.getText().length() > 2) {
                    makeApiCall(searchBox.getText().toString());
                }
            }
            // Returning false reports the message as not handled by this callback.
            return false;
        });

    }

    /**
     * Shows the progress bar, asks the search API for the text and replaces the suggestion list
     * with the parsed results; the bar is hidden on success or on error.
     */
    private void makeApiCall(String text) {
        main_view.findViewById(R.id.progress_horizontal).setVisibility(View.VISIBLE);
        AzureSearchAPI.make(mActivity, text, response -> {
            List<AzurePlace> azurePlaces = new ArrayList<>();
            try {
                JSONObject object = new JSONObject(response);
                JSONArray array = object.getJSONArray("results");
                for (int i = 0; i < array.length(); i++) {
                    try {
                        JSONObject r = array.getJSONObject(i);
                        // Entries that fail to parse are skipped one by one. If the whole response
                        // fails to parse, an empty list still replaces the old suggestions.
                        azurePlaces.add(new AzurePlace(r));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            autoSuggestAdapter.setData(azurePlaces);
            autoSuggestAdapter.notifyDataSetChanged();

            main_view.findViewById(R.id.progress_horizontal).setVisibility(View.GONE);
        }, error -> main_view.findViewById(R.id.progress_horizontal).setVisibility(View.GONE));
    }
    private void closeSearchbox(){
        // Reuses the back button's handler, which clears focus and hides the keyboard.
        btnSearchBoxBack.performClick();
    }

    /**
     * Assumes a selected pin with at least one intervention; callers check getSelectedIntervention
     * first.
     */
    private int getLastInterventionStatus(){
        return getSelectedIntervention().status;
    }
    private void callRequestCheckIn(){
        int oldStatus = getLastInterventionStatus();
        int newStatus = oldStatus;
        // a blocked intervention goes back to in progress on check-in
        if(oldStatus == 3)
            newStatus = 2;
        // Sends the current global location with the new status; the reply arrives as
        // UPDATE_CONTRACT_INTERVENTION_*.
        new WSUpdateIntervention().setCheckin(mContext, getSelectedIntervention().id, newStatus, GlobalData.mCurrentLocation);
    }

    private void callRequestCheckout(){
        // Sends the current global location; unlike check-in, the status is not changed here.
        new WSUpdateIntervention().setCheckout(mContext, getSelectedIntervention().id, GlobalData.mCurrentLocation);
    }

    /**
     * Runs once the map is ready. It registers the pin icons, creates the user-position source
     * with an accuracy polygon layer and a marker layer, then the pin source and layer, and
     * attaches camera and click events. The pin layer is added last, so it sits above the user
     * layers.
     */
    private void initMap() {
        mMapView.setStyle(StyleOptions.style("road"));
        mMapView.images.add("my_location", R.drawable.my_location);
        // Icon names follow "circle_" plus a colour key, matching what generateFeature writes into
        // each feature's "icon" property; the fill colour comes first and the border colour
        // second.
        mMapView.images.add("circle_blue", getCircleBitmap(ContextCompat.getColor(mActivity, R.color.contract_blue), Color.WHITE));
        mMapView.images.add("circle_red", getCircleBitmap(ContextCompat.getColor(mActivity, R.color.contract_red), Color.WHITE));
        mMapView.images.add("circle_orange", getCircleBitmap(ContextCompat.getColor(mActivity, R.color.contract_orange), Color.WHITE));
        mMapView.images.add("circle_gray", getCircleBitmap(ContextCompat.getColor(mActivity, R.color.contract_gray), Color.WHITE));
        mMapView.images.add("circle_green", getCircleBitmap(ContextCompat.getColor(mActivity, R.color.contract_green), Color.WHITE));

        // Two-tone icons with a red border, used for pins whose contractType is 1.
        mMapView.images.add("circle_red_blue", getCircleBitmap(ContextCompat.getColor(mActivity, R.color.contract_blue), ContextCompat.getColor(mActivity, R.color.contract_red)));
        mMapView.images.add("circle_red_orange", getCircleBitmap(ContextCompat.getColor(mActivity, R.color.contract_orange), ContextCompat.getColor(mActivity, R.color.contract_red)));

        mUserPositionDataFeatures = new ArrayList<>();
        mUserPositionDataSource = new DataSource();
        mMapView.sources.add(mUserPositionDataSource);
        // Each layer on the shared user source is filtered by geometry type, so the polygon layer
        // draws only the accuracy circle and the symbol layer only the point marker.
        PolygonLayer polygonLayerUser = new PolygonLayer(mUserPositionDataSource,
                PolygonLayerOptions.fillColor("#1A73E9"),
                PolygonLayerOptions.fillOpacity(0.2f),
                LineLayerOptions.filter(Expression.eq(Expression.geometryType(), "Polygon")));
        mMapView.layers.add(polygonLayerUser);

        SymbolLayer symbolLayerUser = new SymbolLayer(mUserPositionDataSource,
                SymbolLayerOptions.iconImage("my_location"),
                SymbolLayerOptions.iconSize(1f),
                SymbolLayerOptions.textField(Expression.get("title")),
                SymbolLayerOptions.textSize(12f),
                SymbolLayerOptions.textOffset(new Float[] {0f, 1.8f}),
                SymbolLayerOptions.iconAllowOverlap(true),
                SymbolLayerOptions.textAllowOverlap(true),
                SymbolLayerOptions.iconAnchor("center"),
                LineLayerOptions.filter(Expression.eq(Expression.geometryType(), "Point")));
        mMapView.layers.add(symbolLayerUser);

        mPinDataFeatures = new ArrayList<>();
        mPinDataSource = new DataSource();
        mMapView.sources.add(mPinDataSource);
        // Pin icons come from each feature's "icon" property. Labels are optional, so they can be
        // dropped on collision while icons, allowed to overlap, always show.
        SymbolLayer symbolLayer = new SymbolLayer(mPinDataSource,
                SymbolLayerOptions.textField(Expression.get("title")),
                SymbolLayerOptions.iconImage(Expression.get("icon")),
                SymbolLayerOptions.textOffset(new Float[] {0f, 1f}),
                SymbolLayerOptions.textSize(13f),
                SymbolLayerOptions.iconAllowOverlap(true),
                SymbolLayerOptions.textOptional(true),
                SymbolLayerOptions.iconAnchor("bottom"),
                LineLayerOptions.filter(Expression.eq(Expression.geometryType(), "Point")));
        mMapView.layers.add(symbolLayer);

        // Counts idle events while a target is set and resets the counter and target when the
        // target is reached.
        mMapView.events.add((OnCameraIdle) () -> {
            if(shouldHideLoadingAfterXTimes != 0){
                timesMapCompleted++;
                if(timesMapCompleted == shouldHideLoadingAfterXTimes){
                    timesMapCompleted = 0;
                    shouldHideLoadingAfterXTimes = 0;
                }
            }
        });

        // Opens the bottom sheet for the first clicked feature that is neither the accuracy
        // polygon nor the user marker, and stamps the time so the map click that follows does not
        // close it again.
        mMapView.events.add((OnFeatureClick) features -> {
            try{
                for(Feature f : features) {
                    boolean isPolygon = (f.geometry() != null && f.geometry().type() != null && f.geometry().type().equals("Polygon"));
                    boolean isUser = f.hasProperty("USER_LOCATION") && f.getProperty("USER_LOCATION").getAsBoolean();
                    if (isPolygon || isUser)
                        continue;

                    mActivity.runOnUiThread(() -> {
                        showBottomSheet(f);
                    });
                    pinClickedTimestamp = System.currentTimeMillis();
                    return false;
                }
            }catch (Exception e){

            }

            return false;
        });

        // For move-start reason 1 auto-centering is turned off, fit-bounds is offered and, in
        // search mode, "search here" reappears; other reasons leave everything as it is.
        mMapView.events.add((OnCameraMoveStarted) reason -> {
            if(reason == 1){
                if(mustCenterMap){
                    mustCenterMap = false;
                }
                fabFitBounds.setVisibility(View.VISIBLE);

                if(SEARCH_MODE_ON)
                    btnSearchPoiHere.setVisibility(View.VISIBLE);
            }
        });

        mMapView.events.add((OnCameraMove) () -> {
            // At a bearing of 1 degree or more the compass rotates opposite to the map, for
            // example -45 for a bearing of 45, and becomes visible; smaller bearings change
            // nothing.
            Double bearing = mMapView.getCamera().bearing;
            if(bearing >= 1.0){
                ViewCompat.animate(fabCompass)
                        .rotation(-bearing.floatValue())
                        .withLayer()
                        .setDuration(0L)
                        .setInterpolator(new OvershootInterpolator(10f)).start();
                fabCompass.setVisibility(View.VISIBLE);
            }
        });

        // Closes search and the FAB menu on any map tap. The sheet stays open if a pin was tapped
        // less than 1000 ms earlier (for example 200 ms), and the return value reports that case
        // as consumed.
        mMapView.events.add((OnClick) (x, y) -> {
            boolean pinClicked = pinClickedTimestamp > 0 && (System.currentTimeMillis() - pinClickedTimestamp) < 1000;
            if(searchBox.isFocused())
                closeSearchbox();
            if(floatingActionMenu.isOpened())
                floatingActionMenu.close(true);
            if(!pinClicked)
                hideBottomSheet();
            return pinClicked;
        });

        // The first fit happens here if pins or a position were stored before the map was ready.
        if(mustCenterMap)
            centerMap();
    }

    /**
     * Uses the country bounds when known, with min/max ordering each axis so the box is valid
     * whichever field holds the larger value (longmin 18 and longmax 6 become west 6, east 18);
     * otherwise DEFAULT_LOC at zoom 5. Camera errors are ignored.
     */
    private void centerEmptyMap(){
        if (GlobalData.mCountryBounds == null)
            mMapView.setCamera(CameraOptions.center(DEFAULT_LOC), CameraOptions.zoom(5d));
        else {
            try {
                BoundingBox boundsCoordinates = BoundingBox.fromLngLats(Math.min(GlobalData.mCountryBounds.longmin, GlobalData.mCountryBounds.longmax), Math.min(GlobalData.mCountryBounds.latmax, GlobalData.mCountryBounds.latmin), Math.max(GlobalData.mCountryBounds.longmin, GlobalData.mCountryBounds.longmax), Math.max(GlobalData.mCountryBounds.latmax, GlobalData.mCountryBounds.latmin));
                // Set the map camera to center on a set of coordinates
                mMapView.setCamera(CameraBoundsOptions.bounds(boundsCoordinates), CameraBoundsOptions.padding(MAP_PADDING));
            } catch (Exception ex){}
        }
    }

    /**
     * Showing also schedules a hide after 15 s, so the message disappears even if no later call
     * hides it; each show schedules its own hide.
     */
    private void showLoadingMessage(boolean mustShow){
        if(mustShow){
            loadingPoints.setVisibility(View.VISIBLE);

            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                mActivity.runOnUiThread(() -> showLoadingMessage(false));
            }, 15000L);
        }else {
            loadingPoints.setVisibility(View.GONE);
        }
    }

    /**
     * Returns false and offers the location settings when the GPS provider is off; check-in and
     * check-out stop there.
     */
    private boolean checkPositionEnabled(){
        final LocationManager manager = (LocationManager) mActivity.getSystemService( Context.LOCATION_SERVICE );
        if ( !manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
            buildAlertMessageNoGps(manager);
            return false;
        }
        return true;
    }

    private void buildAlertMessageNoGps(LocationManager lm) {
        new MaterialDialog.Builder(mActivity)
                .title(R.string.gps_disabled)
                .content(R.string.gps_disabled_message)
                .positiveText(R.string.yes)
                .negativeText(R.string.no)
                .onPositive((dialog1, which) -> {
                    // Checks the provider again when the dialog is confirmed and opens the
                    // location settings screen with request code 5 only if it is still off.
                    if ( !lm.isProviderEnabled( LocationManager.GPS_PROVIDER ) )
                        mActivity.startActivityForResult( new Intent( android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS ), 5 );
                })
                .show();
    }
    /**
     * Needs the storage permission (request 103). It then opens the picker with camera support and
     * up to 10 images; the result comes back with request code 256.
     */
    public void pickPhoto() {
        if (Functions.isPermissionGranted(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE, 103)) {
            Intent intent = new Intent(mActivity, ImagePickActivity.class);
            intent.putExtra("IsNeedCamera", true);
            intent.putExtra("MaxNumber", 10);
            mActivity.startActivityForResult(intent, 256);
        }
    }

    /**
     * The latest intervention is the last element of the list; null when nothing is selected or
     * the list is null or empty.
     */
    private ContractIntervention getSelectedIntervention(){
        if (selectedPoi == null || selectedPoi.interventions == null || selectedPoi.interventions.size() == 0)
            return null;

        return selectedPoi.interventions.get(selectedPoi.interventions.size() - 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Each picked image becomes one attachment with its file name, base64 content, the current
        // person and the selected intervention id. The entity type is INTERVENTION_ALERT for
        // external users and INTERVENTION otherwise.
        if (requestCode == 256 && resultCode == Activity.RESULT_OK) {
            List<Attachment> attachments = new ArrayList<>();
            ArrayList<ImageFile> fileList = data.getParcelableArrayListExtra("ResultPickImage");
            for (ImageFile f : fileList) {
                String filePath = f.getPath();
                // Keeps the text after the last slash: "/sdcard/DCIM/a.jpg" gives "a.jpg".
                String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);

                String entityType = "INTERVENTION";
                if (IS_EXTERNAL_USER)
                    entityType = "INTERVENTION_ALERT";
                Attachment attach = new Attachment(entityType, fileName, GlobalData.personCode, new Date(), String.valueOf(getSelectedIntervention().id), Functions.getBase64FromPath(filePath), null);
                attachments.add(attach);
            }
            // The global progress indicator stays up until mReceiver gets
            // INSERT_ATTACHMENT_SUCCESS or INSERT_ATTACHMENT_FAILED.
            FragmentChangeActivity.showProgress(true);
            new WSInsertAttachment().sendAttach(mActivity, attachments, 4);
        }
    }
    /**
     * Shows the location-waiting overlay; txt is a string resource id, and -1 leaves the text
     * empty.
     */
    private void showLoading(int txt) {

        if(txt == -1)
            ((TextView)main_view.findViewById(R.id.txt_loading)).setText("");
        else
            ((TextView)main_view.findViewById(R.id.txt_loading)).setText(txt);

        main_view.findViewById(R.id.rl_loading_location).setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        main_view.findViewById(R.id.rl_loading_location).setVisibility(View.GONE);
    }
    /**
     * Shows a valid notification at once; one that mustShowNotification rejects is discarded.
     */
    public void setCurrentNotification(final Notification notif){
        this.currentNotification = notif;
        if(mustShowNotification())
            showNotification();
        else
            this.currentNotification = null;
    }

    /**
     * Targets the add-alert FAB (external users only) and the alerts-list FAB. Ids follow list
     * size, so external users get 0 and 1 and others get 0. On finish or cancel the menu closes
     * and the drawer tutorial is checked.
     */
    private TapTargetSequence getFloatingMenuTutorial(){
        List<TapTarget> targets = new ArrayList<>();
        if(IS_EXTERNAL_USER)
            targets.add(TapTarget.forView(fabAddAlert, getString(R.string.add_alert), getString(R.string.add_alert_hint))
                    .dimColor(R.color.black_overlay)
                    .outerCircleColor(R.color.f2t_dark_red)
                    .targetCircleColor(R.color.f2t_red)
                    .cancelable(false)
                    .transparentTarget(true)
                    .descriptionTextColor(android.R.color.white)
                    .textColor(android.R.color.white)
                    .id(targets.size()));
        targets.add(TapTarget.forView(fabListAlerts, getString(R.string.intervention_alerts), getString(R.string.intervention_alerts_hint))
                .dimColor(R.color.black_overlay)
                .outerCircleColor(R.color.f2t_dark_red)
                .targetCircleColor(R.color.f2t_red)
                .cancelable(false)
                .transparentTarget(true)
                .descriptionTextColor(android.R.color.white)
                .textColor(android.R.color.white)
                .id(targets.size()));

        return  new TapTargetSequence(mActivity).targets(targets).listener(new TapTargetSequence.Listener() {
            @Override
            public void onSequenceFinish() {
                floatingActionMenu.close(true);

                mActivity.checkDrawerMenuTutorial();
            }

            @Override
            public void onSequenceStep(TapTarget lastTarget, boolean targetClicked) {
            }

            @Override
            public void onSequenceCanceled(TapTarget lastTarget) {
                floatingActionMenu.close(true);

                mActivity.checkDrawerMenuTutorial();
            }
        });

    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // The map control writes its own state into the same bundle after the fragment state; its
        // exceptions are swallowed.
        outState.putInt("layoutId", R.layout.fragment_fleet_map);
        super.onSaveInstanceState(outState);
        try {
            if(mMapControl != null)
                mMapControl.onSaveInstanceState(outState);
        } catch (Exception _ex){}
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            if(mMapControl != null)
                mMapControl.onStop();
        } catch (Exception _ex){}
    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if(mMapControl != null)
            mMapControl.onLowMemory();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    /**
     * Redraws the user marker for the latest location and refits the map if automatic centering is
     * still on; nothing happens without a location.
     */
    private void updateLocationUI() {
        if(GlobalData.mCurrentLocation != null) {
            drawUserLocationPushpin();
            if(mustCenterMap)
                centerMap();
        }
    }

    /**
     * Back handling for the host: it first closes the search box, then the bottom sheet, and
     * returns true when one of them consumed the press.
     */
    public boolean goBack(){
        if(searchBox.isFocused()) {
            closeSearchbox();
            return true;
        }

        if(mBottomSheet.getVisibility() == View.VISIBLE) {
            hideBottomSheet();
            return true;
        }
        return false;
    }

    /**
     * Redraws all pins from GlobalData.mPoiInterventions and optionally centres on one code. With
     * no usable data it clears the pins. On the first pass it also shows the loading message and
     * checks for an ongoing weather alert. Until the map is ready it retries every 500 ms with the
     * same argument.
     */
    public void setupPoiFeatures(final String centerOnFeatureWithPoiCode) {
        if (isMapReady) {

            List<Poi> poiList = null;
            // Only points of interest with a non-empty code become pins. If every entry lacks a
            // code the list is empty, and drawPoiFeatures then clears the map.
            if (GlobalData.mPoiInterventions != null && GlobalData.mPoiInterventions.size() > 0)
                poiList = Stream.of(GlobalData.mPoiInterventions).filter(p -> p.code != null && p.code.length() > 0).toList();

            if (poiList != null) {
                //Mostra caricamento
                if (firstTime) {
                    shouldHideLoadingAfterXTimes = 1;
                    timesMapCompleted = 0;

                    showLoadingMessage(true);
                }

                // Evaluated before drawPoiFeatures, because that call consumes currentNotification
                // and would make the check false afterwards.
                boolean shouldShowNotification = mustShowNotification();
                drawPoiFeatures(poiList, centerOnFeatureWithPoiCode);
                if (shouldShowNotification)
                    FragmentChangeActivity.showProgress(false);
                showLoadingMessage(false);
            } else {
                if (firstTime)
                    Toast.makeText(mContext, R.string.no_position_found, Toast.LENGTH_SHORT).show();

                // With no data the old pins are removed from both the source and the list.
                mPinDataFeatures.clear();
                mPinDataSource.clear();
                showLoadingMessage(false);
            }

            if(firstTime){
                if(GlobalData.mPoiInterventions != null && GlobalData.mPoiInterventions.size() > 0) {
                    // Looks only at points whose first intervention has type 2. The snackbar
                    // appears for the first one whose check-in to check-out window contains the
                    // current time, and the loop stops there.
                    for (Poi p : Stream.of(GlobalData.mPoiInterventions).filter(g -> g.interventions != null && g.interventions.size() > 0 && (g.interventions.get(0).type == 2)).toList()){
                        ContractIntervention firstInterv = p.interventions.get(0);
                        if(firstInterv.localCheckout != null && firstInterv.localCheckin != null && (new Date()).after(firstInterv.localCheckin) && (new Date()).before(firstInterv.localCheckout)) {
                            Snackbar.make(main_view, R.string.ongoing_weather_alert, Snackbar.LENGTH_LONG)
                                    .setTextColor(ContextCompat.getColor(mContext, android.R.color.white))
                                    .setBackgroundTint(ContextCompat.getColor(mContext, android.R.color.holo_red_dark))
                                    .show();
                            break;
                        }
                    }
                }
                // Cleared only after a pass on a ready map, so deferred retries still count as the
                // first pass.
                firstTime = false;
            }
        }else
            new Handler(Looper.getMainLooper()).postDelayed(()->{setupPoiFeatures(centerOnFeatureWithPoiCode);}, 500);
    }

    /**
     * A notification is acted on only when its version is 2 and its elementId is not blank, for
     * example " 12 " qualifies but "  " does not.
     */
    private boolean mustShowNotification(){
        return (currentNotification != null && currentNotification.version == 2 && currentNotification.elementId != null && currentNotification.elementId.trim().length() > 0);
    }

    private void showNotification(){
        try{
            // Requests data for the notified element and shows the notification text; failures are
            // ignored, and the notification is cleared so it is shown once.
            new WSGetContractsInterventions().getContractsInterventions(mContext, currentNotification.elementId);
            Functions.showSimpleDialog(mActivity, currentNotification.title, currentNotification.message);
        }catch (Exception ex){}

        currentNotification = null;
    }

    /**
     * Reloads interventions for the tapped alert's point; the reply drives setupPoiFeatures with
     * that code.
     */
    public void alertRowClicked(String codePoi){
        try{
            new WSGetContractsInterventions().getContractsInterventions(mContext, codePoi);
        }catch (Exception ex){}
    }

    /**
     * Until the map is ready it retries every 500 ms. Once ready, the lookup's get() throws
     * NoSuchElementException when no point has this code.
     */
    private void updatePoiFeatureByPoiCode(String poiCode, boolean center, boolean openInfowindow, boolean shouldAddPin) {
        if (isMapReady)
            updatePoiFeature(Stream.of(GlobalData.mPoiInterventions).filter(p -> p.code != null && p.code.equals(poiCode)).findFirst().get(), center, openInfowindow, shouldAddPin);
        else
            new Handler(Looper.getMainLooper()).postDelayed(()->updatePoiFeatureByPoiCode(poiCode, center, openInfowindow, shouldAddPin), 500);
    }

    private void updatePoiFeatureByIntervID(int intervID, boolean center, boolean openInfowindow, boolean shouldAddPin) {
        // Finds the first point owning an intervention with this id; as above, get() throws if
        // none matches.
        if (isMapReady)
            updatePoiFeature(Stream.of(GlobalData.mPoiInterventions).filter(p -> Stream.of(p.interventions).anyMatch(e -> e.id == intervID)).findFirst().get(), center, openInfowindow, shouldAddPin);
        else
            new Handler(Looper.getMainLooper()).postDelayed(()-> updatePoiFeatureByIntervID(intervID, center, openInfowindow, shouldAddPin), 500);
    }

    /**
     * For a pin already on the map, redraws everything from the global data and then centres,
     * opens the sheet or refreshes selectedPoi. For a missing pin it adds one feature only when
     * shouldAddPin is true; otherwise nothing happens.
     */
    private void updatePoiFeature(Poi mPoi, boolean center, boolean openInfowindow, boolean shouldAddPin) {
        if (mPoi != null) {
            Feature poiFeature = getFeatureByPoiCode(mPoi.code);
            if (poiFeature != null) {
                setupPoiFeatures(null);
                if (center)
                    centerOnFeatureWith(mPoi.code, openInfowindow);
                else if (openInfowindow)
                    showBottomSheetWith(mPoi.code);
                else if (selectedPoi.code.equals(mPoi.code))
                    selectedPoi = mPoi;
            } else if (shouldAddPin) {
                Feature feature = generateFeature(mPoi);
                if (feature != null) {
                    mPinDataSource.add(feature);
                    mPinDataFeatures.add(feature);
                    if (center)
                        centerOnFeature(feature, true);
                    else if (openInfowindow)
                        showBottomSheet(feature);
                    else if (selectedPoi.code.equals(mPoi.code))
                        selectedPoi = mPoi;
                }
            }
        }
    }

    /**
     * Colour key by contractStatus: 1 or 2 gives blue, 3 orange, 4 green, anything else gray.
     * contractType 1 turns blue into red_blue, orange into red_orange and gray into red, while
     * green is unchanged. For example status 3 with type 1 yields "circle_red_orange". Any
     * exception, such as a missing location, returns null and the pin is skipped.
     */
    private Feature generateFeature(Poi poi) {
        try {
            String color = "gray";
            if (poi.contractStatus == 1 || poi.contractStatus == 2) {
                if (poi.contractType == 1)
                    color = "red_blue";
                else
                    color = "blue";
            } else if (poi.contractStatus == 3) {
                if (poi.contractType == 1)
                    color = "red_orange";
                else
                    color = "orange";
            } else if (poi.contractStatus == 4)
                color = "green";
            else if (poi.contractType == 1)
                color = "red";

            Feature feature = Feature.fromGeometry(Point.fromLngLat(poi.location.getLongitude(), poi.location.getLatitude()));
            feature.addStringProperty("title", poi.name);
            feature.addStringProperty("codePoi", poi.code);
            feature.addStringProperty("icon", "circle_" + color);
            // Coordinates are also stored as properties because getFeaturePosition reads them from
            // there rather than from the geometry.
            feature.addNumberProperty("latitude", poi.location.getLatitude());
            feature.addNumberProperty("longitude", poi.location.getLongitude());

            return feature;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Replaces every pin with features built from poiList. A pending valid notification overrides
     * the centring target and shows its dialog. The map then centres on the target code with the
     * sheet open, or fits all pins on the first pass or while auto-centering is on.
     */
    private void drawPoiFeatures(List<Poi> poiList, String centerOnFeatureWithPoiCode) {
        List<Feature> features = new ArrayList<>();
        List<Position> positions = new ArrayList<>();
        if (!poiList.isEmpty()) {
            for (Poi p : poiList) {
                Feature feature = generateFeature(p);
                if (feature == null)
                    continue;

                Position point = new Position(p.location.getLongitude(), p.location.getLatitude());
                positions.add(point);
                features.add(feature);
            }
        }
        // Clearing both before adding keeps the source and the search list in step.
        mPinDataFeatures.clear();
        mPinDataSource.clear();

        mPinDataSource.add(features.toArray(new Feature[0]));
        mPinDataFeatures.addAll(features);

        if(currentNotification != null){
            if(mustShowNotification()){
                centerOnFeatureWithPoiCode = currentNotification.elementId;
                Functions.showSimpleDialog(mActivity, currentNotification.title, currentNotification.message);
            }
            // Cleared whether or not it was valid, so it never applies to a later redraw.
            currentNotification = null;
        }
        if (centerOnFeatureWithPoiCode != null)
            centerOnFeatureWith(centerOnFeatureWithPoiCode, true);
        else if (firstTime || mustCenterMap) {
            centerMap();
        }
    }

    /**
     * Returns the user marker point; the accuracy polygon is never put in the feature list.
     * Returns null when no position has been drawn.
     */
    private Feature getUserFeature(){
        try {
            if (!mUserPositionDataFeatures.isEmpty()) {
                for(Feature f : mUserPositionDataFeatures)
                    if(f.geometry() != null && f.geometry().type() != null && f.geometry().type().equals("Point"))
                        return f;
            }
        }catch (Exception ex){}
        return null;
    }

    /**
     * Builds the position from the stored properties, longitude first; returns null when either
     * property is missing or unreadable.
     */
    private Position getFeaturePosition(Feature f){
        Position p = null;
        try {
            if(f.hasProperty("latitude") && f.hasProperty("longitude"))
                p = new Position(f.getNumberProperty("longitude").doubleValue(), f.getNumberProperty("latitude").doubleValue());
        }catch (Exception ex){

        }
        return p;
    }

    /**
     * Replaces the user marker with the current location: a 360-point circle whose radius is the
     * reported accuracy in metres (20 when none is reported) plus a labelled point. It also shows
     * the my-location FAB, and retries every 500 ms until the map is ready.
     */
    private void drawUserLocationPushpin() {
        if (isMapReady) {
            if (fabMyLocation.getVisibility() != View.VISIBLE) {
                fabMyLocation.setVisibility(View.VISIBLE);
            }
            mUserPositionDataFeatures.clear();
            mUserPositionDataSource.clear();

            Polygon polygon = Polygon.fromLngLats(Collections.singletonList(Stream.of(
                    MapMath.getRegularPolygonPath(new Position(GlobalData.mCurrentLocation.getLongitude(), GlobalData.mCurrentLocation.getLatitude()), GlobalData.mCurrentLocation.hasAccuracy() ? GlobalData.mCurrentLocation.getAccuracy() : 20, 360))
                    .map(p -> Point.fromLngLat(p.getLongitude(), p.getLatitude())).toList()));

            // The polygon goes into the source only, so the feature list holds just the point,
            // which getUserFeature and centerMap rely on.
            mUserPositionDataSource.add(polygon);

            Feature feature = Feature.fromGeometry(Point.fromLngLat(GlobalData.mCurrentLocation.getLongitude(), GlobalData.mCurrentLocation.getLatitude()));
            feature.addBooleanProperty("USER_LOCATION", true);
            feature.addStringProperty("title", mActivity.getResources().getString(R.string.you_are_here));
            feature.addNumberProperty("latitude", GlobalData.mCurrentLocation.getLatitude());
            feature.addNumberProperty("longitude", GlobalData.mCurrentLocation.getLongitude());
            mUserPositionDataSource.add(feature);
            mUserPositionDataFeatures.add(feature);
        } else
            new Handler(Looper.getMainLooper()).postDelayed(this::drawUserLocationPushpin, 500);
    }

    /**
     * Clears the source and its mirror list together.
     */
    private void removeUserLocationPushpin() {
        mUserPositionDataSource.clear();
        mUserPositionDataFeatures.clear();
    }

    /**
     * Returns null when no pin carries this code or the list is not ready, rather than throwing.
     */
    private Feature getFeatureByPoiCode(String poiCode) {
        try {
            return Stream.of(mPinDataFeatures).filter(e -> poiCode.equals(e.getStringProperty("codePoi"))).findFirst().get();
        } catch (Exception ex) {
            //ignore: poiCode not found;
            return null;
        }
    }

    /**
     * Fits the camera to every pin plus, for field users only, their own position, with
     * MAP_PADDING around it. Without any feature it falls back to centerEmptyMap, and until the
     * map is ready it retries every 500 ms.
     */
    private void centerMap(){

        if(isMapReady) {
            List<Position> allFeaturesPoints = new ArrayList<>();

            List<Feature> allFeatures = new ArrayList<>(mPinDataFeatures);

            // Only the point is added, so the accuracy polygon never widens the fitted bounds.
            if (!IS_EXTERNAL_USER && !mUserPositionDataFeatures.isEmpty())
                allFeatures.add(getUserFeature());

            if (!allFeatures.isEmpty()) {
                for (Feature feature : allFeatures) {
                    boolean isPoint = feature.geometry() != null && feature.geometry().type() != null && feature.geometry().type().equals("Point");
                    if (isPoint) {
                        Position p = getFeaturePosition(feature);
                        if(p != null)
                            allFeaturesPoints.add(p);
                    }
                }

                mMapView.setCamera(CameraBoundsOptions.bounds(MapMath.fromPositions(allFeaturesPoints.toArray(new Position[0]))),
                        CameraBoundsOptions.padding(MAP_PADDING));

            } else {
                centerEmptyMap();
            }
        }else
            new Handler(Looper.getMainLooper()).postDelayed(this::centerMap, 500);
    }

    /**
     * Opens the sheet for the first pin with this code; nothing happens when none matches.
     */
    private void showBottomSheetWith(String poiCode) {
        for (Feature feature : mPinDataFeatures)
            if (feature.getStringProperty("codePoi").equals(poiCode)) {
                showBottomSheet(feature);
                break;
            }
    }

    /**
     * Centres on the first pin with this code; nothing happens when none matches.
     */
    private void centerOnFeatureWith(String poiCode, boolean openInfowindow) {
        for (Feature feature : mPinDataFeatures)
            if (feature.getStringProperty("codePoi").equals(poiCode)) {
                centerOnFeature(feature, openInfowindow);
                break;
            }
    }

    /**
     * Zooms to level 15 on the pin and turns automatic centering off so later reloads do not pull
     * the camera away; fit-bounds is offered to return.
     */
    private void centerOnFeature(Feature feature, boolean openInfowindow) {
        Position p = getFeaturePosition(feature);

        mustCenterMap = false;
        fabFitBounds.setVisibility(View.VISIBLE);
        centerOnLocation(p.getLongitude(), p.getLatitude(), 15);
        if (openInfowindow)
            showBottomSheet(feature);
    }

    private void centerOnLocation(final double longitude, final double latitude, final int zoom) {
        mMapView.setCamera(CameraOptions.center(Point.fromLngLat(longitude,
                latitude)), CameraOptions.zoom(zoom));
    }

    /**
     * Zooms closer than a pin focus, to level 18; returns false when no user marker exists.
     */
    private boolean centerOnUserPosition() {
        Feature userFeature = getUserFeature();
        if (userFeature != null) {
            Position p = getFeaturePosition(userFeature);
            centerOnLocation(p.getLongitude(), p.getLatitude(), 18);
            return true;
        }
        return false;
    }

    /**
     * Fills the sheet from the global data for the tapped pin's code, not from the feature itself,
     * so it shows the latest downloaded state. It colours the header by status, shows the time
     * range and chooses which buttons each user type sees. Errors, including a code missing from
     * the data, are logged and leave the sheet as it was.
     */
    private void showBottomSheet(final Feature pushpin) {
        try {
            Poi p = Stream.of(GlobalData.mPoiInterventions).filter(e -> e.code != null && e.code.equals(pushpin.getStringProperty("codePoi"))).findFirst().get();
            if (p != null) {
                // Selection is set before the sheet is filled, so every sheet button acts on this
                // point.
                selectedPoi = p;
                mTxtName.setText(p.name);
                mTxtAddress.setText(p.address);
                ContractIntervention cInterv = null;
                // Like getSelectedIntervention, the sheet shows the last intervention in the list.
                if (p.interventions != null && p.interventions.size() > 0)
                    cInterv = p.interventions.get(p.interventions.size() - 1);

                if (cInterv != null) {

                    if (cInterv.notes != null && cInterv.notes.length() > 0) {
                        mTxtIntervNotes.setText(cInterv.notes);
                        mTxtIntervNotes.setVisibility(View.VISIBLE);
                    } else
                        mTxtIntervNotes.setVisibility(View.GONE);

                    // Intervention type 1 shows the alert-notes block; other types hide it.
                    if (cInterv.type == 1) {
                        mTxtNotesAlert.setText(cInterv.notesAlert);
                        mLayoutAlert.setVisibility(View.VISIBLE);
                    } else {
                        mLayoutAlert.setVisibility(View.GONE);
                    }

                    // Header colour and label by status: 1 and 2 blue, 3 orange, 4 green. Without
                    // one of these statuses, type 1 is red and anything else gray.
                    if (cInterv.status == 1) {
                        mBottomSheet.findViewById(R.id.rl_infowindow_group).setBackgroundColor(ContextCompat.getColor(mActivity, R.color.contract_blue));
                        mTxtIntervStatus.setText(R.string.interv_status_planned);
                    } else if (cInterv.status == 2) {
                        mBottomSheet.findViewById(R.id.rl_infowindow_group).setBackgroundColor(ContextCompat.getColor(mActivity, R.color.contract_blue));
                        mTxtIntervStatus.setText(R.string.interv_status_inprogress);
                    } else if (cInterv.status == 3) {
                        mBottomSheet.findViewById(R.id.rl_infowindow_group).setBackgroundColor(ContextCompat.getColor(mActivity, R.color.contract_orange));
                        mTxtIntervStatus.setText(R.string.interv_status_blocked);
                    } else if (cInterv.status == 4) {
                        mBottomSheet.findViewById(R.id.rl_infowindow_group).setBackgroundColor(ContextCompat.getColor(mActivity, R.color.contract_green));
                        mTxtIntervStatus.setText(R.string.interv_status_done);
                    } else if (cInterv.type == 1) {
                        mBottomSheet.findViewById(R.id.rl_infowindow_group).setBackgroundColor(ContextCompat.getColor(mActivity, R.color.contract_red));
                        mTxtIntervStatus.setText(R.string.interv_status_none);
                    } else {
                        mBottomSheet.findViewById(R.id.rl_infowindow_group).setBackgroundColor(ContextCompat.getColor(mActivity, R.color.contract_gray));
                        mTxtIntervStatus.setText(R.string.interv_status_none);
                    }

                    String timeStr = "";
                    // The time range is hidden for status 3. Otherwise it reads "check-in -
                    // ongoing" until a checkout exists, then "check-in - checkout".
                    if (cInterv.status != 3 && cInterv.localCheckin != null) {
                        if (cInterv.localCheckout == null)
                            timeStr = Constants.GUI_TIMESTAMP_FORMAT.format(cInterv.localCheckin) + " - " + mActivity.getResources().getString(R.string.ongoing);
                        else
                            timeStr = Constants.GUI_TIMESTAMP_FORMAT.format(cInterv.localCheckin) + " - " + Constants.GUI_TIMESTAMP_FORMAT.format(cInterv.localCheckout);
                    }

                    if(timeStr.length() > 0) {
                        mTxtIntervTime.setText(timeStr);
                        mTxtIntervTime.setVisibility(View.VISIBLE);
                    }else
                        mTxtIntervTime.setVisibility(View.GONE);

                    if (IS_EXTERNAL_USER) {
                        // An open alert (type 1, status not 4) cannot be added to again; only its
                        // creator sees remove, notes and image. Otherwise only add-alert is
                        // offered.
                        if (cInterv.type == 1 && cInterv.status != 4) {
                            mBtnExternalAddAlert.setVisibility(View.GONE);
                            if (!cInterv.createdBy.equals(GlobalData.personCode)) {
                                mBtnExternalRemoveAlert.setVisibility(View.GONE);
                                mBtnExternalNotesAlert.setVisibility(View.GONE);
                                mBtnExternalAddImageAlert.setVisibility(View.GONE);
                            } else {
                                mBtnExternalRemoveAlert.setVisibility(View.VISIBLE);
                                mBtnExternalNotesAlert.setVisibility(View.VISIBLE);
                                mBtnExternalAddImageAlert.setVisibility(View.VISIBLE);
                            }
                        } else {
                            mBtnExternalAddAlert.setVisibility(View.VISIBLE);
                            mBtnExternalRemoveAlert.setVisibility(View.GONE);
                            mBtnExternalNotesAlert.setVisibility(View.GONE);
                            mBtnExternalAddImageAlert.setVisibility(View.GONE);
                        }
                    } else {
                        // Check-in shows until one exists, and checkout only between check-in and
                        // checkout.
                        if (cInterv.localCheckin == null) {
                            mBtnCheckin.setVisibility(View.VISIBLE);
                            mBtnCheckout.setVisibility(View.GONE);
                        } else {
                            mBtnCheckin.setVisibility(View.GONE);
                            if (cInterv.localCheckout == null) {
                                mBtnCheckout.setVisibility(View.VISIBLE);
                            } else {
                                mBtnCheckout.setVisibility(View.GONE);
                            }
                        }
                        if (cInterv.status == 4) {
                            mBtnBlocked.setVisibility(View.GONE);
                        } else {
                            mBtnBlocked.setVisibility(View.VISIBLE);
                        }
                        // Status 3 overrides the buttons chosen above: it offers undo instead of
                        // block and allows a new check-in with checkout hidden.
                        if (cInterv.status == 3) {
                            mBtnBlocked.setVisibility(View.GONE);
                            mBtnUndoBlocked.setVisibility(View.VISIBLE);

                            mBtnCheckin.setVisibility(View.VISIBLE);
                            mBtnCheckout.setVisibility(View.GONE);
                        } else
                            mBtnUndoBlocked.setVisibility(View.GONE);
                    }

                } else {
                    // A point without interventions shows a gray "none" header and no field-user
                    // actions; external users can still add an alert.
                    mTxtIntervNotes.setVisibility(View.GONE);
                    mLayoutAlert.setVisibility(View.GONE);
                    mBottomSheet.findViewById(R.id.rl_infowindow_group).setBackgroundColor(ContextCompat.getColor(mActivity, R.color.contract_gray));
                    mTxtIntervStatus.setText(R.string.interv_status_none);

                    if (IS_EXTERNAL_USER) {
                        mBtnExternalAddAlert.setVisibility(View.VISIBLE);
                        mBtnExternalRemoveAlert.setVisibility(View.GONE);
                        mBtnExternalNotesAlert.setVisibility(View.GONE);
                        mBtnExternalAddImageAlert.setVisibility(View.GONE);
                    } else {
                        mBtnBlocked.setVisibility(View.GONE);
                        mBtnUndoBlocked.setVisibility(View.GONE);
                        mBtnCheckin.setVisibility(View.GONE);
                        mBtnCheckout.setVisibility(View.GONE);
                        mBtnAddNotes.setVisibility(View.GONE);
                        mBtnAddImage.setVisibility(View.GONE);
                    }
                }

                // Slides the sheet up only when it was hidden, so tapping another pin refills it
                // in place.
                if(mBottomSheet.getVisibility() != View.VISIBLE) {
                    mBottomSheet.setVisibility(View.VISIBLE);

                    Animation slide = AnimationUtils.loadAnimation(mActivity, R.anim.slide_up);
                    mBottomSheet.startAnimation(slide);
                }
            }
        }catch (Exception e){
            Log.e("", "fleet2track error: " + e.toString());
        }
    }
    private void hideBottomSheet() {
        // Selection is cleared at once, so the buttons do nothing while the slide-down runs; the
        // view becomes GONE only when the animation ends.
        selectedPoi = null;
        if(mBottomSheet.getVisibility() == View.VISIBLE) {
            Animation slide = AnimationUtils.loadAnimation(mActivity, R.anim.slide_down);
            mBottomSheet.startAnimation(slide);

            slide.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mBottomSheet.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            if(mMapControl != null)
                mMapControl.onResume();

        } catch (Exception _ex){}
        ((GlobalData)mActivity.getApplicationContext()).startLocationUpdates(mActivity);
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            if(mMapControl != null)
                mMapControl.onPause();

        } catch (Exception _ex){}
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops broadcasts before the map is torn down, so no callback reaches a destroyed map.
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mReceiver);

        try {
            if(mMapControl != null)
                mMapControl.onDestroy();

        } catch (Exception _ex){}

        // After a logout, location updates stop and the ongoing notification with id 1 is
        // cancelled.
        if(Functions.logoutDialog){
            Functions.logoutDialog = false;
            ((GlobalData)mActivity.getApplicationContext()).stopLocationUpdates(mActivity);

            NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancel(1);
        }
    }
    /**
     * Routes web-service and location broadcasts: it redraws or updates pins, completes deferred
     * check-in or check-out and shows result dialogs.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("GET_CONTRACT_INTERVENTIONS_FAILED")) {
                // A failed load still redraws from whatever global data exists before reporting
                // the error.
                setupPoiFeatures(null);
                Functions.showSimpleDialog(mActivity, R.string.error, -1);

            } else if (intent.getAction().equals("GET_CONTRACT_INTERVENTIONS_SUCCESS")) {
                String poiCode = null;
                // The optional codePoi extra makes the redraw centre on that pin and open its
                // sheet.
                if (intent.hasExtra("codePoi"))
                    poiCode = intent.getStringExtra("codePoi");
                setupPoiFeatures(poiCode);
            }else  if (intent.getAction().equals("UPDATE_LOCATION_ACTION_BROADCAST")) {
                updateLocationUI();
                // At most one deferred request is sent per location broadcast, and check-in takes
                // precedence over checkout.
                if(waitingForPositionCheckin) {
                    waitingForPositionCheckin = false;
                    hideLoading();
                    if (getSelectedIntervention() != null)
                        callRequestCheckIn();
                }
                else if(waitingForPositionCheckout) {
                    waitingForPositionCheckout = false;
                    hideLoading();
                    if (getSelectedIntervention() != null)
                        callRequestCheckout();
                }
        } else if (Objects.requireNonNull(intent.getAction()).equals("INSERT_ATTACHMENT_SUCCESS")) {
                FragmentChangeActivity.showProgress(false);
                Functions.showSimpleDialog(mActivity, R.string.insert_attach_success, -1);
            } else if (Objects.requireNonNull(intent.getAction()).equals("INSERT_ATTACHMENT_FAILED")) {
                FragmentChangeActivity.showProgress(false);
                Functions.showSimpleDialog(mActivity, R.string.unexpected_error, R.string.insert_attach_failed);
            } else if (Objects.requireNonNull(intent.getAction()).equals("UPDATE_CONTRACT_INTERVENTION_SUCCESS")) {
                // Ignored while the alerts list is showing. Otherwise the affected pin is
                // refreshed with the sheet opened, and can be added if missing; an id of -1 is
                // used when the extra is absent.
                if (!mActivity.isInterventionAlertsFragmentVisible()) {
                    if(intent.hasExtra("id"))
                        updatePoiFeatureByIntervID(intent.getIntExtra("id", -1), false, true, true);
                    if(Functions.addWeatherAlertDialog != null)
                        Functions.addWeatherAlertDialog.dismiss();
                    Functions.showSimpleDialog(mActivity, IS_EXTERNAL_USER ? R.string.success_edit_alert : R.string.success_edit_intervention, -1);
                }
            } else if (Objects.requireNonNull(intent.getAction()).equals("UPDATE_CONTRACT_INTERVENTION_FAILED")) {
                if (!mActivity.isInterventionAlertsFragmentVisible())
                    Functions.showSimpleDialog(mActivity, R.string.unexpected_error, R.string.update_failed);
            } else if (Objects.requireNonNull(intent.getAction()).equals("ADD_INTERVENTION_ALERT_SUCCESS")) {
                // After an alert is added the pin may be created if missing; after a delete
                // (below) an existing pin is only refreshed.
                if(intent.hasExtra("codePoi"))
                    updatePoiFeatureByPoiCode(intent.getStringExtra("codePoi"), false, true, true);
                if(Functions.addWeatherAlertDialog != null)
                    Functions.addWeatherAlertDialog.dismiss();

                Functions.showSimpleDialog(mActivity, R.string.alert_added_successfully, -1);
            } else if (Objects.requireNonNull(intent.getAction()).equals("ADD_INTERVENTION_ALERT_FAILED")) {
                Functions.showSimpleDialog(mActivity, R.string.unexpected_error, R.string.insert_failed);
            } else if (Objects.requireNonNull(intent.getAction()).equals("DELETE_INTERVENTION_ALERT_SUCCESS")) {
                if(intent.hasExtra("codePoi"))
                    updatePoiFeatureByPoiCode(intent.getStringExtra("codePoi"), false, true, false);
                Functions.showSimpleDialog(mActivity, R.string.alert_deleted_successfully, -1);
            } else if (Objects.requireNonNull(intent.getAction()).equals("DELETE_INTERVENTION_ALERT_FAILED")) {
                Functions.showSimpleDialog(mActivity, R.string.unexpected_error, R.string.delete_failed);
            } else if (intent.getAction().equals("GET_CONTRACT_INTERVENTIONS_WITHIN_RADIUS_FAILED")) {
                setupPoiFeatures(null);
                Functions.showSimpleDialog(mActivity, R.string.error, -1);

            } else if (intent.getAction().equals("GET_CONTRACT_INTERVENTIONS_WITHIN_RADIUS_SUCCESS")) {
                setupPoiFeatures(null);
            }
        }
    };

    /**
     * Renders a 16 dp circle icon to a bitmap, for example 42 px at density 2.625. The view is
     * never laid out; draw runs its onDraw directly onto the bitmap canvas.
     */
    private Bitmap getCircleBitmap(int color, int border_color){
        float density = getResources().getDisplayMetrics().density;
        int diam = (int)(16*density);
        View circle = new CircleCanvas(mActivity, color, border_color, diam);
        Bitmap bitmap = Bitmap.createBitmap(diam, diam, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        circle.draw(canvas);

        return bitmap;
    }

    /**
     * A throwaway view used only as a painter for getCircleBitmap; d is the bitmap side length in
     * pixels.
     */
    public class CircleCanvas extends View {

        private int mColor;
        private int mBorderColor;
        private float d;

        public CircleCanvas(Context context, int color, int border_color, float x) {
            super(context);
            mColor = color;
            mBorderColor = border_color;
            d = x;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            canvas.save();


            if(mCirclePaint == null){
                mCirclePaint = new Paint();
                mCirclePaint.setStyle(Paint.Style.FILL);
                mCirclePaint.setAntiAlias(true);
            }
            mCirclePaint.setColor(mColor);

            if(mCircleStrokePaint == null){
                mCircleStrokePaint = new Paint();
                mCircleStrokePaint.setStyle(Paint.Style.FILL);

            }

            mCircleStrokePaint.setColor(mBorderColor);

            float density = getResources().getDisplayMetrics().density;
            // Draws the border colour as a full disc, then the fill colour inset by 1.428571 dp.
            // At density 3 with d 48, the inner radius is 24 - 4.29 = 19.71, leaving a ring about
            // 4 px wide.
            float stroke = density * 1.428571f;
            canvas.drawCircle(d/2, d/2, d/2, mCircleStrokePaint);
            canvas.drawCircle(d/2, d/2, (d / 2) - stroke, mCirclePaint);

            canvas.restore();
        }
    }
}
