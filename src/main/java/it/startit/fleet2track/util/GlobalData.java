/*
 * Application subclass that holds process-wide static state shared by every screen: session data
 * such as client, person, policy codes and cached lists, which resetData clears on logout, plus
 * permission checks derived from identity.userRole and the policy list. Salesforce route helpers
 * find, assign and release the current user's route inside mSalesforceRoutes. Location tracking
 * runs on the fused location provider: initLocationRequest must run before startLocationUpdates,
 * because it creates the client, callback and settings request that start and stop use. Each fix
 * is stored in mCurrentLocation with a timestamp, which isLastLocationStillValid reads, and a
 * local broadcast tells listeners a new position exists.
 */
package it.startit.fleet2track.util;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.multidex.MultiDexApplication;

import com.annimon.stream.IntPair;
import com.annimon.stream.Stream;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;

import it.startit.fleet2track.R;
import it.startit.fleet2track.beans.Attachment;
import it.startit.fleet2track.beans.Beacon;
import it.startit.fleet2track.beans.ContractIntervention;
import it.startit.fleet2track.beans.CountryBounds;
import it.startit.fleet2track.beans.Group;
import it.startit.fleet2track.beans.Identity;
import it.startit.fleet2track.beans.Poi;
import it.startit.fleet2track.beans.PoiCategory;
import it.startit.fleet2track.beans.Salesforce;
import it.startit.fleet2track.beans.SalesforceRoute;
import it.startit.fleet2track.beans.Trace;
import it.startit.fleet2track.beans.VehicleAttachment;
import it.startit.fleet2track.beans.WorkShift;
import it.startit.fleet2track.database.TBHistoryEvent;
import it.startit.fleet2track.database.TBOfflineLogin;
import it.startit.fleet2track.database.TBVehiclesCarSharing;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Optional;

import static android.content.ContentValues.TAG;

/**
 * As an Application, one instance lives for the whole process, but most state is static, so it is
 * read without a reference to that instance.
 */
public class GlobalData extends MultiDexApplication {
    //PROPERTY SECTION
    public static String currentPhotoPath;

    /**
     * Starts as an empty list rather than null, so callers can add to it straight away.
     */
    public static List<TBHistoryEvent> listHistoryEvent = new ArrayList<>();
    public static SharedPreferences prefs;

    //CAR SHARING SECTION
    public static boolean isClientStock = false;
    public static boolean carSharingAcquired = false;

    /**
     * -1 means no salesforce is selected; resetData puts it back to -1.
     */
    private static int currentSalesforcePos = -1;
    public static List<PoiCategory> categories = null;
    public static List<Trace> historyTraceList;
    public static List<Trace> realtimeTraceList;
    public static List<Trace> originalRealtimeTraceList;
    public static String personCode = "";
    public static String personName = "";
    public static String clientName = "";
    public static CountryBounds mCountryBounds;
    public static List<Group> mGroups = null;
    public static List<Group> mFilteredGroups = null;
    public static String clientCode = "";
    public static String contractCode = "";
    public static List<String> mVehicles;
    public static List<String> mPlates;
    public static String vehicleIDclicked;
    public static boolean canAccessMap = false;
    public static boolean canAccessDocuments = false;
    public static boolean isSalesforceEnabledOnDevice = false;

    public static boolean clientHasSalesforce = false;
    public static boolean clientHasCarSharing = false;
    public static boolean clientHasDistributor = false;
    public static boolean clientHasContracts = false;
    public static boolean clientHasTimeTracking = false;
    public static List<WorkShift> mDailyWorkShifts;
    public static DateInterval mInterval = null;
    public static List<Salesforce> mSalesforces = null;
    public static List<SalesforceRoute> mSalesforceRoutes = null;
    public static List<Poi> mPoiInterventions = null;
    public static List<Poi> mInterventionAlerts = null;
    public static boolean waitingForGPS = false;
    public static List<Beacon> filterBeacon = null;
    public static boolean isPassepartout = false;
    public static List<Integer> policy;
    public static TBOfflineLogin offlineLogin;
    public static List<TBVehiclesCarSharing> listVehiclesCarSharing;
    public static boolean isOfflineLoginMode;

    /**
     * Cleared when removal of updates completes in stopLocationUpdates, or when settings cannot be
     * changed in startLocationUpdates.
     */
    public static boolean mRequestingLocationUpdates;
    /**
     * Guards startLocationUpdates and stopLocationUpdates against repeated calls; it is set before
     * the asynchronous settings check, so a second start during the check does nothing.
     */
    private static boolean isLocationRequestRunning = false;
    private static LocationRequest mLocationRequest;
    private static LocationCallback mLocationCallback;
    /**
     * Wall-clock milliseconds of the last location callback, compared against the current time by
     * isLastLocationStillValid.
     */
    private static long mLastLocationTimestamp;
    public static Location mCurrentLocation = null;
    public static List<Attachment> mAttachmentsList = new ArrayList<>();
    public static List<VehicleAttachment> mVehicleAttachmentsList = new ArrayList<>();
    public static List<VehicleAttachment> mVehicleCarSharingAttachmentsList = new ArrayList<>();
    public static List<String> mOriginCodeToRemove = new ArrayList<>();
    public static boolean showMyLocation = false;
    public static boolean registerLocation = false;
    private FusedLocationProviderClient mFusedLocationClient;
    private SettingsClient mSettingsClient;
    private LocationSettingsRequest mLocationSettingsRequest;
    /**
     * Request code passed to startResolutionForResult, so the activity's result handler can tell
     * the location-settings dialog's result apart.
     */
    public static final int REQUEST_CHECK_SETTINGS = 0x1;
    /**
     * Static, so a first back press in one activity counts toward exiting from another within the
     * two-second window.
     */
    private static boolean doubleBackToExitPressedOnce = false;

    /**
     * Returns a new empty list when the field is null or empty, so callers can iterate without a
     * null check; adding to that returned list does not change the field.
     */
    public static List<TBVehiclesCarSharing> getListVehiclesCarSharing() {
        if (listVehiclesCarSharing != null && listVehiclesCarSharing.size() > 0) {
            return listVehiclesCarSharing;
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Non-static inner class, so an instance can only be created through an existing GlobalData
     * object.
     */
    public class deviceBTAvailable extends TBVehiclesCarSharing {
        public boolean isAvailable = false;

        public deviceBTAvailable(boolean isAvailable, String clientCode, String plate, Long dateInit, Long dateFinish, String deviceIDBT, Long ID) {
            super(clientCode, plate, dateInit, dateFinish, deviceIDBT, ID);
            this.isAvailable = isAvailable;
        }

        public void setAvailable(boolean newValue) {
            this.isAvailable = newValue;
        }

        public void getAvailable() {
            this.isAvailable = this.isAvailable;
        }
    }

    /**
     * Returns the first route whose isMine is true, or null when the route list is null or no
     * route matches.
     */
    public static SalesforceRoute getMySalesforceRoute() {
        if (mSalesforceRoutes != null) {
            Optional<SalesforceRoute> route = mSalesforceRoutes.stream().filter(SalesforceRoute::isMine).findFirst();
            if (route.isPresent())
                return route.get();
        }
        return null;
    }

    /**
     * With a null or empty code it releases the user's own route (assignee and plate cleared,
     * marked available); otherwise it assigns the first route with that code to personCode and
     * personName with the given plate. Returns false when the list is null or no route is found.
     */
    public static boolean setMySalesforceRoute(String code, String platesCode) {
        if (mSalesforceRoutes != null) {

            if (code == null || code.isEmpty()) {
                SalesforceRoute route = getMySalesforceRoute();
                if (route != null) {
                    route.setAssignedToCode(null);
                    route.setAssignedToName(null);
                    route.setPlate(null);
                    route.setAvailable(true);
                    return true;
                }
            } else {
                // code is known to be non-null and non-empty here; each route's getCode() must be
                // non-null for the comparison.
                Optional<SalesforceRoute> route = mSalesforceRoutes.stream().filter(r -> r.getCode().equals(code)).findFirst();
                if (route.isPresent()) {
                    route.get().setAssignedToCode(personCode);
                    route.get().setAssignedToName(personName);
                    route.get().setPlate(platesCode);
                    route.get().setAvailable(false);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only changes the plate of the route getMySalesforceRoute finds; assignee and availability
     * are untouched.
     */
    public static boolean setMySalesforceRoutePlate(String code) {
        if (mSalesforceRoutes != null) {
            SalesforceRoute route = getMySalesforceRoute();
            if (route != null) {
                route.setPlate(code);
                return true;
            }
        }
        return false;
    }

    /**
     * -1 accepts any stored location regardless of age. With elapsedMaxTime 30000, a fix stored 25
     * s ago returns true and one stored 35 s ago returns false; with no location it is always
     * false.
     */
    public static boolean isLastLocationStillValid(long elapsedMaxTime) {
        return mCurrentLocation != null && (elapsedMaxTime == -1 || (System.currentTimeMillis() - mLastLocationTimestamp) <= elapsedMaxTime);
    }

    /**
     * Must run before startLocationUpdates. The callback records the time and latest location,
     * then sends the local broadcast "UPDATE_LOCATION_ACTION_BROADCAST" through the activity's
     * context so registered screens can read mCurrentLocation.
     */
    public void initLocationRequest(final Activity mActivity) {

        /* LOCATION SECTION */

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(mActivity);
        mSettingsClient = LocationServices.getSettingsClient(mActivity);

        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                mLastLocationTimestamp = System.currentTimeMillis();
                mCurrentLocation = locationResult.getLastLocation();
                LocalBroadcastManager.getInstance(mActivity).sendBroadcast(new Intent("UPDATE_LOCATION_ACTION_BROADCAST"));
            }
        };
        mLocationRequest = new LocationRequest();
        // Asks for a fix about every 20 s but accepts deliveries as often as every 10 s when other
        // requesters produce them.
        mLocationRequest.setInterval(20 * 1000);
        mLocationRequest.setFastestInterval(10 * 1000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        com.google.android.gms.location.LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(mLocationRequest);
        SettingsClient client = LocationServices.getSettingsClient(mActivity);
        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());

        LocationSettingsRequest.Builder builder2 = new LocationSettingsRequest.Builder();
        builder2.addLocationRequest(mLocationRequest);
        // Kept for startLocationUpdates, which checks these settings before every start.
        mLocationSettingsRequest = builder2.build();
    }

    /**
     * Does nothing unless a request is running. isLocationRequestRunning is cleared at once so a
     * later start can proceed, while mRequestingLocationUpdates is cleared only when the removal
     * task completes.
     */
    public void stopLocationUpdates(Activity mActivity) {
        if (isLocationRequestRunning) {
            if (mFusedLocationClient != null) {
                mFusedLocationClient.removeLocationUpdates(mLocationCallback)
                        .addOnCompleteListener(mActivity, task -> mRequestingLocationUpdates = false);

            }
            isLocationRequestRunning = false;
        }
    }

    /**
     * Checks the device location settings first and requests updates only on success; listeners
     * are bound to the activity, so they are dropped when it stops.
     */
    public void startLocationUpdates(Activity mActivity) {
        if (!isLocationRequestRunning) {
            isLocationRequestRunning = true;
            mSettingsClient.checkLocationSettings(mLocationSettingsRequest)
                    .addOnSuccessListener(mActivity, locationSettingsResponse -> {
                        try {
                            // Looper.myLooper() is the thread running the success listener, so
                            // callbacks arrive there; a SecurityException from missing permission
                            // is caught with no further action.
                            mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());
                        } catch (SecurityException unlikely) {
                            // "not get permission."
                        }
                    }).addOnFailureListener(mActivity, e -> {
                // Reset so a later call can try again after the user changes settings.
                isLocationRequestRunning = false;
                // The cast assumes the failure is an ApiException carrying a status code.
                int statusCode = ((ApiException) e).getStatusCode();
                switch (statusCode) {
                    // The user can fix the settings: the system dialog opens and its result
                    // returns to the activity with REQUEST_CHECK_SETTINGS.
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        try {
                            ResolvableApiException rae = (ResolvableApiException) e;
                            rae.startResolutionForResult(mActivity, REQUEST_CHECK_SETTINGS);
                        } catch (IntentSender.SendIntentException sie) {
                            Log.i(TAG, "PendingIntent unable to execute request.");
                        }
                        break;
                    // Settings cannot be fixed from the app, so the user sees a long toast and
                    // updates are marked as not requested.
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        String errorMessage = mActivity.getString(R.string.location_settings_inadequate);
                        Log.e(TAG, errorMessage);
                        Toast.makeText(mActivity, errorMessage, Toast.LENGTH_LONG).show();
                        mRequestingLocationUpdates = false;
                        break;
                }

            });
        }
    }

    public static int getCurrentSalesforcePos() {
        return currentSalesforcePos;
    }

    /**
     * Instance setter for a static value: the position is shared by all callers of
     * getCurrentSalesforcePos.
     */
    public void setCurrentSalesforcePos(int salesforcePos) {
        currentSalesforcePos = salesforcePos;
    }

    /**
     * Static, so hasVehicles and the other static checks can read it; resetData does not clear it.
     */
    private static Identity identity;

    public Identity getIdentity() {
        return identity;
    }

    /**
     * obj must be non-null because userRole is read right away. The flags are computed from policy
     * as it is at call time, so policy should already be loaded; later changes to policy do not
     * update them. In the car-sharing flavor canAccessMap can only become true here and
     * canAccessDocuments is left as it was.
     */
    public void setIdentity(Identity obj) {
        identity = obj;
        //GESTIONE IN BASE A CHE FLAVOR LA DEVO ATTIVARE O DISATTIVARE
        if (Functions.isFlavorCarSharing()) {
            if (identity.userRole != 12 && hasVehicles())
                canAccessMap = true;
        } else {
            //CAN ACCESS MAP MANAGE BY REPORTER ROLE OR READ VEHICLE FLAG POLICY
            canAccessMap = identity.userRole == 2 || canAccessMap();

            // CAN ACCESS DOCUMENTS MANAGE BY TAKE PICTURE FUNCTION FLAG POLICY, NOW USE ALSO FOR ACCESS DOC SECTION
            canAccessDocuments = identity.userRole == 2 || canAccessDocuments();
        }
    }

    /**
     * False when no policy list is loaded; otherwise true only if it contains code 9.
     */
    private boolean canAccessMap() {
        return policy != null && (policy.contains(9));
    }

    private boolean canAccessDocuments() {
        return policy != null && (policy.contains(10));
    }

    /**
     * Car-sharing clients that are not stock clients are judged only by their car-sharing vehicle
     * list. Otherwise && binds tighter than ||, so the result is true for a non-empty
     * deviceToAccess, or userRole 2 or 1, and always false with no identity.
     */
    public static boolean hasVehicles() {
        if (Functions.isFlavorCarSharing() && !isClientStock) {
            if (listVehiclesCarSharing != null && listVehiclesCarSharing.size() > 0)
                return true;
            return false;

        } else {
            return identity != null && (identity.deviceToAccess != null && identity.deviceToAccess.size() > 0
                    || identity.userRole == 2 || identity.userRole == 1);
        }
    }

    /**
     * Short-circuiting means policy is read only for a user who is neither external nor role 2.
     */
    public static boolean canAccessMapContracts() {
        return clientHasContracts && identity != null && (isExternalUserContract() || identity.userRole == 2 || policy.contains(56));
    }

    public static boolean isExternalUserContract() {
        return clientHasContracts && identity != null && identity.userRole == 11;
    }

    /**
     * Reads identity and policy directly, so both must be set; role 2 passes without consulting
     * policy.
     */
    public static boolean canManageDigout() {
        return identity.userRole == 2 || policy.contains(41);
    }

    public static boolean canManageDigoutEnable() {
        return identity.userRole == 2 || policy.contains(49);
    }

    public static boolean canManageDigoutDisable() {
        return identity.userRole == 2 || policy.contains(50);
    }

    /**
     * Always false in the car-sharing flavor; otherwise clientHasDistributor alone is enough, and
     * identity and policy are read only when clientHasSalesforce is true.
     */
    public static boolean isSalesforcePolicyActive() {
        if (Functions.isFlavorCarSharing()) {
            return false;
        }
        return (clientHasSalesforce && (identity.userRole == 2 || policy.contains(2))) ||
                clientHasDistributor;
    }

    /**
     * Unlike the digout checks, a missing identity or policy is caught and gives false instead of
     * throwing.
     */
    public static boolean isManagePoiPolicyActive() {
        try {
            return identity.userRole == 2 || policy.contains(3);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * policy becomes an empty list rather than null, so policy.contains calls still work after
     * logout. Fields not assigned here, such as identity, canAccessDocuments, clientHasSalesforce,
     * clientHasContracts, clientHasTimeTracking and the attachment lists, keep their values.
     */
    public static void resetData() {
        canAccessMap = false;
        clientCode = "";
        categories = null;
        mSalesforces = null;
        mSalesforceRoutes = null;
        mInterval = null;
        realtimeTraceList = null;
        originalRealtimeTraceList = null;
        historyTraceList = null;
        waitingForGPS = false;
        mDailyWorkShifts = null;
        mVehicles = null;
        mPlates = null;
        contractCode = "";
        personCode = "";
        filterBeacon = null;
        mCountryBounds = null;
        personName = "";
        clientName = "";
        mInterventionAlerts = null;
        mPoiInterventions = null;
        mGroups = null;
        mFilteredGroups = null;
        currentSalesforcePos = -1;
        policy = new ArrayList<>();
        isPassepartout = false;
        isOfflineLoginMode = false;
        clientHasCarSharing = false;
        clientHasDistributor = false;
        offlineLogin = null;
        listVehiclesCarSharing = null;
        isClientStock = false;
    }

    /**
     * Mutable start and end pair stored in mInterval, which resetData nulls.
     */
    public static class DateInterval {
        public Calendar start;
        public Calendar end;

        public DateInterval(Calendar start, Calendar end) {
            this.start = start;
            this.end = end;
        }
    }

    /**
     * Creates an empty cache when none exists, so later callers see a non-null list. Entries with
     * a null code never match. For codes [A, B, C] and "B" it returns 1; any exception inside the
     * try returns -1, the same as no match.
     */
    public static int getPoiIndexInCache(String poiCode) {
        try {
            if (mPoiInterventions == null)
                mPoiInterventions = new ArrayList<>();

            com.annimon.stream.Optional<IntPair<Poi>> optional = Stream.of(mPoiInterventions).findIndexed((i, z) -> z.code != null && z.code.equals(poiCode));

            // Verifica se un oggetto IntPair presente ed ottiene il valore.
            if (optional != null && optional.get() != null) {
                IntPair<Poi> intPair = optional.get();
                return intPair.getFirst();
            }
        } catch (Exception e) {
        }
        return -1;
    }

    /**
     * Linear scan returning the first POI whose interventions contain the id; a null interventions
     * list in any entry before a match throws and yields -1.
     */
    public static int getPoiIndexByInterventionIDInCache(int interventionID) {
        try {
            if (mPoiInterventions == null)
                mPoiInterventions = new ArrayList<>();

            for (int i = 0; i < mPoiInterventions.size(); i++) {
                if (Stream.of(mPoiInterventions.get(i).interventions).anyMatch(x -> x.id == interventionID))
                    return i;
            }
        } catch (Exception e) {
        }
        return -1;
    }

    /**
     * Unlike the two lookups above, it does not create the cache, so a null list or an
     * out-of-range poiIndex throws inside the try and returns -1.
     */
    public static int getInterventionIndexInPoiCache(int poiIndex, int interventionID) {
        try {
            com.annimon.stream.Optional<IntPair<ContractIntervention>> optional = Stream.of(mPoiInterventions.get(poiIndex).interventions).findIndexed((i, z) -> z.id == interventionID);

            // Verifica se un oggetto IntPair presente ed ottiene il valore.
            if (optional != null && optional.get() != null) {
                IntPair<ContractIntervention> intPair = optional.get();
                return intPair.getFirst();
            }
        } catch (Exception e) {
        }
        return -1;
    }

    //Double press back to exit
    public static void pressAgainToExit(Activity mActivity) {
        // A second press within the window finishes the activity without showing the toast again.
        if (doubleBackToExitPressedOnce) {
            mActivity.finish();
            return;
        }

        doubleBackToExitPressedOnce = true;
        Toast.makeText(mActivity, R.string.press_again_to_exit, Toast.LENGTH_SHORT).show();

        // After 2000 ms the flag resets on the main thread, so a later single press only shows the
        // toast again.
        new Handler(Looper.getMainLooper()).postDelayed(() -> doubleBackToExitPressedOnce = false, 2000);
    }
}
