package bd.quantum.meditation.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver of the reminder's Snooze action: the reminder is dismissed and the alarm is set again,
 * so it comes back.
 */
public class SnoozedNotification extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        MeditationNotification.cancelNotification(context);
        MedNotificationManager.SetAlarm(context);
    }
}
