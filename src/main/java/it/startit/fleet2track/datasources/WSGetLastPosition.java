/*
 * Polls the real-time positions of the user's vehicles and turns each response element into a
 * Trace, adding digital-output features and group data. The resulting list replaces
 * GlobalData.originalRealtimeTraceList and realtimeTraceList, and Functions.filterRealtimeByGroups
 * then applies the group filter. In the car-sharing flavor, for stock clients, a response also
 * records each vehicle that has a MAC address in GlobalData.listVehiclesCarSharing and saves the
 * list through a view model. carSharingAcquired, set after saving, makes later responses skip that
 * step. Later requests take their plate list from the stored list.
 */
package it.startit.fleet2track.datasources;

import android.content.Context;
import android.content.Intent;

import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.annimon.stream.Stream;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import it.startit.fleet2track.beans.CallerInfo;
import it.startit.fleet2track.beans.FeatureDout;
import it.startit.fleet2track.beans.Group;
import it.startit.fleet2track.beans.Trace;
import it.startit.fleet2track.database.TBVehiclesCarSharing;
import it.startit.fleet2track.database.viewmodel.VMVehiclesCarSharing;
import it.startit.fleet2track.util.Functions;
import it.startit.fleet2track.util.GlobalData;

import java.lang.reflect.Type;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WSGetLastPosition extends HTTPSAbstractCall {
    public void getDeviceRealTime(Context context, boolean isAutoUpdating) {
        mContext = context;
        // Outside the car-sharing flavor, or with no stored vehicles, an empty plate list is sent.
        List<String> listPlates = new ArrayList<>();
        if(Functions.isFlavorCarSharing() && GlobalData.listVehiclesCarSharing != null && GlobalData.listVehiclesCarSharing.size() > 0) {
            listPlates = GlobalData.listVehiclesCarSharing.stream().map(TBVehiclesCarSharing::getPlate).collect(Collectors.toList());
        }

        try {
            JSONObject obj = new JSONObject()
                    .put("personCode", GlobalData.personCode)
                    .put("listPlate", new JSONArray(listPlates))
                    .put("callerInfo", new CallerInfo().toJson());
            // isAutoUpdating is passed for both trailing flags. Errors while building the body are
            // swallowed without feedback.
            doPostRequest("https://servicesv2.telematics.example/api/Location/GetRealtime", obj.toString(), isAutoUpdating, isAutoUpdating);
        } catch (Exception e) {

        }
    }

    @Override
    public void getRequestResult(int responseCode, JSONArray jArray) {

        if(responseCode == 200) {
            List<Trace> traceList = new ArrayList<>();
            try {
                for(int i=0; i < jArray.length(); i++) {
                    //Process JSON Array
                    JSONObject jObj = jArray.getJSONObject(i);
                    Trace trace = Functions.parseTrace(jObj);
                    // Elements for which parseTrace returns null are skipped.
                    if(trace != null) {
                        try {
                            // featureDout is optional; if it is present but cannot be converted,
                            // the trace is kept without it.
                            if (jObj.has("featureDout")) {
                                Type listType = new TypeToken<List<FeatureDout>>() {
                                }.getType();
                                trace.setFeatureDout(new Gson().fromJson(jObj.getJSONArray("featureDout").toString(), listType));
                            }
                        } catch (Exception ignored) {}

                        //Add group
                        if (GlobalData.mGroups != null && GlobalData.mGroups.size() > 0) {
                            try {
                                // The first group whose plate list contains this plate supplies
                                // the code, color and description. When no group matches, get()
                                // throws and the catch leaves the trace without group data.
                                Group g = Stream.of(GlobalData.mGroups).filter(gr -> gr.platesList.contains(trace.getPlate())).findFirst().get();
                                if (g != null) {
                                    trace.setGroupCode(g.categoryCode);
                                    trace.setGroupColor(g.hexColor);
                                    trace.setGroupDesc(g.description);
                                }
                            } catch (Exception ignored) {
                            }
                        }

                        traceList.add(trace);

                        // Only traces with a MAC address qualify; an empty string or the text
                        // "null" counts as none.
                        if (Functions.isFlavorCarSharing() && GlobalData.isClientStock && !GlobalData.carSharingAcquired && trace.getMacAddress() != null && !(trace.getMacAddress().isEmpty()) && !trace.getMacAddress().equals("null")) {

                            if (GlobalData.listVehiclesCarSharing == null)
                                GlobalData.listVehiclesCarSharing = new ArrayList<>();

                            // The validity end is midnight at the start of the day three years
                            // after today, in the device time zone.
                            Date future = Date.from(LocalDate.now().plusYears(3L).atStartOfDay(ZoneId.systemDefault()).toInstant());

                            // Vehicles are matched by MAC address, so a second trace with the same
                            // MAC adds nothing. A new entry runs from now to that end date, with
                            // both times converted by Functions.getUnixFromDate.
                            TBVehiclesCarSharing vehicleFound = GlobalData.getListVehiclesCarSharing().stream().filter(el -> el.getMacAddress().equals(trace.getMacAddress())).findFirst().orElse(null);
                            if (vehicleFound == null) {
                                GlobalData.listVehiclesCarSharing.add(new TBVehiclesCarSharing(GlobalData.clientCode, trace.getPlate(), Functions.getUnixFromDate(new Date()), Functions.getUnixFromDate(future), trace.getMacAddress(), 0L));
                            }
                        }
                    }

                }
            } catch (JSONException e) { }

            // A JSONException ends the loop but keeps the traces parsed so far. The list is saved
            // and the flag set only when it holds at least one vehicle, so a stock client with
            // none is checked again on the next response.
            if(Functions.isFlavorCarSharing() && GlobalData.isClientStock && GlobalData.listVehiclesCarSharing != null && GlobalData.listVehiclesCarSharing.size() > 0 && !GlobalData.carSharingAcquired) {
                // The view-model factory needs the application object, which is cast to GlobalData
                // here.
                ViewModelProvider.AndroidViewModelFactory factory = ViewModelProvider.AndroidViewModelFactory.getInstance((GlobalData)mContext.getApplicationContext());
                VMVehiclesCarSharing vehicleCarSharing = factory
                        .create(VMVehiclesCarSharing.class);
                vehicleCarSharing.insertVehicleCarSharing(GlobalData.listVehiclesCarSharing);
                GlobalData.carSharingAcquired = true;
                // Passepartout users also receive ON_LAST_POSITION_READY once the vehicles are
                // stored.
                if(GlobalData.isPassepartout) {
                    Intent intent = new Intent();
                    intent.setAction("ON_LAST_POSITION_READY");
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                }
            }

            // Both fields refer to the same list. The filter runs after the assignment so it works
            // on the new data.
            GlobalData.originalRealtimeTraceList = traceList;
            GlobalData.realtimeTraceList = traceList;

            Functions.filterRealtimeByGroups(mContext);

        } else if (GlobalData.originalRealtimeTraceList == null || GlobalData.originalRealtimeTraceList.isEmpty()){
            // A failed poll shows the connection dialog only when no earlier positions exist;
            // otherwise the previous lists are kept and nothing is shown.
            Functions.showDialogConnectionError(mContext);
        }
    }
}
