/*
 * Builds and posts the meditation reminder, and removes it again. showNotification sets up a
 * reminder-channel notification whose body opens MainActivity with a "PLAY" extra and whose Snooze
 * action broadcasts to SnoozedNotification. It registers the channel on Android O and later, then
 * posts under the fixed REMINDER_NOTIFICATION_ID. showDefault supplies the launcher icon and the
 * fixed title and text, and cancelNotification removes whatever reminder holds that id.
 */
package bd.quantum.meditation.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import bd.quantum.meditation.R;
import bd.quantum.meditation.ui.activities.MainActivity;

public class MeditationNotification {

    public static final String NOTIFICATION_TITLE = "Meditation Time!";
    public static final String NOTIFICATION_TEXT = "Hello! Its time to meditate!\n" +
            "Tap To Meditate Now!";
    /**
     * One fixed id, so each new reminder replaces the one on screen rather than stacking, and
     * cancelNotification needs no stored id.
     */
    public static final int REMINDER_NOTIFICATION_ID = 1;

    public static void showNotification(Context context, int icon,String title,String text) {
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context
                ,"reminder_channel");
        //smallIcon
        notificationBuilder.setSmallIcon(icon);
        //Title
        notificationBuilder.setContentTitle(title);
        //Text
        notificationBuilder.setContentText(text);

        Intent resultIntent = new Intent(context, MainActivity.class);
        // FLAG_UPDATE_CURRENT below keeps this extra current on the reused PendingIntent for
        // request code 0.
        resultIntent.putExtra("MY_STRING", "PLAY");
        PendingIntent resultPendingIntent = PendingIntent.getActivity(
                context,

                0,
                resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );
        notificationBuilder.setContentIntent(resultPendingIntent);


        //Snooze Button
        Intent snoozeIntent = new Intent(context, SnoozedNotification.class);
        // Request code 0 here does not clash with the content intent's 0, since one is a broadcast
        // and the other an activity PendingIntent.
        PendingIntent snoozePendingIntent = PendingIntent.getBroadcast(
                context,

                0,
                snoozeIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );
        notificationBuilder.addAction(android.R.drawable.ic_popup_sync, "Snooze", snoozePendingIntent);

        //Auto Cancel
        // Tapping the body dismisses the notification. Pressing the Snooze action does not.
        notificationBuilder.setAutoCancel(true);


        Notification notification = notificationBuilder.build();

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is registered before notify on every call; re-creating an existing channel
        // id keeps the user's settings for it, and on earlier versions the channel id given to the
        // builder is ignored.
        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.O){
            NotificationChannel playChannel = new NotificationChannel("reminder_channel",
                    context.getString(R.string.reminder),NotificationManager.IMPORTANCE_DEFAULT);
            if(notificationManager!=null)
                notificationManager.createNotificationChannel(playChannel);
        }
        if (notificationManager != null) {
            notificationManager.notify(REMINDER_NOTIFICATION_ID, notification);
        }
    }

    public static void showDefault(Context context){
        showNotification(context,R.drawable.ic_launcher,NOTIFICATION_TITLE,NOTIFICATION_TEXT);
    }

    public static void cancelNotification(Context context){
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
                    notificationManager.cancel(REMINDER_NOTIFICATION_ID);
                }
    }
}
