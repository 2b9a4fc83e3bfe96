/*
 * Turns incoming FCM data messages into Notification beans and posts each as a system notification
 * whose tap opens SplashscreenActivity with the bean attached as JSON. Payloads with a "version"
 * key use the newer format, and only version 2 is handled. Other payloads are classified by
 * "type": 0 and 1 post a notification, and other values are ignored. Every posted notification
 * also bumps the badge through Functions.updateNotificationBadge. sendNotification reads the
 * static ctx, which onMessageReceived assigns first, so it must only run after that assignment.
 */
package it.startit.fleet2track.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import it.startit.fleet2track.R;
import it.startit.fleet2track.SplashscreenActivity;
import it.startit.fleet2track.beans.Notification;
import it.startit.fleet2track.util.Constants;
import it.startit.fleet2track.util.Functions;

import java.util.Map;
import java.util.Random;

public class FirebaseService extends FirebaseMessagingService implements Constants {

    private String TAG = "FirebaseService";
    /**
     * Static and shared by every instance. It is reassigned on each received message.
     */
    static Context ctx;

    /**
     * Same channel ID that AzureHubRegistrationService creates.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "nh-demo-channel-id";
    public static final String NOTIFICATION_CHANNEL_NAME = "Notification Hubs Demo Channel";
    public static final String NOTIFICATION_CHANNEL_DESCRIPTION = "Notification Hubs Demo Channel";


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        ctx = this;

        Map<String, String> data = remoteMessage.getData();

        try {

            // Newer-format payloads. A version other than 2 is accepted but produces no
            // notification and no badge change.
            if (data.containsKey("version")) {

                // A missing or non-numeric value makes Integer.parseInt throw
                // NumberFormatException. The catch below then drops the whole message.
                int version = Integer.parseInt(data.get("version"));
                if (version == 2) {

                    // Both "target" and "outcome" must be present and numeric, or the message is
                    // dropped before anything is posted.
                    int target = Integer.parseInt(data.get("target"));
                    int outcome = Integer.parseInt(data.get("outcome"));

                    Notification n = new Notification(2, data.get("alert"), data.get("title"), null, data.get("elementId"), target, outcome, false);

                    sendNotification(n);

                    Functions.updateNotificationBadge(ctx, 1, true);
                }

            } else {

                // Without a "type" key, parseInt receives null and throws, so the message is
                // silently dropped.
                int type = Integer.parseInt(data.get("type"));      //0: notification ad un livello / 1: notifica speciale / 2: notifica non classificata

                if (type == 1 || type == 0) {

                    if (type == 1) {
                        // Type 1 passes the "plate" value.
                        sendNotification(new Notification(1, data.get("alert"), data.get("title"), null, data.get("plate"), false));
                    } else {
                        // Type 0 goes through the constructor that takes a Context, and passes
                        // link and linkDescription only when the payload contains them.
                        sendNotification(new Notification(ctx, 1, data.get("alert"), null, data.containsKey("link") ? data.get("link") : null,
                                data.containsKey("linkDescription") ? data.get("linkDescription") : null));
                    }

                    // Reached only after sendNotification returns. If posting throws, the badge
                    // stays unchanged.
                    Functions.updateNotificationBadge(ctx, 1, true);
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Builds the tap intent, makes sure the channel exists on API 26+, and posts under a random
     * ID.
     */
    private void sendNotification(Notification n) {
        Intent intent = new Intent(ctx, SplashscreenActivity.class);
        // CLEAR_TOP brings an existing SplashscreenActivity to the top instead of stacking another
        // copy above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("openUnreadNotifications", true);
        // The whole bean is serialized with Gson, so the opened screen receives all its fields in
        // one extra.
        intent.putExtra("notification", new Gson().toJson(n));

        NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // FLAG_ONE_SHOT lets the pending intent fire only once. FLAG_IMMUTABLE stops the receiver
        // from changing its extras.
        // nextInt(500) gives 0..499, so the ID is 1..500. Later notifications usually don't
        // replace earlier ones. Two equal draws do replace. The ID is also the request code, so
        // each notification keeps its own pending intent and extras.
        int id = new Random().nextInt(500) + 1;
        PendingIntent pendingIntent = PendingIntent.getActivity(ctx, id, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        // Channels exist only from API 26. Creating the channel again on later messages changes nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            mNotificationManager.createNotificationChannel(notificationChannel);
        }

        // On API 26+ the channel importance decides how intrusive the notification is.
        // PRIORITY_HIGH only affects older versions. Title and text come straight from the bean.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_ic_launcher_notif)
                .setContentTitle(n.title)
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle())
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                .setContentText(n.message);
        mBuilder.setContentIntent(pendingIntent);
        // Posted under the same id used as the pending intent's request code.
        mNotificationManager.notify(id, mBuilder.build());
    }
}
