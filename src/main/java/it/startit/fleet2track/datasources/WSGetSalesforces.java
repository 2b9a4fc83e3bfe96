/*
 * Loads the person's Salesforce entries for a date range into GlobalData.mSalesforces and records
 * the covered range in GlobalData.mInterval. The first call loads from a start day plus 20 days.
 * Later calls extend the range by 14-day pages backward or forward, and refreshSalesforces reloads
 * the whole stored range and replaces the list. The JSON array response is parsed entry by entry,
 * merged without duplicate ids and sorted by due date, and the interval grows only on success.
 * Fields set by a request are read again by the response handler of the same instance, and each
 * path ends in a local broadcast except an OK object response.
 */
package it.startit.fleet2track.datasources;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import it.startit.fleet2track.beans.CallerInfo;
import it.startit.fleet2track.beans.Location;
import it.startit.fleet2track.beans.Poi;
import it.startit.fleet2track.beans.Reminder;
import it.startit.fleet2track.beans.Salesforce;
import it.startit.fleet2track.util.Functions;
import it.startit.fleet2track.util.GlobalData;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WSGetSalesforces extends HTTPSAbstractCall {
    /**
     * Range of the current request; the response handler uses it to widen GlobalData.mInterval.
     */
    private Calendar mStartDate;
    private Calendar mEndDate;
    /**
     * Set only by refreshSalesforces, and nothing here resets it. Once set, each later response on
     * this instance replaces the list rather than merging into it.
     */
    private boolean override;
    /**
     * Paging direction; it decides whether a successful response moves the interval's start or its
     * end.
     */
    private boolean back;
    private boolean showChangeDialog;

    public void getSalesforces(Context c, boolean _back, Calendar st, boolean loading, boolean dialogChange) {
        this.mContext = c;
        this.back = _back;
        this.showChangeDialog = dialogChange;
        // First load with no stored range: the window is st plus 20 days. For example, st on 1
        // March gives an end on 21 March, which is then forced to 23:59:59.
        if (GlobalData.mInterval == null) {
            mStartDate = st;
            mEndDate = (Calendar)mStartDate.clone();
            mEndDate.add(Calendar.DAY_OF_MONTH, 20);
        } else {
            // Going back: the page ends the day before the stored start and covers 14 days. For
            // example, a stored start of 15 March gives 1 to 14 March, with the start keeping the
            // stored start's time of day.
            if (_back) {
                mEndDate = (Calendar)GlobalData.mInterval.start.clone();
                mEndDate.add(Calendar.DAY_OF_MONTH, -1);
                mStartDate = (Calendar)mEndDate.clone();
                mStartDate.add(Calendar.DAY_OF_MONTH, -13);
            } else {
                // Going forward: the page starts the day after the stored end and covers 14 days.
                // For example, a stored end of 21 March gives 22 March to 4 April, with the start
                // keeping the stored end's time of day.
                mStartDate = (Calendar)GlobalData.mInterval.end.clone();
                mStartDate.add(Calendar.DAY_OF_MONTH, +1);
                mEndDate = (Calendar)mStartDate.clone();
                mEndDate.add(Calendar.DAY_OF_MONTH, +13);
            }
        }

        // Only the end is forced to the last second of its day; the start time comes from st or
        // from the stored bound.
        mEndDate.set(Calendar.HOUR_OF_DAY, 23);
        mEndDate.set(Calendar.MINUTE, 59);
        mEndDate.set(Calendar.SECOND, 59);

        try {
            JSONObject jObjParam = new JSONObject();
            jObjParam.put("personCode", GlobalData.personCode);
            jObjParam.put("periodFrom", JSON_TIMESTAMP_FORMAT.format(mStartDate.getTime()));
            jObjParam.put("periodTo", JSON_TIMESTAMP_FORMAT.format(mEndDate.getTime()));
            jObjParam.put("callerInfo", new CallerInfo().toJson());

            doPostRequest("https://services.example/api/Salesforce/getSalesforces", jObjParam.toString(), loading, true);
        } catch (Exception e) {
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("get_salesforces_failed"));
        }
    }

    /**
     * Truncates st to midnight in place, so the caller's Calendar is changed, then passes true for
     * dialogChange.
     */
    public void getSalesforces(Context c, boolean _back, Calendar st, boolean showLoading) {
        st.set(Calendar.HOUR_OF_DAY, 0);
        st.set(Calendar.MINUTE, 0);
        st.set(Calendar.SECOND, 0);
        getSalesforces(c, _back, st, showLoading, true);
    }

    /**
     * Leaves st's time as given, shows loading and passes false for dialogChange.
     */
    public void getSalesforces(Context c, boolean _back, Calendar st) {
        getSalesforces(c, _back, st, true, false);
    }


    /**
     * Reloads exactly the stored range, using its Calendar objects directly rather than clones,
     * and sets override so the response replaces the list. With no stored range there is nothing
     * to reload, and failure is broadcast at once.
     */
    public void refreshSalesforces(Context c, boolean loading, boolean showDialogChange) {
        this.mContext = c;
        this.showChangeDialog = showDialogChange;
        override = true;
        if (GlobalData.mInterval != null) {
            mStartDate = GlobalData.mInterval.start;
            mEndDate = GlobalData.mInterval.end;

            try {
                JSONObject jObjParam = new JSONObject();
                jObjParam.put("personCode", GlobalData.personCode);
                jObjParam.put("periodFrom", JSON_TIMESTAMP_FORMAT.format(mStartDate.getTime()));
                jObjParam.put("periodTo", JSON_TIMESTAMP_FORMAT.format(mEndDate.getTime()));
                jObjParam.put("callerInfo", new CallerInfo().toJson());

                doPostRequest("https://services.example/api/Salesforce/getSalesforces", jObjParam.toString(), loading, true);
            } catch (Exception e) {
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("get_salesforces_failed"));
            }
        } else {
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("get_salesforces_failed"));
        }
    }

    /**
     * Returns a stateful filter that passes only the first item seen for each key. For example,
     * ids a, b, b, c pass as a, b, c, keeping the earlier b. The map lives as long as the returned
     * predicate, so reusing it on another stream would also reject keys seen before.
     */
    public static <T> Predicate<T> distinctByKey( Function<? super T, Object> keyExtractor) {
        Map<Object, Boolean> map = new ConcurrentHashMap<>();
        return t -> map.putIfAbsent(keyExtractor.apply(t), Boolean.TRUE) == null;
    }

    @Override
    protected void getRequestResult(int responseCode, JSONObject jsonObject) {
        if (responseCode != HttpURLConnection.HTTP_OK) {
            Intent intent = new Intent();
            intent.setAction("get_salesforces_failed");
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }
    }

    @Override
    protected void getRequestResult(int responseCode, JSONArray jsonArray) {
        Intent intent = new Intent();
        if (responseCode == HttpURLConnection.HTTP_OK) {
            try {
                // A refresh discards the old entries, so the merge below starts from an empty
                // list.
                if (override) {
                    GlobalData.mSalesforces = new ArrayList<>();
                }
                ArrayList<Salesforce> tmp = parseSalesforce(jsonArray);
                // Covers the first load, when no list exists yet.
                if (GlobalData.mSalesforces == null) {
                    GlobalData.mSalesforces = new ArrayList<>();
                }
                if (!tmp.isEmpty()) {
                    // Old entries come first, so distinctByKey keeps the stored copy of an id over
                    // the new one. For example, stored a, b plus new b, c becomes a, b, c with the
                    // old b. Sorting by getTodo depends on each entry having a due date, which
                    // parseSalesforce enforces for new entries.
                    GlobalData.mSalesforces.addAll(tmp);
                    GlobalData.mSalesforces = GlobalData.mSalesforces.stream()
                            .filter(distinctByKey(Salesforce::getId))
                            .collect(Collectors.toList());
                    GlobalData.mSalesforces.sort((s1, s2) -> s1.getTodo().compareTo(s2.getTodo()));
                }
                // The interval is widened in the direction of the page: back moves the start and
                // forward moves the end. For a refresh the dates equal the stored bounds, so
                // either branch rebuilds the same interval.
                if (GlobalData.mInterval == null) {
                    GlobalData.mInterval = new GlobalData.DateInterval(mStartDate, mEndDate);
                } else {
                    if (back) {
                        GlobalData.mInterval = new GlobalData.DateInterval(mStartDate, GlobalData.mInterval.end);
                    } else {
                        GlobalData.mInterval = new GlobalData.DateInterval(GlobalData.mInterval.start, mEndDate);
                    }
                }
                intent.setAction("get_salesforces_success");
                // Counts the entries parsed from this response, including any dropped as
                // duplicates during the merge.
                intent.putExtra("salesforces_count", tmp.size());
                intent.putExtra("EXTRA_FOR_CHANGE", showChangeDialog);
            } catch (Exception e) {
                intent.setAction("get_salesforces_failed");
            }
        } else {
            intent.setAction("get_salesforces_failed");
        }
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * A null array gives an empty list. Entries that throw while parsing, lack a POI with a
     * location or lack a due date, are dropped silently. Cycle fields are read only when isCycle,
     * else null and 0.
     */
    private ArrayList<Salesforce> parseSalesforce(JSONArray jsonArray) {
        ArrayList<Salesforce> salesforces = new ArrayList<Salesforce>();
        if(jsonArray != null){
            Salesforce s;
            // Each entry is parsed in its own try, so one bad entry does not stop the rest.
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONObject jobj = jsonArray.getJSONObject(i);
                    // Read first because it decides whether localDurationCycle and recurrentCycle
                    // are read at all; if isCycle is missing, the entry is dropped.
                    boolean isCycle = jobj.getBoolean("isCycle");
                    s = new Salesforce(
                            jobj.getString("id"),
                            jobj.getString("code"),
                            this.getNullableString(jobj.getString("notes")),
                            this.parseDate(jobj.getString("localCheckin")),
                            this.parseDate(jobj.getString("localCheckout")),
                            this.parseDate(jobj.getString("localTodo")),
                            isCycle? this.parseDate(jobj.getString("localDurationCycle")) : null,
                            Functions.convertLocation(jobj, "checkInLocation"),
                            Functions.convertLocation(jobj, "checkOutLocation"),
                            this.parsePoi(jobj),
                            isCycle,
                            isCycle? jobj.getInt("recurrentCycle") : 0,
                            jobj.getInt("priority"),
                            this.getNullableString(jobj.getString("signatureStream")),
                            this.getNullableString(jobj.getString("signatureName")),
                            this.getNullableString(jobj.getString("signatureLog")),
                            jobj.getInt("duration"),
                            this.getNullableString(jobj.getString("routeCode")),
                            this.getNullableString(jobj.getString("routeDescription"))
                    );
                    if(s.getPoi() != null && s.getPoi().location != null && s.getTodo() != null){
                        salesforces.add(s);
                    }
                } catch (Exception e) { }
            }
        }
        return salesforces;
    }

    /**
     * Returns null for null, empty or unparseable text, and for any value containing
     * "2000-01-01T", so such dates count as absent. A null localTodo then drops the entry in
     * parseSalesforce.
     */
    private Date parseDate(String localCheckin) {
        if(localCheckin != null && localCheckin.length() > 0 && !localCheckin.contains("2000-01-01T")){
            try{
                return JSON_TIMESTAMP_FORMAT_APIV2.parse(localCheckin);
            }catch (Exception e){
                return null;
            }
        }else{
            return null;
        }
    }

    /**
     * getString gives the text "null" for a JSON null, and this maps that text back to null. The
     * argument itself must not be null.
     */
    private String getNullableString(String value) {
        if(value.equals("null")){
            return null;
        }else{
            return value;
        }
    }

    /**
     * Returns null when poi or any of its id, code, name or address fields is missing, which drops
     * the entry. The reminder is optional: any failure while building it leaves it null, and the
     * POI is still returned.
     */
    private Poi parsePoi(JSONObject jobj){
        try{
            JSONObject poiJobj = jobj.getJSONObject("poi");
            Reminder reminder = null;
            try {
                JSONObject reminderJobj = poiJobj.getJSONObject("reminder");
                reminder = new Reminder(
                        reminderJobj.getString("id"),
                        reminderJobj.getString("notes"),
                        Functions.convertEpoch(reminderJobj, "creationDate"),
                        Functions.convertEpoch(reminderJobj, "modificationDate"),
                        reminderJobj.getBoolean("isComplete")
                );
            } catch (Exception e) { }
            return new Poi(
                    poiJobj.getString("id"),
                    poiJobj.getString("code"),
                    poiJobj.getString("name"),
                    poiJobj.getString("address"),
                    this.convertPoiLocation(jobj),
                    reminder
            );
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Reads poi.location again, starting from the root entry object. A missing location or
     * coordinate gives null, which also drops the entry.
     */
    private Location convertPoiLocation(JSONObject jobj){
        try{
            JSONObject locObj = jobj.getJSONObject("poi").getJSONObject("location");
            return new Location(locObj.getDouble("latitude"), locObj.getDouble("longitude"));
        }catch (JSONException e){
            return null;
        }
    }

}
