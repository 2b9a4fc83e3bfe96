/*
 * Describes the calling app as a JSON object with the default locale, a fixed version code, an OS
 * type number and the package name, all fixed when the object is built.
 */
package it.startit.fleet2track.beans;

import it.startit.fleet2track.util.Constants;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CallerInfo implements Constants {
    private final String culture = Locale.getDefault().toString();
    /**
     * The version code is kept as a string, so the JSON carries it as text.
     */
    private final String appVersion = String.valueOf(102); //Version Code
    
    public JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("culture", culture)
                .put("appVersion", appVersion)
                .put("OSType", 3)
                .put("packageName", "it.startit.fleet2track"); //Package Name
    }
}
