// Stand-in for com.google.firebase.FirebaseApp (firebase-common): the served one starts only with
// the project's Firebase options, which this app does not carry. This one just keeps the
// application context for the FirebaseMessaging stand-in.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private static FirebaseApp sInstance;
    private final Context mContext;

    private FirebaseApp(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (sInstance == null)
            sInstance = new FirebaseApp(context);
        return sInstance;
    }

    public static synchronized FirebaseApp getInstance() {
        if (sInstance == null)
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process.");
        return sInstance;
    }

    public Context getApplicationContext() {
        return mContext;
    }
}
