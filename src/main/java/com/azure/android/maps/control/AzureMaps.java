package com.azure.android.maps.control;

import android.content.Context;

/**
 * Settings shared by every map of the app.
 */
public final class AzureMaps {
    private static String subscriptionKey;
    private static String language = "en-US";
    private static String view = "Auto";

    public static void setSubscriptionKey(String subscriptionKey) {
        AzureMaps.subscriptionKey = subscriptionKey;
    }

    public static String getSubscriptionKey() {
        return subscriptionKey;
    }

    public static void setLanguage(String language) {
        AzureMaps.language = language;
    }

    public static String getLanguage() {
        return language;
    }

    public static String getView() {
        return view;
    }

    public static String getDomain(Context context) {
        return context.getString(R.string.azure_maps_domain);
    }

    /**
     * Telemetry stays off: the library carries no App Center token of its own.
     */
    public static boolean getTelemetryEnabled(Context context) {
        return false;
    }
}
