// Stand-in for com.microsoft.windowsazure.messaging.NotificationHub (the notification hubs
// library, not served): registers a push token and its tags with the replacement server.
// Contract: POST https://<host of the connection string's Endpoint>/<hub>/registrations
// (the hub name is one URL-encoded path segment) with the JSON body {"token":"..","tags":[".."]};
// a 2xx answer {"registrationId":".."} gives the registration id.
package com.microsoft.windowsazure.messaging;

import android.content.Context;

import java.io.IOException;
import java.net.URI;
import java.util.Arrays;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationHub {

    public static class Registration {
        private final String registrationId;

        Registration(String registrationId) {
            this.registrationId = registrationId;
        }

        public String getRegistrationId() {
            return registrationId;
        }
    }

    private final String mHub;
    private final String mHost;

    /**
     * The host is read from "Endpoint=sb://host/" in the connection string.
     */
    public NotificationHub(String notificationHubPath, String connectionString, Context context) {
        mHub = notificationHubPath;
        String endpoint = "";
        for (String part : connectionString.split(";")) {
            if (part.startsWith("Endpoint="))
                endpoint = part.substring("Endpoint=".length());
        }
        mHost = URI.create(endpoint).getHost();
    }

    /**
     * Blocks until the server answers, so it must not run on the UI thread.
     */
    public Registration register(String pnsHandle, String... tags) throws Exception {
        HttpUrl url = new HttpUrl.Builder().scheme("https").host(mHost)
                .addPathSegment(mHub).addPathSegment("registrations").build();
        String body = new JSONObject()
                .put("token", pnsHandle)
                .put("tags", new JSONArray(Arrays.asList(tags)))
                .toString();
        Request request = new Request.Builder().url(url)
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body)).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            if (!response.isSuccessful())
                throw new IOException("Registration failed: HTTP " + response.code());
            return new Registration(new JSONObject(response.body().string()).getString("registrationId"));
        }
    }
}
