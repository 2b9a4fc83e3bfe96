/*
 * Fetches the current FCM token, makes sure the notification channel exists, and registers the
 * device with an Azure Notification Hub. Registration happens only when no registration ID is
 * stored yet or the stored token differs from the fresh one. After registering, both values are
 * saved to preferences, so later runs compare against them and skip the hub call when nothing
 * changed. Any failure along the way is logged and the run ends.
 */
package it.startit.fleet2track.notifications;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.microsoft.windowsazure.messaging.NotificationHub;

import it.startit.fleet2track.util.Functions;

public class AzureHubRegistrationService extends IntentService {

    private static final String TAG = "RegIntentService";
    /**
     * Set by onHandleIntent before registerDeviceConnection reads it, so registration must not be
     * called on its own.
     */
    String FCM_token = null;

    public AzureHubRegistrationService() {
        super(TAG);
    }

    private void registerDeviceConnection() throws Exception {

        NotificationHub hub = new NotificationHub("<NOTIFICATION_HUB_NAME>",
                "Endpoint=sb://notifications.example/;SharedAccessKeyName=DefaultListenSharedAccessSignature;SharedAccessKey=<SHARED_ACCESS_KEY>",
                this);

        // Sends the FCM token to the hub along with the values "android", the OS release and the
        // result of Functions.getDeviceIMEI, and keeps the registration ID the hub returns.
        String regID = hub.register(FCM_token, "android", Build.VERSION.RELEASE, Functions.getDeviceIMEI(this)).getRegistrationId();

        // Both values are stored together, so the next run sees a non-empty ID and compares tokens
        // instead of registering again.
        Functions.putStringInPrefs(this, "registrationID", regID);
        Functions.putStringInPrefs(this, "FCM_token", FCM_token);
    }

    private void createNotificationChannel() {

        // Uses the same ID, name and importance as FirebaseService, so notifications it posts go
        // to this channel.
        String channelId = "nh-demo-channel-id";
        CharSequence channelName = "Notification Hubs Demo Channel";
        String channelDescription = "Notification Hubs Demo Channel";
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
        channel.setDescription(channelDescription);

        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // An exception from the token fetch or the hub call ends this run with only a log entry.
        // Nothing in this service retries.
        try {

            // Firebase is initialized before FirebaseMessaging.getInstance is used.
            FirebaseApp.initializeApp(this);
            // Tasks.await blocks until the token arrives and throws if the task fails. Blocking is
            // allowed here because onHandleIntent runs on a worker thread.
            FCM_token = Tasks.await(FirebaseMessaging.getInstance().getToken());

            createNotificationChannel();

            /*Se Ã¨ la prima volta che il telefono viene registrato*/
            if (Functions.getStringFromPrefs(this, "registrationID").length() == 0) {
                // Taken when the stored registration ID is empty, meaning the device was never
                // registered. Otherwise it registers again only if the stored FCM token differs
                // from the current one.
                registerDeviceConnection();
            } else {
                /*Altrimenti comincio a verificare*/

                if (!Functions.getStringFromPrefs(this, "FCM_token").equals(FCM_token))  /*Controlla se ad oggi ha avuto un aggiornamento token*/
                    registerDeviceConnection();

            }

        } catch (Exception e) {
            Log.e(TAG, "Failed to complete registration", e);
        }
    }
}
