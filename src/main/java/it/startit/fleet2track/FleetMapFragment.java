/*
 * Runs the main fleet map screen. It hosts an Azure Maps control, draws the vehicles in
 * GlobalData's realtime trace lists as pins, and opens a bottom sheet with the selected vehicle's
 * details and dashboard. Requests go out through the WS* helper classes. The fragment reacts to
 * the local broadcasts it registers for (realtime, history, dashboard, digital output, beacon and
 * location actions) by reading GlobalData and redrawing. A Timer asks for realtime positions every
 * ten seconds while no history is shown. History mode hides the pin layer, draws the trip as point
 * features with an optional polyline, and can replay it marker by marker. Public static flags
 * (follow, single pin, center on pin, must center) are shared by the click handlers and decide how
 * drawPushPinsRealtime moves the camera.
 */
package it.startit.fleet2track;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.core.view.ViewCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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
import com.azure.android.maps.control.layer.LineLayer;
import com.azure.android.maps.control.layer.PolygonLayer;
import com.azure.android.maps.control.layer.SymbolLayer;
import com.azure.android.maps.control.options.AnimationOptions;
import com.azure.android.maps.control.options.CameraBoundsOptions;
import com.azure.android.maps.control.options.CameraOptions;
import com.azure.android.maps.control.options.Expression;
import com.azure.android.maps.control.options.LayerOptions;
import com.azure.android.maps.control.options.LineLayerOptions;
import com.azure.android.maps.control.options.PolygonLayerOptions;
import com.azure.android.maps.control.options.StyleOptions;
import com.azure.android.maps.control.options.SymbolLayerOptions;
import com.azure.android.maps.control.options.TrafficOptions;
import com.azure.android.maps.control.source.DataSource;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.datepicker.CalendarConstraints;
import com.google.android.material.datepicker.CompositeDateValidator;
import com.google.android.material.datepicker.DateValidatorPointBackward;
import com.google.android.material.datepicker.DateValidatorPointForward;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.mapbox.geojson.BoundingBox;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.Polygon;
import com.pnikosis.materialishprogress.ProgressWheel;

import it.startit.fleet2track.beans.DashBoard;
import it.startit.fleet2track.beans.DashBoardValue;
import it.startit.fleet2track.beans.DriveTime;
import it.startit.fleet2track.beans.DriverInfo;
import it.startit.fleet2track.beans.FeatureDout;
import it.startit.fleet2track.beans.Identity;
import it.startit.fleet2track.beans.Notification;
import it.startit.fleet2track.beans.TachoData;
import it.startit.fleet2track.beans.Trace;
import it.startit.fleet2track.datasources.WSGetBeacons;
import it.startit.fleet2track.datasources.WSGetDashboard;
import it.startit.fleet2track.datasources.WSGetHistory;
import it.startit.fleet2track.datasources.WSGetLastPosition;
import it.startit.fleet2track.datasources.WSSetDigout;
import it.startit.fleet2track.util.Constants;
import it.startit.fleet2track.util.CustomAdapterHistory;
import it.startit.fleet2track.util.CustomAdapterSearchVehicle;
import it.startit.fleet2track.util.DashboardRecyclerViewAdapter;
import it.startit.fleet2track.util.FlagRecyclerViewAdapter;
import it.startit.fleet2track.util.Functions;
import it.startit.fleet2track.util.GlobalData;
import it.startit.fleet2track.util.MapStyleAdapter;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.DateTime;

public class FleetMapFragment extends Fragment {
    /**
     * Request code sent with the location permission request; onRequestPermissionsResult acts only
     * on results carrying this same code.
     */
    private static final int REQUEST_PERMISSIONS_REQUEST_CODE = 34;
    /**
     * Camera center that initMap uses at zoom 5 when GlobalData.mCountryBounds is null.
     */
    private static final Point DEFAULT_LOC = Point.fromLngLat(11.789048, 42.447179);

    /**
     * One-shot request set by setNotificationFlags: drawPushPinsRealtime uses it to pick the
     * feature for singlePushPinPlate and move the camera to it, then resets it to false.
     */
    public static boolean centerOnPushPin = false;
    /**
     * When true and singlePushPinPlate is non-null, drawPushPinsRealtime skips every trace whose
     * plate differs, so only the followed vehicle is drawn.
     */
    public static boolean showSinglePushPin = false;
    /**
     * True while a vehicle is followed. Each redraw keeps the camera on that vehicle; stopFollow,
     * setNotificationFlags and setCurrentNotification clear it.
     */
    public static boolean followPushpin = false;
    /**
     * True from showHistory until closeHistory. Realtime timer ticks skip refresh, the receiver
     * ignores realtime successes, and onCreateOptionsMenu leaves the toolbar menu empty.
     */
    public static boolean historyShownOnMap;
    /**
     * Set by the follow FAB before it expands the search view, so the next tap in the vehicle list
     * starts following instead of centering. A tap or a collapse of the search item clears it.
     */
    public static boolean searchForFollow;
    /**
     * Set true in onCreateView and cleared at the end of the first setupRealtimeData. While true
     * it enables the loading overlay, the no-position toast, the fit-all camera move and the
     * realtime timer's choice of foreground refresh.
     */
    public static boolean firstTime;
    /**
     * While true, location updates and pin redraws fit the camera to every feature. A user camera
     * gesture or a manual center clears it and shows the fit-bounds FAB; that FAB sets it back.
     */
    public static boolean mustCenterMap;
    /**
     * Realtime polling timer. startRealtimeTimer assigns a new Timer here, and stopRealtimeTimer
     * cancels it and sets it to null.
     */
    public static Timer mTimerRealtime;
    private static final String TAG = FragmentActivity.class.getSimpleName();
    /**
     * Indexed by the style spinner position, so the order must match the entries MapStyleAdapter
     * lists; initMap applies index 0.
     */
    private static final String[] MAP_STYLES = new String[]{
            "road",
            "night",
            "satellite_road_labels",
            "grayscale_light",
            "grayscale_dark"
    };
    /**
     * Static so the static showNoResultSearchVehicle can reach the view. onDestroyView nulls it
     * only when it still points at this fragment's own view.
     */
    private static LinearLayout noResultSearchVehicle;
    private View main_view;
    private MapControl mMapControl;
    private DallaTia mMapView;
    private LinearLayout mBottomSheet;
    private FragmentChangeActivity mActivity;

    private LinearLayout mBtnDout;
    private LinearLayout mBtnCarDocs;
    private LinearLayout mBtnSmartLock;
    private LinearLayout mBtnNavigate;
    private LinearLayout mBtnDashboard;
    private TextView txtBtnDashboard;
    private ImageView imgBtnDashboard;
    private LinearLayout mBtnFollow;
    private TextView txtBtnFollow;
    private ImageView imgBtnFollow;
    private LinearLayout mBtnStatus;
    private LinearLayout mBtnHistory;
    private ImageView imgColorGroup;
    private TextView mTxtGroup;
    private TextView mTxtPlate;
    private TextView mTxtSpeed;
    private TextView mTxtAddress;
    private TextView mTxtDailyKm;
    private TextView mTxtTime;
    private BottomSheetBehavior sheetBehavior;
    private RecyclerView gridDashboardCan;
    private RecyclerView gridDashboardSensors;
    private RecyclerView gridDashboardContinental;
    private RecyclerView gridDashboardFlags;
    private LinearLayout llDashboardCan;
    private LinearLayout llDashboardSensors;
    private LinearLayout llDashboardContinental;
    private LinearLayout llDashboardFlags;
    private TextView txtNoDashboardCan;
    private TextView txtNoDashboardSensors;
    private TextView txtNoDashboardFlags;
    private TextView txtNoDashboardContinental;
    private TextView txtTachoDriver1Name;
    private TextView txtTachoDriver1Activity;
    private LinearLayout llTachoContainer;
    private TextView txtNoTachoData;
    private LinearLayout llTachoDriver1;
    private TextView txtTacho_overspeed;
    private TextView txt_infowindow_tacho_driver1_last_update;
    private TextView txtTachoDriver1_Warning;
    private MaterialCardView tachoCard1;
    private MaterialCardView tachoCard2;
    private MaterialCardView tachoCard3;
    private LinearLayout lllNoDashData;
    private ProgressWheel progressDashboard;
    private ProgressWheel progressInfoWindowSmall;
    private LinearLayout dashboardContainer;
    /**
     * Kept next to mPinDataSource because lookups such as getMapIconByPlate, centerMap and
     * centerOnPushPin search this list, not the data source. drawPushPinsRealtime refills both
     * together.
     */
    private List<Feature> mPinDataFeatures;
    /**
     * History point features, refilled with mHistoryDataSource by loadPushPinsHistory. centerMap
     * reads it in history mode and showBottomSheetHistory opens its first element.
     */
    private List<Feature> mHistoryDataFeatures;
    /**
     * Holds only the user marker point; the accuracy polygon goes to the data source alone, so
     * getUserFeature finds the marker here.
     */
    private List<Feature> mUserPositionDataFeatures;
    private DataSource mPinDataSource;
    private DataSource mHistoryDataSource;
    private DataSource mUserPositionDataSource;
    /**
     * Source for the playback line layer and the single moving playback marker added by loadPlay.
     */
    private DataSource mPlayDataSource;
    private RelativeLayout mHistoryDetailsLayout;
    private LinearLayout mTopTotalDistance;
    private CheckBox chkOnlyStops;
    private LinearLayout mSearchVehicleLayout;
    private ListView mListViewSearchVehicle;
    private SymbolLayer mPinLayer;
    private SymbolLayer mHistoryLayer;
    private CustomAdapterSearchVehicle mSearchVehicleAdapter;
    private MenuItem searchItem;
    private SearchView searchView;
    private FloatingActionMenu floatingActionMenu;
    private FloatingActionButton fabRegisterLocation;
    private FloatingActionButton fabStopRegisterLocation;
    public FloatingActionButton fabCompass;
    private FloatingActionButton fabFilterByGroup;
    private FloatingActionButton fabFollow;
    public FloatingActionButton fabMyLocation;
    public FloatingActionButton fabFitBounds;
    private FloatingActionButton fabCloseFollow;
    private FloatingActionButton fabPlay;
    private SeekBar mPlaySlider;
    private FloatingActionButton fabStopPlay;
    private FloatingActionButton fabPausePlay;
    private View dragIcon;
    private LinearLayout llGroup;
    private Paint mArrowStrokePaint;
    private Paint mArrowPaint;
    private Path mArrowPath;
    private Paint mCirclePaint;
    private Paint mCircleStrokePaint;
    private Paint mBlueCircleStrokePaint;
    private LinearLayout loadingPoints;
    private SymbolLayer mPlayLayer;
    /**
     * Starts at 0, matching the style initMap applies, so the spinner's first selection callback
     * for position 0 returns without restyling.
     */
    private int mStyleSpinnerPosition;
    private Context mContext;
    private AlertDialog mSetDigoutDialog;
    private Date startDate;
    private Date endDate;
    private String plateSelected;
    private String singlePushPinPlate;
    private String realtimePlateSelected;
    /**
     * One-shot flag from startFollowVehicle. The first camera move in drawPushPinsRealtime fits
     * with full padding instead of capping at the current zoom, then the flag resets.
     */
    private boolean forceZoomLevel = false;
    /**
     * Number of camera-idle events to wait for before hiding the loading overlay; 0 turns the
     * counting off. setupRealtimeData and loadPushPinsHistory set it to 1.
     */
    private int shouldHideLoadingAfterXTimes = 0;
    /**
     * Counts camera-idle events toward shouldHideLoadingAfterXTimes and resets to 0 when the
     * target is reached.
     */
    private int timesMapCompleted = 0;
    /**
     * Time of the last handled feature click. The map OnClick handler treats a click within 1000
     * ms of it as part of the same tap and keeps the bottom sheet open.
     */
    private long pinClickedTimestamp = 0;

    /**
     * Set after onReady has run initMap. Drawing methods check it and, while false, retry
     * themselves after 500 ms.
     */
    private boolean isMapReady = false;
    private DocumentsDialogFragment documentsDialogFragment = new DocumentsDialogFragment();
    private Notification currentNotification;
    /**
     * Map camera padding in pixels, recomputed in onAttach from 100 dp.
     */
    private int MAP_PADDING = 100;
    static {
        // The static block runs once when the class loads, so the map SDK key and language are set
        // before any MapControl here is created. The language follows the device locale at that
        // moment.
        AzureMaps.setSubscriptionKey("YOUR_AZURE_MAPS_SUBSCRIPTION_KEY");
        AzureMaps.setLanguage(Locale.getDefault().getLanguage());
    }

    public FleetMapFragment() {
    }
    /**
     * Keeps a notification so that, once realtime data is drawn, setupRealtimeData can center on
     * its plate and show its dialog.
     */
    public FleetMapFragment(Notification notif) {
        currentNotification = notif;
    }
    /**
     * Keeps a plate that the first drawPushPinsRealtime on a ready map centers on and opens in the
     * bottom sheet, then clears.
     */
    public FleetMapFragment(String plate) {
        realtimePlateSelected = plate;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Builds the shared intent that the register/stop FABs and the permission result use to
        // start and stop LocationUpdatesService. It carries the person and client codes GlobalData
        // holds at attach time.
        FragmentChangeActivity.mLocationServiceIntent = new Intent(context, LocationUpdatesService.class).putExtra("Foreground", true).putExtra("PREFS_PERSON_CODE", GlobalData.personCode).putExtra("PREFS_CLIENT_CODE", GlobalData.clientCode);
        mContext = context;
        // The host activity must be a FragmentChangeActivity; any other host makes this cast throw
        // ClassCastException.
        mActivity = (FragmentChangeActivity) getActivity();
        // Converts 100 dp to pixels; for example, a density of 2.75 gives 275 px of padding on
        // each side.
        MAP_PADDING = (int)(getResources().getDisplayMetrics().density * 100.0f);
    }
    @Override
    public void onStart () {
        super.onStart();
        try{
            // The MapControl exists only after onCreateView has run, so each lifecycle forward is
            // null-checked and any exception from the map control is swallowed.
            if (mMapControl != null) {
                mMapControl.onStart();
            }
        } catch(Exception ignored){}
    }
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Relies on mBottomSheet, which onCreateView assigns before onViewCreated runs. The sheet
        // starts hidden until a pin is chosen.
        sheetBehavior = (BottomSheetBehavior) BottomSheetBehavior.from(mBottomSheet);
        sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        sheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {

            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                // Hidden also sets the view GONE, which showBottomSheet checks through was_hidden.
                // The dashboard button is gray when collapsed or hidden and accent-colored only
                // when expanded.
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    mBottomSheet.setVisibility(View.GONE);
                    txtBtnDashboard.setTextColor(mActivity.getResources().getColor(R.color.icon_gray));
                    imgBtnDashboard.setColorFilter(ContextCompat.getColor(mActivity, R.color.icon_gray));
                } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    // Collapsing scrolls the content back to the top, so the peeking header is
                    // what shows.
                    bottomSheetScrollview.scrollTo(0, 0);
                    txtBtnDashboard.setTextColor(mActivity.getResources().getColor(R.color.icon_gray));
                    imgBtnDashboard.setColorFilter(ContextCompat.getColor(mActivity, R.color.icon_gray));
                }
                if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                    txtBtnDashboard.setTextColor(mActivity.getResources().getColor(R.color.accent));
                    imgBtnDashboard.setColorFilter(ContextCompat.getColor(mActivity, R.color.accent));
                }
            }


            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            }
        });
        // Binds the dashboard, tacho and header views inside the bottom sheet that showBottomSheet
        // and updateBottomSheetDashboard fill.
        gridDashboardFlags = (RecyclerView) mBottomSheet.findViewById(R.id.grid_dashboard_flags);
        gridDashboardCan = (RecyclerView) mBottomSheet.findViewById(R.id.grid_dashboard_can);
        gridDashboardSensors = (RecyclerView) mBottomSheet.findViewById(R.id.grid_dashboard_device);
        gridDashboardContinental = (RecyclerView) mBottomSheet.findViewById(R.id.grid_dashboard_continental);
        llDashboardFlags = (LinearLayout) mBottomSheet.findViewById(R.id.ll_dashboard_flags);
        llDashboardCan = (LinearLayout) mBottomSheet.findViewById(R.id.ll_dashboard_can);
        llDashboardSensors = (LinearLayout) mBottomSheet.findViewById(R.id.ll_dashboard_device);
        llDashboardContinental = (LinearLayout) mBottomSheet.findViewById(R.id.ll_dashboard_continental);
        lllNoDashData = (LinearLayout) mBottomSheet.findViewById(R.id.ll_no_dash_data);
        txtNoDashboardCan = (TextView) mBottomSheet.findViewById(R.id.txt_no_dashboard_can);
        txtNoDashboardSensors = (TextView) mBottomSheet.findViewById(R.id.txt_no_dashboard_device);
        txtNoDashboardContinental = (TextView) mBottomSheet.findViewById(R.id.txt_no_dashboard_continental);
        txtNoDashboardFlags = (TextView) mBottomSheet.findViewById(R.id.txt_no_dashboard_flags);
        progressDashboard = (ProgressWheel) mBottomSheet.findViewById(R.id.progress_dashboard);
        progressInfoWindowSmall = (ProgressWheel) mBottomSheet.findViewById(R.id.progress_infowindow_little);
        bottomSheetScrollview = (NestedScrollView) mBottomSheet.findViewById(R.id.bottom_sheet_scrollview);
        llTachoContainer = (LinearLayout) mBottomSheet.findViewById(R.id.layout_tacho_data);
        txtTachoDriver1Name = (TextView) mBottomSheet.findViewById(R.id.txt_dashboard_tacho_driver1_name);
        txtTachoDriver1Activity = (TextView) mBottomSheet.findViewById(R.id.txt_dashboard_tacho_driver1_activity);
        txtNoTachoData = (TextView) mBottomSheet.findViewById(R.id.txt_no_tacho_data);
        llTachoDriver1 = (LinearLayout) mBottomSheet.findViewById(R.id.ll_dashboard_tacho_driver1);
        txtTacho_overspeed = (TextView) mBottomSheet.findViewById(R.id.txt_infowindow_tacho_overspeed);
        txt_infowindow_tacho_driver1_last_update = (TextView) mBottomSheet.findViewById(R.id.txt_infowindow_tacho_driver1_last_update);
        txtTachoDriver1_Warning = (TextView) mBottomSheet.findViewById(R.id.txt_infowindow_tacho_driver1_warning);
        tachoCard1 = (MaterialCardView) mBottomSheet.findViewById(R.id.tacho_card_1);
        tachoCard2 = (MaterialCardView) mBottomSheet.findViewById(R.id.tacho_card_2);
        tachoCard3 = (MaterialCardView) mBottomSheet.findViewById(R.id.tacho_card_3);
        dragIcon = mBottomSheet.findViewById(R.id.view_draw_icon);
        dashboardContainer = (LinearLayout) mBottomSheet.findViewById(R.id.bottom_sheet_dashboard);
        imgColorGroup = (ImageView) mBottomSheet.findViewById(R.id.img_color_group);
        llGroup = (LinearLayout) mBottomSheet.findViewById(R.id.ll_group);
        mTxtGroup = (TextView) mBottomSheet.findViewById(R.id.txt_infowindow_group);
        mTxtPlate = (TextView) mBottomSheet.findViewById(R.id.txt_infowindow_plate);

        mTxtAddress = (TextView) mBottomSheet.findViewById(R.id.txt_infowindow_adress);
        mTxtTime = (TextView) mBottomSheet.findViewById(R.id.txt_infowindow_time);
        mTxtSpeed = (TextView) mBottomSheet.findViewById(R.id.txt_infowindow_speed);
        mTxtDailyKm = (TextView) mBottomSheet.findViewById(R.id.txt_infowindow_dailykm);
        // Gives the address text the same press-dim feedback as the sheet buttons.
        mTxtAddress.setOnTouchListener(changeAlpha);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, final @NonNull ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated view is cached in main_view, so a later onCreateView returns the same
        // hierarchy instead of inflating again.
        if (main_view == null) {
            main_view = inflater.inflate(R.layout.fragment_fleet_map, container, false);
        }
        setHasOptionsMenu(true);

        // Actions handled by mReceiver. The registration lasts until onDestroy unregisters it.
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("change_vehicle_status_success");
        mFilter.addAction("change_vehicle_status_failed");
        mFilter.addAction("UPDATE_LOCATION_ACTION_BROADCAST");
        mFilter.addAction("REALTIME_SUCCESS_ACTION_BROADCAST");
        mFilter.addAction("HISTORY_SUCCESS_ACTION_BROADCAST");
        mFilter.addAction("SET_DIGOUT_FAILED");
        mFilter.addAction("SUCCESS_SET_DIGOUT");
        mFilter.addAction("NOTIFY_LOCATION_UPDATE_SERVICE_STOPPED");
        mFilter.addAction("GET_DASHBOARD_FAILED");
        mFilter.addAction("GET_DASHBOARD_SUCCESS");
        mFilter.addAction("ACTION_REFRESH_PUSHPINS");
        mFilter.addAction("SUCCESS_BEACONS_RESET");
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mReceiver, mFilter);

        // A new view starts with first-load behavior: loading overlay, fit-all camera and
        // no-position toast.
        firstTime = true;

        Spinner spinnerStyle = main_view.findViewById(R.id.spinner_style);
        spinnerStyle.setAdapter(new MapStyleAdapter(mActivity));
        spinnerStyle.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i2, long l) {
                // Ignores reselecting the current style, including the spinner's initial callback
                // at position 0.
                if(i2 == mStyleSpinnerPosition) return;
                mStyleSpinnerPosition = i2;
                mMapView.setStyle(StyleOptions.style(MAP_STYLES[i2]));
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });
        // The style FAB only opens the spinner's dropdown; the choice is applied by the listener
        // above.
        main_view.findViewById(R.id.floating_action_btn_map_style).setOnClickListener(v -> spinnerStyle.performClick());

        mTopTotalDistance = main_view.findViewById(R.id.show_total_distance_km);
        mBottomSheet = main_view.findViewById(R.id.bottom_sheet);

        mBtnDout = mBottomSheet.findViewById(R.id.btn_infowindow_dout);
        mBtnNavigate = mBottomSheet.findViewById(R.id.btn_infowindow_navigate);
        mBtnDashboard = mBottomSheet.findViewById(R.id.btn_infowindow_dashboard);
        txtBtnDashboard = mBottomSheet.findViewById(R.id.txt_btn_infowindow_dashboard);
        imgBtnDashboard = mBottomSheet.findViewById(R.id.img_btn_infowindow_dashboard);
        mBtnHistory = mBottomSheet.findViewById(R.id.btn_infowindow_history);
        mBtnStatus = mBottomSheet.findViewById(R.id.btn_infowindow_status);
        mBtnFollow = mBottomSheet.findViewById(R.id.btn_infowindow_follow);
        txtBtnFollow = mBottomSheet.findViewById(R.id.txt_btn_infowindow_follow);
        imgBtnFollow = mBottomSheet.findViewById(R.id.img_btn_infowindow_follow);
        fabPlay = mBottomSheet.findViewById(R.id.floating_action_btn_map_play);
        fabStopPlay = mBottomSheet.findViewById(R.id.floating_action_btn_map_ClosePlay);
        fabPausePlay = mBottomSheet.findViewById(R.id.floating_action_btn_map_PausePlay);
        mPlaySlider = mBottomSheet.findViewById(R.id.play_slider);
        mBtnCarDocs = mBottomSheet.findViewById(R.id.btn_infowindow_cardocs);
        mBtnSmartLock = mBottomSheet.findViewById(R.id.btn_infowindow_doors_lock);

        // The dashboard button toggles only between collapsed and expanded; a hidden sheet stays
        // hidden.
        mBtnDashboard.setOnClickListener(view -> {
            if (sheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
                sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            } else if (sheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        });

        // Playback controls stay hidden until showHistory and showBottomSheetHistory reveal them.
        fabPlay.setVisibility(View.GONE);
        fabStopPlay.setVisibility(View.GONE);
        fabPausePlay.setVisibility(View.GONE);
        mPlaySlider.setVisibility(View.GONE);

        mBtnDout.setOnTouchListener(changeAlpha);
        mBtnHistory.setOnTouchListener(changeAlpha);
        mBtnStatus.setOnTouchListener(changeAlpha);
        mBtnFollow.setOnTouchListener(changeAlpha);
        mBtnNavigate.setOnTouchListener(changeAlpha);
        mBtnDashboard.setOnTouchListener(changeAlpha);
        mBtnCarDocs.setOnTouchListener(changeAlpha);
        mBtnSmartLock.setOnTouchListener(changeAlpha);

        fabPlay.setOnClickListener(view -> {
            play();
        });

        fabStopPlay.setOnClickListener(view -> {
            stopPlay();
        });

        fabPausePlay.setOnClickListener(view -> {
            // Pause cancels the timer but keeps playCounter, so a later play() starts a fresh
            // timer from the same point.
            mTimer.cancel();
            fabPlay.setVisibility(View.VISIBLE);
            fabPausePlay.setVisibility(View.GONE);
        });

        mPlaySlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Every progress change, whether from a drag or from CameraPlay's own setProgress,
                // is copied into playCounter. The camera is moved here only while the user is
                // dragging.
                playCounter = mPlaySlider.getProgress();
                if (slider) {
                    CameraPlay();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // While slider is true, CameraPlay shows the dragged point but does not advance
                // playCounter.
                slider = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                slider = false;
            }
        });

        // Lets the screen follow the device sensor in both orientations; onConfigurationChanged
        // handles the rotation.
        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        mHistoryDetailsLayout = main_view.findViewById(R.id.layout_dettaglio_storico);
        noResultSearchVehicle = main_view.findViewById(R.id.ll_no_results_find);
        mHistoryDetailsLayout.setVisibility(View.GONE);
        loadingPoints = main_view.findViewById(R.id.loading_points);
        // Closing the table also unchecks only-stops and restores the floating menu and toolbar.
        main_view.findViewById(R.id.closeStorico).setOnClickListener(v -> showHistoryTable(false));

        mSearchVehicleLayout = main_view.findViewById(R.id.find_layout);
        sliderLayout = main_view.findViewById(R.id.SliderLayout);
        mListViewSearchVehicle = main_view.findViewById(R.id.findList);
        mListViewSearchVehicle.setTextFilterEnabled(true);

        // The map starts in fit-all mode until the user moves the camera or centers on something.
        mustCenterMap = true;
        sliderLayout.setVisibility(View.GONE);

        // A list tap has two meanings: after the follow FAB it starts following, otherwise it
        // centers on the vehicle and stops any current follow.
        mListViewSearchVehicle.setOnItemClickListener((adapterView1, view, position, id) -> {
            if (searchForFollow) {
                searchForFollow = false;
                startFollowVehicle(mSearchVehicleAdapter.getItem(position).getPlate());
            } else {
                if (followPushpin) {
                    stopFollow();
                }
                // Centering on one vehicle turns off auto fit-all and offers the fit-bounds FAB to
                // return to it.
                centerOnPushPin(mSearchVehicleAdapter.getItem(position).getPlate(), true);
                mustCenterMap = false;
                fabFitBounds.setVisibility(View.VISIBLE);
            }
            if (searchItem.isActionViewExpanded()) {
                searchItem.collapseActionView();
            }
            // Clearing the query resets the adapter filter through onQueryTextChange.
            searchView.setQuery("", false);
        });

        mMapControl = main_view.findViewById(R.id.map_view);
        // Forwards saved state to the map control; this must come before onReady so the control is
        // created first.
        mMapControl.onCreate(savedInstanceState);
        // The map stays invisible until onReady has applied the style and layers.
        mMapControl.setVisibility(View.INVISIBLE);
        mMapControl.onReady(dallatia -> {
            // The map may be delivered after the user has already left this screen.
            if (!isAdded()) return;
            // Every later use of mMapView depends on this assignment; methods that can run earlier
            // check isMapReady.
            mMapView = dallatia;
            mMapControl.setVisibility(View.VISIBLE);
            // initMap runs before isMapReady is set, so retries posted by other methods never
            // reach a half-built map.
            initMap();
            isMapReady = true;
            // If realtime data arrived before the map was ready, it is drawn now; otherwise the
            // next realtime broadcast draws it.
            if (GlobalData.originalRealtimeTraceList != null && GlobalData.originalRealtimeTraceList.size() > 0) {
                setupRealtimeData();
            }
        });

        chkOnlyStops = main_view.findViewById(R.id.checkBox_soste);
        // Rebuilds the history table from GlobalData.historyTraceList: with the box checked only
        // "p" events are listed, otherwise every trace.
        chkOnlyStops.setOnClickListener(v -> {
            CheckBox cb = (CheckBox) v;
            if (cb.isChecked()) {
                populateHistoryTable(true);
            } else {
                populateHistoryTable(false);
            }
        });

        floatingActionMenu = main_view.findViewById(R.id.material_design_android_floating_action_menu);
        fabFitBounds = main_view.findViewById(R.id.floating_action_btn_map_fitbounds);
        fabCompass = main_view.findViewById(R.id.floating_action_btn_map_compass);
        fabCloseFollow = main_view.findViewById(R.id.floating_action_btn_map_CloseFollow);
        fabFollow = main_view.findViewById(R.id.floating_action_btn_map_follow);
        fabFilterByGroup = main_view.findViewById(R.id.floating_action_btn_map_filter_by_group);
        fabMyLocation = main_view.findViewById(R.id.floating_action_btn_map_my_location);
        fabRegisterLocation = main_view.findViewById(R.id.floating_action_btn_register_location);
        fabStopRegisterLocation = main_view.findViewById(R.id.floating_action_btn_stop_register_location);

        // These FABs appear only on conditions: following, a manual camera move, a non-north
        // bearing, or a drawn user position.
        fabCloseFollow.setVisibility(View.GONE);
        fabFitBounds.setVisibility(View.GONE);
        fabCompass.setVisibility(View.GONE);
        fabMyLocation.setVisibility(View.GONE);

        // Shows either the register or the stop FAB depending on whether LocationUpdatesService is
        // running; the car-sharing flavor hides both.
        checkTracking();

        fabCompass.setOnClickListener(view -> {
            // Turns the map back to north, then spins the compass icon back to 0 and hides it when
            // the animation ends.
            mMapView.setCamera(AnimationOptions.animationType("ease"), CameraOptions.bearing(0.0));
            ViewCompat.animate(fabCompass)
                    .rotation(0.0F)
                    .withLayer()
                    .setDuration(200)
                    .withEndAction(() -> fabCompass.setVisibility(View.GONE))
                    .setInterpolator(new LinearInterpolator())
                    .start();
        });

        (new WSGetBeacons()).getBeacon(getContext());

        // Group filtering is offered only when GlobalData holds at least one group.
        if (GlobalData.mGroups ==null || GlobalData.mGroups.size() ==0) fabFilterByGroup.setVisibility(View.GONE);

        if (GlobalData.hasVehicles()) {
            // Following starts from the search list: the FAB sets searchForFollow and expands the
            // search item, and the list tap does the rest.
            fabFollow.setOnClickListener(view -> {
                floatingActionMenu.close(true);
                searchForFollow = true;
                searchItem.expandActionView();
            });
        } else {
            fabFollow.setVisibility(View.GONE);
        }

        fabFilterByGroup.setOnClickListener(view -> {
            floatingActionMenu.close(true);
            Functions.showDialogFilterByGroup(mActivity);
        });

        fabCloseFollow.setOnClickListener(view -> stopFollow());
        fabFitBounds.setOnClickListener(view -> {
            centerMap();
            fabFitBounds.setVisibility(View.GONE);
            mustCenterMap = true;
        });

        // Sets the service's static registerLocation flag, then either asks for the location
        // permission or starts app location updates (only when showMyLocation is off) and the
        // service. The FABs swap in either case; on a later grant onRequestPermissionsResult
        // starts the service.
        fabRegisterLocation.setOnClickListener((View view) -> {
            LocationUpdatesService.registerLocation = true;
            if (!checkPermissions()) {
                requestPermissions();
            } else {
                if (!GlobalData.showMyLocation) {
                    ((GlobalData) mActivity.getApplicationContext()).startLocationUpdates(mActivity);
                }
                mActivity.startService(FragmentChangeActivity.mLocationServiceIntent);
                GlobalData.registerLocation = true;
            }
            fabStopRegisterLocation.setVisibility(View.VISIBLE);
            fabRegisterLocation.setVisibility(View.GONE);
            floatingActionMenu.close(true);
        });

        // Mirror of register: stops the service and, when showMyLocation is off, the app location
        // updates, then swaps the FABs back.
        fabStopRegisterLocation.setOnClickListener(view -> {
            LocationUpdatesService.registerLocation = false;
            mActivity.stopService(FragmentChangeActivity.mLocationServiceIntent);
            fabRegisterLocation.setVisibility(View.VISIBLE);
            fabStopRegisterLocation.setVisibility(View.GONE);

            floatingActionMenu.close(true);
            if (!GlobalData.showMyLocation) {
                ((GlobalData) mActivity.getApplicationContext()).stopLocationUpdates(mActivity);
            }
            GlobalData.registerLocation = false;
        });

        fabMyLocation.setOnClickListener(view -> {
            // The "posizione" preference gates centering on the user; when it is off a toast
            // explains why nothing happens.
            if (Functions.getBooleanFromPrefs(GlobalData.prefs, "posizione")) {
                if (centerOnUserPosition()) {
                    fabFitBounds.setVisibility(View.VISIBLE);
                    mustCenterMap = false;
                }
            } else {
                Toast.makeText(mActivity, R.string.user_position_not_enabled, Toast.LENGTH_LONG).show();
            }
        });

        return main_view;
    }

    /**
     * Returns false when no user marker has been drawn, so the caller leaves the fit-all state as
     * it is. Otherwise it centers at zoom 18 on the marker's stored coordinates.
     */
    private boolean centerOnUserPosition() {
        Feature myPoint = getUserFeature();
        if (myPoint != null) {
            Position userLocation = getFeaturePosition(myPoint);
            centerOnLocation(userLocation.getLongitude(), userLocation.getLatitude(), 18);
            return true;
        }
        return false;
    }

    /**
     * Animated camera move that changes only center and zoom and keeps the current bearing.
     */
    private void centerOnLocation(double longitude, double latitude, int zoom) {
        mMapView.setCamera(AnimationOptions.animationType("ease"),
                CameraOptions.center(Point.fromLngLat(longitude, latitude)),
                CameraOptions.zoom(zoom));
    }

    /**
     * Formats both ends with the shared Constants.GUI_DATE_FORMAT and joins them with " - ".
     */
    private String getDateRangeString(Date fromDate, Date toDate) {
        SimpleDateFormat formatter = Constants.GUI_DATE_FORMAT;
        String from = formatter.format(fromDate);
        String to = formatter.format(toDate);
        return from + " - " + to;
    }

    /**
     * Stacks three layers: the pin shape tinted with the ring color, a second copy inset by 1 px
     * tinted with the fill color, and the icon centered with a bottom inset of 15 so it sits in
     * the pin's head. An iconColor of 0 leaves the icon's own colors.
     */
    private Drawable generateMarker (int ringColorRes, int backgroundColorRes, int iconColor, int iconId, String label) {
        Drawable marker = ContextCompat.getDrawable(mContext, R.drawable.pin_marker);
        marker.setTint(getResources().getColor(ringColorRes));

        Drawable background = ContextCompat.getDrawable(mContext, R.drawable.pin_marker);
        background.setTint(getResources().getColor(backgroundColorRes));

        Drawable icon = ContextCompat.getDrawable(mContext, iconId);
        // Color resource ids are positive, so 0 means "no tint". The personal-tracker pins rely on
        // this.
        if (iconColor > 0) icon.setTint(getResources().getColor(iconColor));

        Drawable[] layersArray = new Drawable[]{marker, background, icon};
        LayerDrawable layers = new LayerDrawable(layersArray);

        layers.setLayerInset(1, 1, 1, 1, 1);
        layers.setLayerGravity(2, Gravity.CENTER);
        layers.setLayerInsetBottom(2, 15);
        return layers;
    }
    private void saveBitmapToDisk (LayerDrawable bitmap, String file_name) {
        try {

            int width = bitmap.getIntrinsicWidth();
            int height = bitmap.getIntrinsicHeight();

            Bitmap bitmap2 = Bitmap.createBitmap(width, height,Bitmap.Config.ARGB_8888);
            bitmap.setBounds(0, 0, width, height);

            Canvas canvas = new Canvas(bitmap2);
            canvas.drawColor (Color.TRANSPARENT, PorterDuff.Mode.OVERLAY);
            bitmap.draw(canvas);

            String write_perm = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ?
                    Manifest.permission.READ_MEDIA_IMAGES
                    :
                    Manifest.permission.WRITE_EXTERNAL_STORAGE;

            if (Functions.isPermissionGranted(getActivity(), write_perm, 103)) {
                File exportDir = new File(Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_DOCUMENTS), "Fleet2Track");
                File file = new File(exportDir, file_name + ".png");
                file.createNewFile();

                OutputStream fOut = Files.newOutputStream(file.toPath(), StandardOpenOption.CREATE);
                bitmap2.compress(Bitmap.CompressFormat.PNG, 100, fOut);

                fOut.flush();
                fOut.close();

                MediaStore.Images.Media.insertImage( mContext.getContentResolver(), file.getAbsolutePath(), file.getName(), file.getName());
            }
        } catch (Exception e) {
            Log.e("", e.toString() );
        }
    }
    private void saveBitmapToDisk (Drawable bitmap, String file_name) {
        try {

            int width = bitmap.getIntrinsicWidth();
            int height = bitmap.getIntrinsicHeight();

            Bitmap bitmap2 = Bitmap.createBitmap(width, height,Bitmap.Config.ARGB_8888);
            bitmap.setBounds(0, 0, width, height);

            Canvas canvas = new Canvas(bitmap2);
            canvas.drawColor (Color.TRANSPARENT, PorterDuff.Mode.OVERLAY);
            bitmap.draw(canvas);

            String write_perm = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ?
                    Manifest.permission.READ_MEDIA_IMAGES
                    :
                    Manifest.permission.WRITE_EXTERNAL_STORAGE;

            if (Functions.isPermissionGranted(getActivity(), write_perm, 103)) {
                File exportDir = new File(Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_DOCUMENTS), "Fleet2Track");
                File file = new File(exportDir, file_name + ".png");
                file.createNewFile();

                OutputStream fOut = Files.newOutputStream(file.toPath(), StandardOpenOption.CREATE);
                bitmap2.compress(Bitmap.CompressFormat.PNG, 100, fOut);

                fOut.flush();
                fOut.close();

                MediaStore.Images.Media.insertImage( mContext.getContentResolver(), file.getAbsolutePath(), file.getName(), file.getName());
            }
        } catch (Exception e) {
            Log.e("", e.toString() );
        }
    }
    /**
     * Registers every image name that features reference through their "icon" property. It must
     * run before the symbol layers render. Vehicle pins are named i_<state>_<type key> for each
     * row of Constants.vehicleIcons, where next[0] is the key and next[1] the drawable; the four
     * states use yellow, red, teal and blue.
     */
    private void cacheImages () {


        mMapView.images.add("my_location", R.drawable.my_location);
        mMapView.images.add("i_damage", generateMarker(R.color.marker_color_darkestYellow, R.color.marker_color_darkYellow, android.R.color.black, R.drawable.vehicle_icon_carservice, "ic_damage"));
        mMapView.images.add("i_rfid", generateMarker(R.color.marker_color_darkAzure, R.color.marker_color_azure, android.R.color.white, R.drawable.vehicle_icon_rfid, "ic_rfid"));
        mMapView.images.add("i_sos", generateMarker(R.color.marker_color_darkRed, R.color.marker_color_red, R.color.marker_color_darkYellow, R.drawable.vehicle_icon_sos, "ic_sos"));
        mMapView.images.add("i_soll", generateMarker(R.color.marker_color_darkRed, R.color.marker_color_red, R.color.marker_color_darkYellow, R.drawable.vehicle_icon_towing, "ic_soll"));
        mMapView.images.add("i_pto2_0", generateMarker(R.color.marker_color_darkRed, R.color.marker_color_red, android.R.color.white, R.drawable.vehicle_icon_pto2, "ic_vc"));
        mMapView.images.add("i_pto2_1", generateMarker(R.color.marker_color_darkestYellow, R.color.marker_color_darkYellow, android.R.color.black, R.drawable.vehicle_icon_pto2, "ic_va"));
        mMapView.images.add("i_pto3_0", generateMarker(R.color.marker_color_darkRed, R.color.marker_color_red, android.R.color.white, R.drawable.vehicle_icon_pto3, "ic_din3_0"));
        mMapView.images.add("i_pto3_1", generateMarker(R.color.marker_color_darkestYellow, R.color.marker_color_darkYellow, android.R.color.black, R.drawable.vehicle_icon_pto3, "ic_din3_1"));
        mMapView.images.add("i_pto4_0", generateMarker(R.color.marker_color_darkRed, R.color.marker_color_red, android.R.color.white, R.drawable.vehicle_icon_pto4, "ic_din4_0"));
        mMapView.images.add("i_pto4_1", generateMarker(R.color.marker_color_darkestYellow, R.color.marker_color_darkYellow, android.R.color.black, R.drawable.vehicle_icon_pto4, "ic_din4_1"));
        mMapView.images.add("i_pto5_0", generateMarker(R.color.marker_color_darkTeal, R.color.marker_color_teal, android.R.color.white, R.drawable.vehicle_icon_pto5, "ic_din5_0"));
        mMapView.images.add("i_pto5_1", generateMarker(R.color.marker_color_darkRed, R.color.marker_color_red, android.R.color.white, R.drawable.vehicle_icon_pto5, "ic_din5_1"));
        mMapView.images.add("i_pto6_0", generateMarker(R.color.marker_color_darkTeal, R.color.marker_color_teal, android.R.color.white, R.drawable.vehicle_icon_pto6, "ic_din6_0"));
        mMapView.images.add("i_pto6_1", generateMarker(R.color.marker_color_darkRed, R.color.marker_color_red, android.R.color.white, R.drawable.vehicle_icon_pto6, "ic_din6_1"));
        mMapView.images.add("beacon", generateMarker(R.color.marker_color_darkBlue, R.color.marker_color_blue, android.R.color.white, R.drawable.vehicle_icon_beacon, "ic_beacon"));

        // History points: red circle for "p" events, yellow for "s", and a red arrow drawn at
        // heading 0 that the history layer rotates per feature through its "angle" property.
        mMapView.images.add("history_p", getCircleBitmap(Color.RED, false));
        mMapView.images.add("history_s", getCircleBitmap(Color.YELLOW, false));
        mMapView.images.add("history_arrow", getArrowBitmap(0));

        // Blue variants used only by loadPlay for the moving playback marker.
        mMapView.images.add("blue_history_p", R.drawable.car_icon_p);
        mMapView.images.add("blue_history_s", R.drawable.car_icon_s);
        mMapView.images.add("blue_history_arrow", R.drawable.car_icon);

        for (int[] next: Constants.vehicleIcons) {
            // The personal-tracker icon keeps its own colors, and its stop, start and move states
            // use the white drawable variant.
            if (next[1] == R.drawable.vehicle_icon_personaltracker) {
                mMapView.images.add("i_pause_" + next[0], generateMarker (R.color.marker_color_darkestYellow, R.color.marker_color_darkYellow, 0, R.drawable.vehicle_icon_personaltracker, "ic_pause_" + next[0]));
                mMapView.images.add("i_stop_" + next[0], generateMarker(R.color.marker_color_darkRed, R.color.marker_color_red, 0, R.drawable.vehicle_icon_personaltracker_white, "ic_stop_" + next[0]));
                mMapView.images.add("i_start_" + next[0], generateMarker(R.color.marker_color_darkTeal, R.color.marker_color_teal, 0, R.drawable.vehicle_icon_personaltracker_white, "ic_start_" + next[0]));
                mMapView.images.add("i_move_" + next[0], generateMarker(R.color.marker_color_darkBlue, R.color.marker_color_blue, 0, R.drawable.vehicle_icon_personaltracker_white, "ic_move_" + next[0]));
            } else {
                mMapView.images.add("i_pause_" + next[0], generateMarker (R.color.marker_color_darkestYellow, R.color.marker_color_darkYellow, android.R.color.black, next[1], "ic_pause_" + next[0]));
                mMapView.images.add("i_stop_" + next[0], generateMarker(R.color.marker_color_darkRed, R.color.marker_color_red, android.R.color.white, next[1], "ic_stop_" + next[0]));
                mMapView.images.add("i_start_" + next[0], generateMarker(R.color.marker_color_darkTeal, R.color.marker_color_teal, android.R.color.white, next[1], "ic_start_" + next[0]));
                mMapView.images.add("i_move_" + next[0], generateMarker(R.color.marker_color_darkBlue, R.color.marker_color_blue, android.R.color.white, next[1], "ic_move_" + next[0]));
            }

        }
    }

    /**
     * Builds the map contents once the control is ready: style, cached images, then three data
     * sources, each shared by layers split with geometry-type filters. It also wires camera and
     * click events, places the first camera, applies traffic and starts realtime polling.
     */
    private void initMap () {
        mMapView.setStyle(StyleOptions.style(MAP_STYLES[0]));
        cacheImages();
        mUserPositionDataFeatures = new ArrayList<>();
        mUserPositionDataSource = new DataSource();
        mMapView.sources.add(mUserPositionDataSource);
        // One source feeds two layers: the Polygon filter picks the accuracy circle drawn by
        // drawUserLocationPushpin, and the Point filter picks the user marker.
        PolygonLayer userAccuracyLayer = new PolygonLayer(mUserPositionDataSource,
                PolygonLayerOptions.fillColor("#1A73E9"),
                PolygonLayerOptions.fillOpacity(0.2F),
                LineLayerOptions.filter(Expression.eq(Expression.geometryType(), "Polygon")));

        mMapView.layers.add(userAccuracyLayer);

        SymbolLayer userSymbolLayer = new SymbolLayer(mUserPositionDataSource,
                SymbolLayerOptions.iconImage("my_location"),
                SymbolLayerOptions.iconSize(1.0F),
                SymbolLayerOptions.textField(Expression.get("title")),
                SymbolLayerOptions.textSize(12.0F),
                SymbolLayerOptions.textOffset(new Float[]{0.0F, 1.8F}),
                SymbolLayerOptions.iconAllowOverlap(true),
                SymbolLayerOptions.textAllowOverlap(true),
                SymbolLayerOptions.iconAnchor("center"),
                LineLayerOptions.filter(Expression.eq(Expression.geometryType(), "Point")));

        mMapView.layers.add(userSymbolLayer);

        mPinDataFeatures =  new ArrayList<>();
        mPinDataSource = new DataSource();
        mMapView.sources.add(mPinDataSource);
        // The pin layer reads "icon" and "title" from the properties set in drawPushPinsRealtime.
        // With textOptional the label can be dropped on collision while the icon stays.
        mPinLayer = new SymbolLayer(mPinDataSource,
                SymbolLayerOptions.textField(Expression.get("title")),
                SymbolLayerOptions.iconImage(Expression.get("icon")),
                SymbolLayerOptions.textOffset(new Float[]{0.0F, 1.0F}),
                SymbolLayerOptions.textSize(13.0F),
                SymbolLayerOptions.iconAllowOverlap(true),
                SymbolLayerOptions.textOptional(true),
                SymbolLayerOptions.iconAnchor("bottom"),
                LineLayerOptions.filter(Expression.eq(Expression.geometryType(), "Point"))
        );

        mMapView.layers.add(mPinLayer);

        mHistoryDataFeatures = new ArrayList<>();
        mHistoryDataSource = new DataSource();
        mMapView.sources.add(mHistoryDataSource);
        // The history source holds both the optional LineString from drawPolyline and the point
        // features; the two layers separate them by geometry type.
        LineLayer mHistoryLineLayer = new LineLayer (mHistoryDataSource,
                LineLayerOptions.strokeColor(Color.RED),
                LineLayerOptions.strokeWidth(3.0F),
                LineLayerOptions.filter(Expression.eq(Expression.geometryType(), "LineString"))
        );

        mMapView.layers.add(mHistoryLineLayer);

        // Icons rotate by each feature's "angle" property, so middle arrows show the trace
        // heading; loadPushPinsHistory sets the angle to 0 for the first and last points.
        mHistoryLayer = new SymbolLayer(mHistoryDataSource,
                SymbolLayerOptions.iconImage(Expression.get("icon")),
                SymbolLayerOptions.iconAllowOverlap(true),
                SymbolLayerOptions.iconAnchor("center"),
                SymbolLayerOptions.iconRotation(Expression.get("angle")),
                LineLayerOptions.filter(Expression.eq(Expression.geometryType(), "Point"))
        );

        mMapView.layers.add(mHistoryLayer);

        // Separate source and layers for playback, so the moving marker can be cleared without
        // touching the history points.
        mPlayDataSource = new DataSource();
        mMapView.sources.add(mPlayDataSource);
        LineLayer mPlayLineLayer = new LineLayer (mPlayDataSource,
                LineLayerOptions.strokeColor(Color.BLUE),
                LineLayerOptions.strokeWidth(3.0F),
                LineLayerOptions.filter(Expression.eq(Expression.geometryType(), "LineString"))
        );

        mMapView.layers.add(mPlayLineLayer);

        mPlayLayer = new SymbolLayer(mPlayDataSource,
                SymbolLayerOptions.iconImage(Expression.get("icon")),
                SymbolLayerOptions.iconAllowOverlap(true),
                SymbolLayerOptions.iconAnchor("center"),
                SymbolLayerOptions.iconRotation(Expression.get("angle")),
                LineLayerOptions.filter(Expression.eq(Expression.geometryType(), "Point"))
        );

        mMapView.layers.add(mPlayLayer);

        // Counts idle events only while a target is set, hides the loading overlay when the count
        // reaches it, then disables counting. Example: target 1 means the first idle after data is
        // drawn hides the overlay.
        mMapView.events.add(  (OnCameraIdle) () -> {
            if (shouldHideLoadingAfterXTimes != 0 && ++timesMapCompleted == shouldHideLoadingAfterXTimes) {
                showLoadingMessage(false);
                timesMapCompleted = 0;
                shouldHideLoadingAfterXTimes = 0;
            }
        });

        // Skips the accuracy polygon and the user marker. The first remaining feature opens the
        // bottom sheet, in history mode when it carries IS_HISTORY. The timestamp is recorded so
        // the OnClick handler does not hide the sheet for the same tap.
        mMapView.events.add( (OnFeatureClick) features -> {

            try {
                for (Feature feature : features) {
                    boolean is_polygon = (feature.geometry() != null && feature.geometry().type() != null && feature.geometry().type().equals("Polygon"));
                    if (is_polygon || (feature.hasProperty("USER_LOCATION") && feature.getProperty("USER_LOCATION").getAsBoolean())) continue;
                    boolean isHistory = feature.hasProperty("IS_HISTORY") && feature.getProperty("IS_HISTORY").getAsBoolean();

                    // The sheet update is posted to the UI thread with runOnUiThread.
                    mActivity.runOnUiThread(() -> showBottomSheet(feature, isHistory));
                    pinClickedTimestamp = System.currentTimeMillis();
                    break;
                }
            } catch (Exception ignored) {}
            return false;
        });

        mMapView.events.add( (OnCameraMoveStarted) reason -> {
            // reason 1: camera moved by a user gesture
            if (reason == 1) {

                if (mustCenterMap) mustCenterMap = false;

                fabFitBounds.setVisibility(View.VISIBLE);
            }
        });

        mMapView.events.add( (OnCameraMove) () -> {
            // Once the bearing reaches 1 degree the compass appears, rotated by the negative
            // bearing so its needle points north. Example: bearing 30 gives rotation -30.
            Double bearing = mMapView.getCamera().bearing;
            if (bearing >= 1) {
                ViewCompat.animate(fabCompass)
                        .rotation(-bearing.floatValue())
                        .withLayer()
                        .setDuration(0)
                        .setInterpolator(new OvershootInterpolator(10.0f))
                        .start();
                fabCompass.setVisibility(View.VISIBLE);
            }
        });

        // A map tap closes the search view and the floating menu. It hides the bottom sheet only
        // when the search view was not open and no pin was clicked within the last second.
        mMapView.events.add( (OnClick) (lng, lat) -> {

            // a map click right after a pin click belongs to that pin and must not close the bottom sheet
            boolean hasClicked_a_pin = pinClickedTimestamp > 0 && ((System.currentTimeMillis() - pinClickedTimestamp) < 1000);
            boolean wasOpen_search = mSearchVehicleLayout !=null && mSearchVehicleLayout.getVisibility() == View.VISIBLE;
            if (wasOpen_search) {
                searchItem.collapseActionView();
            }
            if (floatingActionMenu.isOpened()) floatingActionMenu.close(true);
            if (!wasOpen_search && !hasClicked_a_pin) hideBottomSheet();

            return hasClicked_a_pin;
        });

        // With no country bounds the camera starts at DEFAULT_LOC, zoom 5. Otherwise it fits the
        // bounds box, leaving bottom padding for the sheet.
        if (GlobalData.mCountryBounds == null) {
            mMapView.setCamera(
                    CameraOptions.center(DEFAULT_LOC),
                    CameraOptions.zoom(5.0)
            );
        } else {
            try {
                // min and max build a valid box whatever order the bounds fields hold. Example:
                // longmin 18 and longmax 6 give west 6 and east 18. Errors from the bounds call
                // are swallowed and the camera stays where it is.
                mMapView.setCamera(
                        CameraBoundsOptions.bounds(BoundingBox.fromLngLats(
                                Math.min(GlobalData.mCountryBounds.longmin, GlobalData.mCountryBounds.longmax),
                                Math.min(GlobalData.mCountryBounds.latmax, GlobalData.mCountryBounds.latmin),
                                Math.max(GlobalData.mCountryBounds.longmin, GlobalData.mCountryBounds.longmax),
                                Math.max(GlobalData.mCountryBounds.latmax, GlobalData.mCountryBounds.latmin)
                        )),
                        CameraBoundsOptions.padding(MAP_PADDING,MAP_PADDING,MAP_PADDING, getMapBottomPadding())
                );
            } catch (Exception ignored) {}

        }

        // Applies the saved traffic preference to the newly created map.
        toggleTraffic (Functions.getBooleanFromPrefs(mContext, "PREFS_SHOW_TRAFFIC"));

        // Each time the floating menu opens, the register/stop FABs are checked again against the
        // running service.
        floatingActionMenu.setOnMenuToggleListener(isOpen -> {
            if (isOpen) {
                checkTracking();
            }
        });

        // With vehicles, polling starts with no delay; otherwise there is nothing to load and the
        // overlay is hidden.
        if (GlobalData.hasVehicles()){
            startRealtimeTimer(0);
        } else {
            showLoadingMessage(false);
        }
    }

    /**
     * Turns traffic incidents and the relative flow overlay on or off together. It needs mMapView,
     * so it must not be called before the map is ready.
     */
    public void toggleTraffic (boolean visible) {
        mMapView.setTraffic(TrafficOptions.incidents(visible), TrafficOptions.flow(visible ? "relative" : "none"));
    }

    /**
     * Showing also posts a hide after 15 s, so the overlay goes away even if the camera-idle count
     * never reaches its target; each show posts its own timeout.
     */
    private void showLoadingMessage(boolean show) {
        if (show) {
            loadingPoints.setVisibility(View.VISIBLE);
            new Handler().postDelayed(() -> showLoadingMessage(false), 1000 * 15);
        } else {
            loadingPoints.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the follow flags first so that setupRealtimeData draws only this plate and the first
     * camera move fits with padding. Then it opens the sheet for the plate's pin, swaps the
     * floating menu for the close-follow FAB and fits the camera.
     */
    private void startFollowVehicle (String plate) {
        showSinglePushPin = true;
        followPushpin = true;
        forceZoomLevel = true;
        singlePushPinPlate = plate;

        setupRealtimeData();
        if (Functions.getBooleanFromPrefs(GlobalData.prefs, "posizione")) {
            drawUserLocationPushpin();
        }
        // Looked up after the redraw, so mPinDataFeatures already holds the current pin for this
        // plate; a null result leaves the sheet unchanged.
        Feature feature = getMapIconByPlate(plate);

        if (feature != null) showBottomSheet(feature, false);
        floatingActionMenu.setVisibility(View.GONE);
        fabCloseFollow.setVisibility(View.VISIBLE);
        mustCenterMap = true;
        centerMap();
        fabFitBounds.setVisibility(View.GONE);
    }
    /**
     * Leaves history mode and follow mode first, so realtime pins and a free camera are available.
     * Only notifications that mustShowNotification accepts are kept; any other is dropped here.
     */
    public void setCurrentNotification (Notification notif) {
        currentNotification = notif;
        if (historyShownOnMap) closeHistory();
        if (followPushpin) stopFollow();
        if (mustShowNotification()) {
            setNotificationFlags();
        } else {
            currentNotification = null;
        }
    }

    /**
     * Two-step toolbar tutorial for search and refresh; the first step cannot be dismissed by
     * tapping outside. Whether it finishes or is cancelled, it chains to the floating-menu
     * tutorial.
     */
    private TapTargetSequence getToolbarMenuTutorial () {
        ArrayList<TapTarget> targets = new ArrayList<>();
        TapTarget target;

        target = TapTarget.forToolbarMenuItem(mActivity.getToolbar(), R.id.action_search, getString(R.string.research), getString(R.string.research_hint))
                .dimColor(R.color.black_overlay)
                .outerCircleColor(R.color.f2t_dark_red)
                .targetCircleColor(R.color.f2t_red)
                .cancelable(false)
                .transparentTarget(true)
                .descriptionTextColor(android.R.color.white)
                .textColor(android.R.color.white)
                .id(0);
        targets.add(target);
        target = TapTarget.forToolbarMenuItem(mActivity.getToolbar(), R.id.action_refresh, getString(R.string.refresh), getString(R.string.refresh_hint))
                .dimColor(R.color.black_overlay)
                .outerCircleColor(R.color.f2t_dark_red)
                .targetCircleColor(R.color.f2t_red)
                .cancelable(true)
                .transparentTarget(true)
                .descriptionTextColor(android.R.color.white)
                .textColor(android.R.color.white)
                .id(1);
        targets.add(target);

        return new TapTargetSequence(mActivity).targets(targets).listener(new TapTargetSequence.Listener() {
            @Override
            public void onSequenceFinish() {
                checkMapFloatingMenuTutorial();
            }

            @Override
            public void onSequenceStep(TapTarget lastTarget, boolean targetClicked) { }

            @Override
            public void onSequenceCanceled(TapTarget lastTarget) {
                checkMapFloatingMenuTutorial();
            }
        });
    }
    /**
     * Builds targets in order: filter-by-group only when groups exist, follow in every case, and
     * geolocation unless the car-sharing flavor is active. Ids count up so they stay consecutive
     * when a target is skipped.
     */
    private TapTargetSequence getFloatingMenuTutorial () {
        int id = 0;
        ArrayList<TapTarget> targets = new ArrayList<>();
        TapTarget target;
        if (GlobalData.mGroups !=null && GlobalData.mGroups.size() > 0) {
            target = TapTarget.forView(fabFilterByGroup, getString(R.string.filter_by_group), getString(R.string.filter_by_group_hint))
                    .dimColor(R.color.black_overlay)
                    .outerCircleColor(R.color.f2t_dark_red)
                    .targetCircleColor(R.color.f2t_red)
                    .cancelable(false)
                    .transparentTarget(true)
                    .descriptionTextColor(android.R.color.white)
                    .textColor(android.R.color.white)
                    .id(id++);
            targets.add(target);
        }
        target = TapTarget.forView(fabFollow, getString(R.string.follow_vehicle), getString(R.string.follow_vehicle_hint))
                .dimColor(R.color.black_overlay)
                .outerCircleColor(R.color.f2t_dark_red)
                .targetCircleColor(R.color.f2t_red)
                .cancelable(true)
                .transparentTarget(true)
                .descriptionTextColor(android.R.color.white)
                .textColor(android.R.color.white)
                .id(id++);
        targets.add(target);
        if (!Functions.isFlavorCarSharing()) {
            target = TapTarget.forView(fabRegisterLocation, getString(R.string.geolocalization), getString(R.string.geolocalization_hint))
                    .dimColor(R.color.black_overlay)
                    .outerCircleColor(R.color.f2t_dark_red)
                    .targetCircleColor(R.color.f2t_red)
                    .cancelable(true)
                    .transparentTarget(true)
                    .descriptionTextColor(android.R.color.white)
                    .textColor(android.R.color.white)
                    .id(id++);
            targets.add(target);
        }

        // The end of this sequence closes the floating menu that checkMapFloatingMenuTutorial
        // opened and hands over to the activity's drawer tutorial.
        return new TapTargetSequence(mActivity).targets(targets).listener(new TapTargetSequence.Listener() {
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
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Saves the layout id into the bundle before the superclass and map control add their own
        // state.
        outState.putInt("layoutId", R.layout.fragment_fleet_map);
        super.onSaveInstanceState(outState);
        try {
            if (mMapControl != null) {
                mMapControl.onSaveInstanceState(outState);
            }
        } catch (Exception ignored) {}
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            if (mMapControl != null) {
                mMapControl.onStop();
            }
        } catch(Exception ignored){}
    }
    /**
     * Forwards low-memory events to the map control, guarded like the other lifecycle forwards.
     */
    @Override public void onLowMemory() {
        super.onLowMemory();
        try{
            if (mMapControl != null) {
                mMapControl.onLowMemory();
            }
        } catch(Exception ignored){}
    }
    /**
     * Polls every 10 s after startDelay ms on a new Timer and skips ticks while history is shown.
     * The background flag is passed to refresh on the UI thread.
     */
    public void startRealtimeTimer (int startDelay) {
        mTimerRealtime = new Timer();
        mTimerRealtime.schedule(new TimerTask() {
            @Override
            public void run() {
                if (!historyShownOnMap)
                {
                    boolean wasFirstTime = firstTime;
                    // only the immediate first load with data already available runs in the foreground
                    boolean background = (startDelay != 0 || !firstTime || GlobalData.originalRealtimeTraceList == null || GlobalData.originalRealtimeTraceList.size() <= 0) ? !wasFirstTime : true;
                    mActivity.runOnUiThread(() -> refresh(background));
                }
            }
        }, startDelay, 10 * 1000);
    }
    /**
     * Safe to call repeatedly: a null timer is ignored.
     */
    public void stopRealtimeTimer() {
        if (mTimerRealtime != null) {
            mTimerRealtime.cancel();
            mTimerRealtime = null;
        }
    }

    /**
     * Playback timer. A cancelled java.util.Timer cannot take new tasks, so play() always creates
     * a fresh one.
     */
    private Timer mTimer = new Timer();
    /**
     * True from play() until stopPlay. It keeps showBottomSheet from overwriting playCounter and
     * lets goBack stop playback.
     */
    private boolean play = false;
    private int playCounter = 0;
    private boolean slider;
    private LinearLayout sliderLayout;
    /**
     * Snapshot of the history point features in trace order, rebuilt by loadPushPinsHistory.
     * loadPlay and stopPlay index it by playCounter.
     */
    private Feature[] ArrayFeature = new Feature[]{};

    /**
     * Needs at least two traces. It clears any old marker, resets pre because the source is empty,
     * and ticks CameraPlay every 1.5 s on the UI thread from the current playCounter. Example: 10
     * traces show indices 0 to 9 over 15 s, then the next tick restarts from 0.
     */
    public void play() {
        mPlayDataSource.clear();
        int size = GlobalData.historyTraceList.size();
        if (size > 1) {
            mTimer = new Timer();
            play = true;
            fabPlay.setVisibility(View.GONE);
            fabStopPlay.setVisibility(View.VISIBLE);
            fabPausePlay.setVisibility(View.VISIBLE);
            pre = null;
            mTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    mActivity.runOnUiThread(() -> CameraPlay());
                }
            }, 0, 1500);
        }
    }

    /**
     * Moves the camera to the trace at playCounter, zooming to 14.4 on the first point and keeping
     * the current zoom after that. It draws the marker, then advances the counter and slider
     * unless the user is dragging.
     */
    public void CameraPlay () {
        // The reset runs a tick after the last point, so that point shows like the others and loadPlay
        // never reads index size. play() builds a fresh Timer because the cancelled one can't be rescheduled.
        if (playCounter == GlobalData.historyTraceList.size()) {
            mTimer.cancel();
            playCounter = 0;
            mPlaySlider.setProgress(0);
            play();
            return;
        }
        if (playCounter != 0) {
            mMapView.setCamera(AnimationOptions.animationType("ease"),
                    CameraOptions.center(Point.fromLngLat(GlobalData.historyTraceList.get(playCounter).getLocation().getLongitude(), GlobalData.historyTraceList.get(playCounter).getLocation().getLatitude())),
                    CameraOptions.zoom(mMapView.getCamera().zoom)
            );
        } else {
            mMapView.setCamera(AnimationOptions.animationType("ease"),
                    CameraOptions.center(Point.fromLngLat(GlobalData.historyTraceList.get(playCounter).getLocation().getLongitude(), GlobalData.historyTraceList.get(playCounter).getLocation().getLatitude())),
                    CameraOptions.zoom(14.4)
            );
        }
        loadPlay();
        if (!slider) {
            playCounter++;
            mPlaySlider.setProgress(playCounter);
            slider = false;
        }
    }

    private Feature pre;

    /**
     * Replaces the single playback marker. It copies coordinates, index and angle from
     * ArrayFeature, keeps the vehicle icon on the first and last points and uses the blue "p", "s"
     * or arrow icon elsewhere, then shows that point's details in the sheet.
     */
    private void loadPlay() {
        Feature feature = Feature.fromGeometry(Point.fromLngLat(ArrayFeature[playCounter].getNumberProperty("longitude").doubleValue(), ArrayFeature[playCounter].getNumberProperty("latitude").doubleValue()));
        feature.addStringProperty("plate", ArrayFeature[playCounter].getStringProperty("plate"));

        if (playCounter == 0 || playCounter == GlobalData.historyTraceList.size()-1) {
            feature.addStringProperty("icon", ArrayFeature[playCounter].getStringProperty("icon"));
        } else {
            // The icon rule matches loadPushPinsHistory, so playback and static history show the
            // same event kinds.
            if (GlobalData.historyTraceList.get(playCounter).getEventId().equals("p")) {
                feature.addStringProperty("icon", "blue_history_p");
            }else if (GlobalData.historyTraceList.get(playCounter).getEventId().equalsIgnoreCase("s")) {
                feature.addStringProperty("icon", "blue_history_s");
            } else {
                feature.addStringProperty("icon", "blue_history_arrow");
            }
        }

        feature.addNumberProperty("latitude", ArrayFeature[playCounter].getNumberProperty("latitude"));
        feature.addNumberProperty("longitude", ArrayFeature[playCounter].getNumberProperty("longitude"));
        feature.addNumberProperty("index", ArrayFeature[playCounter].getNumberProperty("index"));
        feature.addNumberProperty("angle", ArrayFeature[playCounter].getNumberProperty("angle"));
        feature.addBooleanProperty("IS_HISTORY", true);

        // Removing the previous feature keeps exactly one moving marker in the playback source.
        if (pre != null)
            mPlayDataSource.remove(pre);
        mPlayDataSource.add(feature);

        showBottomSheet(feature, true);
        pre = feature;
    }

    /**
     * Cancels the timer, rewinds the counter and slider to 0, shows the first history point's
     * details and removes the playback marker.
     */
    public void stopPlay() {
        mTimer.cancel();
        playCounter = 0;
        fabStopPlay.setVisibility(View.GONE);
        fabPausePlay.setVisibility(View.GONE);
        fabPlay.setVisibility(View.VISIBLE);
        play = false;
        mPlaySlider.setProgress(0);
        showBottomSheet(ArrayFeature[0], true);
        mPlayDataSource.clear();
    }

    /**
     * Leaves history mode. It clears history data, shows the pin layer, asks for fresh positions,
     * restarts polling after 5 s, and restarts location updates when "posizione" is on. It stops
     * playback through the stop FAB's listener, hides the slider and playback layer, and restores
     * the map toolbar.
     */
    private void closeHistory() {
        floatingActionMenu.close(true);
        historyShownOnMap = false;
        hideBottomSheet();
        mTopTotalDistance.setVisibility(View.GONE);
        mHistoryDataFeatures.clear();
        mHistoryDataSource.clear();
        mHistoryLayer.setOptions(LayerOptions.visible(false));
        mPinLayer.setOptions(LayerOptions.visible(true));
        refresh(false);
        fabFitBounds.setVisibility(View.GONE);
        floatingActionMenu.setVisibility(View.VISIBLE);
        // The 5 s delay keeps the first timer tick from repeating the refresh(false) just issued.
        startRealtimeTimer(5 * 1000);

        if (Functions.getBooleanFromPrefs(GlobalData.prefs, "posizione")) {
            ((GlobalData) mActivity.getApplicationContext()).startLocationUpdates(mActivity);
        }

        fabFitBounds.setVisibility(View.GONE);
        fabStopPlay.performClick();
        mBottomSheet.setVisibility(View.GONE);
        sliderLayout.setVisibility(View.GONE);
        mPlayLayer.setOptions(LayerOptions.visible(false));
        setToolbarNormal();
    }

    /**
     * Ends follow mode. It clears the single-pin flags, restores the floating menu, redraws the
     * user marker when "posizione" is on, and redraws every pin right away with fit-all enabled.
     */
    private void stopFollow() {
        floatingActionMenu.close(true);
        fabCloseFollow.setVisibility(View.GONE);
        hideBottomSheet();
        refresh(false);
        singlePushPinPlate = null;
        showSinglePushPin = false;
        followPushpin = false;
        fabCloseFollow.setVisibility(View.GONE);
        floatingActionMenu.setVisibility(View.VISIBLE);

        if (Functions.getBooleanFromPrefs(GlobalData.prefs, "posizione")) {
            drawUserLocationPushpin();
        }

        mustCenterMap = true;
        fabFitBounds.setVisibility(View.GONE);
        setupRealtimeData();
    }
    /**
     * After rotation, an open realtime sheet is put back into its loading state; the next redraw
     * calls showBottomSheet for plateSelected, which requests the dashboard again.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mBottomSheet != null && mBottomSheet.getVisibility() == View.VISIBLE && plateSelected != null && !plateSelected.isEmpty() && !historyShownOnMap) {
            progressDashboard.setVisibility(View.VISIBLE);
            lllNoDashData.setVisibility(View.GONE);
            llDashboardCan.setVisibility(View.GONE);
            llDashboardSensors.setVisibility(View.GONE);
            llDashboardContinental.setVisibility(View.GONE);
            llDashboardFlags.setVisibility(View.GONE);
            progressInfoWindowSmall.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Redraws the user marker for the latest GlobalData location and refits the camera while
     * fit-all mode is on.
     */
    private void updateLocationUI() {
        if (GlobalData.mCurrentLocation != null) {
            drawUserLocationPushpin();
            if (mustCenterMap) {
                centerMap();
            }
        }
    }

    /**
     * Shows the history table above the map and hides the floating menu; hiding it resets the
     * only-stops box, shows the menu and restores the map toolbar.
     */
    private void showHistoryTable(boolean show) {
        mHistoryDetailsLayout.setVisibility(show ? View.VISIBLE:View.GONE);

        if (show) {
            mHistoryDetailsLayout.bringToFront();
            if (!floatingActionMenu.isMenuHidden()) floatingActionMenu.hideMenu(false);
        } else {
            chkOnlyStops.setChecked(false);
            if (floatingActionMenu.isMenuHidden()) floatingActionMenu.showMenu(false);
            setToolbarNormal();
        }
    }

    /**
     * Clears the query on both open and close, then shows either the search list or the floating
     * menu.
     */
    private void showSearchVehicleView(boolean show) {
        searchView.setQuery("", false);

        mSearchVehicleLayout.setVisibility(show ? View.VISIBLE : View.GONE);

        if (show) {
            if (!floatingActionMenu.isMenuHidden()) floatingActionMenu.hideMenu(false);
        } else {
            if (floatingActionMenu.isMenuHidden()) floatingActionMenu.showMenu(false);
        }
    }

    /**
     * Titles the toolbar with the plate and chosen date range. invalidateOptionsMenu makes
     * onCreateOptionsMenu rebuild the menu, which stays empty in history mode.
     */
    private void setToolbarHistory() {
        String title = mActivity.getString(R.string.storico) + " - " + plateSelected;
        mActivity.setToolbarTitle(title);
        mActivity.setToolbarSubtitle(getDateRangeString(startDate, endDate));
        mActivity.setNavigationIconClose();
        mActivity.invalidateOptionsMenu();
    }

    private void setToolbarNormal () {
        mActivity.setToolbarTitle(R.string.map);
        mActivity.setToolbarSubtitle(null);
        mActivity.setNavigationIconMenu();
        mActivity.invalidateOptionsMenu();
    }

    /**
     * Closes the table first if it is showing; otherwise it leaves history map mode.
     */
    public void closeView() {
        if (mHistoryDetailsLayout.getVisibility() == View.VISIBLE) {
            showHistoryTable(false);
        } else if (historyShownOnMap) {
            closeHistory();
        }
    }

    /**
     * The toolbar progress belongs to the realtime map, so it is offered only when neither the
     * history table nor history map is showing.
     */
    public boolean shouldShowToolbarProgress() {
        return mHistoryDetailsLayout.getVisibility() != View.VISIBLE && !historyShownOnMap;
    }

    /**
     * Handles back in priority order: an expanded sheet collapses, a collapsed sheet hides, then
     * playback, history, follow, history table and search are closed in that order. It returns
     * false when nothing was open, so the caller can handle back itself.
     */
    public boolean goBack() {
        if (mBottomSheet.getVisibility() == View.VISIBLE && sheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        } else if (mBottomSheet.getVisibility() == View.VISIBLE && sheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
            sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        } else if (play) {
            fabStopPlay.performClick();
        } else if (historyShownOnMap) {
            closeHistory();
        } else if (followPushpin) {
            fabCloseFollow.performClick();
        } else if (mHistoryDetailsLayout.getVisibility() == View.VISIBLE) {
            showHistoryTable(false);
        } else if (mSearchVehicleLayout !=null && mSearchVehicleLayout.getVisibility() == View.VISIBLE) {
            searchItem.collapseActionView();
        } else {
            return false;
        }
        return true;
    }

    /**
     * Rebuilds the menu on every invalidate. Search, refresh and the tutorials exist only on the
     * realtime map with vehicles. searchItem and searchView are assigned only here, and other
     * methods call searchItem without a null check.
     */
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        menu.clear();

        if (!historyShownOnMap && mHistoryDetailsLayout.getVisibility() != View.VISIBLE && GlobalData.hasVehicles()) {

            inflater.inflate(R.menu.menu_map, menu);

            searchItem = menu.findItem(R.id.action_search);
            if (searchItem != null) {
                searchView = (SearchView) searchItem.getActionView();
                searchView.setQueryHint(getString(R.string.search));
                searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionExpand(MenuItem arg0) {
                        floatingActionMenu.close(true);
                        showSearchVehicleView(true);
                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        showSearchVehicleView(false);
                        searchForFollow = false;
                        return true;
                    }
                });
            }

            if (searchView != null) {
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    public boolean onQueryTextChange(String newText) {
                        if (mSearchVehicleAdapter != null) mSearchVehicleAdapter.getFilter().filter(newText);
                        return false;
                    }

                    public boolean onQueryTextSubmit(String query) {
                        return false;
                    }
                });
            }

            // Tutorials run once each in a chain: toolbar first, then floating menu, then drawer.
            // Each later one is tried only if the earlier one was already seen.
            if (!checkMapToolbarTutorial()) {
                if (!checkMapFloatingMenuTutorial()) {
                    mActivity.checkDrawerMenuTutorial();
                }
            }
        }
    }

    /**
     * Stores the seen flag before showing, so the tutorial appears once even if start() fails; the
     * failure is only logged. It returns true when a tutorial was scheduled.
     */
    private boolean checkMapToolbarTutorial() {
        if(!Functions.getBooleanFromPrefs(GlobalData.prefs, "PREFS_TUTORIAL_MAP_TOOLBAR")) {
            Functions.putBooleanInPrefs(mContext, "PREFS_TUTORIAL_MAP_TOOLBAR", true);
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                try {
                    getToolbarMenuTutorial().start();
                } catch (Exception e) {
                    Log.e("", e.toString() );
                }
            }, 300);
            return true;
        }
        return false;
    }
    /**
     * Opens the floating menu so its buttons exist on screen as targets, then starts the sequence
     * 300 ms later on the main looper.
     */
    private boolean checkMapFloatingMenuTutorial() {
        if(!Functions.getBooleanFromPrefs(GlobalData.prefs, "PREFS_TUTORIAL_MAP")) {
            Functions.putBooleanInPrefs(mContext, "PREFS_TUTORIAL_MAP", true);
            if (!floatingActionMenu.isOpened()) floatingActionMenu.open(true);
            new Handler(Looper.getMainLooper()).postDelayed(() -> getFloatingMenuTutorial().start(), 300);
            return true;
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int itemId = item.getItemId();
        // Refresh closes the search list first, then asks for positions in the foreground.
        if (itemId == R.id.action_refresh) {
            if (mSearchVehicleLayout != null && mSearchVehicleLayout.getVisibility() == View.VISIBLE) {
                searchItem.collapseActionView();
            }
            refresh(false);
            return true;
        } else if (itemId == R.id.action_search) {
            return true;
        }

        return false;
    }
    /**
     * Entry point after new realtime data. While firstTime is set it shows the loading overlay
     * until one camera-idle event. It rebuilds the search adapter, draws the pins and applies a
     * pending notification; with no data it shows a toast on first load. firstTime is cleared in
     * both cases.
     */
    public void setupRealtimeData() {
        if (GlobalData.originalRealtimeTraceList != null && GlobalData.originalRealtimeTraceList.size() > 0) {
            boolean dismiss_progressbar = false;

            if (firstTime) {
                showLoadingMessage(true);
                shouldHideLoadingAfterXTimes = 1;
                timesMapCompleted = 0;
            }

            // The adapter is rebuilt only while the search list is not on screen, so results do
            // not change under the user's typing; the list is sorted by plate.
            if (mSearchVehicleLayout == null || (mSearchVehicleLayout.getVisibility() != View.VISIBLE && GlobalData.realtimeTraceList != null)) {
                List<Trace> sortedList = Stream.of(GlobalData.realtimeTraceList).sortBy(Trace::getPlate).toList();
                mSearchVehicleAdapter = new CustomAdapterSearchVehicle(sortedList, mContext, Functions.getStringFromPrefs(mContext, "type"));
                mListViewSearchVehicle.setAdapter(mSearchVehicleAdapter);
            }

            drawPushPinsRealtime();

            if (mustShowNotification()) {
                setNotificationFlags();
                dismiss_progressbar = true;
            }

            // The activity's progress is dismissed here only when a notification was applied.
            if (dismiss_progressbar) {
                FragmentChangeActivity.showProgress(false);
            }

        } else {
            if (firstTime) {
                Toast.makeText(mContext, R.string.no_position_found, Toast.LENGTH_SHORT).show();
            }
            showLoadingMessage(false);
        }
        if (firstTime) firstTime = false;
    }
    /**
     * Only notifications of type 1 that carry a plate move the map.
     */
    private boolean mustShowNotification () {
        return (currentNotification != null && currentNotification.type == 1 && currentNotification.plate != null);
    }
    /**
     * Finds the notification's plate among the realtime traces, switches to center-on-pin mode and
     * centers there, then shows the notification's title and message. If the plate is missing,
     * get() throws, the catch skips both, and the notification is still cleared.
     */
    private void setNotificationFlags () {
        try {
            Trace trace = Stream.of(GlobalData.realtimeTraceList).filter(trace1 -> trace1.getPlate().equals(currentNotification.plate)).findFirst().get();
            if (trace != null) {
                showSinglePushPin = false;
                centerOnPushPin = true;
                mustCenterMap = false;
                followPushpin = false;
                fabFitBounds.setVisibility(View.VISIBLE);
                singlePushPinPlate = trace.getPlate();
                centerOnPushPin(currentNotification.plate,true);
            }
            Functions.showSimpleDialog(mActivity, currentNotification.title, currentNotification.message);
        } catch (Exception ignored) {}
        currentNotification = null;
    }
    /**
     * Rebuilds every pin from GlobalData.realtimeTraceList, or only singlePushPinPlate in
     * single-pin mode. It refreshes an open sheet for plateSelected, replaces the source and list
     * together, then picks a camera move by mode. Before the map is ready it retries every 500 ms.
     */
    private void drawPushPinsRealtime() {
        if (isMapReady) {
            List<Feature> allFeatures = new ArrayList<>();
            List<Position> allPositions = new ArrayList<>();
            Feature followFeature = null;

            if (!GlobalData.realtimeTraceList.isEmpty()) {
                String type = Functions.getStringFromPrefs(mContext, "type");
                for(Trace trace : GlobalData.realtimeTraceList) {
                    if (showSinglePushPin && singlePushPinPlate != null) {
                        if (!trace.getPlate().equals(singlePushPinPlate)) continue;
                    }
                    Feature feature = Feature.fromGeometry(Point.fromLngLat(trace.getLocation().getLongitude(), trace.getLocation().getLatitude()));

                    feature.addStringProperty("title", Functions.getPinTitle(trace, type, false));
                    feature.addStringProperty("plate", trace.getPlate());
                    feature.addStringProperty("icon", Functions.getIconName(trace, false, mMapView.images));
                    feature.addNumberProperty("latitude", trace.getLocation().getLatitude());
                    feature.addNumberProperty("longitude", trace.getLocation().getLongitude());
                    allPositions.add(new Position(trace.getLocation().getLongitude(), trace.getLocation().getLatitude()));
                    allFeatures.add(feature);
                    if ((centerOnPushPin || showSinglePushPin) && trace.getPlate().equals(singlePushPinPlate)) {
                        followFeature = feature;
                    }

                    // Keeps an open sheet in step with the newest data for the selected plate,
                    // which also asks for its dashboard again.
                    if (mBottomSheet.getVisibility() == View.VISIBLE && plateSelected != null && plateSelected.equalsIgnoreCase(trace.getPlate())) {
                        showBottomSheet(feature, false);
                    }
                }
            }

            // The source and its mirror list are cleared and refilled together so lookups match
            // what is drawn.
            mPinDataSource.clear();
            mPinDataSource.add(allFeatures.toArray(new Feature[0]));
            mPinDataFeatures.clear();
            mPinDataFeatures.addAll(allFeatures);

            // Follow or notification mode with a found feature: it frames the vehicle alone or
            // with the user marker. forceZoomLevel fits with full padding once; otherwise the move
            // is capped at the current zoom, and where a cap is set it is lifted to 22 after 1 s
            // so later gestures can zoom freely.
            if (((centerOnPushPin || followPushpin) && singlePushPinPlate != null) && followFeature != null) {
                List<Position> boundsPositions = new ArrayList<>();
                boundsPositions.add(getFeaturePosition(followFeature));

                if (!mUserPositionDataFeatures.isEmpty()) {
                    boundsPositions.add(getFeaturePosition(getUserFeature()));
                    if (forceZoomLevel) {
                        mMapView.setCamera(AnimationOptions.animationType("ease"),
                                CameraBoundsOptions.bounds(MapMath.fromPositions(boundsPositions.toArray(new Position[0]))),
                                CameraBoundsOptions.padding(MAP_PADDING,MAP_PADDING,MAP_PADDING, getMapBottomPadding())
                        );
                        forceZoomLevel = false;
                    } else {
                        mMapView.setCamera(AnimationOptions.animationType("ease"),
                                CameraBoundsOptions.bounds(MapMath.fromPositions(boundsPositions.toArray(new Position[0]))),
                                CameraBoundsOptions.maxZoom(mMapView.getCamera().zoom)
                        );
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            mMapView.setCamera(CameraBoundsOptions.maxZoom(22.0));
                        }, 1000);
                    }
                } else if (forceZoomLevel) {
                    mMapView.setCamera(AnimationOptions.animationType("ease"),
                            CameraBoundsOptions.bounds(MapMath.fromPositions(boundsPositions.toArray(new Position[0]))),
                            CameraBoundsOptions.padding(MAP_PADDING,MAP_PADDING,MAP_PADDING, getMapBottomPadding())
                    );
                    forceZoomLevel = false;
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        mMapView.setCamera(CameraBoundsOptions.maxZoom(22.0));
                    }, 1000);
                } else {
                    mMapView.setCamera(
                            AnimationOptions.animationType("ease"),
                            CameraOptions.center(Point.fromLngLat(boundsPositions.get(0).getLongitude(), boundsPositions.get(0).getLatitude())),
                            CameraBoundsOptions.maxZoom(mMapView.getCamera().zoom)
                    );
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        mMapView.setCamera(CameraBoundsOptions.maxZoom(22.0));
                    }, 1000);
                }
            } else if (firstTime || mustCenterMap) {
                try {
                    mMapView.setCamera(
                            AnimationOptions.animationType("ease"),
                            CameraBoundsOptions.bounds(MapMath.fromPositions(allPositions.toArray(new Position[0]))),
                            CameraBoundsOptions.padding(MAP_PADDING, MAP_PADDING, MAP_PADDING, getMapBottomPadding())
                    );
                } catch (Exception ignored) {}
            }
            // centerOnPushPin is a one-shot request and is consumed by this redraw.
            if (centerOnPushPin) centerOnPushPin = false;
            // The plate passed to the constructor is applied once, on the first redraw with a
            // ready map, and then dropped.
            if (realtimePlateSelected != null) {
                centerOnPushPin(realtimePlateSelected,true);
                mustCenterMap = false;
                fabFitBounds.setVisibility(View.VISIBLE);
                realtimePlateSelected = null;
            }
        } else {
            new Handler(Looper.getMainLooper()).postDelayed(this::drawPushPinsRealtime, 500);
        }
    }

    /**
     * Returns the first Point feature of the user list, or null when it is empty or the search
     * fails.
     */
    private Feature getUserFeature () {
        try {
            if (!mUserPositionDataFeatures.isEmpty()) {
                Feature myPoint = Stream.of(mUserPositionDataFeatures).filter(feature -> (feature.geometry() != null && feature.geometry().type() != null && feature.geometry().type().equals("Point"))).findFirst().get();
                return myPoint;
            }
        } catch (Exception ignored) {}

        return null;
    }
    /**
     * Reads the "latitude" and "longitude" properties, not the geometry, so features without them,
     * such as the polyline, give null.
     */
    private Position getFeaturePosition (Feature f){
        Position p = null;
        try {
            if (f.hasProperty("latitude") && f.hasProperty("longitude"))  {
                p = new Position(f.getNumberProperty("longitude").doubleValue(), f.getNumberProperty("latitude").doubleValue());
            }
        } catch (Exception ignored) {}
        return p;
    }
    /**
     * Turns GlobalData.historyTraceList into point features, optionally adds a polyline, sets the
     * total-distance label, and fits the camera to every point. Counting is set to 1 idle event to
     * hide the overlay showHistory shows.
     */
    private void loadPushPinsHistory() {
        mHistoryDataFeatures.clear();
        mHistoryDataSource.clear();
        shouldHideLoadingAfterXTimes = 1;
        timesMapCompleted = 0;

        List<Feature> allFeatures = new ArrayList<>();
        List<Position> allPositions= new ArrayList<>();

        double distance_mine = 0;
        TextView totalDistanceView = mTopTotalDistance.findViewById(R.id.txt_kmpercorsi);

        // Detects a single-day range that is today by comparing formatted dates. Times of day are
        // ignored because only the formatted day is compared.
        String now_date = Functions.GUI_DATE_FORMAT.format(new DateTime(new Date()).getMillis());
        boolean dates_same_as_today = (Functions.GUI_DATE_FORMAT.format(startDate).equals(now_date) && Functions.GUI_DATE_FORMAT.format(endDate).equals(now_date));

        double distance_from_tx = 0;
        double distance_start_tx = 0;
        boolean from_tx = false;
        if (!GlobalData.historyTraceList.isEmpty()) {
            boolean draw = Functions.getBooleanFromPrefs(GlobalData.prefs, "PREFS_DRAW_POLYLINE");
            for(Trace tr : GlobalData.historyTraceList) {
                int bearing = (int)tr.getAngle();
                // position is the trace's index as found by indexOf. It is stored as "index",
                // which showBottomSheet uses to find the trace again.
                int position = GlobalData.historyTraceList.indexOf(tr);
                String image;

                // The first and last points get the vehicle's own icon at angle 0; middle points
                // get a red circle for "p", a yellow circle for "s", and otherwise an arrow
                // rotated by the trace angle.
                if (position == 0 || position == GlobalData.historyTraceList.size()-1) {
                    image =  Functions.getIconName(tr, true, mMapView.images);
                    bearing = 0;
                } else {
                    if (tr.getEventId().equals("p")) {
                        image = "history_p";
                    }else if (tr.getEventId().equalsIgnoreCase("s")) {
                        image = "history_s";
                    } else {
                        image = "history_arrow";
                    }
                }

                Feature feature = Feature.fromGeometry(Point.fromLngLat(tr.getLocation().getLongitude(), tr.getLocation().getLatitude()));
                feature.addStringProperty("plate", tr.getPlate());
                feature.addStringProperty("icon", image);
                feature.addNumberProperty("latitude", tr.getLocation().getLatitude());
                feature.addNumberProperty("longitude", tr.getLocation().getLongitude());
                feature.addNumberProperty("index", position);
                feature.addNumberProperty("angle", bearing);
                feature.addBooleanProperty("IS_HISTORY", true);
                allPositions.add(new Position(tr.getLocation().getLongitude(), tr.getLocation().getLatitude()));
                allFeatures.add(feature);

                // The summed trip distance leaves out "b" events.
                if (!tr.getEventId().equals("b")) distance_mine += tr.getDistance();
                // The first positive odometer reading becomes the start and the last positive one
                // the end. Example: 12000.5 then 12087.0 gives "86.5 Km", unrounded because
                // String.valueOf prints the double.
                if (tr.getLastVehicleDashboardDistance() > 0) {
                    if (distance_start_tx == 0) {
                        distance_from_tx = tr.getLastVehicleDashboardDistance();
                        distance_start_tx = tr.getLastVehicleDashboardDistance();
                    }
                    distance_from_tx = tr.getLastVehicleDashboardDistance();
                    from_tx = true;
                }
            }
            if (draw) drawPolyline (allPositions);
        }
        // For today, the label uses the realtime daily km of the first trace's plate, rounded.
        // Example: 86.4 gives "86 Km". This needs at least one history trace and a realtime entry
        // for that plate.
        if (dates_same_as_today) {
            String plateSel = GlobalData.historyTraceList.get(0).getPlate();
            Trace tr = Stream.of(GlobalData.originalRealtimeTraceList).filter(trace -> trace.getPlate().equals(plateSel)).findFirst().get();
            totalDistanceView.setText(String.valueOf(Math.round(tr.getDailyKm())) + " Km");
        } else {
            if (from_tx) {
                totalDistanceView.setText(String.valueOf(distance_from_tx - distance_start_tx) + " Km");
            } else {
                // Fallback when no odometer readings exist: the summed distance, rounded. Example:
                // 42.6 gives "43 Km".
                totalDistanceView.setText(String.valueOf(Math.round(distance_mine)) + " Km");
            }
        }



        // Playback reads this snapshot, so it always matches the points just drawn.
        ArrayFeature = allFeatures.toArray(new Feature[0]);

        mHistoryDataSource.add(allFeatures.toArray(new Feature[0]));
        mHistoryDataFeatures.addAll(allFeatures);

        mMapView.setCamera(AnimationOptions.animationType("ease"),
                CameraBoundsOptions.bounds(MapMath.fromPositions(allPositions.toArray(new Position[0]))),
                CameraBoundsOptions.padding(MAP_PADDING,MAP_PADDING,MAP_PADDING, getMapBottomPadding())
        );
    }

    /**
     * Adds one LineString through every history position to the history source, where the red line
     * layer's filter picks it up.
     */
    private void drawPolyline(List<Position> positions) {
        List<Point> points = Stream.of(positions)
                .map(position -> Point.fromLngLat(position.getLongitude(), position.getLatitude()))
                .toList();
        mHistoryDataSource.add(LineString.fromLngLats(points));
    }

    /**
     * Replaces the user marker and accuracy circle at GlobalData.mCurrentLocation, which must be
     * non-null. The circle is a 360-sided polygon whose radius is the fix accuracy, or 20 when the
     * fix reports none. It also reveals the my-location FAB and retries every 500 ms before the
     * map is ready.
     */
    private void drawUserLocationPushpin(){
        if (isMapReady) {
            if (fabMyLocation.getVisibility() != View.VISIBLE) {
                fabMyLocation.setVisibility(View.VISIBLE);
            }

            mUserPositionDataFeatures.clear();
            mUserPositionDataSource.clear();

            List<Point> points = Stream.of(MapMath.getRegularPolygonPath(
                    new Position(GlobalData.mCurrentLocation.getLongitude(), GlobalData.mCurrentLocation.getLatitude()),
                    GlobalData.mCurrentLocation.hasAccuracy() ? GlobalData.mCurrentLocation.getAccuracy() : 20.0,
                    360
            )).map(position -> Point.fromLngLat(position.getLongitude(), position.getLatitude())).toList();
            // The polygon goes only into the data source; mUserPositionDataFeatures keeps just the
            // marker point.
            Polygon polygon = Polygon.fromLngLats(Collections.singletonList(points));
            mUserPositionDataSource.add(polygon);

            Feature feature = Feature.fromGeometry(Point.fromLngLat(GlobalData.mCurrentLocation.getLongitude(), GlobalData.mCurrentLocation.getLatitude()));
            feature.addBooleanProperty("USER_LOCATION", true);
            feature.addStringProperty("title", mActivity.getResources().getString(R.string.you_are_here));
            feature.addNumberProperty("latitude", GlobalData.mCurrentLocation.getLatitude());
            feature.addNumberProperty("longitude", GlobalData.mCurrentLocation.getLongitude());
            mUserPositionDataSource.add(feature);

            mUserPositionDataFeatures.add(feature);
        } else {
            new Handler().postDelayed(this::drawUserLocationPushpin, 500);
        }
    }

    /**
     * Before the map is ready there is nothing to clear, so the call does nothing.
     */
    public void removeUserLocationPushpin () {
        if (isMapReady) {
            mUserPositionDataSource.clear();
            mUserPositionDataFeatures.clear();
        }
    }

    /**
     * Returns the first pin with this plate, or null when none matches or the search throws.
     */
    private Feature getMapIconByPlate (String plate) {
        try {
            return Stream.of(mPinDataFeatures).filter(c -> (plate.equals(c.getStringProperty("plate")))).findFirst().get();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Fits the camera to the history points in history mode, or to the pins plus the user marker
     * otherwise. Only Point features with coordinate properties count, and an empty list leaves
     * the camera alone. Before the map is ready it retries every 500 ms.
     */
    private void centerMap() {
        if (isMapReady) {
            List<Feature> allFeatures = new ArrayList<>(historyShownOnMap ? mHistoryDataFeatures : mPinDataFeatures);
            if (!historyShownOnMap && !mUserPositionDataFeatures.isEmpty()) allFeatures.add(getUserFeature());

            if (allFeatures.isEmpty()) return;

            List<Position> allPositions = new ArrayList<>();
            for (Feature f : allFeatures) {
                boolean is_point = (f.geometry() != null && f.geometry().type() != null && f.geometry().type().equals("Point"));
                if (is_point) {
                    Position p = getFeaturePosition(f);
                    if (p != null) allPositions.add(p);
                }
            }

            mMapView.setCamera(AnimationOptions.animationType("ease"),
                    CameraBoundsOptions.bounds(MapMath.fromPositions(allPositions.toArray(new Position[0]))),
                    CameraBoundsOptions.padding(MAP_PADDING,MAP_PADDING,MAP_PADDING, getMapBottomPadding()));
        } else {
            new Handler().postDelayed(this::centerMap, 500);
        }
    }
    /**
     * Bottom padding is MAP_PADDING plus the peek height when the sheet is collapsed or expanded.
     * Example: 275 + 180 = 455 px; a hidden sheet gives 275.
     */
    private int getMapBottomPadding () {
        int bottomSheetPeekHeight = MAP_PADDING;
        if (sheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
            bottomSheetPeekHeight += sheetBehavior.getPeekHeight();
        } else if (sheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            bottomSheetPeekHeight += sheetBehavior.getPeekHeight();
        }

        return bottomSheetPeekHeight;
    }

    /**
     * Centers at zoom 15 on the first pin whose plate matches and opens its sheet when show_marker
     * is true; an unknown plate does nothing.
     */
    public void centerOnPushPin (String plate, boolean show_marker) {
        Position p;
        for (Feature f: mPinDataFeatures) {
            if (f.getStringProperty("plate").equals(plate)) {
                p = getFeaturePosition(f);
                mMapView.setCamera(AnimationOptions.animationType("ease"),
                        CameraOptions.center(Point.fromLngLat(p.getLongitude(), p.getLatitude())),
                        CameraOptions.zoom(15.0));
                if (show_marker) {
                    showBottomSheet(f, false);
                }
                break;
            }
        }
    }
    private NestedScrollView bottomSheetScrollview;
    /**
     * Fills the bottom sheet for one feature. History features look up their trace by "index";
     * realtime features look up theirs by plate, and the search throws if the plate has gone.
     * History mode shows only address, time and title. Realtime mode shows the buttons, group,
     * speed and daily km and asks for the dashboard. Any exception is logged and the sheet keeps
     * its current content.
     */
    private void showBottomSheet (Feature feature, boolean isHistory) {
        try {
            Trace trace = null;
            if (isHistory && feature.hasProperty("index")) {
                int index = feature.getNumberProperty("index").intValue();
                trace = GlobalData.historyTraceList.get(index);
            } else if (!isHistory && feature.hasProperty("plate")) {
                trace = Stream.of(GlobalData.realtimeTraceList).filter(trace1 -> trace1.getPlate().equals(feature.getStringProperty("plate"))).findFirst().get();
            }

            if (trace != null) {
                String type = Functions.getStringFromPrefs(mContext, "type");
                mTxtAddress.setText(trace.getAddress());
                mTxtTime.setText(trace.getDateFormatted());
                boolean was_hidden = (mBottomSheet.getVisibility() != View.VISIBLE);
                if (isHistory) {
                    dragIcon.setVisibility(View.INVISIBLE);
                    dashboardContainer.setVisibility(View.GONE);
                    mTxtDailyKm.setVisibility(View.GONE);
                    // Outside playback, a tapped history point sets playCounter, so play resumes
                    // from there.
                    if (!play) playCounter = GlobalData.historyTraceList.indexOf(trace);
                    mTxtPlate.setText(Functions.getPinTitle(trace, type, true));
                    llGroup.setVisibility(View.GONE);
                    mTxtSpeed.setVisibility(View.GONE);

                    mBtnDout.setVisibility(View.GONE);
                    mBtnStatus.setVisibility(View.GONE);
                    mBtnHistory.setVisibility(View.GONE);
                    mBtnFollow.setVisibility(View.GONE);
                    mBtnDashboard.setVisibility(View.GONE);
                    llTachoContainer.setVisibility(View.GONE);
                    progressInfoWindowSmall.setVisibility(View.GONE);
                    mBtnCarDocs.setVisibility(View.GONE);
                    mBtnSmartLock.setVisibility(View.GONE);
                    mBottomSheet.findViewById(R.id.btn_layout).setVisibility(View.GONE);
                } else {
                    mBottomSheet.findViewById(R.id.btn_layout).setVisibility(View.VISIBLE);
                    mTxtDailyKm.setText(mActivity.getResources().getString(R.string.dailykm) + ": " + trace.getDailyKm() + " Km");
                    dragIcon.setVisibility(View.VISIBLE);
                    // The loading state is shown only when the sheet opens or the plate changes,
                    // so periodic redraws for the same plate do not blank the dashboard.
                    if (was_hidden || !plateSelected.equals(trace.getPlate())) {
                        progressDashboard.setVisibility(View.VISIBLE);
                        lllNoDashData.setVisibility(View.GONE);
                        llDashboardCan.setVisibility(View.GONE);
                        llDashboardSensors.setVisibility(View.GONE);
                        llDashboardContinental.setVisibility(View.GONE);
                        llDashboardFlags.setVisibility(View.GONE);
                        llTachoContainer.setVisibility(View.GONE);
                        progressInfoWindowSmall.setVisibility(View.VISIBLE);
                    }

                    // Asked on every realtime call, including each redraw for the open plate. The
                    // outcome is handled when a GET_DASHBOARD_SUCCESS or GET_DASHBOARD_FAILED
                    // broadcast reaches updateBottomSheetDashboard.
                    new WSGetDashboard().getDashboard(mContext, trace.getPlate(), trace.getDate());
                    dashboardContainer.setVisibility(View.VISIBLE);
                    mTxtDailyKm.setVisibility(View.VISIBLE);

                    // For "b" events the status, digital output and follow buttons are hidden.
                    if (trace.getEventId().equalsIgnoreCase("b")) {
                        mBtnStatus.setVisibility(View.GONE);
                        mBtnDout.setVisibility(View.GONE);
                        mBtnFollow.setVisibility(View.GONE);
                    } else {
                        // The output button needs the digout permission and at least one output on
                        // the trace.
                        if (GlobalData.canManageDigout() && trace.getFeatureDout()!=null && !trace.getFeatureDout().isEmpty()) {
                            mBtnDout.setOnClickListener(v -> setDigout());
                            mBtnDout.setVisibility(View.VISIBLE);
                        } else {
                            mBtnDout.setVisibility(View.GONE);
                        }
                        mBtnFollow.setVisibility(View.VISIBLE);
                        // The follow button turns into a red stop button while following, and
                        // otherwise starts following this trace's plate.
                        if (followPushpin) {
                            txtBtnFollow.setTextColor(mActivity.getResources().getColor(R.color.red1));
                            imgBtnFollow.setColorFilter(ContextCompat.getColor(mActivity, R.color.red1));
                            txtBtnFollow.setText(R.string.stop_follow);
                            mBtnFollow.setOnClickListener(v -> {
                                stopFollow();
                            });
                        } else {
                            txtBtnFollow.setTextColor(mActivity.getResources().getColor(R.color.icon_gray));
                            imgBtnFollow.setColorFilter(ContextCompat.getColor(mActivity, R.color.icon_gray));
                            txtBtnFollow.setText(R.string.follow);
                            Trace tr = trace;
                            mBtnFollow.setOnClickListener(v -> {
                                startFollowVehicle(tr.getPlate());
                            });
                        }
                        mBtnStatus.setVisibility(View.VISIBLE);
                        Trace finalTrace = trace;
                        mBtnStatus.setOnClickListener(v -> Functions.showStateChoiceDialog(mContext, finalTrace.getPlate()));
                    }

                    // Recorded only in realtime mode; updateBottomSheetDashboard and setDigout
                    // depend on it.
                    plateSelected = trace.getPlate();

                    if (trace.getGroupCode() != null && trace.getGroupCode().length() > 0 ) {
                        llGroup.setVisibility(View.VISIBLE);
                        mTxtGroup.setText(trace.getGroupDesc());
                        // Color.parseColor throws for a malformed group color; the outer catch
                        // then logs and leaves the rest of the sheet unfilled.
                        imgColorGroup.setColorFilter(Color.parseColor(trace.getGroupColor()), PorterDuff.Mode.SRC_IN);
                        mTxtPlate.setText(Functions.getPinTitle(trace, type, true));

                    } else {
                        llGroup.setVisibility(View.GONE);
                        mTxtPlate.setText(Functions.getPinTitle(trace, type, true));
                    }

                    // Speed is hidden for "p" events, compared after trimming and ignoring case.
                    if (trace.getEventId().trim().equalsIgnoreCase("p")) {
                        mTxtSpeed.setVisibility(View.GONE);
                    } else {
                        mTxtSpeed.setText(trace.getSpeed() + " Km/h");
                        mTxtSpeed.setVisibility(View.VISIBLE);
                    }
                    mBtnDashboard.setVisibility(View.VISIBLE);
                    mBtnHistory.setVisibility(View.VISIBLE);
                    Trace selectedTrace = trace;
                    mBtnHistory.setOnClickListener(v -> showDialogHistory(selectedTrace.getDate()));

                    if (GlobalData.canAccessDocuments) {
                        mBtnCarDocs.setVisibility(View.VISIBLE);
                        mBtnCarDocs.setOnClickListener(v -> {
                            DocumentsDialogFragment.newInstance(selectedTrace.getPlate())
                                                   .show(getChildFragmentManager(), "");
                        });
                    } else {
                        mBtnCarDocs.setVisibility(View.GONE);
                    }

                    if (!Functions.isFlavorCarSharing()) {
                        if (trace.canLockDoors()) {
                            mBtnSmartLock.setVisibility(View.VISIBLE);
                            mBtnSmartLock.setOnClickListener(v -> {
                                SmartLockDialogFragment.newInstance(selectedTrace.getMacAddress())
                                                       .show(this.getChildFragmentManager(), "");
                            });
                        } else {
                            mBtnSmartLock.setVisibility(View.GONE);
                        }
                    } else {
                        mBtnSmartLock.setVisibility(View.GONE);
                    }
                }

                Trace finalTrace = trace;
                // Shared by the navigate button and an address tap: it opens an ACTION_VIEW
                // directions URL for the trace's latitude and longitude and ignores failures such
                // as no app handling it.
                View.OnClickListener startNavigation = v -> {
                    try {
                        String str ="http://maps.google.com/maps?daddr="+ finalTrace.getLocation().getLatitude()+","+ finalTrace.getLocation().getLongitude();
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(str));
                        mActivity.startActivity(intent);
                    } catch (Exception ignored) {
                    }
                };
                mBtnNavigate.setVisibility(View.VISIBLE);
                mBtnNavigate.setOnClickListener(startNavigation);
                mTxtAddress.setOnClickListener(startNavigation);
                // A long press copies the address text to the clipboard and confirms with a toast.
                mTxtAddress.setOnLongClickListener(v -> {
                    ClipboardManager clipboard = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText(mActivity.getString(R.string.address), mTxtAddress.getText());
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(mActivity, R.string.address_copied_to_clipboard, Toast.LENGTH_SHORT).show();
                    return true;
                });

                boolean bottomSheetHidden = was_hidden;
                // One-shot layout listener: after the next layout it sets the peek height to the
                // measured header height. If the sheet was hidden it then collapses, so it opens
                // showing exactly the header.
                mBottomSheet.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        mBottomSheet.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        // peek height follows the measured header height
                        final int bottomSheetHeaderHeight = mBottomSheet.findViewById(R.id.bottom_sheet_header).getMeasuredHeight();
                        if (bottomSheetHeaderHeight != sheetBehavior.getPeekHeight()) {
                            sheetBehavior.setPeekHeight(bottomSheetHeaderHeight, true);
                        }

                        if (bottomSheetHidden) {
                            sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                        }
                    }
                });

                // Visibility changes only after the listener is registered, so the layout pass
                // this triggers runs it.
                if (was_hidden) {
                    mBottomSheet.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            Log.e("", "fleet2track error: " + e.toString() );
        }
    }
    /**
     * Fills one tacho countdown card from "HH:MM" strings and shows it only when the remaining
     * time has two parts. Leading zeros are dropped but a lone zero stays: "04:05" becomes 4 and
     * 5, "00:30" becomes 0 and 30. A remaining percentage of 0 is drawn as a full red bar, 1 to 5
     * in orange, and null as an empty bar.
     */
    private boolean PopulateTachoDriverCard (DriveTime driveTime, MaterialCardView card, @StringRes int dashBoardValId) {
        card.setVisibility(View.GONE);
        if (driveTime !=null && driveTime.remainingTimeSpan != null) {
            String[] splits = driveTime.remainingTimeSpan.split(":");
            if (splits.length == 2) {
                ((TextView) card.findViewById(R.id.txt_dash_tacho_counter_name)).setText(dashBoardValId);
                ((TextView) card.findViewById(R.id.txt_tacho_counter_hours)).setText(splits[0].replaceFirst("^0+(?!$)", ""));
                ((TextView) card.findViewById(R.id.txt_tacho_counter_minutes)).setText( splits[1].replaceFirst("^0+(?!$)", ""));
                String of_time = "";
                if (driveTime.maxTimeSpan != null) {
                    String[] max_splits = driveTime.maxTimeSpan.split(":");
                    if (max_splits.length == 2) {
                        of_time = getString(R.string.of) + " " + max_splits[0].replaceFirst("^0+(?!$)", "") + getString(R.string.hour_symbol) + " " +  max_splits[1].replaceFirst("^0+(?!$)", "") + getString(R.string.min_symbol);
                    }
                }
                ((TextView) card.findViewById(R.id.txt_tacho_counter_of)).setText(of_time);

                int counter_num_color = android.R.color.black;
                int counter_bar_color = R.color.accent;
                ProgressBar pb = card.findViewById(R.id.tacho_progress_bar);
                if (driveTime.remainingPercentage !=null) {
                    if (driveTime.remainingPercentage == 0) {
                        driveTime.remainingPercentage = 100;
                        counter_num_color = R.color.red1;
                        counter_bar_color = R.color.red1;
                    } else if (driveTime.remainingPercentage <= 5) {
                        counter_num_color = R.color.contract_orange;
                        counter_bar_color = R.color.contract_orange;
                    }
                    pb.setProgress(driveTime.remainingPercentage);
                } else {
                    pb.setProgress(0);
                }

                ((TextView) card.findViewById(R.id.txt_tacho_counter_hours)).setTextColor(ContextCompat.getColor(mActivity, counter_num_color));
                ((TextView) card.findViewById(R.id.txt_tacho_counter_minutes)).setTextColor(ContextCompat.getColor(mActivity, counter_num_color));
                ((TextView) card.findViewById(R.id.txt_tacho_counter_hours_symbol)).setTextColor(ContextCompat.getColor(mActivity, counter_num_color));
                ((TextView) card.findViewById(R.id.txt_tacho_counter_minutes_symbol)).setTextColor(ContextCompat.getColor(mActivity, counter_num_color));
                pb.getProgressDrawable().setColorFilter(ContextCompat.getColor(mActivity, counter_bar_color), PorterDuff.Mode.SRC_IN);
                card.setVisibility(View.VISIBLE);
                return true;
            }
        }
        return false;

    }

    /**
     * Shows "updated now" under 2 minutes. Otherwise it formats D:H:M or H:M, dropping zero parts:
     * "01:00:07" gives day 1 and minute 7, joined by spaces into the "updated ago" string. When
     * every part is zero or the format differs, the view stays hidden.
     */
    private boolean PopulateTachoDriverLastUpdateTime (DriverInfo driverInfo, TextView txtView) {
        txtView.setVisibility(View.GONE);
        if (driverInfo !=null) {
            if (driverInfo.lastUpdateMinutesAgo != null && driverInfo.lastUpdateMinutesAgo < 2) {
                txtView.setText(R.string.txt_updated_now);
                txtView.setVisibility(View.VISIBLE);
                return true;
            }else if (driverInfo.lastUpdateTimeSpanAgo != null) {
                String[] splits = driverInfo.lastUpdateTimeSpanAgo.split(":");
                List<String> dateSplits = new ArrayList<>();
                if (splits.length == 3) {
                    String day = splits[0].replaceFirst("^0+(?!$)", "");
                    if (!day.equals("0"))
                        dateSplits.add(day + getString(R.string.day_symbol));
                    String hour = splits[1].replaceFirst("^0+(?!$)", "");
                    if (!hour.equals("0"))
                        dateSplits.add(hour + getString(R.string.hour_symbol));
                    String min = splits[2].replaceFirst("^0+(?!$)", "");
                    if (!min.equals("0"))
                        dateSplits.add(min + getString(R.string.min_symbol));
                } else if (splits.length == 2) {
                    String hour = splits[0].replaceFirst("^0+(?!$)", "");
                    if (!hour.equals("0"))
                        dateSplits.add(hour + getString(R.string.hour_symbol));
                    String min = splits[1].replaceFirst("^0+(?!$)", "");
                    if (!min.equals("0"))
                        dateSplits.add(min + getString(R.string.min_symbol));
                }
                if (dateSplits.size() > 0) {
                    txtView.setText( getString(R.string.txt_updated_min_ago, String.join(" ", dateSplits)));
                    txtView.setVisibility(View.VISIBLE);
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * Applies a dashboard only when it is for plateSelected (ignoring case), the sheet is open and
     * history is off, so late replies for another vehicle are dropped. A null dashboard or empty
     * data shows the no-data view. Otherwise flag, CAN, sensor and other sections come from data
     * types 0, 1, 2 and 4, each with its own empty text and grid. Both spinners are then hidden
     * and the peek height re-measured.
     */
    private void updateBottomSheetDashboard(DashBoard mDash, String plate) {
        if (plate.equalsIgnoreCase(plateSelected) && mBottomSheet.getVisibility() == View.VISIBLE && !historyShownOnMap)
        {
            if (mDash == null) {
                lllNoDashData.setVisibility(View.VISIBLE);
                llDashboardCan.setVisibility(View.GONE);
                llDashboardSensors.setVisibility(View.GONE);
                llDashboardContinental.setVisibility(View.GONE);
                llDashboardFlags.setVisibility(View.GONE);
                llTachoContainer.setVisibility(View.GONE);

            }else if (mDash.getDashBoardData() == null || mDash.getDashBoardData().size() <= 0) {
                lllNoDashData.setVisibility(View.VISIBLE);
                llDashboardCan.setVisibility(View.GONE);
                llDashboardSensors.setVisibility(View.GONE);
                llDashboardFlags.setVisibility(View.GONE);
                llDashboardContinental.setVisibility(View.GONE);

                // With no dashboard data but a tacho, the tacho block shows only its no-data text.
                if (mDash.getHasTacho()) {
                    llTachoDriver1.setVisibility(View.GONE);
                    txtNoTachoData.setVisibility(View.VISIBLE);
                    llTachoContainer.setVisibility(View.VISIBLE);
                } else {
                    llTachoContainer.setVisibility(View.GONE);
                }

            }else {
                lllNoDashData.setVisibility(View.GONE);
                if (mDash.getHasFlag()) {
                    ArrayList<DashBoardValue> mData = mDash.getDashBoardDataOfType(0);
                    if (mData.isEmpty()) {
                        txtNoDashboardFlags.setVisibility(View.VISIBLE);
                        gridDashboardFlags.setVisibility(View.GONE);
                    } else {
                        txtNoDashboardFlags.setVisibility(View.GONE);
                        float item_width = 62;
                        float padding_between_container = 18;
                        // Column count and width come from Functions with item width 62, spacing
                        // 18 and argument 5 for flags; the other grids pass 120, 18 and 3.
                        int num_col = Functions.calculateNoOfColumns(mActivity, item_width, padding_between_container, 5);
                        int col_width = Functions.calculateWithOfColumns(mActivity, padding_between_container, num_col);
                        gridDashboardFlags.setLayoutManager(new GridLayoutManager(mActivity, num_col));
                        gridDashboardFlags.setAdapter(new FlagRecyclerViewAdapter(mData, mActivity ,col_width));
                        gridDashboardFlags.setVisibility(View.VISIBLE);
                    }
                    llDashboardFlags.setVisibility(View.VISIBLE);
                } else {
                    llDashboardFlags.setVisibility(View.GONE);
                }
                if (mDash.getHasCan()) {
                    ArrayList<DashBoardValue> mData = mDash.getDashBoardDataOfType(1);
                    if (mData.isEmpty()) {
                        txtNoDashboardCan.setVisibility(View.VISIBLE);
                        gridDashboardCan.setVisibility(View.GONE);
                    } else {
                        txtNoDashboardCan.setVisibility(View.GONE);
                        float item_width = 120;
                        float padding_between_container = 18;
                        int num_col = Functions.calculateNoOfColumns(mActivity, item_width, padding_between_container, 3);
                        int col_width = Functions.calculateWithOfColumns(mActivity, padding_between_container, num_col);
                        gridDashboardCan.setLayoutManager(new GridLayoutManager(mActivity, num_col));
                        gridDashboardCan.setAdapter(new DashboardRecyclerViewAdapter(mData, mActivity ,col_width));
                        gridDashboardCan.setVisibility(View.VISIBLE);
                    }
                    llDashboardCan.setVisibility(View.VISIBLE);
                } else {
                    llDashboardCan.setVisibility(View.GONE);
                }
                if (mDash.getHasSensor()) {
                    ArrayList<DashBoardValue> mData = mDash.getDashBoardDataOfType(2);
                    if (mData.isEmpty()) {
                        txtNoDashboardSensors.setVisibility(View.VISIBLE);
                        gridDashboardSensors.setVisibility(View.GONE);
                    } else {
                        txtNoDashboardSensors.setVisibility(View.GONE);
                        float item_width = 120;
                        float padding_between_container = 18;
                        int num_col = Functions.calculateNoOfColumns(mActivity, item_width, padding_between_container, 3);
                        int col_width = Functions.calculateWithOfColumns(mActivity, padding_between_container, num_col);
                        gridDashboardSensors.setLayoutManager(new GridLayoutManager(mActivity, num_col));
                        gridDashboardSensors.setAdapter(new DashboardRecyclerViewAdapter(mData, mActivity ,col_width));
                        gridDashboardSensors.setVisibility(View.VISIBLE);
                    }
                    llDashboardSensors.setVisibility(View.VISIBLE);
                } else {
                    llDashboardSensors.setVisibility(View.GONE);
                }
                if (mDash.getHasContinental()) {
                    ArrayList<DashBoardValue> mData = mDash.getDashBoardDataOfType(4);
                    if (mData.isEmpty()) {
                        txtNoDashboardContinental.setVisibility(View.VISIBLE);
                        gridDashboardContinental.setVisibility(View.GONE);
                    } else {
                        txtNoDashboardContinental.setVisibility(View.GONE);
                        float item_width = 120;
                        float padding_between_container = 18;
                        int num_col = Functions.calculateNoOfColumns(mActivity, item_width, padding_between_container, 3);
                        int col_width = Functions.calculateWithOfColumns(mActivity, padding_between_container, num_col);
                        gridDashboardContinental.setLayoutManager(new GridLayoutManager(mActivity, num_col));
                        gridDashboardContinental.setAdapter(new DashboardRecyclerViewAdapter(mData, mActivity ,col_width));
                        gridDashboardContinental.setVisibility(View.VISIBLE);
                    }
                    llDashboardContinental.setVisibility(View.VISIBLE);
                } else {
                    llDashboardContinental.setVisibility(View.GONE);
                }
                if (mDash.getHasTacho()) {
                    TachoData tachoData = mDash.getTachoData();
                    // Without driver-1 info the whole tacho block is hidden.
                    if (tachoData == null || tachoData.driver1Info == null) {
                        llTachoContainer.setVisibility(View.GONE);
                    } else {
                        txtNoTachoData.setVisibility(View.GONE);
                        boolean show_section = false;
                        // The driver section appears only when the dashboard has the value read as
                        // driverActivity. The name falls back to the card and then to an empty
                        // string, and the activity falls back to "-".
                        DashBoardValue driverActivity = mDash.getDashBoardIO(184);
                        if (driverActivity != null) {
                            llTachoContainer.setVisibility(View.VISIBLE);
                            llTachoDriver1.setVisibility(View.VISIBLE);
                            show_section = true;

                            if (tachoData.driver1Info.name != null) {
                                txtTachoDriver1Name.setText(tachoData.driver1Info.name);
                            } else if (tachoData.driver1Info.card != null) {
                                txtTachoDriver1Name.setText(tachoData.driver1Info.card);
                            } else {
                                txtTachoDriver1Name.setText("");
                            }

                            if (driverActivity.getValue() !=null && !driverActivity.getValue().isEmpty())  {
                                txtTachoDriver1Activity.setText(driverActivity.getValue());
                            } else {
                                txtTachoDriver1Activity.setText("-");
                            }

                            PopulateTachoDriverCard(tachoData.driver1Info.remainingDrivingTimeWithoutBreaks, tachoCard1, R.string.tacho_time_left_drive_without_break);
                            PopulateTachoDriverCard(tachoData.driver1Info.remainingDailyDrivingTime, tachoCard2, R.string.tacho_time_left_daily_drive);
                            PopulateTachoDriverCard(tachoData.driver1Info.remainingTimeUntilDailyRest, tachoCard3, R.string.tacho_time_left_until_daily_rest);
                            PopulateTachoDriverLastUpdateTime(tachoData.driver1Info, txt_infowindow_tacho_driver1_last_update);
                            DashBoardValue driverWarnings= mDash.getDashBoardIO(189);
                            if (driverWarnings != null && !driverWarnings.getValue().isEmpty()) {
                                txtTachoDriver1_Warning.setText(driverWarnings.getValue());
                                txtTachoDriver1_Warning.setVisibility(View.VISIBLE);
                            } else {
                                txtTachoDriver1_Warning.setVisibility(View.GONE);
                            }

                        } else {
                            llTachoDriver1.setVisibility(View.GONE);
                        }


                        // The overspeed line shows when its value trims to "1". An unreadable or
                        // missing limit leaves speedLimit at 0 and no suffix; a limit of "90" adds
                        // " (90 km/h)".
                        DashBoardValue overSpeed = mDash.getDashBoardIO(186);
                        if (overSpeed != null && overSpeed.getValue().trim().equals("1")) {
                            show_section = true;
                            int speedLimit = 0;
                            try {
                                DashBoardValue overSpeedLimit = mDash.getDashBoardIO(191);
                                if (overSpeedLimit != null && !overSpeedLimit.getValue().isEmpty()) speedLimit = Integer.parseInt(overSpeedLimit.getValue());
                            } catch (Exception ignored) {}

                            String overSpeedValue = mActivity.getString(R.string.error_tacho_overspeed);
                            if (speedLimit > 0) overSpeedValue += " (" + speedLimit + " km/h" + ")";
                            txtTacho_overspeed.setText(overSpeedValue);
                            txtTacho_overspeed.setVisibility(View.VISIBLE);
                        } else {

                            txtTacho_overspeed.setVisibility(View.GONE);
                        }

                        // The tacho block stays visible if either the driver section or the
                        // overspeed line is showing.
                        if (show_section) {
                            llTachoContainer.setVisibility(View.VISIBLE);
                        } else {
                            llTachoContainer.setVisibility(View.GONE);
                        }
                    }
                } else {
                    llTachoContainer.setVisibility(View.GONE);
                }
            }

            progressDashboard.setVisibility(View.GONE);
            progressInfoWindowSmall.setVisibility(View.GONE);

            // The header can change height with the new content, so the peek height is measured
            // again after the next layout.
            mBottomSheet.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout()
                {
                    mBottomSheet.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    final int bottomSheetHeaderHeight = mBottomSheet.findViewById(R.id.bottom_sheet_header).getMeasuredHeight();
                    if (bottomSheetHeaderHeight != sheetBehavior.getPeekHeight()) {
                        sheetBehavior.setPeekHeight(bottomSheetHeaderHeight, true);
                    }
                }
            });
        }
    }
    /**
     * Hides through the behavior, so the state callback also sets the view GONE and resets the
     * dashboard button color.
     */
    private void hideBottomSheet() {
        if (mBottomSheet.getVisibility() == View.VISIBLE) {
            sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        }
    }

    /**
     * Asks WSGetLastPosition for new positions, passing the background flag through; results
     * arrive as a REALTIME_SUCCESS_ACTION_BROADCAST.
     */
    public void refresh(boolean is_background) {
        (new WSGetLastPosition()).getDeviceRealTime(mContext, is_background);
    }

    @Override
    public void onResume() {
        super.onResume();
        try{
            if (mMapControl != null) {
                mMapControl.onResume();
            }
        } catch (Exception ignored) {}

        // Location updates restart on every resume when the "posizione" preference is on.
        if (Functions.getBooleanFromPrefs(GlobalData.prefs, "posizione")) {
            ((GlobalData) mActivity.getApplicationContext()).startLocationUpdates(mActivity);
        }

        // If tracking was requested but the permission is missing, it is requested again.
        if (LocationUpdatesService.registerLocation && !checkPermissions()) {
            requestPermissions();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try{
            if (mMapControl != null) {
                mMapControl.onPause();
            }
        } catch (Exception ignored) {}
    }

    /**
     * Fills the history table with every trace, or only "p" events, then closes search and shows
     * the table. Unfiltered, the adapter gets GlobalData.historyTraceList itself. searchItem must
     * already exist from onCreateOptionsMenu.
     */
    public void populateHistoryTable(boolean solo_soste) {
        ListView lv = main_view.findViewById(R.id.table_storico);

        List<Trace> traces_to_show = new ArrayList<>();
        if (solo_soste) {
            for (int i=0; i<GlobalData.historyTraceList.size(); i++) {
                if (GlobalData.historyTraceList.get(i).getEventId().equals("p")) traces_to_show.add(GlobalData.historyTraceList.get(i));
            }
        } else {
            traces_to_show = GlobalData.historyTraceList;
        }

        lv.setAdapter(new CustomAdapterHistory(getContext(), traces_to_show));
        if (searchItem.isActionViewExpanded()) {
            searchItem.collapseActionView();
        }

        showHistoryTable(true);
    }

    /**
     * Enters history map mode. It stops location updates and realtime polling, swaps the floating
     * menu for the distance label, hides pins and shows the history layer, draws the trace with
     * the loading overlay, and opens the sheet at the first point.
     */
    public void showHistory() {
        historyShownOnMap = true;
        ((GlobalData) mActivity.getApplicationContext()).stopLocationUpdates(mActivity);
        stopRealtimeTimer();
        mTopTotalDistance.setVisibility(View.VISIBLE);
        floatingActionMenu.setVisibility(View.GONE);
        mPinLayer.setOptions(LayerOptions.visible(false));
        mHistoryDataFeatures.clear();
        mHistoryDataSource.clear();

        mHistoryLayer.setOptions(LayerOptions.visible(true));

        showLoadingMessage(true);
        loadPushPinsHistory();
        fabPlay.setVisibility(View.VISIBLE);

        fabFitBounds.setVisibility(View.GONE);

        showBottomSheetHistory();
    }
    /**
     * The slider maximum is size - 1 so its steps match trace indices: 10 traces give 0 to 9. The
     * sheet opens on the first history feature, which must exist.
     */
    private void showBottomSheetHistory() {
        sliderLayout.setVisibility(View.VISIBLE);
        mPlaySlider.setMax(GlobalData.historyTraceList.size() - 1);
        mPlaySlider.setVisibility(View.VISIBLE);
        mPlayLayer.setOptions(LayerOptions.visible(true));
        playCounter = 0;
        mPlaySlider.setProgress(0);
        showBottomSheet(mHistoryDataFeatures.get(0), true);
    }

    /**
     * Does nothing while no map screen has its view.
     */
    public static void showNoResultSearchVehicle(boolean value) {
        if (noResultSearchVehicle == null)
            return;
        noResultSearchVehicle.setVisibility(value ? View.VISIBLE:View.GONE);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Compares identity, so a view belonging to a newer instance is not cleared by an older
        // one.
        if (noResultSearchVehicle == getView().findViewById(R.id.ll_no_results_find))
            noResultSearchVehicle = null;
    }

    /**
     * Unregisters the receiver and stops both timers. After a logout dialog it also stops location
     * updates and cancels notification 1. Map teardown comes last, and any exception is swallowed.
     */
    @Override
    public void onDestroy()
    {
        try {
            super.onDestroy();
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mReceiver);
            stopRealtimeTimer();
            mTimer.cancel();
            if (Functions.logoutDialog) {
                ((GlobalData) mActivity.getApplicationContext()).stopLocationUpdates(mActivity);
                ((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(1);
                Functions.logoutDialog = false;
            }
            if (mMapControl != null) {
                mMapControl.onDestroy();
            }
        } catch (Exception ignored){}
    }

    /**
     * Offers the digital outputs of plateSelected's trace in a spinner. The enable and disable
     * buttons send WSSetDigout with the chosen output's number and are hidden without the matching
     * permission. The dialog is kept so the receiver can dismiss it when the result broadcast
     * arrives.
     */
    public void setDigout() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        View builderView = mActivity.getLayoutInflater().inflate(R.layout.dialog_set_digout, null);
        builder.setView (builderView);

        Trace trace = Stream.of(GlobalData.realtimeTraceList).filter(trace1 -> trace1.getPlate().equals(plateSelected)).findFirst().get();
        ArrayAdapter<FeatureDout> arrayAdapter = new ArrayAdapter<>(mContext.getApplicationContext(), android.R.layout.simple_spinner_dropdown_item, trace.getFeatureDout());
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner doutSpinner = builderView.findViewById(R.id.spinner_select_dout);
        doutSpinner.setAdapter(arrayAdapter);

        if (GlobalData.canManageDigoutEnable()) {
            builderView.findViewById(R.id.btn_enable_dout).setOnClickListener( view -> {
                FeatureDout item = (FeatureDout)doutSpinner.getSelectedItem();

                String descr = mActivity.getResources().getString(R.string.enable_dout_success, item.description, plateSelected);
                (new WSSetDigout()).setDigout(mContext, item.digoutNumber, true, plateSelected, descr);
            });
        } else {
            builderView.findViewById(R.id.btn_enable_dout).setVisibility(View.GONE);
        }
        if (GlobalData.canManageDigoutDisable()) {
            builderView.findViewById(R.id.btn_disable_dout).setOnClickListener( view -> {
                FeatureDout item = (FeatureDout)doutSpinner.getSelectedItem();
                String descr = mActivity.getResources().getString(R.string.disable_dout_success, item.description, plateSelected);
                (new WSSetDigout()).setDigout(mContext, item.digoutNumber, false, plateSelected, descr);
            });
        } else {
            builderView.findViewById(R.id.btn_disable_dout).setVisibility(View.GONE);
        }

        mSetDigoutDialog = builder.create();
        mSetDigoutDialog.show();
    }

    /**
     * Opens the history dialog. The range starts as the single day of the last position, clamped
     * into the allowed period for limited roles. The date picker can change the range, and the two
     * buttons ask WSGetHistory for it with the detail flag false or true. The receiver shows the
     * table when HISTORY_EXTRA_SUCCESS is true and the map otherwise.
     */
    public void showDialogHistory(Date lastPositionDate) {
        try {

            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            View builderView = mActivity.getLayoutInflater().inflate(R.layout.customview_history_dialog, null, false);
            builder.setView(builderView);
            AlertDialog dialog = builder.create();

            (builderView.findViewById(R.id.btn_storico_percorso)).setOnClickListener(v -> {
                (new WSGetHistory()).getHistory(mContext, plateSelected, startDate, endDate, false);
                hideBottomSheet();
                dialog.dismiss();
            });

            (builderView.findViewById(R.id.btn_storico_dettaglio)).setOnClickListener(v -> {
                (new WSGetHistory()).getHistory(mContext, plateSelected, startDate, endDate, true);
                hideBottomSheet();
                dialog.dismiss();
            });

            TextView txt_selected_range = builderView.findViewById(R.id.txt_selected_range);
            Identity mIdentity = ((GlobalData) mContext.getApplicationContext()).getIdentity();
            DateTime mDate = new DateTime (lastPositionDate);
            long min = -1, max = -1;
            // roles 2 and 1 see the whole history; other users are limited to their allowed period
            if (mIdentity.userRole != 2 && mIdentity.userRole != 1) {
                try {
                    Identity.allowed mAll = Stream.of(mIdentity.deviceToAccess).filter(all -> all.plate.equals(plateSelected)).findFirst().get();
                    // Allowed days run from the start of periodFrom (00:00:00) to the end of
                    // periodTo (23:59:59). A last position outside them is moved to the nearest
                    // edge. If the plate is not in deviceToAccess, min and max stay -1 and no
                    // limit applies.
                    min = (new DateTime(mAll.periodFrom)).withTime(0,0,0,0).getMillis();
                    max = (new DateTime(mAll.periodTo)).withTime(23,59,59,0).getMillis();
                    if (mDate.isAfter(max)) {
                        mDate=new DateTime (mAll.periodTo).withTime(23,59,59,0);
                    } else if (mDate.isBefore(min)) {
                        mDate = new DateTime(mAll.periodFrom).withTime(0,0,0,0);
                    }

                } catch (Exception ignored) {}
            }
            txt_selected_range.setText(getDateRangeString(mDate.toDate(), mDate.toDate()));

            // Both ends start on the same day; without a change in the picker the request covers
            // that one day.
            startDate = mDate.toDate();
            endDate = mDate.toDate();

            final View.OnTouchListener changeAlpha = (view, event) -> {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        view.setAlpha(0.5f);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        view.setAlpha(1f);
                        break;
                }
                return false;
            };

            builderView.findViewById(R.id.rl_container_daterange).setOnTouchListener(changeAlpha);
            long finalMin = min;
            long finalMax = max;
            builderView.findViewById(R.id.rl_container_daterange).setOnClickListener(v -> {
                MaterialDatePicker.Builder<Pair<Long, Long>> mMaterialDatePicker = MaterialDatePicker.Builder.dateRangePicker();
                CalendarConstraints.Builder mCalendarConstraint = new CalendarConstraints.Builder();
                if (finalMin != -1) mCalendarConstraint.setStart(finalMin);
                if (finalMax != -1) mCalendarConstraint.setEnd(finalMax);
                // Start and end bound only the months shown; the validator bounds the days.
                if (finalMin != -1) mCalendarConstraint.setValidator(CompositeDateValidator.allOf(Arrays.asList(DateValidatorPointForward.from(finalMin), DateValidatorPointBackward.before(finalMax))));

                mMaterialDatePicker.setCalendarConstraints(mCalendarConstraint.build());
                mMaterialDatePicker.setTitleText(R.string.select_search_interval);
                // The picker opens with the range currently shown in the dialog.
                mMaterialDatePicker.setSelection(new Pair<>(
                        new DateTime(startDate).getMillis(),
                        new DateTime(endDate).getMillis()
                ));

                MaterialDatePicker<Pair<Long, Long>> datePicker = mMaterialDatePicker.setTheme(R.style.ThemeOverlay_MaterialComponents_MaterialCalendar).build();
                // A confirmed range only updates the fields and label; nothing is requested until
                // a history button is pressed.
                datePicker.addOnPositiveButtonClickListener(selection -> {
                    Long startDateMillis = selection.first;
                    Long endDateMillis = selection.second;
                    startDate = new Date (startDateMillis);
                    endDate = new Date (endDateMillis);

                    txt_selected_range.setText(getDateRangeString(startDate, endDate));
                });
                datePicker.show(mActivity.getSupportFragmentManager(), "MATERIAL_DATE_PICKER");
            });
            dialog.show();
        } catch (Exception ignored) {}
    }

    /**
     * Renders an ArrowCanvas into a square bitmap of 28.5714 dp; a density of 2 gives 57 px.
     */
    private Bitmap getArrowBitmap (int heading) {
        int dimens = (int)(getResources().getDisplayMetrics().density * 28.5714);
        View customView = new ArrowCanvas(mActivity, heading, dimens);

        Bitmap mBitmap = Bitmap.createBitmap(dimens, dimens, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mBitmap);
        customView.draw(canvas);

        return mBitmap;
    }
    /**
     * Renders a CircleCanvas into a square bitmap of 10.3 dp; a density of 3 gives 30 px.
     */
    private Bitmap getCircleBitmap (int color, boolean play) {
        int dimens = (int)(getResources().getDisplayMetrics().density * 10.3);
        View customView = new CircleCanvas(mActivity, color, play, dimens);

        Bitmap mBitmap = Bitmap.createBitmap(dimens, dimens, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mBitmap);
        customView.draw(canvas);

        return mBitmap;
    }

    /**
     * Dims a view to half alpha while pressed and restores it on release or cancel. It returns
     * false so the click still reaches the view's OnClickListener.
     */
    private final View.OnTouchListener changeAlpha = (view, event) -> {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                view.setAlpha(0.5f);
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                view.setAlpha(1f);
                break;
        }
        return false;
    };
    /**
     * View that draws a red arrowhead with a black outline on a square canvas, rotated about its
     * center by the heading.
     */
    public class ArrowCanvas extends View {
        private final int heading;
        private final float dimens;
        public ArrowCanvas(Context context, int heading, int dimens) {
            super(context);
            this.heading = heading;
            this.dimens = dimens;
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.save();

            float p_dimens = this.dimens;
            float p_heading = this.heading;

            // Rotates about the center, so a heading of 90 points the tip right while the arrow
            // stays centered.
            canvas.rotate(p_heading, p_dimens / 2, p_dimens / 2);
            // The paints and path live in the outer fragment, so later arrows reuse the first ones
            // built.
            if (mArrowPaint == null) {
                mArrowPaint = new Paint();
                mArrowPaint.setColor(Color.RED);
                mArrowPaint.setStyle(Paint.Style.FILL);
                mArrowPaint.setAntiAlias(true);
            }
            if (mArrowStrokePaint == null) {
                mArrowStrokePaint = new Paint();
                mArrowStrokePaint.setStyle(Paint.Style.STROKE);
                mArrowStrokePaint.setColor(Color.BLACK);
                mArrowStrokePaint.setStrokeWidth(1.0f);
            }

            // Path: the tip at the top center, wings at a quarter and three quarters of the width
            // at 7/12 of the height, and a notch at 11/24 on the center line. Example: 24 px gives
            // wings at (6,14) and (18,14) and the notch at (12,11).
            if (mArrowPath == null) {
                mArrowPath = new Path();
                mArrowPath.moveTo(p_dimens / 2, 0);
                mArrowPath.lineTo(p_dimens / 4, (p_dimens / 12) * 7);
                mArrowPath.lineTo(p_dimens / 2,  (p_dimens / 24) *11);
                mArrowPath.lineTo((p_dimens / 12) * 9, (p_dimens / 12) * 7);
                mArrowPath.lineTo(p_dimens / 2, 0);
            }
            canvas.drawPath(mArrowPath, mArrowPaint);
            canvas.drawPath (mArrowPath, mArrowStrokePaint);
            canvas.restore();
        }
    }
    /**
     * View that draws a filled disc with a ring: the full-size disc is red, or blue when
     * borderPlay is set, and an inner disc of the given color sits inset by a 1.428571 dp border.
     */
    public class CircleCanvas extends View {
        private final int mColor;
        private final float dimens;
        private final boolean play;
        public CircleCanvas(Context context, int color, boolean borderPlay, float dimens) {
            super(context);
            this.mColor = color;
            this.dimens = dimens;
            this.play = borderPlay;
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.save();

            if (mCirclePaint == null) {
                mCirclePaint = new Paint();
                mCirclePaint.setStyle(Paint.Style.FILL);
                mCirclePaint.setAntiAlias(true);
            }
            mCirclePaint.setColor(mColor);
            if (mCircleStrokePaint == null) {
                mCircleStrokePaint = new Paint();
                mCircleStrokePaint.setStyle(Paint.Style.FILL);
                mCircleStrokePaint.setColor(Color.RED);
            }
            if (mBlueCircleStrokePaint == null) {
                mBlueCircleStrokePaint = new Paint();
                mBlueCircleStrokePaint.setStyle(Paint.Style.FILL);
                mBlueCircleStrokePaint.setColor(Color.BLUE);
            }

            // Example: density 3 and 30 px give a border of about 4.29 px, so the inner disc's
            // radius is about 10.71 px inside an outer radius of 15.
            final float borderWidth = getResources().getDisplayMetrics().density  * 1.428571f;
            float p_dimens = this.dimens;

            canvas.drawCircle(p_dimens / 2, p_dimens / 2, p_dimens / 2, play ?  mBlueCircleStrokePaint : mCircleStrokePaint);
            canvas.drawCircle(p_dimens / 2, p_dimens / 2,p_dimens / 2 - borderWidth, mCirclePaint);
            canvas.restore();
        }
    }

    /**
     * Tracking needs fine location; only that permission is checked.
     */
    private boolean checkPermissions() {
        return ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
    /**
     * When a rationale should be shown, this logs it and still makes the request.
     */
    private void requestPermissions() {
        boolean shouldProvideRationale = ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.ACCESS_FINE_LOCATION);

        if (shouldProvideRationale) {
            Log.i(TAG, "Displaying permission rationale to provide additional context.");
        } else {
            Log.i(TAG, "Requesting permission");
        }
        ActivityCompat.requestPermissions(mActivity,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                REQUEST_PERMISSIONS_REQUEST_CODE);
    }
    /**
     * On a grant of the request made by requestPermissions, it starts the location service. An
     * empty result array means the dialog was dismissed, and a denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.i(TAG, "onRequestPermissionResult");
        if (requestCode == REQUEST_PERMISSIONS_REQUEST_CODE) {
            if (grantResults.length <= 0) {
                Log.i(TAG, "User interaction was cancelled.");
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mActivity.startService(FragmentChangeActivity.mLocationServiceIntent);
            }
        }
    }
    /**
     * Syncs the register and stop FABs with the service state and returns whether tracking is
     * running. The car-sharing flavor hides both and returns false.
     */
    public boolean checkTracking() {
        if (Functions.isFlavorCarSharing()) {
            fabRegisterLocation.setVisibility(View.GONE);
            fabStopRegisterLocation.setVisibility(View.GONE);
            return false;
        }

        if (Functions.isMyServiceRunning(mActivity, LocationUpdatesService.class)) {
            fabRegisterLocation.setVisibility(View.GONE);
            fabStopRegisterLocation.setVisibility(View.VISIBLE);
            return true;
        } else {
            fabRegisterLocation.setVisibility(View.VISIBLE);
            fabStopRegisterLocation.setVisibility(View.GONE);
            return false;
        }
    }

    /**
     * Dispatches the local broadcasts registered in onCreateView, all on the main thread.
     * Realtime, beacon and refresh actions redraw pins, while history success chooses table or map
     * mode and retitles the toolbar. Digital output results close the output dialog and show a
     * message, and dashboard results go to updateBottomSheetDashboard with their plate.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("change_vehicle_status_success")) {
                setupRealtimeData();
                Functions.showSimpleDialog(mActivity, R.string.change_status_succeded, -1);
            } else if (intent.getAction().equals("change_vehicle_status_failed")) {
                Functions.showSimpleDialog(context, R.string.attenzione, R.string.unexpected_error);
            } else if (intent.getAction().equals("UPDATE_LOCATION_ACTION_BROADCAST")) {
                if (Functions.getBooleanFromPrefs(GlobalData.prefs, "posizione")) {
                    updateLocationUI();
                }
            } else if (intent.getAction().equals("REALTIME_SUCCESS_ACTION_BROADCAST")) {
                // Realtime results that arrive during history are ignored, so the history view is
                // not overwritten.
                if (!historyShownOnMap) setupRealtimeData();
            } else if (intent.getAction().equals("HISTORY_SUCCESS_ACTION_BROADCAST")) {
                if (intent.getBooleanExtra("HISTORY_EXTRA_SUCCESS", false)) {
                    populateHistoryTable(false);
                } else {
                    showHistory();
                }
                setToolbarHistory();
            } else if (intent.getAction().equals("SUCCESS_BEACONS_RESET")) {
                // Plates whose beacons were reset are removed from both realtime lists before the
                // pins are redrawn.
                String[] rttc = new com.google.gson.Gson().fromJson(intent.getStringExtra("EXTRA_RESETTED_BEACON_PLATES"), String[].class);
                GlobalData.realtimeTraceList = Stream.of(GlobalData.realtimeTraceList).filter(trace -> !Stream.of(rttc).anyMatch(rttc1 -> rttc1.equals(trace.getPlate()))).toList();
                GlobalData.originalRealtimeTraceList = Stream.of(GlobalData.originalRealtimeTraceList).filter(trace -> !Stream.of(rttc).anyMatch(rttc1 -> rttc1.equals(trace.getPlate()))).toList();
                drawPushPinsRealtime();
            } else if (intent.getAction().equals("SUCCESS_SET_DIGOUT")) {
                mSetDigoutDialog.dismiss();
                Functions.showSimpleDialog(mActivity, mActivity.getResources().getString(R.string.command_sent_title), mActivity.getResources().getString(R.string.command_sent_descr));
            } else if (intent.getAction().equals("SET_DIGOUT_FAILED")) {
                // A missing error code counts as 400. 403 and 409 have their own messages, and
                // every other code shows the generic error.
                int errorCode = intent.getIntExtra("EXTRA_ERROR_CODE", 400);
                int errorText;
                switch (errorCode) {
                    case 403:
                        errorText = R.string.max_command_reached;
                        break;
                    case 409:
                        errorText = R.string.waiting_for_ack;
                        break;
                    default:
                        errorText = R.string.error;
                        break;
                }
                mSetDigoutDialog.dismiss();
                Functions.showSimpleDialog(mActivity, mActivity.getResources().getString(R.string.error), mActivity.getResources().getString(errorText));
            } else if (intent.getAction().equals("NOTIFY_LOCATION_UPDATE_SERVICE_STOPPED")) {
                if (fabStopRegisterLocation != null && fabRegisterLocation != null) {
                    fabStopRegisterLocation.setVisibility(View.GONE);
                    fabRegisterLocation.setVisibility(View.VISIBLE);
                }
            } else if (intent.getAction().equals("GET_DASHBOARD_FAILED")) {
                String mPlate = intent.getStringExtra("EXTRA_PLATE");
                updateBottomSheetDashboard(null, mPlate);
            } else if(intent.getAction().equals("GET_DASHBOARD_SUCCESS")) {
                DashBoard mData = intent.getParcelableExtra("EXTRA_DASHBOARD_DATA");
                String mPlate = intent.getStringExtra("EXTRA_PLATE");
                updateBottomSheetDashboard(mData, mPlate);
            } else if (intent.getAction().equals("ACTION_REFRESH_PUSHPINS")) {
                drawPushPinsRealtime();
            }
        }
    };
}
