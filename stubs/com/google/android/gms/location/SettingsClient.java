// Stand-in for com.google.android.gms.location.SettingsClient (play-services-location, which
// needs Google Play services): the settings check always passes; whether a provider is on is
// left to the platform LocationManager.
package com.google.android.gms.location;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SettingsClient {

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        return Tasks.forResult(new LocationSettingsResponse());
    }
}
