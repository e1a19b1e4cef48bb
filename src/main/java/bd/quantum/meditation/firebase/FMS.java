/*
 * Handles Firebase Cloud Messaging for the news topic. fireUpFMS subscribes to the topic and logs
 * only whether a token exists. When a message with a notification payload arrives, its title and
 * body are stored in the PlacardCache singleton and a notification is posted that opens
 * RemoteMessageViewerActivity. Messages without a notification payload are logged and otherwise
 * ignored.
 */
package bd.quantum.meditation.firebase;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import bd.quantum.meditation.R;
import bd.quantum.meditation.db.PlacardCache;
import bd.quantum.meditation.notification.RemoteMessageHandler;
import bd.quantum.meditation.ui.activities.RemoteMessageViewerActivity;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.UUID;

public class FMS extends FirebaseMessagingService {

    /**
     * Used for both the builder and the channel registration, so they must stay identical.
     */
    private static final String notification_channel_id = "news_channel";
    private static final String notification_channel_name = "News";
    private static final String TAG = "FCM Service";

    /**
     * Static, so it can run before the service itself starts. getToken may return null while no
     * token exists, and only its presence is logged.
     */
    public static void fireUpFMS() {
        FirebaseMessaging.getInstance().subscribeToTopic("channel_news_stream");

        String token = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Token : " + (token == null ? "none" : "available"));
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Notification Message Body: " + remoteMessage.getNotification().getBody());

            PlacardCache placardCache = PlacardCache.getInstance();

            // If the singleton has not been created yet, it is initialised with this service's
            // context and read again.
            if (placardCache == null) {
                PlacardCache.initInstance(this);
                placardCache = PlacardCache.getInstance();
            }

            // Each stored message gets a random UUID, so repeated identical messages become
            // separate entries.
            placardCache.insert(
                    placardCache.createRemoteMessage(
                            remoteMessage.getNotification().getTitle(),
                            remoteMessage.getNotification().getBody(),
                            UUID.randomUUID().toString(),
                            RemoteMessageHandler.class));

            sendNotification(remoteMessage.getNotification().getTitle(),
                    remoteMessage.getNotification().getBody(),
                    remoteMessage.getNotification().getImageUrl());
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        Log.d(TAG, "newTokenReceived");
    }

    private void sendNotification(String title, String body, Uri image) {

        // A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent, so its extras
        // are replaced by the newest message.
        int reqCode = 1857;
        Intent intent = RemoteMessageViewerActivity.createIntent(this, title, body, image);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, reqCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // On Android 8+ the channel decides the sound, and this builder setting has effect only on
        // older versions.
        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, notification_channel_id)
                .setSmallIcon(R.drawable.ic_comment_white_24dp)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body));

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(notification_channel_id, notification_channel_name, NotificationManager.IMPORTANCE_DEFAULT);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }

        // A fixed id means each new message replaces the previous notification instead of adding
        // another.
        int notificationId = 1978;
        if (notificationManager != null) {
            notificationManager.notify(notificationId /* ID of notification */, notificationBuilder.build());
        }

    }
}
