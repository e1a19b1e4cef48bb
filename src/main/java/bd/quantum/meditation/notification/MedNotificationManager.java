/*
 * Schedules a one-shot reminder alarm and, when it fires, posts the meditation reminder
 * notification. SetAlarm arms a wake-up alarm five seconds ahead that broadcasts back to this same
 * receiver, whose onReceive holds a partial wake lock while MeditationNotification posts the
 * reminder. CancelAlarm removes a pending alarm by rebuilding the matching PendingIntent.
 */
package bd.quantum.meditation.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import java.util.Calendar;

public class MedNotificationManager extends BroadcastReceiver {

    final static String ONE_TIME = "OneTime";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("BroadCast","Wow! I'm broadcasted! -_-");
        PowerManager pm = (PowerManager)
                context.getSystemService(Context.POWER_SERVICE);

        PowerManager.WakeLock wl = pm.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "MY TAG");
        wl.acquire();

        // Posts the reminder with its icon, channel and Snooze action, under the id
        // MainActivity cancels.
        MeditationNotification.showDefault(context);

        // Released as soon as the post returns, so the lock spans only the call above.
        wl.release();
    }

    public void CancelAlarm(Context context)
    {
        Log.d("Alarm Manager","Alarm cancel was called!");
        Intent intent = new Intent(context, MedNotificationManager.class);
        // AlarmManager.cancel only removes an alarm whose PendingIntent matches this one: the same
        // receiver class and the request code SetAlarm uses.
        PendingIntent sender = PendingIntent.getBroadcast(context.getApplicationContext(), 192168, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);
    }

    static public void SetAlarm(Context context)
    {
        int reqCode = 192168;
        Intent intent = new Intent(context, MedNotificationManager.class);
        // FLAG_UPDATE_CURRENT reuses the existing PendingIntent for request code 192168, so
        // calling SetAlarm again replaces the earlier alarm instead of adding a second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, reqCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        // The alarm fires five seconds from now
        Calendar alarmTime = Calendar.getInstance();
        alarmTime.add(Calendar.SECOND,5);
        Log.d("Alarm Manager","Setting New Alarm : H:"+alarmTime.get(Calendar.HOUR_OF_DAY)+" M:"+alarmTime.get(Calendar.MINUTE));
        alarmManager.set(AlarmManager.RTC_WAKEUP,alarmTime.getTimeInMillis(),pendingIntent);
    }

    public MedNotificationManager(){}

    /**
     * The context argument is ignored; this builds the same receiver as the no-argument
     * constructor.
     */
    public MedNotificationManager(Context context){

    }
}
