package it.startit.fleet2track.datasources;

import android.content.Context;

import it.startit.fleet2track.R;

import okhttp3.HttpUrl;

/**
 * Address search of the map service, for the suggestions of the contracts map search box.
 * Request: GET https://<host of R.string.azure_maps_domain>/search/address/json?query=<text>&api-version=1.0
 * (e.g. https://maps.example/search/address/json?query=Via%20Roma&api-version=1.0).
 * Answer: a JSON object whose results[] have position.lat/lon and address.freeformAddress.
 * Both listeners are called on the UI thread.
 */
public class AzureSearchAPI extends HTTPSAbstractCall {

    public interface Listener {
        void onResponse(String response);
    }

    public interface ErrorListener {
        void onErrorResponse(String query);
    }

    private String query;
    private Listener listener;
    private ErrorListener errorListener;

    public static void make(Context context, String query, Listener listener, ErrorListener errorListener) {
        AzureSearchAPI call = new AzureSearchAPI();
        call.mContext = context;
        call.query = query;
        call.listener = listener;
        call.errorListener = errorListener;
        HttpUrl url = new HttpUrl.Builder()
                .scheme("https")
                .host(HttpUrl.parse(context.getString(R.string.azure_maps_domain)).host())
                .addPathSegments("search/address/json")
                .addQueryParameter("query", query)
                .addQueryParameter("api-version", "1.0")
                .build();
        // In the background, so only the caller's own progress bar shows.
        call.doGetRequest(url.toString(), true);
    }

    @Override
    protected void getRequestResult(String res) {
        // A failed call or a non-2xx answer arrives as null.
        if (res != null) {
            listener.onResponse(res);
        } else {
            errorListener.onErrorResponse(query);
        }
    }
}
