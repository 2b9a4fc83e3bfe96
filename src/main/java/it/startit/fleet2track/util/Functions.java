/*
 * Static helpers shared by the app's screens: parsing JSON into trace, beacon, attachment, date
 * and location beans; choosing map and list icons and pin labels; permission, preference and badge
 * access; writing attachments into the public Documents folder and opening or sharing them; and
 * building the app's dialogs. Most methods read or replace lists held in GlobalData, such as
 * realtimeTraceList, mSalesforces and mGroups, and report changes through local broadcasts rather
 * than return values. The salesforce bottom sheet keeps its item, pending operation and dialog in
 * the static fields obj, op and dialog, so showBottomSheet must run before addressSelected,
 * addressSkippedSanMartino, updateFailed or dismissBottomSheet. The route choice dialog is also
 * kept in a static field, which dismissRouteChoiceDialog and notifyChangesRouteChoiceDialog reuse
 * once _showRouteChoiceDialog has built it. Once a dialog has collected a choice, that choice is
 * passed to one of the WS* classes.
 */
package it.startit.fleet2track.util;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.annimon.stream.Collectors;
import com.annimon.stream.Optional;
import com.annimon.stream.Stream;
import com.azure.android.maps.control.ImageManager;
import com.google.android.material.button.MaterialButton;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.ViewHolder;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import it.startit.fleet2track.DetailsFragment;
import it.startit.fleet2track.FleetMapFragment;
import it.startit.fleet2track.FragmentChangeActivity;
import it.startit.fleet2track.LocationUpdatesService;
import it.startit.fleet2track.LoginFragment;
import it.startit.fleet2track.R;
import it.startit.fleet2track.beans.Attachment;
import it.startit.fleet2track.beans.Beacon;
import it.startit.fleet2track.beans.ContractIntervention;
import it.startit.fleet2track.beans.DinTime;
import it.startit.fleet2track.beans.Group;
import it.startit.fleet2track.beans.Location;
import it.startit.fleet2track.beans.Salesforce;
import it.startit.fleet2track.beans.SalesforceRoute;
import it.startit.fleet2track.beans.SalesforceRouteVehicle;
import it.startit.fleet2track.beans.Trace;
import it.startit.fleet2track.beans.VehicleAttachment;
import it.startit.fleet2track.datasources.WSAddInterventionAlert;
import it.startit.fleet2track.datasources.WSAssignRoute;
import it.startit.fleet2track.datasources.WSChangePlateRoute;
import it.startit.fleet2track.datasources.WSChangeStatus;
import it.startit.fleet2track.datasources.WSGetPlates;
import it.startit.fleet2track.datasources.WSGetSalesforces;
import it.startit.fleet2track.datasources.WSUpdateIntervention;
import it.startit.fleet2track.datasources.WSUpdateSalesforce;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.LocalDate;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;
import uk.co.samuelwall.materialtaptargetprompt.extras.focals.RectanglePromptFocal;

/**
 * Only static members; implementing Constants brings in the shared date formats
 * (JSON_TIMESTAMP_FORMAT_APIV2, GUI_DATE_FORMAT, GUI_TIMESTAMP_FORMAT) and the vehicleIcons table
 * without qualifying them.
 */
public class Functions implements Constants {

    /**
     * The open weather alert dialog; the button callbacks read their inputs back through this
     * field, so it is replaced on each call to showDialogAddNewWeatherAlert.
     */
    public static MaterialDialog addWeatherAlertDialog;
    public static boolean logoutDialog = true;
    /**
     * Dims a pressed view to half opacity and restores full opacity on release or cancel, so image
     * buttons get visible press feedback.
     */
    public static final View.OnTouchListener touchEffectImage = (view, event) -> {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                view.setAlpha(.5f);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                view.setAlpha(1f);
                break;
        }
        // Returning false leaves the event unconsumed, so the view's own click listener still
        // fires after the alpha change.
        return false;
    };
    /**
     * Meters covered by one pixel at each integer map zoom level from 0 to 24; each entry is about
     * half the one before it, since every zoom step doubles the scale.
     */
    private static final Map<Integer, Double> zoomLevelMetersPerPixel = new HashMap<Integer, Double>() {{
        put(0, 156543d);
        put(1, 78271.5d);
        put(2, 39135.8d);
        put(3, 19567.88d);
        put(4, 9783.94d);
        put(5, 4891.97d);
        put(6, 2445.98d);
        put(7, 1222.99d);
        put(8, 611.50d);
        put(9, 305.75d);
        put(10, 152.87d);
        put(11, 76.44d);
        put(12, 38.219d);
        put(13, 19.109d);
        put(14, 9.555d);
        put(15, 4.777d);
        put(16, 2.3887d);
        put(17, 1.1943d);
        put(18, 0.5972d);
        put(19, 0.29858d);
        put(20, 0.14929d);
        put(21, 0.074646d);
        put(22, 0.037323d);
        put(23, 0.0186615d);
        put(24, 0.00933075d);
    }};
    /**
     * The route or plate choice dialog most recently built by _showRouteChoiceDialog; null until
     * that method has run once.
     */
    private static Dialog choseRouteDialog;
    private static FragmentChangeActivity mParent;
    /**
     * The salesforce bottom sheet shown by showBottomSheet; dismissBottomSheet and updateFailed
     * reach into it, so they need it to have been created first.
     */
    public static DialogPlus dialog;
    /**
     * The salesforce item shown in the bottom sheet, whose check-in and check-out fields the
     * sheet's callbacks and the location callbacks change.
     */
    private static Salesforce obj;
    /**
     * Pending bottom sheet operation: 0 for check-in, 1 for check-out; it tells addressSelected,
     * addressSkippedSanMartino and updateFailed which side of obj to change.
     */
    private static int op;


    /**
     * Fits as many columns of itemWidth dp as the screen width minus padding on both sides allows,
     * rounded to the nearest whole count and never below minColumns.
     */
    public static int calculateNoOfColumns(Context context, float itemWidth, float paddingDp, int minColumns) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();

        // Pixels divided by density give the screen width in dp, the unit of itemWidth and
        // paddingDp.
        float screenWidthDp = displayMetrics.widthPixels / displayMetrics.density;
        float width = screenWidthDp - paddingDp * 2;

        // Adding 0.5 before the int cast rounds to nearest: a 411 dp screen with 8 dp padding
        // leaves 395 dp, and with 120 dp items 3.29 + 0.5 truncates to 3.
        return Math.max((int) ((width / itemWidth) + 0.5), minColumns);
    }

    /**
     * Gives the dp width each of the given columns gets after padding on both sides is removed
     * from the screen width.
     */
    public static int calculateWithOfColumns(Context context, float paddingDp, int columns) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();

        float screenWidthDp = displayMetrics.widthPixels / displayMetrics.density;
        float width = screenWidthDp - paddingDp * 2;

        // The cast binds to width before the division, so this is integer division: 395.4 dp over
        // 3 columns gives 131.
        return (int) width / columns;
    }

    /**
     * Multiplies the meters-per-pixel of the zoom level by the pixel count; tilesN does not enter
     * the result.
     */
    public static double getMetersInPixels(double zoomLevel, double pixels, double tilesN) {
        // falls back to the closest known zoom level when the exact one is missing
        int key = (int) zoomLevel;
        // Only keys outside 0 to 24 miss the map; they go to the key with the smallest distance
        // from the fractional zoom, so zoom 30 uses 24 and zoom -1 uses 0.
        double val = zoomLevelMetersPerPixel.containsKey(key) ? zoomLevelMetersPerPixel.get(key) : zoomLevelMetersPerPixel.get(Stream.of(zoomLevelMetersPerPixel.keySet().toArray(new Integer[0])).sortBy(i -> Math.abs(zoomLevel - i)).findFirst().get());
        return val * pixels;
    }

    /**
     * Checks one permission and, when it is missing, asks for it straight away.
     */
    public static boolean isPermissionGranted(Activity context, final String permission, final int requestCode) {
        return isPermissionGranted(context, permission, requestCode, true);
    }

    /**
     * Checks a list of permissions and asks for any that are missing straight away.
     */
    public static boolean isPermissionGranted(Activity context, final List<String> permissions, final int requestCode) {
        return isPermissionGranted(context, permissions, requestCode, true);
    }

    /**
     * The return value is the state at call time; when a request is made, the user's answer
     * arrives later through the activity's permission result callback with this requestCode.
     */
    public static boolean isPermissionGranted(Activity context, final String permission, final int requestCode, boolean requestNow) {
        boolean granted = ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
        if (!granted && requestNow)
            if (permission.equals(Manifest.permission.READ_MEDIA_IMAGES))
                ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO}, requestCode);
            else
                ActivityCompat.requestPermissions(context, new String[]{permission}, requestCode);
        return granted;
    }

    /**
     * Collects only the permissions not yet granted, so the system prompt lists just those, and
     * returns true only when none are missing.
     */
    public static boolean isPermissionGranted(Activity context, final List<String> permissions, final int requestCode, boolean requestNow) {
        List<String> perm = new ArrayList<>();
        for (String mPermission : permissions)
            if (ContextCompat.checkSelfPermission(context, mPermission) != PackageManager.PERMISSION_GRANTED)
                perm.add(mPermission);
        if (perm.size() > 0) {
            if (requestNow)
                ActivityCompat.requestPermissions(context, perm.toArray(new String[0]), requestCode);
            return false;
        }
        return true;
    }

    /**
     * Finds the first realtime trace with the given plate and writes the new status into it; when
     * no trace matches, get on the empty Optional throws and the catch only logs it.
     */
    public static void updateStatusInRealtime(String mPlate, int mNewStatus) {
        try {
            Optional<Trace> item = Stream.of(GlobalData.realtimeTraceList).filter(foo -> foo.getPlate().equals(mPlate)).findFirst();
            if (item != null) {
                Trace mTmp = item.get();
                int mPos = GlobalData.realtimeTraceList.indexOf(mTmp);
                mTmp.setStatus(mNewStatus);
                // The set at the found index puts back the same object that was just changed, so
                // the list's contents stay in the same order.
                GlobalData.realtimeTraceList.set(mPos, mTmp);
            }
        } catch (Exception ex) {
            Log.e("Functions", "updateStatusInRealtime: " + ex.toString());
        }
    }

    /**
     * Builds a Trace from one realtime JSON item; idVehicle, plate, eventId, localDate and
     * canLockDoors must be present, while the tryGet helpers turn any other missing field into 0
     * or null.
     */
    public static Trace parseTrace(JSONObject realtime) {
        try {
            // requireNonNull throws when idVehicle, plate or eventId is missing, and the catch
            // below turns that, like any parse error, into a null Trace.
            return new Trace(
                    Objects.requireNonNull(tryGetJsonString(realtime, "idVehicle")).trim(),
                    tryGetJsonString(realtime, "driver"),
                    Objects.requireNonNull(tryGetJsonString(realtime, "plate")).trim(),
                    Objects.requireNonNull(tryGetJsonString(realtime, "eventId")).trim(),
                    JSON_TIMESTAMP_FORMAT_APIV2.parse(realtime.getString("localDate")),
                    convertLocation(realtime, "location"),
                    tryGetJsonString(realtime, "address"),
                    tryGetJsonInt(realtime, "speed"),
                    tryGetJsonInt(realtime, "angle"),
                    tryGetJsonInt(realtime, "vehicleStatus"),
                    tryGetJsonInt(realtime, "dailyKm"),
                    tryGetJsonDouble(realtime, "distance"),
                    tryGetJsonInt(realtime, "lastVehicleDashboardDistance"),
                    tryGetJsonString(realtime, "macAddress"),
                    realtime.getBoolean("canLockDoors"),
                    parseDinTime(realtime, "dinTime"),
                    tryGetJsonLong(realtime, "vehicleClassification"),
                    tryGetJsonString(realtime, "icon"),
                    tryGetJsonInt(realtime, "dinStatus")
            );
        } catch (Exception ex) {
            Log.e("JSON Parser", "Error parsing realtime: " + ex.toString());
            return null;
        }
    }

    /**
     * Reads an int, or 0 when the key is absent or its value cannot be read as an int (a JSON
     * null, for example).
     */
    public static int tryGetJsonInt(JSONObject obj, String key) {
        try {
            if (obj.has(key)) {
                return obj.getInt(key);
            }
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * Reads a long, or 0 when the key is absent or its value cannot be read as a long.
     */
    public static long tryGetJsonLong(JSONObject obj, String key) {
        try {
            if (obj.has(key)) {
                return obj.getLong(key);
            }
        } catch (Exception e) {
        }
        return 0L;
    }

    /**
     * Reads a double, or 0.0 when the key is absent or its value cannot be read as a double.
     */
    public static double tryGetJsonDouble(JSONObject obj, String key) {
        try {
            if (obj.has(key)) {
                return obj.getDouble(key);
            }
        } catch (Exception e) {
        }
        return 0.0;
    }

    /**
     * Reads a string, or null when the key is absent; a value that is present is returned as text,
     * so callers still check the result.
     */
    public static String tryGetJsonString(JSONObject obj, String key) {
        try {
            if (obj.has(key)) {
                return obj.getString(key);
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Builds a Beacon from JSON; all five fields are required, and any missing or mistyped one
     * makes the method log and return null.
     */
    public static Beacon parseBeacon(JSONObject beacon) {
        try {
            return new Beacon(
                    beacon.getString("id"),
                    beacon.getString("plate"),
                    beacon.getString("imei"),
                    beacon.getString("name"),
                    beacon.getBoolean("hasPosition")
            );
        } catch (Exception ex) {
            Log.e("JSON Parser", "Error parsing realtime: " + ex.toString());
            return null;
        }
    }

    /**
     * Compares only calendar year, month and day in the device time zone, through the deprecated
     * Date getters, so two times on the same local day are equal; null arguments throw.
     */
    public static boolean dateEquals(Date date1, Date date2) {
        return date1.getYear() == date2.getYear() &&
                date1.getMonth() == date2.getMonth() &&
                date1.getDate() == date2.getDate();
    }

    //region GetSalesforcesByDate
    public static void getSalesforcesByDate(final FragmentChangeActivity parent, Date mDateSelected) {
        List<Salesforce> mSalesList = new ArrayList<>();

        // With no salesforce list loaded, mSalesList stays empty and the method only shows the no
        // appointments toast.
        if (GlobalData.mSalesforces != null)
            mSalesList = Stream
                    .of(GlobalData.mSalesforces)
                    .filter(foo -> dateEquals(foo.getTodo(), mDateSelected))
                    .collect(Collectors.toList());

        if (mSalesList.size() > 0) {
            if (mSalesList.size() > 24)
                showRouteChoiceDialog(parent, mSalesList);
            else
                openGoogleMaps(parent, mSalesList);
        } else
            Toast.makeText(parent, parent.getString(R.string.no_appointments), Toast.LENGTH_SHORT).show();
    }

    /**
     * Opens a Google Maps directions link through the stops in priority order, with earlier due
     * time breaking ties; the list must be non-empty and each item needs a POI with a location.
     */
    public static void openGoogleMaps(final FragmentChangeActivity parent, List<Salesforce> mSalesList) {

        // Sorts the caller's list in place; for a subList this reorders that range of the backing
        // list as well.
        mSalesList.sort((o1, o2) -> {
            int priorityComp = Integer.compare(o1.getPriority(), o2.getPriority());
            if (priorityComp == 0)
                return o1.getTodo().compareTo(o2.getTodo());
            return priorityComp;
        });

        StringBuilder uri = new StringBuilder();
        // The first stop becomes the daddr destination and each further stop is appended as
        // "+to:lat,lng"; three stops give daddr=a+to:b+to:c.
        uri.append("http://maps.google.com/maps?daddr=" + mSalesList.get(0).getPoi().location.getLatitude()
                + "," + mSalesList.get(0).getPoi().location.getLongitude());
        if (mSalesList.size() > 1)
            for (int i = 1; i < mSalesList.size(); i++) {
                uri.append("+to:" + mSalesList.get(i).getPoi().location.getLatitude()
                        + "," + mSalesList.get(i).getPoi().location.getLongitude());
            }
        Intent nav = new Intent(Intent.ACTION_VIEW, Uri.parse(uri.toString()));
        parent.startActivity(nav);
    }

    /**
     * Offers a date choice; positions 0 and 1 add that many days to today, so 0 is today and 1 is
     * tomorrow, and any later position hands over to the parent's dialog 33.
     */
    public static void showRadioButtonDialog(final FragmentChangeActivity parent) {
        new MaterialDialog.Builder(parent)
                .title(R.string.choose_date)
                .items(R.array.choose_date)
                .alwaysCallSingleChoiceCallback()
                .itemsCallbackSingleChoice(-1, (dialog, itemView, which, text) -> {
                    if (which > 1)
                        parent.showDialog(33);
                    else {
                        Calendar c = Calendar.getInstance();
                        c.add(Calendar.DATE, which);
                        Functions.getSalesforcesByDate(parent, c.getTime());
                    }
                    // alwaysCallSingleChoiceCallback makes the callback run on each tap, so the
                    // dialog is closed here by hand.
                    dialog.dismiss();
                    return true;
                })
                .show();
    }

    /**
     * Splits a long stop list into trips of at most 24 and lets the user pick one; only the picked
     * trip is passed to openGoogleMaps, which sorts that trip alone.
     */
    public static void showRouteChoiceDialog(final FragmentChangeActivity parent, List<Salesforce> mSalesList) {
        int MAX_ITEM_PER_DIALOG = 24;
        // Ceiling division gives the trip count: 50 stops make ceil(50 / 24.0) = 3 trips.
        int mTotalDialogs = (int) Math.ceil(mSalesList.size() / (double) MAX_ITEM_PER_DIALOG);
        List<String> mRadioItems = new ArrayList<>();
        for (int i = 0; i < mTotalDialogs; i++) {
            // Labels are 1-based and inclusive, so 50 stops read 1–24, 25–48 and 49–50.
            int mInitial = i * MAX_ITEM_PER_DIALOG + 1;
            int mFinal = i * MAX_ITEM_PER_DIALOG + MAX_ITEM_PER_DIALOG;
            if (mFinal > mSalesList.size())
                mFinal = mSalesList.size();
            mRadioItems.add(parent.getString(R.string.trip, i + 1, mInitial, mFinal));
        }

        new MaterialDialog.Builder(parent)
                .title(R.string.choose_trip)
                .items(mRadioItems)
                .alwaysCallSingleChoiceCallback()
                .itemsCallbackSingleChoice(-1, (dialog, itemView, which, text) -> {
                    // Here the bounds are 0-based and the end is exclusive for subList, so trip
                    // index 2 of 50 stops covers subList(48, 50), the stops labelled 49–50.
                    int mInitial = which * MAX_ITEM_PER_DIALOG + 0;
                    int mFinal = which * MAX_ITEM_PER_DIALOG + MAX_ITEM_PER_DIALOG;
                    if (mFinal > mSalesList.size())
                        mFinal = mSalesList.size();
                    List<Salesforce> mTmpSales = mSalesList.subList(mInitial, mFinal);
                    Functions.openGoogleMaps(parent, mTmpSales);
                    dialog.dismiss();
                    return true;
                })
                .show();
    }

    /**
     * Returns one flag per group in GlobalData.mGroups, in the same order, set when the group is
     * also in mFilteredGroups, so index i of the result always matches group i.
     */
    private static boolean[] getInitialCheckedGroups() {
        boolean[] mChecked = new boolean[GlobalData.mGroups.size()];
        for (int i = 0; i < GlobalData.mGroups.size(); i++) {
            if (GlobalData.mFilteredGroups.contains(GlobalData.mGroups.get(i)))
                mChecked[i] = true;
        }
        return mChecked;
    }

    /**
     * Lets the user pick which groups to show, with a select all checkbox in a custom title; the
     * filter button replaces mFilteredGroups with the checked groups and refilters the realtime
     * list.
     */
    public static void showDialogFilterByGroup(final FragmentChangeActivity parent) {
        String[] mDesc = Stream.of(GlobalData.mGroups)
                .map(group -> group.description)
                .collect(Collectors.toList())
                .toArray(new String[0]);

        View customTitleView = parent.getLayoutInflater().inflate(R.layout.groups_dialog_title, null);
        final CheckBox cb = customTitleView.findViewById(R.id.selectAllCheckbox);
        final boolean[] mFlags = getInitialCheckedGroups();
        // The checkbox is set before its listener is attached, so this initial check does not
        // overwrite the flags.
        if (GlobalData.mFilteredGroups.size() == GlobalData.mGroups.size())
            cb.setChecked(true);
        final AlertDialog myAlertDialog = new AlertDialog.Builder(parent)
                .setCustomTitle(customTitleView)
                .setMultiChoiceItems(mDesc, mFlags, (dialog, which, isChecked) -> mFlags[which] = isChecked)
                .setPositiveButton(R.string.filter, (dialog, which) -> {
                    List<Group> mTmp = new ArrayList<>();
                    for (int i = 0; i < mFlags.length; i++)
                        if (mFlags[i])
                            mTmp.add(GlobalData.mGroups.get(i));
                    GlobalData.mFilteredGroups = mTmp;
                    filterRealtimeByGroups(parent);
                    dialog.dismiss();
                })
                .show();
        // Select all sets every flag to the checkbox state, then clears the list's own check state
        // and relayouts it so the rows are rebuilt.
        cb.setOnCheckedChangeListener((compoundButton, isChecked1) -> {
            Arrays.fill(mFlags, (boolean) isChecked1);
            myAlertDialog.getListView().clearChoices();
            myAlertDialog.getListView().requestLayout();
        });
    }

    /**
     * Rebuilds the shown realtime list from the unfiltered original, keeps traces whose group is
     * allowed, then drops beacons unless the show beacons preference is on, and tells listeners by
     * local broadcast.
     */
    public static void filterRealtimeByGroups(Context mContext) {

        if (GlobalData.mFilteredGroups != null) {
            List<String> mAllowedGroupIds = Stream.of(GlobalData.mFilteredGroups)
                    .map(group -> group.categoryCode)
                    .collect(Collectors.toList());

            // When there are no groups at all, the group filter is skipped and the current list is
            // kept as is.
            if (GlobalData.mGroups != null && GlobalData.mGroups.size() != 0)
                GlobalData.realtimeTraceList = Stream.of(GlobalData.originalRealtimeTraceList)
                        .filter(foo -> mAllowedGroupIds.contains(foo.getGroupCode()) ||
                                foo.getGroupCode() == null || foo.getGroupCode().length() == 0)
                        .collect(Collectors.toList());
        }

        // This filter runs on the current list even when the group step was skipped, so beacons
        // can be removed without regrouping.
        if (!Functions.getBooleanFromPrefs(GlobalData.prefs, "PREFS_SHOW_BEACONS"))
            GlobalData.realtimeTraceList = Stream.of(GlobalData.realtimeTraceList)
                    .filter(foo -> !foo.isBeacon())
                    .collect(Collectors.toList());

        // Screens that listen for REALTIME_SUCCESS_ACTION_BROADCAST pick up the new
        // realtimeTraceList from this.
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("REALTIME_SUCCESS_ACTION_BROADCAST"));
    }

    /**
     * Shows the status list for the vehicle with the given plate, preselecting its current status,
     * and sends a change only when a different status is confirmed.
     */
    public static void showStateChoiceDialog(Context mContext, String mPlate) {
        try {
            // When no trace has this plate, get throws and the empty catch means no dialog
            // appears.
            final Trace mTmpTrace = Stream.of(GlobalData.realtimeTraceList).filter(foo -> foo.getPlate().equals(mPlate)).findFirst().get();
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(R.string.choose_vehicle_status)
                    .setSingleChoiceItems(R.array.status_array, mTmpTrace.getStatus(), null)
                    .setPositiveButton(R.string.ok, (dialog, whichButton) -> {
                        AlertDialog mDialog = ((AlertDialog) dialog);
                        ListView lv = mDialog.getListView();
                        int checkedItem = lv.getCheckedItemPosition();
                        if (checkedItem != mTmpTrace.getStatus()) {
                            new WSChangeStatus().changeVehicleStatusRequest(mContext,
                                    mPlate, lv.getCheckedItemPosition());
                        }
                    })

                    .setNegativeButton(R.string.cancel, (dialog, whichButton) -> dialog.dismiss());

            builder.create().show();
        } catch (Exception ignored) {

        }
    }
    //endregion

    public static Date convertDate(String date) {

        try {

            if (date.contains("(")) {
                // Keeps only the text between the first "(" and the following ")", so
                // "/Date(1600000000000+0100)/" becomes "1600000000000+0100".
                String datevalue = date.substring(date.indexOf("(") + 1, date.indexOf(")"));

                if (datevalue.contains("+")) {
                    String[] real = datevalue.split("\\+");
                    int timezoneh = Integer.parseInt(real[1]);
                    // The offset digits are read as one number and multiplied by 36000, so "+0100"
                    // becomes 100 × 36000 = 3,600,000 ms, one hour added to the timestamp.
                    int timezoneOffsetMillis = timezoneh * 36000;
                    long timestamp = Long.parseLong(real[0]);
                    return new Date(timestamp + timezoneOffsetMillis);
                }

                // Text without "+" must be a plain long; anything else throws and ends in the null
                // return.
                long timestamp = Long.parseLong(datevalue);

                Date time = new Date(timestamp);

                return time;


            }

            final String OLD_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
            SimpleDateFormat sdf = new SimpleDateFormat(OLD_FORMAT, Locale.ENGLISH);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            // parse reads from the start of the text and does not need to use all of it, so
            // trailing fractions or zone letters after the seconds are left unread.
            return sdf.parse(date);

        } catch (Exception ex) {
            Log.e("convertDate", ex.toString());
        }
        return null;
    }

    /**
     * Reads a date stored either as an object whose "Date" field holds the text, or as a plain
     * string under the key, and parses it with convertDate; null when neither form is there.
     */
    public static Date convertEpoch(JSONObject jObj, String obj) {


        try {

            String date;
            try {
                JSONObject objDate = jObj.getJSONObject(obj);
                date = objDate.getString("Date");

            } catch (Exception e) {
                try {
                    date = jObj.getString(obj);
                } catch (Exception ex) {
                    return null;
                }
            }

            return convertDate(date);
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Builds a Location from an object with latitude and longitude and an optional address; a
     * missing key gives null, and any read error is logged and gives null.
     */
    public static Location convertLocation(JSONObject jObj, String obj) {


        try {
            JSONObject loc;
            if (jObj.has(obj) && jObj.get(obj) != "null") {
                // When the value is not an object (a JSON null, for example), getJSONObject
                // throws, and the catch turns that into a null location.
                loc = jObj.getJSONObject(obj);

                if (loc.has("address"))
                    return new Location(loc.getDouble("latitude"), loc.getDouble("longitude"), loc.getString("address"));
                else
                    return new Location(loc.getDouble("latitude"), loc.getDouble("longitude"));
            }
        } catch (JSONException e) {
            Log.e("", e.toString());
        }
        return null;
    }

    /**
     * Builds a DinTime only when the value is a non-null object with all four din fields; if any
     * field is missing the result is null, and read errors are logged.
     */
    public static DinTime parseDinTime(JSONObject jObj, String obj) {
        try {
            JSONObject dinT;
            if (jObj.has(obj) && !jObj.isNull(obj)) {
                dinT = jObj.getJSONObject(obj);

                if (dinT.has("dinNumber") && dinT.has("dinSeconds") && dinT.has("dinTimeSpan") && dinT.has("dinDescr")) {
                    long dinNumber = dinT.getLong("dinNumber");
                    long dinSeconds = dinT.getLong("dinSeconds");
                    String dinTimeSpan = dinT.getString("dinTimeSpan");
                    String dinDescr = dinT.getString("dinDescr");
                    return new DinTime(dinNumber, dinSeconds, dinTimeSpan, dinDescr);
                }
            }
        } catch (JSONException e) {
            Log.e("", e.toString());
        }
        return null;
    }

    //region Common Funcions

    public static boolean isUserSignedUp(Context context) {
        // An empty stored USERNAME, which is also the default when none was saved, counts as not
        // signed up; deletePrefsAndCache writes that empty value at logout.
        return getStringFromPrefs(context, "USERNAME").length() == 0 ? false : true;
    }

    /**
     * Divides by the display density and truncates, so 300 px at density 2.625 give 114 dp.
     */
    public static int convertPixelsToDp(Context mContext, int pixels) {

        return (int) (pixels / mContext.getResources().getDisplayMetrics().density);
    }

    /**
     * Lets the platform scale dp by the display density; the cast truncates, so 10 dp at density
     * 2.625 give 26 px.
     */
    public static int convertDpToPixels(Context mContext, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, mContext.getResources().getDisplayMetrics());
    }

    /**
     * Reads the stream line by line and joins the lines without separators, so line breaks are not
     * kept.
     */
    public static String convertInputStreamToString(InputStream inputStream)
            throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        String line = "";
        StringBuilder result = new StringBuilder();
        while ((line = bufferedReader.readLine()) != null)
            result.append(line);

        // The stream is closed here only after a full read; if readLine throws, closing is left to
        // the caller.
        inputStream.close();
        return result.toString();
    }

    /**
     * Undoes the last bottom sheet change chosen by op: clears the check-in or check-out time on
     * obj and flips the matching checkbox back.
     */
    public static void updateFailed() {
        switch (op) {
            case 0:
                obj.setCheckin(null);
                ((CheckBox) dialog.findViewById(R.id.chk_bottom_sheet_checkin)).toggle();
                break;
            case 1:
                obj.setCheckout(null);
                ((CheckBox) dialog.findViewById(R.id.chk_bottom_sheet_checkout)).toggle();
                break;
        }
    }

    /**
     * Sets up a tap target prompt with the given title and text, a padded transparent focal area
     * and touch capture inside and outside it; the rectangle variant swaps in a white rectangular
     * focal on a blue background.
     */
    public static MaterialTapTargetPrompt.Builder createBaseTargetTap(Activity mContext, int mTitleId,
                                                                      int mTextId, boolean isModifierForRectangle) {
        MaterialTapTargetPrompt.Builder prompt = new MaterialTapTargetPrompt.Builder(mContext)
                .setPrimaryText(mTitleId)
                .setSecondaryText(mTextId)
                .setContentDescription(R.string.app_name)
                .setFocalPadding(R.dimen.dp40)
                .setFocalColour(Color.argb(0, 0, 0, 0))
                .setCaptureTouchEventOnFocal(true)
                .setCaptureTouchEventOutsidePrompt(true)
                .setBackgroundColour(ResourcesCompat.getColor(mContext.getResources(), R.color.accent, null));

        if (isModifierForRectangle) {
            prompt.setFocalColour(Color.WHITE);
            prompt.setBackgroundColour(Color.argb(250, 39, 137, 228));
            prompt.setPromptFocal(new RectanglePromptFocal());
        }

        return prompt;
    }

    /**
     * Points the prompt at the view id and shows it; returns false instead of throwing when
     * anything in building or showing fails.
     */
    public static boolean showTargetTap(Activity mContext, int mTitleId, int mTextId,
                                        int mTargetId,
                                        MaterialTapTargetPrompt.PromptStateChangeListener changeListener,
                                        boolean isModifierForRectangle) {
        try {
            MaterialTapTargetPrompt.Builder prompt = createBaseTargetTap(mContext, mTitleId, mTextId,
                    isModifierForRectangle);
            prompt.setTarget(mTargetId);

            if (changeListener != null)
                prompt.setPromptStateChangeListener(changeListener);

            prompt.show();

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Same setup as showTargetTap but returns the builder unshown, so callers can chain or
     * sequence prompts; null when building fails.
     */
    public static MaterialTapTargetPrompt.Builder getTargetTap(Activity mContext,
                                                               int mTitleId, int mTextId,
                                                               int mTargetId,
                                                               MaterialTapTargetPrompt.PromptStateChangeListener changeListener,
                                                               boolean isModifierForRectangle) {
        try {
            MaterialTapTargetPrompt.Builder prompt = createBaseTargetTap(mContext, mTitleId, mTextId,
                    isModifierForRectangle);
            prompt.setTarget(mTargetId);

            if (changeListener != null)
                prompt.setPromptStateChangeListener(changeListener);

            return prompt;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Shows the bottom sheet for the salesforce item at pos, with check-in and check-out boxes,
     * directions and a details button; when no items are loaded it only starts a fetch and
     * returns, so the caller must open it again later.
     */
    public static void showBottomSheet(final FragmentChangeActivity parent, int pos) {

        if (GlobalData.mSalesforces.size() == 0) {
            new WSGetSalesforces().getSalesforces(parent.getApplicationContext(), true, Calendar.getInstance(), false, true);
            return;
        }

        // The item is stored in the static obj so the click handler and the later location
        // callbacks all change the same instance.
        obj = GlobalData.mSalesforces.get(pos);

        View v = parent.getLayoutInflater().inflate(R.layout.bottomsheet_salesforce, null, false);
        CheckBox checkin = v.findViewById(R.id.chk_bottom_sheet_checkin);
        CheckBox checkout = v.findViewById(R.id.chk_bottom_sheet_checkout);
        TextView title = v.findViewById(R.id.txt_bottom_sheet_title);
        TextView date = v.findViewById(R.id.txt_bottom_sheet_date);
        TextView route = v.findViewById(R.id.txt_bottom_sheet_route);
        TextView adress = v.findViewById(R.id.txt_bottom_sheet_address);

        title.setText(obj.getPoi() != null ? obj.getPoi().name : "-");

        // Clients with a distributor see only the date, others the full timestamp.
        if (GlobalData.clientHasDistributor)
            date.setText(GUI_DATE_FORMAT.format(obj.getTodo()));
        else
            date.setText(GUI_TIMESTAMP_FORMAT.format(obj.getTodo()));
        adress.setText(obj.getPoi() != null ? obj.getPoi().address : "-");

        checkin.setChecked(obj.getCheckin() != null);
        checkout.setChecked(obj.getCheckout() != null);

        // The check boxes are hidden when the item has no valid person code or the client has a
        // distributor.
        if (!obj.hasValidPersonCode() || GlobalData.clientHasDistributor)
            v.findViewById(R.id.ll_checks).setVisibility(View.GONE);

        if (obj.hasValidRouteCode()) {
            route.setVisibility(View.VISIBLE);
            route.setText(parent.getString(R.string.salesforce_route) + ": " + obj.getRouteDescription());
        } else {
            route.setVisibility(View.GONE);
        }

        dialog = DialogPlus.newDialog(parent)
                .setContentHolder(new ViewHolder(v))
                .setCancelable(true)
                .setGravity(Gravity.BOTTOM)
                .setOnClickListener((dialog, view) -> {
                    switch (view.getId()) {
                        case R.id.btn_bottom_sheet_details:
                            // Looks the item up again by id, since mSalesforces may have been
                            // replaced since the sheet opened; with no match, nothing opens and
                            // the sheet just closes.
                            Optional<Salesforce> item = Stream.of(GlobalData.mSalesforces).filter(foo -> foo.getId().equals(obj.getId())).findFirst();
                            int position = -1;
                            if (item.isPresent()) {
                                position = GlobalData.mSalesforces.indexOf(item.get());
                                obj = GlobalData.mSalesforces.get(position);
                            }
                            if (position > -1) {
                                ((GlobalData) parent.getApplicationContext()).setCurrentSalesforcePos(position);
                                parent.addContent(new DetailsFragment());
                                view.findViewById(R.id.btn_bottom_sheet_details).setEnabled(false);
                            }
                            dialog.dismiss();
                            break;
                        case R.id.btn_bottom_sheet_goto:
                            Intent mIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?daddr=" +
                                    obj.getPoi().location.getLatitude() + "," +
                                    obj.getPoi().location.getLongitude()));
                            parent.startActivity(mIntent);
                            dialog.dismiss();
                            break;
                        // Ticking check-in records the time now and asks the activity for the
                        // location; unticking clears both check-in and check-out with their
                        // locations, unticks check-out and sends the update at once.
                        case R.id.chk_bottom_sheet_checkin:
                            // op is set before requestLocation so the location callbacks know
                            // which side of obj to fill.
                            op = 0;
                            if (checkin.isChecked()) {
                                obj.setCheckin(new Date());
                                parent.selectedPoi = obj.getPoi();
                                getLocation(parent);
                            } else {
                                obj.setCheckout(null);
                                obj.setCheckin(null);
                                obj.setCheckInLocation(null);
                                obj.setCheckOutLocation(null);
                                if (checkout.isChecked())
                                    checkout.toggle();
                                sendUpdateRequest(parent);
                            }
                            break;
                        case R.id.chk_bottom_sheet_checkout:
                            op = 1;
                            // Check-out is allowed only after check-in; without it the box is
                            // unticked again and a warning appears.
                            if (checkout.isChecked()) {
                                if (obj.getCheckin() == null) {
                                    checkout.setChecked(false);
                                    Functions.showWarningDialog(parent, parent.getResources().getString(R.string.checkout_error));
                                } else {
                                    obj.setCheckout(new Date());
                                    parent.selectedPoi = obj.getPoi();
                                    getLocation(parent);
                                }
                            } else {
                                obj.setCheckout(null);
                                obj.setCheckOutLocation(null);
                                sendUpdateRequest(parent);
                                Intent returnIntent = new Intent();
                                returnIntent.setAction("get_salesforces_success");
                                returnIntent.putExtra("salesforces_count", GlobalData.mSalesforces.size());
                                returnIntent.putExtra("EXTRA_FOR_CHANGE", false);
                                LocalBroadcastManager.getInstance(parent).sendBroadcast(returnIntent);
                            }
                            break;
                        default:
                            break;
                    }
                })
                .setExpanded(false)
                .create();
        dialog.show();
    }

    /**
     * Location work is left to the activity, whose result later reaches addressSelected or
     * addressSkippedSanMartino.
     */
    private static void getLocation(FragmentChangeActivity parent) {
        parent.requestLocation();
    }

    /**
     * Stores the resolved address as the check-in or check-out location chosen by op, using the
     * first address line, then sends the update for obj.
     */
    public static void addressSelected(FragmentChangeActivity parent, Address location) {
        if (op == 0)
            obj.setCheckInLocation(new Location(location.getLatitude(), location.getLongitude(), location.getAddressLine(0)));
        else
            obj.setCheckOutLocation(new Location(location.getLatitude(), location.getLongitude(), location.getAddressLine(0)));

        sendUpdateRequest(parent);
    }

    /**
     * Stores only the raw coordinates, with no address text, on the side chosen by op, then sends
     * the update for obj.
     */
    public static void addressSkippedSanMartino(FragmentChangeActivity parent, android.location.Location mLocation) {
        if (op == 0)
            obj.setCheckInLocation(new Location(mLocation.getLatitude(), mLocation.getLongitude(), null));
        else
            obj.setCheckOutLocation(new Location(mLocation.getLatitude(), mLocation.getLongitude(), null));

        sendUpdateRequest(parent);
    }

    /**
     * Sends the current obj with all its check-in and check-out fields; updateFailed is the
     * counterpart that undoes the local change.
     */
    private static void sendUpdateRequest(FragmentChangeActivity parent) {
        new WSUpdateSalesforce().insertSalesforce(parent, obj);
    }

    public static void dismissBottomSheet() {
        dialog.dismiss();
    }

    /**
     * Gives the diagonal in inches by Pythagoras on width and height in inches: 1080 px at 400 dpi
     * is 2.7 in, 1920 px is 4.8 in, so about 5.51 in.
     */
    public static double getScreenInches(Activity mActivity) {
        DisplayMetrics dm = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
        double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
        return Math.sqrt(x + y);
    }

    /**
     * Returns the screen height and width, in that order, in dp, by dividing pixels by density.
     */
    public static double[] getScreenPixels(Activity mActivity) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        float scale = displayMetrics.density;
        double height = displayMetrics.heightPixels / scale;
        double width = displayMetrics.widthPixels / scale;

        return new double[]{height, width};
    }
    //endregion

    //region Shared Preferences Methods

    public static String getStringFromPrefs(Context mContext, String mIndex) {
        SharedPreferences prefs = mContext.getSharedPreferences("F2T_PREFERENCES", Context.MODE_PRIVATE);
        return prefs.getString(mIndex, "");
    }

    /**
     * Sets the launcher badge and stored badge count; with mShouldAdd the stored count is added
     * first, so 3 stored plus 2 new shows 5.
     */
    public static void updateNotificationBadge(Context mContext, int mCount, boolean mShouldAdd) {

        SharedPreferences prefs = mContext.getSharedPreferences("F2T_PREFERENCES", Context.MODE_PRIVATE);
        if (mShouldAdd)
            mCount += prefs.getInt("PREFS_BADGE_COUNT", 0);
        // A total of zero or less removes the badge, yet the total is still stored below.
        if (mCount > 0)
            ShortcutBadger.applyCount(mContext, mCount);
        else
            ShortcutBadger.removeCount(mContext);

        SharedPreferences.Editor editorPrefs = prefs.edit();
        editorPrefs.putInt("PREFS_BADGE_COUNT", mCount);
        // commit writes synchronously, so the new count is on disk before the floating button is
        // updated.
        editorPrefs.commit();

        FragmentChangeActivity.updateBadgeFab(mCount);
    }

    /**
     * Clears the launcher badge, stores a count of 0 and resets the in-app badge on the floating
     * button.
     */
    public static void removeNotificationBadge(Context mContext) {

        SharedPreferences prefs = mContext.getSharedPreferences("F2T_PREFERENCES", Context.MODE_PRIVATE);
        ShortcutBadger.removeCount(mContext);
        SharedPreferences.Editor editorPrefs = prefs.edit();
        editorPrefs.putInt("PREFS_BADGE_COUNT", 0);
        editorPrefs.commit();

        FragmentChangeActivity.updateBadgeFab(0);

    }

    /**
     * Returns Settings.Secure.ANDROID_ID, the per-device id the platform keeps, not a telephony
     * identifier.
     */
    public static String getDeviceIMEI(Context mContext) {
        return Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * A missing boolean reads as false.
     */
    public static boolean getBooleanFromPrefs(Context mContext, String mIndex) {
        SharedPreferences prefs = mContext.getSharedPreferences("F2T_PREFERENCES", Context.MODE_PRIVATE);
        return prefs.getBoolean(mIndex, false);
    }

    public static boolean getBooleanFromPrefs(SharedPreferences prefs, String mIndex) {
        return prefs.getBoolean(mIndex, false);
    }

    public static void putStringInPrefs(Context mContext, String mIndex, String val) {
        SharedPreferences prefs = mContext.getSharedPreferences("F2T_PREFERENCES", Context.MODE_PRIVATE);
        SharedPreferences.Editor editorPrefs = prefs.edit();
        editorPrefs.putString(mIndex, val);
        editorPrefs.commit();
    }

    public static void putBooleanInPrefs(Context mContext, String mIndex, boolean val) {
        SharedPreferences prefs = mContext.getSharedPreferences("F2T_PREFERENCES", Context.MODE_PRIVATE);
        SharedPreferences.Editor editorPrefs = prefs.edit();
        editorPrefs.putBoolean(mIndex, val);
        editorPrefs.commit();
    }

    /**
     * Blanks the stored credentials, so isUserSignedUp turns false, then resets the in-memory data
     * in GlobalData.
     */
    public static void deletePrefsAndCache(Context c) {
        putStringInPrefs(c, "USERNAME", "");
        putStringInPrefs(c, "PASSWORD", "");
        GlobalData.resetData();
    }
    //endregion

    public static boolean isNetworkAvailable(Context c) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo[] netInfoMobile = connectivityManager.getAllNetworkInfo();
            if (netInfoMobile != null)
                for (int i = 0; i < netInfoMobile.length; i++)
                    if (netInfoMobile[i].getState() == NetworkInfo.State.CONNECTED)
                        return true;
        }
        return false;

    }

    /**
     * Runs a single ping and blocks the calling thread until the process ends; exit code 0 means a
     * reply came back, and any failure to run counts as no connection.
     */
    public static boolean internetIsConnected() {
        try {
            Process ipProcess = Runtime.getRuntime().exec("ping -c 1 google.com");
            int exitValue = ipProcess.waitFor();
            return (exitValue == 0);
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Chooses the list icon from the event code, which is case-sensitive ("P" start, "p" stop, "S"
     * and "s" pause); PTO events use the din icon, and any other code shows the move icon.
     */
    public static int getEventListIcon(Trace mTrace) {
        if (mTrace.getEventId().equals("P"))
            return R.drawable.event_icon_start;
        else if (mTrace.getEventId().equals("p"))
            return R.drawable.event_icon_stop;
        else if (mTrace.getEventId().equals("T"))
            return R.drawable.event_icon_move;
        else if (mTrace.getEventId().equals("S"))
            return R.drawable.event_icon_pause;
        else if (mTrace.getEventId().equals("s"))
            return R.drawable.event_icon_pause;
        else if (mTrace.getEventId().equals("207"))
            return R.drawable.event_icon_rfid;
        else if (mTrace.getEventId().equals("H"))
            return R.drawable.event_icon_sos;
        else if (mTrace.getEventId().equals("M"))
            return R.drawable.event_icon_soll;
        else if (mTrace.getEventId().equals("b"))
            return R.drawable.event_icon_beacon;
        else if (mTrace.isPtoEvent())
            return getDinEventIcon(mTrace.icon, mTrace.dinStatus);
        return R.drawable.event_icon_move;
    }

    /**
     * Maps a PTO icon name and din status to a drawable; pto2 to pto4 show yellow when the status
     * is 1, while pto5 and pto6 show red when it is 1, and unknown or empty names fall back to
     * pto2.
     */
    private static int getDinEventIcon(String icon, int dinStatus) {
        int resId = dinStatus == 1 ? R.drawable.event_icon_pto2_yellow : R.drawable.event_icon_pto2_red;

        try {
            if (icon != null && !icon.isEmpty()) {
                if (icon.equals("pto2"))
                    resId = dinStatus == 1 ? R.drawable.event_icon_pto2_yellow : R.drawable.event_icon_pto2_red;
                else if (icon.equals("pto3"))
                    resId = dinStatus == 1 ? R.drawable.event_icon_pto3_yellow : R.drawable.event_icon_pto3_red;
                else if (icon.equals("pto4"))
                    resId = dinStatus == 1 ? R.drawable.event_icon_pto4_yellow : R.drawable.event_icon_pto4_red;
                else if (icon.equals("pto5"))
                    resId = dinStatus == 1 ? R.drawable.event_icon_pto5_red : R.drawable.event_icon_pto5_yellow;
                else if (icon.equals("pto6"))
                    resId = dinStatus == 1 ? R.drawable.event_icon_pto6_red : R.drawable.event_icon_pto6_yellow;
            }
        } catch (Exception ignored) {
        }
        return resId;
    }

    /**
     * Looks up the classification in the [classification, drawable] pairs of vehicleIcons and
     * falls back to the car icon.
     */
    public static int getVehicleIcon(Trace mTrace) {
        for (int[] vehicleIcon : vehicleIcons)
            if (vehicleIcon[0] == mTrace.vehicleClassification)
                return vehicleIcon[1];
        return R.drawable.vehicle_icon_car;
    }

    /**
     * Builds the image name from prefix and id and, when the map's image manager lacks it, falls
     * back to the id 2 variant: "i_move_7" becomes "i_move_2"; with no manager the first name is
     * kept.
     */
    private static String getImageOrDefault(String prefix, long id, ImageManager manager) {
        String resId = prefix + id;
        try {
            if (manager != null && !manager.hasImage(resId))
                resId = prefix + "2";
        } catch (Exception ignored) {
        }
        return resId;
    }

    /**
     * Picks the map marker image name; only history points and vehicles with status 0 get event
     * icons, and every other case uses "i_damage".
     */
    public static String getIconName(Trace mTrace, boolean fromHistory, ImageManager imgMan) {
        if (fromHistory || mTrace.getStatus() == 0)
            if (mTrace.getEventId().equals("P"))
                return getImageOrDefault("i_start_", mTrace.vehicleClassification, imgMan);
            else if (mTrace.getEventId().equals("p"))
                return getImageOrDefault("i_stop_", mTrace.vehicleClassification, imgMan);
            else if (mTrace.getEventId().equals("T"))
                return getImageOrDefault("i_move_", mTrace.vehicleClassification, imgMan);
            else if (mTrace.getEventId().equals("S") || mTrace.getEventId().equals("s"))
                return getImageOrDefault("i_pause_", mTrace.vehicleClassification, imgMan);
            else if (mTrace.getEventId().equals("207"))
                return "i_rfid";
            else if (mTrace.getEventId().equals("H"))
                return "i_sos";
            else if (mTrace.getEventId().equals("M"))
                return "i_soll";
            else if (mTrace.getEventId().equals("b"))
                return "beacon";
            else if (mTrace.isPtoEvent())
                return getDinMapIcon(mTrace.icon, mTrace.dinStatus, imgMan);
            else
                return getImageOrDefault("i_move_", mTrace.vehicleClassification, imgMan);
        return "i_damage";
    }

    /**
     * Builds "i_<icon>_<dinStatus>", such as "i_pto3_1", and falls back to "i_pto2_<dinStatus>"
     * when the icon is empty or the image manager lacks the name.
     */
    private static String getDinMapIcon(String icon, int dinStatus, ImageManager imgMan) {
        String resId = "i_pto2_" + dinStatus;

        try {
            if (icon != null && !icon.isEmpty()) {
                resId = "i_" + icon + "_" + dinStatus;
                if (imgMan != null && !imgMan.hasImage(resId)) {
                    resId = "i_pto2_" + dinStatus;
                }
            }
        } catch (Exception ignored) {
        }
        return resId;
    }

    /**
     * Chooses the pin label: beacons always show their vehicle id; otherwise the label preference
     * "d" picks the driver, "s" the vehicle id, and anything else the plate.
     */
    public static String getPinTitle(Trace mTrace, String mPrefsLabel, boolean showBothInfo) {
        String mConcatPushpinNumber;
        if (mTrace.getEventId().equals("b"))
            mConcatPushpinNumber = mTrace.getVehicleId();
        else {
            if (mPrefsLabel.trim().equals("d"))
                mConcatPushpinNumber = mTrace.getDriver();
            else if (mPrefsLabel.trim().equals("s"))
                mConcatPushpinNumber = mTrace.getVehicleId();
            else
                mConcatPushpinNumber = mTrace.getPlate();

            // Null, empty or the literal text "null" become "-".
            if (mConcatPushpinNumber == null || mConcatPushpinNumber.equalsIgnoreCase("null") ||
                    mConcatPushpinNumber.trim().length() == 0)
                mConcatPushpinNumber = "-";

            // When both infos are wanted, the plate is appended in brackets unless the label
            // already contains it: driver "Rossi" on plate AB123CD gives "Rossi (AB123CD)".
            if (showBothInfo)
                if (!mConcatPushpinNumber.contains(mTrace.getPlate()))
                    mConcatPushpinNumber += " (" + mTrace.getPlate() + ")";
        }

        return mConcatPushpinNumber;
    }

    /**
     * Reads the file in one read into a buffer 100 bytes larger than the file and returns it as
     * Base64; any failure is printed and an empty string is returned.
     */
    public static String getBase64FromPath(String path) {
        String base64 = "";
        try {
            File file = new File(path);
            byte[] buffer = new byte[(int) file.length() + 100];
            try (FileInputStream fis = new FileInputStream(file)) {
                int length = fis.read(buffer);
                base64 = Base64.encodeToString(buffer, 0, length, Base64.DEFAULT);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return base64;
    }

    /**
     * Writes a Base64 attachment into Documents/Fleet2Track and returns its path; without storage
     * permission it requests it with code 103 and returns null, so the caller must act again after
     * the grant.
     */
    private static String getFileFromBase64(Activity mContext, String filename, String base64_file) {
        try {
            if (isPermissionGranted(mContext, Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.WRITE_EXTERNAL_STORAGE, 103)) {
                File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "Fleet2Track");

                if (!dir.exists())
                    dir.mkdirs();

                String path = dir.getPath() + "/" + filename;
                File f = new File(path);
                // A new file is written from the decoded data; an empty or null payload still
                // leaves an empty file on disk.
                if (!f.exists()) {
                    f.createNewFile();
                    FileOutputStream fos = new FileOutputStream(path, false);
                    if (base64_file != null && base64_file.length() > 0) {
                        byte[] pdfr = Base64.decode(base64_file, Base64.NO_WRAP);
                        fos.write(pdfr);
                    }
                    fos.close();
                } else if (needGetStream(filename)) {
                    // crea nuovo se c'è già
                    path = getAvailableFilenameFromDirectory(dir.getPath(), filename);
                    File f2 = new File(path);
                    f2.createNewFile();
                    FileOutputStream fos = new FileOutputStream(path, false);
                    if (base64_file != null && base64_file.length() > 0) {
                        byte[] pdfr = Base64.decode(base64_file, Base64.NO_WRAP);
                        fos.write(pdfr);
                    }
                    fos.close();
                }
                return path;
            }
        } catch (Exception fnfe1) {
            fnfe1.printStackTrace();
        }

        return null;
    }

    /**
     * Turns an EXIF orientation into a rotate and mirror matrix and draws a corrected copy; normal
     * or unknown orientations return the input untouched.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int orientation) {
        Matrix matrix = new Matrix();

        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(-90);
                break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.setRotate(90);
                // postScale applies after the rotation, so transpose is a 90 degree turn followed
                // by a horizontal mirror.
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.setRotate(180);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_NORMAL:
            default:
                return bitmap;
        }

        try {
            Bitmap bmRotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            // On success the input bitmap is recycled, so callers must use only the returned one.
            bitmap.recycle();
            return bmRotated;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            // When memory runs out, null is returned and the input bitmap is not recycled.
            return null;
        }
    }

    /**
     * Finds the first free numbered name in a directory: with "report.pdf" and "report(1).pdf"
     * taken, it returns the full path ending "report(2).pdf".
     */
    public static String getAvailableFilenameFromDirectory(String path, String filename) {
        File f = new File(path);

        String nameFile = filename;
        int count = 0;
        String extension = "";
        String fullNameFile = null;
        // A dot at index 0 counts as no extension, so ".env" keeps its whole name as the base.
        if (filename.lastIndexOf(".") > 0) {
            // The extension keeps its dot and is lowercased, so "A.PDF" becomes "A(1).pdf".
            extension = getExtension(filename).toLowerCase();
            nameFile = filename.substring(0, filename.lastIndexOf("."));
        }

        // When the folder is missing, or empty or unreadable, no name is built and null is
        // returned.
        if (f.exists() && f.isDirectory()) {
            File[] dir_contents = f.listFiles();

            if (dir_contents != null) {
                if (dir_contents != null && dir_contents.length > 0) {
                    boolean exists = true;
                    while (exists) {
                        System.out.println("Count: " + count);

                        count++;

                        fullNameFile = path + "/" + nameFile + "(" + count + ")" + extension;
                        File f2 = new File(fullNameFile);

                        exists = f2.exists();
                    }
                }
            }
        }

        return fullNameFile;
    }

    private static Bitmap getImageFromBase64(String img) {
        String imageString = img;
        byte[] decodedString;
        Bitmap decodedByte = null;
        try {
            decodedString = Base64.decode(imageString, 0);
            decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return decodedByte;
    }

    /**
     * Returns the text from the last dot on, dot included; a name without a dot makes substring
     * throw.
     */
    private static String getExtension(String name) {
        return name.substring(name.lastIndexOf("."));
    }

    /**
     * Names the local copy after the attachment id plus the original extension: id "A1" with
     * "doc.PDF" gives "A1.PDF"; the filename must contain a dot.
     */
    public static String generateLocalFilename(String filename, String attachId) {
        return attachId + filename.substring(filename.lastIndexOf("."));
    }

    /**
     * True only on SDK 33 or later for names without a lowercase jpg, jpeg, png or gif ending;
     * getFileFromBase64 uses it to decide whether an existing file gets a numbered copy.
     */
    public static boolean needGetStream(String fileName) {
        return !(fileName.endsWith(".jpg") || fileName.endsWith(".jpeg") ||
                fileName.endsWith(".png") || fileName.endsWith(".gif")) && Build.VERSION.SDK_INT >= 33;
    }

    /**
     * Checks for the id-based copy in Documents/Fleet2Track, the same name that getFileFromBase64
     * writes.
     */
    public static boolean localFileExists(Attachment attach) {
        File filef = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "Fleet2Track");

        return filef.exists() && (new File(filef.getPath() + "/" + generateLocalFilename(attach.fileName, attach.id)).exists());
    }

    public static boolean localFileExists(VehicleAttachment attach) {
        File filef = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "Fleet2Track");

        return filef.exists() && (new File(filef.getPath() + "/" + generateLocalFilename(attach.fileName, attach.id)).exists());
    }

    /**
     * Writes the attachment out and opens a share chooser for it; nothing happens when the file
     * could not be written or permission is still missing.
     */
    public static void shareFile(Activity mContext, Attachment mAttach) {
        String filename = generateLocalFilename(mAttach.fileName, mAttach.id);
        String fulPath = getFileFromBase64(mContext, filename, mAttach.fileStream);
        if (fulPath != null)
            mContext.startActivity(Intent.createChooser(getIntentWithExtras(mContext, Intent.ACTION_SEND, fulPath, filename), mContext.getString(R.string.share)));
    }

    public static void shareFile(Activity mContext, VehicleAttachment mAttach) {
        String filename = generateLocalFilename(mAttach.fileName, mAttach.id);
        String fulPath = getFileFromBase64(mContext, filename, mAttach.fileStream);
        if (fulPath != null)
            mContext.startActivity(Intent.createChooser(getIntentWithExtras(mContext, Intent.ACTION_SEND, fulPath, filename), mContext.getString(R.string.share)));
    }

    /**
     * Turns the path into a content URI under the app's FileProvider authority, which must list
     * this folder, and grants the app's own package read and write access to it.
     */
    private static Uri getUriForFile(Context mContext, String mFullPath) {
        Uri fileUri = FileProvider.getUriForFile(mContext, "it.startit.fleet2track.provider", new File(mFullPath));
        mContext.grantUriPermission(mContext.getPackageName(), fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        return fileUri;
    }

    /**
     * Prepares a view or send intent for a local file with a content URI and read grant; any other
     * action gets only the read flag.
     */
    public static Intent getIntentWithExtras(Context mContext, String mAction, String mFullPath, String mFilename) {
        Intent mIntent = new Intent(mAction);
        switch (mAction) {
            case Intent.ACTION_VIEW:
                String mimeType;
                String extension = getExtension(mFilename).toLowerCase();
                // The lookup takes the extension without its dot, so ".pdf" is looked up as "pdf".
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.substring(1));
                if (mimeType == null) {
                    if (extension.contains(".doc") || extension.contains(".docx"))
                        mimeType = "application/msword";
                    else if (extension.contains(".pdf"))
                        mimeType = "application/pdf";
                    else if (extension.contains(".ppt") || extension.contains(".pptx"))
                        mimeType = "application/vnd.ms-powerpoint";
                    else if (extension.contains(".xls") || extension.contains(".xlsx"))
                        mimeType = "application/vnd.ms-excel";
                    else if (extension.contains(".jpg") || extension.contains(".jpeg") || extension.contains(".png"))
                        mimeType = "image/*";
                    else if (extension.contains(".txt"))
                        mimeType = "text/plain";
                    else
                        mimeType = "*/*";
                }
                mIntent.setDataAndType(getUriForFile(mContext, mFullPath), mimeType);
                break;
            case Intent.ACTION_SEND:
                // The send type is guessed from the file name alone, not from the file contents.
                mIntent.setType(URLConnection.guessContentTypeFromName(mFilename));
                mIntent.putExtra(Intent.EXTRA_STREAM, getUriForFile(mContext, mFullPath));
                break;
        }

        mIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return mIntent;
    }

    /**
     * Writes the attachment out and opens it in a viewer; when no app handles the type, the error
     * is only logged.
     */
    public static void openFile(Activity mContext, Attachment mAttach) {
        String filename = generateLocalFilename(mAttach.fileName, mAttach.id);
        String fulPath = getFileFromBase64(mContext, filename, mAttach.fileStream);
        if (fulPath != null) {
            Intent mIntent = getIntentWithExtras(mContext, Intent.ACTION_VIEW, fulPath, filename);
            mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                mContext.startActivity(mIntent);
            } catch (ActivityNotFoundException e) {
                Log.e("openFile", "Error startActivity ACTION_VIEW: " + e.toString());
            }
        }
    }

    public static void openFile(Activity mContext, VehicleAttachment mAttach) {
        String filename = generateLocalFilename(mAttach.fileName, mAttach.id);
        String fulPath = getFileFromBase64(mContext, filename, mAttach.fileStream);
        if (fulPath != null) {
            Intent mIntent = getIntentWithExtras(mContext, Intent.ACTION_VIEW, fulPath, filename);
            mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                mContext.startActivity(mIntent);
            } catch (ActivityNotFoundException e) {
                Log.e("openFile", "Error startActivity ACTION_VIEW: " + e.toString());
            }
        }
    }

    /**
     * Builds a salesforce attachment; every field except fileStream is required, and the upload
     * date uses the API v2 timestamp format; any failure logs and returns null.
     */
    public static Attachment parseAttachment(JSONObject jObj) {
        try {
            return new Attachment(
                    jObj.getString("type").trim(),
                    jObj.getString("filename").trim(),
                    jObj.getString("uploadedBy").trim(),
                    JSON_TIMESTAMP_FORMAT_APIV2.parse(jObj.getString("uploadedLocalDate")),
                    jObj.getString("salesforceID").trim(),
                    jObj.has("fileStream") && isStringValid(jObj.getString("fileStream")) ? jObj.getString("fileStream").trim() : null,
                    jObj.getString("attachID").trim()
            );
        } catch (Exception ex) {
            Log.e("JSON Parser", "Error parsing realtime: " + ex.toString());
            return null;
        }
    }

    /**
     * Same as parseAttachment but for a vehicle attachment, and the upload date goes through
     * convertDate, so a bad date gives a null date rather than a failed parse.
     */
    public static VehicleAttachment parseVehicleAttachment(JSONObject jObj) {
        try {
            return new VehicleAttachment(
                    jObj.getString("type").trim(),
                    jObj.getString("filename").trim(),
                    jObj.getString("uploadedBy").trim(),
                    Functions.convertDate(jObj.getString("uploadedLocalDate").trim()),
                    jObj.getString("vehicleID").trim(),
                    jObj.has("fileStream") && isStringValid(jObj.getString("fileStream")) ? jObj.getString("fileStream").trim() : null,
                    jObj.getString("attachID").trim()
            );
        } catch (Exception ex) {
            Log.e("JSON Parser", "Error parsing realtime: " + ex.toString());
            return null;
        }
    }

    /**
     * Returns a Calendar on the Monday of the current week, today itself on Mondays, keeping the
     * current time of day.
     */
    public static Calendar getLastMonday() {
        DateTime date = new DateTime();
        LocalDate firstDayOfTheMonth = date.toLocalDate().withDayOfWeek(DateTimeConstants.MONDAY);

        Calendar mCal = Calendar.getInstance();

        // Joda months run 1 to 12 while Calendar months start at 0, hence the minus one.
        mCal.set(firstDayOfTheMonth.getYear(), firstDayOfTheMonth.getMonthOfYear() - 1, firstDayOfTheMonth.getDayOfMonth());
        return mCal;
    }

    public static Long getUnixFromDate(Date mDate) {
        // Integer division drops the milliseconds, so 1,700,000,000,999 ms give 1,700,000,000 s.
        return mDate.getTime() / 1000;
    }

    /**
     * Treats null and the literal text "null" as invalid; Android's JSONObject.getString returns
     * that text for a JSON null.
     */
    public static boolean isStringValid(String mString) {
        return mString != null && !mString.equals("null");
    }

    /**
     * Asks for confirmation, then stops the location service if running, clears stored credentials
     * and data, stops location updates when the posizione preference is on, resets map follow
     * flags, shows the login screen and clears the badge.
     */
    public static void doLogout(final Activity activity) {

        Functions.showDialog(activity,
                activity.getResources().getString(R.string.logout),
                activity.getResources().getString(R.string.confirm_logout),
                activity.getResources().getString(R.string.conferma),
                (dialog, action) -> {
                    dialog.dismiss();
                    if (isMyServiceRunning(activity, LocationUpdatesService.class))
                        if (FragmentChangeActivity.mLocationServiceIntent != null)
                            activity.stopService(FragmentChangeActivity.mLocationServiceIntent);
                    deletePrefsAndCache(activity);

                    if (Functions.getBooleanFromPrefs(GlobalData.prefs, "posizione"))
                        ((GlobalData) activity.getApplicationContext()).stopLocationUpdates(activity);

                    FleetMapFragment.historyShownOnMap = false;
                    FleetMapFragment.followPushpin = false;
                    FleetMapFragment.showSinglePushPin = false;
                    ((FragmentChangeActivity) activity).switchContent(new LoginFragment(), true);
                    removeNotificationBadge(activity);
                },
                activity.getResources().getString(R.string.cancel),
                (dialog, action) -> dialog.dismiss());
    }

    //region ServiceUtilities

    /**
     * Returns true if the service {@code serviceClass} is running, otherwise false.
     *
     * @param serviceClass The service to check.
     */
    public static boolean isMyServiceRunning(Activity mActivity, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) mActivity.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Formats signed minutes as hh:mm; isPositive is true for negative input and adds the leading
     * minus, so -90 gives "-01:30" and 5 gives "00:05".
     */
    public static String minutesToTimeSpan(int timeInMinutes) {
        boolean isPositive = timeInMinutes < 0;

        // The float cast makes this a real division, so 90 minutes become 1.5 hours before the
        // hour part is split off.
        double timeInHrs = (Math.abs((float) timeInMinutes)) / 60;
        long hour = Functions.floor(timeInHrs);
        double timeInMin = (double) (Math.round((timeInHrs - hour) * 60.0));

        return (isPositive ? "-" : "") + padLeftZeros(String.valueOf(hour), 2) + ":" + padLeftZeros(String.valueOf(Math.round(timeInMin)), 2);
    }

    private static long floor(double a) {
        return (int) Math.floor(a);
    }

    /**
     * Left-pads with zeros to the given length: ("7", 2) gives "07"; longer input is returned
     * unchanged.
     */
    public static String padLeftZeros(String inputString, int length) {
        if (inputString.length() >= length) {
            return inputString;
        }
        StringBuilder sb = new StringBuilder();
        while (sb.length() < length - inputString.length()) {
            sb.append('0');
        }
        sb.append(inputString);

        return sb.toString();
    }

    /**
     * Builds the add or edit weather alert dialog; when mWeatherAlert is given, its notes and
     * times prefill the fields and save updates it, otherwise save adds a new alert.
     */
    public static void showDialogAddNewWeatherAlert(Activity mActivity, FragmentManager fragmentManager, @Nullable ContractIntervention mWeatherAlert) {
        addWeatherAlertDialog = new MaterialDialog.Builder(mActivity)
                .customView(R.layout.customview_weather_alert_dialog, true)
                .neutralText(R.string.cancel)
                .neutralColor(mActivity.getResources().getColor(R.color.gray))
                .positiveText(R.string.save)
                .title(mWeatherAlert == null ? R.string.new_weather_alert : R.string.edit_weather_alert)
                .autoDismiss(false)
                .onPositive((dialog, action) -> {
                    Calendar dateFrom = getCalendarFromString(((EditText) addWeatherAlertDialog.getCustomView().findViewById(R.id.edit_storico_dal)).getText().toString());
                    // Both dates must parse in the GUI timestamp format, otherwise a missing
                    // fields toast is shown and nothing is sent.
                    if (dateFrom != null) {
                        Calendar dateTo = getCalendarFromString(((EditText) addWeatherAlertDialog.getCustomView().findViewById(R.id.edit_storico_al)).getText().toString());
                        if (dateTo != null) {

                            EditText mWeatherDescrInput = addWeatherAlertDialog.getCustomView().findViewById(R.id.txt_weather_alert_description);

                            if (mWeatherAlert != null) {
                                new WSUpdateIntervention().updateWeatherAlert(mActivity, mWeatherAlert.id, dateFrom.getTime(), dateTo.getTime(), mWeatherDescrInput.getText().toString());
                            } else {
                                new WSAddInterventionAlert().addWeatherAlert(mActivity, dateFrom.getTime(), dateTo.getTime(), mWeatherDescrInput.getText().toString());
                            }
                        } else
                            Toast.makeText(mActivity, R.string.missing_required_fields, Toast.LENGTH_SHORT).show();
                    } else
                        Toast.makeText(mActivity, R.string.missing_required_fields, Toast.LENGTH_SHORT).show();
                })
                .onNeutral((dialog, action) -> addWeatherAlertDialog.dismiss())
                .build();

        View positiveAction = addWeatherAlertDialog.getActionButton(DialogAction.POSITIVE);

        EditText mWeatherDescrInput = addWeatherAlertDialog.getCustomView().findViewById(R.id.txt_weather_alert_description);
        EditText mWeatherDate = addWeatherAlertDialog.getCustomView().findViewById(R.id.edit_storico_dal);
        EditText mWeatherDateTo = addWeatherAlertDialog.getCustomView().findViewById(R.id.edit_storico_al);

        ImageButton mWeatherDateButton = addWeatherAlertDialog.getCustomView().findViewById(R.id.btn_storico_dal);
        ImageButton mWeatherDateToButton = addWeatherAlertDialog.getCustomView().findViewById(R.id.btn_storico_al);

        mWeatherDateButton.setOnTouchListener(Functions.touchEffectImage);
        mWeatherDateToButton.setOnTouchListener(Functions.touchEffectImage);

        mWeatherDateButton.setOnClickListener(view -> {
            // The picker starts on the field's date, or today at 00:00 when the field is empty or
            // unreadable.
            Calendar date = getCalendarFromString(mWeatherDate.getText().toString(), true);
            DatePickerDialog.newInstance(
                    (dialog, year, monthOfYear, dayOfMonth) -> {
                        // The date is written at once with the previous time, and the time picker
                        // that follows overwrites it with the chosen hour and minute.
                        mWeatherDate.setText(formatDateTime(year, monthOfYear, dayOfMonth, date.get(Calendar.HOUR_OF_DAY), date.get(Calendar.MINUTE)));
                        TimePickerDialog.newInstance((dialog1, hourOfDay, minute, second) ->
                                        mWeatherDate.setText(formatDateTime(year, monthOfYear, dayOfMonth, hourOfDay, minute)),
                                date.get(Calendar.HOUR_OF_DAY), date.get(Calendar.MINUTE), true).show(fragmentManager, "Timepickerdialog");
                    },
                    date.get(Calendar.YEAR), date.get(Calendar.MONTH),
                    date.get(Calendar.DAY_OF_MONTH)).show(fragmentManager, "Datepickerdialog");

        });

        mWeatherDateToButton.setOnClickListener(view -> {
            Calendar date = getCalendarFromString(mWeatherDateTo.getText().toString(), true);
            DatePickerDialog.newInstance(
                    (dialog, year, monthOfYear, dayOfMonth) -> {
                        mWeatherDateTo.setText(formatDateTime(year, monthOfYear, dayOfMonth, date.get(Calendar.HOUR_OF_DAY), date.get(Calendar.MINUTE)));
                        TimePickerDialog.newInstance((dialog1, hourOfDay, minute, second) ->
                                        mWeatherDateTo.setText(formatDateTime(year, monthOfYear, dayOfMonth, hourOfDay, minute)),
                                date.get(Calendar.HOUR_OF_DAY), date.get(Calendar.MINUTE), true).show(fragmentManager, "Timepickerdialog");
                    },
                    date.get(Calendar.YEAR), date.get(Calendar.MONTH),
                    date.get(Calendar.DAY_OF_MONTH)).show(fragmentManager, "Datepickerdialog");
        });


        mWeatherDescrInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

        TextWatcher inputWatcher = new TextWatcher() {
            public void afterTextChanged(Editable editable) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Save is enabled only while description, start and end are all non-blank.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                positiveAction.setEnabled(
                        mWeatherDescrInput.getText().toString().trim().length() > 0 &&
                                mWeatherDate.getText().toString().trim().length() > 0 &&
                                mWeatherDateTo.getText().toString().trim().length() > 0
                );
            }
        };
        mWeatherDate.addTextChangedListener(inputWatcher);
        mWeatherDateTo.addTextChangedListener(inputWatcher);
        mWeatherDescrInput.addTextChangedListener(inputWatcher);

        if (mWeatherAlert != null) {
            mWeatherDescrInput.setText(mWeatherAlert.notesAlert);
            mWeatherDate.setText(GUI_TIMESTAMP_FORMAT.format(mWeatherAlert.localCheckin));
            mWeatherDateTo.setText(GUI_TIMESTAMP_FORMAT.format(mWeatherAlert.localCheckout));
        }

        addWeatherAlertDialog.show();
        mWeatherDescrInput.requestFocus();
        // This runs after the prefill, so save starts disabled until any field is edited.
        positiveAction.setEnabled(false);
    }

    /**
     * Parses GUI timestamp text into a Calendar, or null when the text is blank or does not parse.
     */
    public static Calendar getCalendarFromString(String mDate) {
        try {
            if (mDate != null && mDate.trim().length() > 0) {
                Date date = GUI_TIMESTAMP_FORMAT.parse(mDate);
                Calendar mCal = Calendar.getInstance();
                mCal.setTime(date);
                return mCal;
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Never returns null: blank or unreadable text leaves the current time, with hour and minute
     * set to 0 when zerosTime is on.
     */
    public static Calendar getCalendarFromString(String mDate, boolean zerosTime) {
        Calendar mCal = Calendar.getInstance();
        if (zerosTime) {
            mCal.set(Calendar.HOUR_OF_DAY, 0);
            mCal.set(Calendar.MINUTE, 0);
        }
        try {
            if (mDate != null && mDate.trim().length() > 0) {
                Date date = GUI_TIMESTAMP_FORMAT.parse(mDate);
                mCal.setTime(date);
            }
        } catch (Exception ignored) {
        }
        return mCal;
    }

    /**
     * Month is 0-based as Calendar expects and as the date picker supplies it; seconds come from
     * the current time but the GUI format decides whether they show.
     */
    public static String formatDateTime(int year, int month, int day, int hour, int minute) {
        try {
            Calendar mCal = Calendar.getInstance();
            mCal.set(Calendar.YEAR, year);
            mCal.set(Calendar.MONTH, month);
            mCal.set(Calendar.DAY_OF_MONTH, day);
            mCal.set(Calendar.HOUR_OF_DAY, hour);
            mCal.set(Calendar.MINUTE, minute);
            return GUI_TIMESTAMP_FORMAT.format(mCal.getTime());
        } catch (Exception ex) {
            Log.e("", ex.toString());
            return "";
        }
    }

    /**
     * Builds a two-page choice dialog, page 0 for routes and page 1 for vehicles; for a plate
     * change it opens straight on the vehicle page, and it is shown only when plates are loaded.
     */
    private static void _showRouteChoiceDialog(Context context, boolean isPlateChoice) {
        choseRouteDialog = new Dialog(context);
        choseRouteDialog.setContentView(R.layout.customview_salesforce_route_dialog);
        if (choseRouteDialog.getWindow() != null) {
            choseRouteDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        ViewFlipper flipper = choseRouteDialog.findViewById(R.id.dialog_flipper);
        MaterialButton right = choseRouteDialog.findViewById(R.id.btn_dialog_right);
        // Clients with a distributor confirm a route at once, with no vehicle step.
        if (GlobalData.clientHasDistributor)
            right.setText(R.string.conferma);
        MaterialButton left = choseRouteDialog.findViewById(R.id.btn_dialog_left);
        ListView routes = choseRouteDialog.findViewById(R.id.lv_salesforce_routes);
        ListView vehicles = choseRouteDialog.findViewById(R.id.lv_salesforce_routes_vehicles);

        // Available routes come first, then all routes by description.
        Comparator<SalesforceRoute> routeComparator = Comparator
                .comparing((SalesforceRoute r) -> r.isAvailable() ? 0 : 1)
                .thenComparing(SalesforceRoute::getDescription);

        List<SalesforceRoute> sortedSalesforceRoutes = GlobalData.mSalesforceRoutes.stream()

                .sorted(routeComparator)
                .collect(java.util.stream.Collectors.toList());
        CustomAdapterSalesforceRoute adapterRoutes = new CustomAdapterSalesforceRoute(context, R.layout.customview_salesforce_route_dialog, sortedSalesforceRoutes, right);
        routes.setAdapter(adapterRoutes);
        // With more than four rows, the list height is fixed to four and a half rows, measured
        // from the first row, so the half row shows there is more to scroll.
        if (adapterRoutes.getCount() > 4) {
            View listItem = adapterRoutes.getView(0, null, routes);
            listItem.measure(0, 0);
            routes.getLayoutParams().height = (int) (listItem.getMeasuredHeight() * 4.5);
        }

        // Without a plate list, plates are requested, GET_PLATES_FAILED is broadcast and no dialog
        // is shown this time.
        if (GlobalData.mPlates == null) {
            new WSGetPlates().getPlates(context);
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("GET_PLATES_FAILED"));
        } else {
            List<SalesforceRouteVehicle> plates = Stream.of(GlobalData.mPlates)
                    .map(p -> new SalesforceRouteVehicle(p, GlobalData.mSalesforceRoutes))
                    .toList();
            // Vehicles that are free or already used by this person come first, then all by plate.
            Comparator<SalesforceRouteVehicle> vehicleComparator = Comparator
                    .comparing((SalesforceRouteVehicle v) -> (v.available || Objects.equals(v.inUseByName, GlobalData.personName)) ? 0 : 1)
                    .thenComparing(v -> v.plate);

            List<SalesforceRouteVehicle> sortedVehicles = plates.stream().sorted(vehicleComparator).collect(java.util.stream.Collectors.toList());

            CustomAdapterSalesforceRouteVehicle adapterVehicles = new CustomAdapterSalesforceRouteVehicle(context, R.layout.customview_salesforce_route_dialog, sortedVehicles, right);
            vehicles.setAdapter(adapterVehicles);
            if (adapterVehicles.getCount() > 4) {
                View listItem = adapterVehicles.getView(0, null, routes);
                listItem.measure(0, 0);
                vehicles.getLayoutParams().height = (int) (listItem.getMeasuredHeight() * 4.5);
            }

            right.setOnClickListener(view -> {
                // Distributor clients are treated as already on the last page, so the first tap
                // confirms; the route call then gets a null plate.
                int currentDialog = GlobalData.clientHasDistributor ? 1 : flipper.getDisplayedChild();
                if (currentDialog == 0) {
                    flipper.setDisplayedChild(++currentDialog);
                    right.setText(R.string.conferma);
                    left.setText(R.string.back);
                    // Confirm on the vehicle page is enabled only once a vehicle is selected.
                    right.setEnabled(adapterVehicles.getSelected() != null);
                } else if (isPlateChoice)
                    new WSChangePlateRoute().changePlate(context, adapterVehicles.getSelected().plate);
                else
                    new WSAssignRoute().set(context, adapterRoutes.getSelected().getCode(), GlobalData.clientHasDistributor ? null : adapterVehicles.getSelected().plate);
            });

            left.setOnClickListener(view -> {
                int currentDialog = flipper.getDisplayedChild();
                // Back on the first page, or anywhere in a plate change, closes the dialog;
                // otherwise it returns to routes and enables next only when a route is selected.
                if (currentDialog == 0 || isPlateChoice)
                    choseRouteDialog.dismiss();
                else {
                    flipper.setDisplayedChild(--currentDialog);
                    left.setText(R.string.cancel);
                    right.setText(R.string.next);
                    right.setEnabled(adapterRoutes.getSelected() != null);
                }
            });

            if (isPlateChoice) {
                flipper.setDisplayedChild(1);
                left.setText(R.string.cancel);
                right.setText(R.string.conferma);
            }

            choseRouteDialog.show();
        }
    }

    /**
     * Opens the route choice dialog, first asking a yes or no confirmation when showInfoDialog is
     * set.
     */
    public static void showRouteChoiceDialog(Context context, boolean showInfoDialog) {
        if (showInfoDialog)
            showDialog(context,
                    R.string.confirm_choose_salesforce_route_title,
                    R.string.confirm_choose_salesforce_route,
                    R.string.yes,
                    (dialog, action) -> {
                        dialog.dismiss();
                        _showRouteChoiceDialog(context, false);
                    },
                    R.string.no,
                    (dialog, action) -> dialog.dismiss());
        else
            _showRouteChoiceDialog(context, false);
    }

    public static void showRouteChoiceDialogChangePlate(Context context) {
        _showRouteChoiceDialog(context, true);
    }

    /**
     * Needs the dialog to have been built by _showRouteChoiceDialog first.
     */
    public static void dismissRouteChoiceDialog() {
        choseRouteDialog.dismiss();
    }

    /**
     * Redraws the route list so changes to the route data show in an open dialog.
     */
    public static void notifyChangesRouteChoiceDialog() {
        CustomAdapterSalesforceRoute adapter = (CustomAdapterSalesforceRoute) ((ListView) choseRouteDialog.findViewById(R.id.lv_salesforce_routes)).getAdapter();
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    public static boolean isFlavorCarSharing() {
        // Reads the flavor key from a "flavor" resource bundle on the classpath; a missing bundle
        // or key throws.
        return "carsharing".equals(java.util.ResourceBundle.getBundle("flavor").getString("flavor"));
    }

    /**
     * Shows a non-cancelable dialog whose buttons appear only for non-empty texts; any error while
     * building or showing is swallowed and no dialog appears.
     */
    public static void showDialog(Context context, String title, String content, String positiveText, MaterialDialog.SingleButtonCallback onPositive,
                                  @Nullable String negativeText, @Nullable MaterialDialog.SingleButtonCallback onNegative) {
        try {
            MaterialDialog.Builder mBuilder = new MaterialDialog.Builder(context)
                    .title(title)
                    .content(content)
                    .cancelable(false);

            if (positiveText != null && positiveText.length() > 0)
                mBuilder
                        .positiveText(positiveText)
                        .onPositive(onPositive);
            if (negativeText != null && negativeText.length() > 0)
                mBuilder
                        .negativeText(negativeText)
                        .onNegative(onNegative);

            mBuilder
                    .build()
                    .show();
        } catch (Exception ignored) {
        }
    }

    /**
     * Int resource version: -1 leaves out the message or a button, while the title is always
     * required.
     */
    public static void showDialog(Context context, int title, int message,
                                  int positiveText, MaterialDialog.SingleButtonCallback onPositive,
                                  int negativeText, MaterialDialog.SingleButtonCallback onNegative,
                                  int neutralText, MaterialDialog.SingleButtonCallback onNeutral) {
        MaterialDialog.Builder mBuilder = new MaterialDialog.Builder(context)
                .title(title)
                .cancelable(false);

        if (message != -1)
            mBuilder.content(message);

        if (positiveText != -1)
            mBuilder.positiveText(positiveText)
                    .onPositive(onPositive);
        if (negativeText != -1)
            mBuilder.negativeText(negativeText)
                    .onNegative(onNegative);
        if (neutralText != -1)
            mBuilder.neutralText(neutralText)
                    .onNeutral(onNeutral);

        mBuilder.build().show();
    }

    public static void showDialog(Context context, int title, int message,
                                  int positiveText, MaterialDialog.SingleButtonCallback onPositive,
                                  int negativeText, MaterialDialog.SingleButtonCallback onNegative) {
        MaterialDialog.Builder mBuilder = new MaterialDialog.Builder(context)
                .title(title)
                .cancelable(false);

        if (message != -1)
            mBuilder.content(message);

        if (positiveText != -1)
            mBuilder.positiveText(positiveText)
                    .onPositive(onPositive);
        if (negativeText != -1)
            mBuilder.negativeText(negativeText)
                    .onNegative(onNegative);

        mBuilder.build().show();
    }

    /**
     * Like showDialog but calls onDismiss when the dialog closes; the texts must not be null,
     * since their length is read.
     */
    public static void showDialogWithDismissListener(Context context, String title,
                                                     String content, String positiveText,
                                                     MaterialDialog.SingleButtonCallback onPositive,
                                                     String negativeText,
                                                     MaterialDialog.SingleButtonCallback onNegative,
                                                     DialogInterface.OnDismissListener onDismiss) {
        MaterialDialog.Builder mBuilder = new MaterialDialog.Builder(context)
                .title(title)
                .content(content)
                .cancelable(false);

        if (positiveText.length() > 0)
            mBuilder.positiveText(positiveText)
                    .onPositive(onPositive);
        if (negativeText.length() > 0)
            mBuilder.negativeText(negativeText)
                    .onNegative(onNegative);

        MaterialDialog actionDialog = mBuilder.build();
        if (onDismiss != null)
            actionDialog.setOnDismissListener(onDismiss);

        actionDialog.show();
    }

    /**
     * Shows the no connection warning with a single OK button.
     */
    public static void showDialogConnectionError(Context context) {
        Functions.showDialog(context,
                context.getResources().getString(R.string.attenzione),
                context.getResources().getString(R.string.no_connessione),
                context.getResources().getString(R.string.ok),
                (dialog, action) -> dialog.dismiss(), "", null);
    }

    /**
     * A titled warning with a single OK button that only closes it.
     */
    public static void showWarningDialog(Context context, String message) {
        showSimpleDialog(context,
                context.getResources().getString(R.string.attenzione),
                message);
    }

    public static void showSimpleDialog(Context context, String title, String message) {
        Functions.showDialog(context,
                title,
                message,
                context.getResources().getString(R.string.ok),
                (dialog, action) -> dialog.dismiss(),
                "",
                null);
    }

    /**
     * The -1 leaves out the negative button.
     */
    public static void showSimpleDialog(Context context, int title, int message) {
        Functions.showDialog(context,
                title,
                message,
                R.string.ok,
                (dialog, action) -> dialog.dismiss(), -1, null);
    }

    /**
     * Tells the user no route is available, with a single OK button.
     */
    public static void showDialogNoRouteAvailable(Context context) {
        Functions.showDialog(context,
                context.getResources().getString(R.string.attenzione),
                context.getResources().getString(R.string.nessun_percorso_disponibile),
                context.getResources().getString(R.string.ok),
                (dialog, action) -> dialog.dismiss(),
                "",
                null);
    }
    //endregion
}
