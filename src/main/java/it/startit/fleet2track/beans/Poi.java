/*
 * Turns server JSON into point-of-interest records. parsePoiArray walks an array whose elements
 * each wrap a "poi" object and may carry "interventions". parsePoiObj unwraps "poi", parsePoi
 * reads its fixed keys and convertPoiLocation reads its nested "location"; interventions are then
 * attached, and entries with neither a code nor interventions are dropped. Parse errors are logged
 * or turned into null rather than thrown, so callers get whichever elements parsed.
 */
package it.startit.fleet2track.beans;

import android.util.Log;

import it.startit.fleet2track.util.Constants;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Poi implements Constants {
    public String id;
    public String code;
    public String name;
    public String address = null;
    public String notes;
    public Location location;
    public Reminder reminder;
    public List<ContractIntervention> interventions;
    public int contractStatus;
    public int contractType;
    public String categoryCode;
    public String categoryDescription;
    public String clientCode;


    public Poi(){};

    public Poi(String id, String label, String displayName, String address, Location location, Reminder reminder){
        this.id = id;
        this.code = label;
        this.name = displayName;
        this.address = address;
        this.location = location;
        this.reminder = reminder;
    }

    public Poi(String id, String label, String displayName, String address, Location location, String notes, int contractStatus, int contractType) {
        this.id = id;
        this.name = displayName;
        this.address = address;
        this.code = label;
        this.notes = notes;
        this.location = location;
        this.contractStatus = contractStatus;
        this.contractType = contractType;
    }


    /**
     * Fake means the code is null or only whitespace, as in the empty Poi made for a JSON null
     * "poi".
     */
    public boolean isFake() {
        return code == null || code.trim().length() == 0;
    }

    /**
     * All eight keys are read with throwing getters, so one missing key, or a status or type that
     * is not an integer, fails the whole call; the error is logged and null is returned. A null
     * argument yields an empty Poi instead.
     */
    private static Poi parsePoi(JSONObject joPoi) {
        Poi poi = null;

        try {
            if(joPoi == null)
                poi = new Poi();
            else{
                poi = new Poi(
                    joPoi.getString("id"),
                    joPoi.getString("code"),
                    joPoi.getString("name"),
                    joPoi.getString("address"),
                    convertPoiLocation(joPoi),
                    getNotes(joPoi.getString("notes")),
                    joPoi.getInt("contractStatus"),
                    joPoi.getInt("contractType")
                );
            }

        } catch (Exception e) {
            Log.e("", e.toString());
        }

        return poi;
    }

    private static String getNotes(String l){
        // getString reports a JSON null as the text "null", which is mapped back to a real null
        // here; any other text, even an empty one, passes through unchanged.
        return l.equals("null") ? null : l;
    }

    private static Location convertPoiLocation(JSONObject joPoi){
        Location l = null;
        // A missing "location" object or a non-numeric coordinate leaves the location null without
        // failing the POI.
        try{
            JSONObject lBj = joPoi.getJSONObject("location");
            l = new Location(lBj.getDouble("latitude"), lBj.getDouble("longitude"));
        }
        catch(JSONException e){}

        return l;
    }


    public static ArrayList<Poi> parsePoiArray(JSONArray jaPoi) {
        ArrayList<Poi> listPoi = new ArrayList<>();

        if(jaPoi!=null)
            for (int i = 0; i < jaPoi.length(); ++i) {
                try {
                    JSONObject joPoi = jaPoi.getJSONObject(i);
                    // Elements without a "poi" key come back null and are skipped.
                    Poi poi = parsePoiObj(joPoi);

                    if (poi != null) {
                        if(joPoi.has("interventions"))
                            poi.interventions = ContractIntervention.parseInterventions(joPoi.getJSONArray("interventions"));

                        // Example: an element with "poi": null and an empty interventions array
                        // gives a codeless Poi and is skipped; with one intervention it is kept.
                        if(poi.isFake() && (poi.interventions == null || poi.interventions.size() <= 0))
                            continue;

                        listPoi.add(poi);
                    }

                } catch (Exception e) {
                    Log.e("", e.toString());
                }
            }

        return listPoi;
    }

    public static Poi parsePoiObj(JSONObject joPoi){
        try{
            Poi poi;
            // A JSON null prints as "null", which gives a placeholder Poi rather than null; a
            // missing key or a non-object value lands in the catch and returns null.
            if((joPoi.get("poi")).toString().equals("null"))
                poi = new Poi();
            else
                poi = parsePoi(joPoi.getJSONObject("poi"));

            return poi;

        }catch(Exception e){
            return null;
        }
    }
}
