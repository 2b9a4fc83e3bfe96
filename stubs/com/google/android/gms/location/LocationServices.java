// Stand-in for com.google.android.gms.location.LocationServices (play-services-location): the
// served clients talk to Google Play services, which is not on this device. These clients use
// the platform LocationManager instead.
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }

    public static SettingsClient getSettingsClient(Context context) {
        return new SettingsClient();
    }
}
