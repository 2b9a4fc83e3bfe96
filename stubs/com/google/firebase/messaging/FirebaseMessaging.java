// Stand-in for com.google.firebase.messaging.FirebaseMessaging (firebase-messaging): the served
// one gets its token from Google's token service, which is not reachable here. This one gives a
// token made from the device's ANDROID_ID, the id the app also sends as deviceId.
package com.google.firebase.messaging;

import android.provider.Settings;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

public class FirebaseMessaging {

    private static FirebaseMessaging sInstance;
    private final FirebaseApp mApp;

    private FirebaseMessaging(FirebaseApp app) {
        mApp = app;
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (sInstance == null)
            sInstance = new FirebaseMessaging(FirebaseApp.getInstance());
        return sInstance;
    }

    public Task<String> getToken() {
        return Tasks.forResult("fcm-" + Settings.Secure.getString(mApp.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID));
    }
}
