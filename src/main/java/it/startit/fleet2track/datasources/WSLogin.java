/*
 * Logs the user in against the remote service and turns the reply into session state plus one
 * broadcast. sendLoginRequest keeps the username, clears the cached car-sharing vehicles and
 * offline-login rows in the car-sharing flavor, and posts the credentials with device and
 * push-token data. getRequestResult then fills the static fields of GlobalData, saves credentials
 * to preferences and, in the car-sharing flavor, stores an offline-login record and the vehicle
 * list. parseIdentity and convertDate build the Identity it needs. Listeners receive
 * login_success, login_register_device or login_failed, the last possibly with an errorMsg extra.
 */
package it.startit.fleet2track.datasources;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import it.startit.fleet2track.R;
import it.startit.fleet2track.beans.CallerInfo;
import it.startit.fleet2track.beans.CountryBounds;
import it.startit.fleet2track.beans.Identity;
import it.startit.fleet2track.database.TBOfflineLogin;
import it.startit.fleet2track.database.TBVehiclesCarSharing;
import it.startit.fleet2track.database.viewmodel.VMOfflineLogin;
import it.startit.fleet2track.database.viewmodel.VMVehiclesCarSharing;
import it.startit.fleet2track.util.Functions;
import it.startit.fleet2track.util.GlobalData;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WSLogin extends HTTPSAbstractCall {

    /**
     * Username as typed, stored by sendLoginRequest and written to preferences and the
     * offline-login record on success; the password written there instead comes from the parsed
     * identity.
     */
    private String username;
    private VMVehiclesCarSharing vehiclesCarSharingViewModel;
    private VMOfflineLogin offLineLoginViewModel;

    public void sendLoginRequest(Context context, String username, String password) {
        this.username = username;
        mContext = context;
        try {
            // In the car-sharing flavor the cached vehicles and offline-login row are cleared
            // before the request is sent; on success getRequestResult writes fresh rows.
            if (Functions.isFlavorCarSharing()) {
                // The cast requires the application context to be GlobalData; otherwise the
                // ClassCastException reaches the catch below and is broadcast as login_failed.
                vehiclesCarSharingViewModel = ViewModelProvider.AndroidViewModelFactory.getInstance(((GlobalData) mContext.getApplicationContext())).create(VMVehiclesCarSharing.class);
                if (vehiclesCarSharingViewModel != null)
                    vehiclesCarSharingViewModel.deleteAll();

                offLineLoginViewModel = ViewModelProvider.AndroidViewModelFactory.getInstance(((GlobalData) mContext.getApplicationContext())).create(VMOfflineLogin.class);
                if (offLineLoginViewModel != null)
                    offLineLoginViewModel.deleteAll();
            }

            String callUrl = "https://services.telemetry.example/api/Auth/AppLogin";
            // token and oldDeviceId are read from preferences; oldDeviceId is the device id that
            // getRequestResult saved after the previous HTTP 200 reply.
            JSONObject jsonObject = new JSONObject()
                    .put("username", username)
                    .put("password", password)
                    .put("token", Functions.getStringFromPrefs(mContext, "registrationID"))
                    .put("OSVersion", Build.VERSION.RELEASE)
                    .put("deviceId", Functions.getDeviceIMEI(context))
                    .put("oldDeviceId", Functions.getStringFromPrefs(context, "PREFS_OLD_DEVICE_ID"))
                    .put("callerInfo", new CallerInfo().toJson());
            doPostRequest(callUrl, jsonObject.toString(), false);
        } catch (Exception ex) {
            // A failure while building or sending the request gets the same action as a refused
            // login, but with no errorMsg extra.
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("login_failed"));
        }
    }

    @Override
    public void getRequestResult(int statusCode, JSONObject json) {
        Intent i = new Intent();
        if (statusCode == 200) {
            try {
                // The current device id is saved on every HTTP 200 reply, before the login status
                // is checked, so it becomes oldDeviceId for the next request even when this login
                // is refused.
                Functions.putStringInPrefs(mContext, "PREFS_OLD_DEVICE_ID", Functions.getDeviceIMEI(mContext));

                // Starts as failure; only a fully parsed reply with status 200 or 10 replaces it.
                String action = "login_failed";
                int loginStatus = json.getInt("status");
                // The body carries its own status apart from HTTP: 200 ends as login_success, 10
                // as login_register_device, and any other value is a failure that carries
                // statusDescription as errorMsg when it is non-empty.
                if (loginStatus == 200 || loginStatus == 10) {
                    Identity identity = parseIdentity(json.getJSONObject("identity"));
                    // A null identity, meaning parseIdentity hit an error, skips all session setup
                    // and leaves the action at login_failed.
                    if (identity != null) {
                        // From here a missing or mistyped required field throws JSONException,
                        // which ends as login_failed with no errorMsg; GlobalData fields assigned
                        // before the throw keep their new values.
                        boolean clientHasContractEnable = json.getBoolean("clientHasContractsEnabled");
                        GlobalData.clientHasContracts = clientHasContractEnable;
                        Functions.putStringInPrefs(mContext, "USERNAME", username);
                        Functions.putStringInPrefs(mContext, "PASSWORD", identity.password);
                        Functions.putStringInPrefs(mContext, "PREFS_PERSON_CODE", json.getString("personCode"));
                        GlobalData.clientCode = json.getString("clientCode");
                        GlobalData.personCode = json.getString("personCode");
                        GlobalData.personName = json.getString("personName");
                        GlobalData.clientName = json.getString("clientName");
                        GlobalData.clientHasCarSharing = json.getBoolean("clientHasCarSharingEnabled");
                        GlobalData.isClientStock = json.getBoolean("isClientStock");
                        // Car-sharing state from an earlier session is reset; the list is refilled
                        // below only in the car-sharing flavor and only when the reply has
                        // vehicles.
                        GlobalData.carSharingAcquired = false;
                        GlobalData.listVehiclesCarSharing = null;
                        // Role code 12 is the only value that sets isPassepartout.
                        GlobalData.isPassepartout = identity.userRole == 12;

                        // Offline-login persistence and vehicle caching are best effort: any
                        // exception here is swallowed and the login continues.
                        try {
                            if (Functions.isFlavorCarSharing()) {
                                offLineLoginViewModel = ViewModelProvider.AndroidViewModelFactory.getInstance(((GlobalData) mContext.getApplicationContext())).create(VMOfflineLogin.class);
                                TBOfflineLogin tbOfflineLogin = new TBOfflineLogin(GlobalData.clientCode,
                                        GlobalData.personCode,
                                        username,
                                        identity.password,
                                        GlobalData.personName,
                                        GlobalData.clientName,
                                        GlobalData.clientHasCarSharing,
                                        GlobalData.isClientStock,
                                        GlobalData.isPassepartout);
                                offLineLoginViewModel.insertOfflineLogin(tbOfflineLogin);

                                // A missing listDeviceVehicleCarSharing throws and skips the
                                // cache; an empty array leaves listVehiclesCarSharing null, so
                                // nothing is inserted.
                                JSONArray listVehicle = json.getJSONArray("listDeviceVehicleCarSharing");
                                if (listVehicle.length() > 0) {
                                    Gson gson = new Gson();
                                    GlobalData.listVehiclesCarSharing = gson.fromJson(listVehicle.toString(), new TypeToken<List<TBVehiclesCarSharing>>() {
                                    }.getType());
                                }
                                vehiclesCarSharingViewModel = ViewModelProvider.AndroidViewModelFactory.getInstance(((GlobalData) mContext.getApplicationContext())).create(VMVehiclesCarSharing.class);
                                if (GlobalData.listVehiclesCarSharing != null && GlobalData.listVehiclesCarSharing.size() > 0)
                                    vehiclesCarSharingViewModel.insertVehicleCarSharing(GlobalData.listVehiclesCarSharing);
                            }
                        } catch (Exception e) {
                            e.toString();
                        }

                        // Policies arrive as comma-separated integers: " 3, 7 ,12" is trimmed to
                        // "3, 7 ,12", split into "3", " 7 ", "12", and each piece is trimmed and
                        // parsed, giving [3, 7, 12].
                        try {
                            GlobalData.policy = Stream.of(json.getString("policies").trim().split(","))
                                    .map(s -> s.trim())
                                    .map(s -> Integer.parseInt(s))
                                    .collect(Collectors.toList());
                        } catch (Exception e) {
                            // If the split parse fails, the whole value is tried as one integer;
                            // if that also fails, for example on an empty or missing policies
                            // value, the list ends up empty rather than null.
                            try {
                                GlobalData.policy = new ArrayList<Integer>() {{
                                    add(Integer.parseInt(json.getString("policies").trim()));
                                }};
                            } catch (Exception f) {
                                GlobalData.policy = new ArrayList<>();
                            }
                        }
                        ((GlobalData) mContext.getApplicationContext()).setIdentity(identity);
                        // External-contract users need a non-blank contractCode; without one all
                        // session data is reset and login_failed is sent right away, and the
                        // return keeps the shared broadcast at the end from firing a second time.
                        if (GlobalData.isExternalUserContract()) {
                            if ((!json.has("contractCode") || json.getString("contractCode") == null) || json.getString("contractCode").trim().length() <= 0) {
                                i.setAction("login_failed");
                                GlobalData.resetData();
                                LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
                                return;
                            }
                            GlobalData.contractCode = json.getString("contractCode");
                        }

                        GlobalData.clientHasDistributor = json.getBoolean("clientHasDistributorEnabled");
                        // A client with distributor enabled counts as having Salesforce at both
                        // client and device level, whatever the separate Salesforce flags say.
                        GlobalData.clientHasSalesforce = (json.getBoolean("clientHasSalesforceEnabled") || GlobalData.clientHasDistributor);
                        GlobalData.clientHasTimeTracking = json.getBoolean("clientHasTimeTrackingEnabled");
                        GlobalData.isSalesforceEnabledOnDevice = (json.getBoolean("isSalesforceEnabled") || GlobalData.clientHasDistributor);
                        GlobalData.clientHasCarSharing = json.getBoolean("clientHasCarSharingEnabled");
                        // Country bounds are optional; a missing or malformed countryBoundsCoords
                        // leaves mCountryBounds as it was.
                        try {
                            GlobalData.mCountryBounds = new Gson().fromJson(json.getJSONObject("countryBoundsCoords").toString(), CountryBounds.class);
                        } catch (Exception e) {

                        }
                        if (loginStatus == 200) {
                            action = "login_success";
                        } else {
                            action = "login_register_device";
                        }
                    }
                } else {
                    String errorMsg = json.getString("statusDescription");
                    if (errorMsg.length() > 0) {
                        i.putExtra("errorMsg", errorMsg);
                    }
                }
                i.setAction(action);
            } catch (JSONException e) {
                i.setAction("login_failed");
            }

        } else {
            // A non-200 HTTP reply uses the server Message field when present; otherwise, or if
            // reading it fails, errorMsg is the generic no-connection string.
            i.setAction("login_failed");
            try {
                if (json != null && json.has("Message")) {
                    i.putExtra("errorMsg", json.getString("Message"));
                } else {
                    i.putExtra("errorMsg", mContext.getResources().getString(R.string.no_connessione));
                }
            } catch (Exception e) {
                i.putExtra("errorMsg", mContext.getResources().getString(R.string.no_connessione));
            }
        }
        // The contract early return sends its own broadcast; the other paths share this one.
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
    }

    /**
     * Recupera i dati riguardanti l'identità dell'utente loggato dall'oggetto json ricevuto in risposta.
     *
     * @param jsonObject   Oggetto json che contiene i dati dell'identità
     * @return             L'oggetto Identity creato appositamente
     */
    private Identity parseIdentity(JSONObject jsonObject) {
        // Users with role 1 or 2 get an empty allowed list; any other role reads deviceToAccess,
        // where each entry gives a plate and an access period.
        List<Identity.allowed> list = new ArrayList<>();
        try {
            // A missing username, password, userRole or expire object is logged and yields null,
            // which the caller treats as a failed login.
            int role = jsonObject.getInt("userRole");
            if (role != 2 && role != 1) {
                JSONArray allowedArray = jsonObject.getJSONArray("deviceToAccess");
                if (allowedArray != null) {
                    for (int x = 0; x < allowedArray.length(); x++) {
                        JSONObject obj = allowedArray.getJSONObject(x);
                        // Each array entry nests a second deviceToAccess object holding the plate;
                        // periodFrom and periodTo may come back null from convertDate.
                        list.add(new Identity.allowed(obj.getJSONObject("deviceToAccess").getString("plate"),
                                convertDate(obj.getJSONObject("periodFrom")),
                                convertDate(obj.getJSONObject("periodTo"))
                        ));
                    }
                }
            }
            return new Identity(
                    jsonObject.getString("username"),
                    jsonObject.getString("password"),
                    role,
                    convertDate(jsonObject.getJSONObject("expire")),
                    list
            );
        } catch (Exception e) {
            Log.e("", e.toString());
        }
        return null;
    }

    /**
     * Recupera la data arrivata nel formato Json.
     *
     * @param dateJsonObject   Oggetto Date in formato Json
     * @return                 Oggetto Date creato appositamente
     */
    private Date convertDate(JSONObject dateJsonObject) {
        // Dates arrive wrapped in an object under the key Date; the string is converted by
        // Functions.convertDate, and a missing key or conversion error yields null instead of
        // failing the whole identity.
        try {
            return Functions.convertDate(dateJsonObject.getString("Date"));
        } catch (Exception e) {
            return null;
        }
    }
}
