/*
 * Keeps one wake-up alarm set for the next stored notification time, and relays the alarm
 * broadcast to a receiver class named in the application meta-data. scheduleNext reads all times
 * from NotificationTimeCache and takes the earliest upcoming one from NotificationFactory. It
 * trims that time to the whole minute and hands it to AlarmManager through a PendingIntent aimed
 * back at this class. Because the request code and intent are the same on each call, each new
 * schedule replaces the previous alarm rather than adding another.
 */
package bd.org.qm.xnotification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.util.Calendar;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * {@link XNotificationScheduler} is a Broadcast Receiver that forwards
 * received broadcasts to the {@link BroadcastReceiver} class named in the
 * application meta-data under the key of {@link NotificationReceiver}'s
 * qualified class name.
 *
 * @see NotificationReceiver
 */
public class XNotificationScheduler extends BroadcastReceiver {

    private static final String TAG = "XNotificationScheduler";

    private static final int ALARM_REQUEST_CODE = 183;
    /**
     * Set by scheduleNextNotification and read by schedule; it stays null on instances the system
     * creates to deliver onReceive.
     */
    private Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive()");
        try {
            // Any failure here, such as missing meta-data, an unknown class, or a class that is
            // not a BroadcastReceiver, is caught below and only printed.
            String receiverName = getReceiverClassName(context);
            if (StringUtils.isNotEmpty(receiverName)) {
                // Creates a fresh receiver through its no-argument constructor for each broadcast.
                BroadcastReceiver receiver = (BroadcastReceiver) Class
                        .forName(receiverName)
                        .newInstance();
                receiver.onReceive(context, intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private String getReceiverClassName(Context context)
            throws PackageManager.NameNotFoundException,
            NullPointerException {
        PackageManager packageManager = context.getPackageManager();

        ApplicationInfo applicationInfo = packageManager.getApplicationInfo(
                context.getPackageName(), PackageManager.GET_META_DATA);

        Bundle bundle = applicationInfo.metaData;
        // metaData is null when the application declares none, which throws NullPointerException
        // here. A missing key returns null, and then nothing is forwarded.
        return bundle.getString(NotificationReceiver.class.getName());
    }

    /**
     * Initialize scheduling for next notification!
     */
    public static void scheduleNext(Context context) {
        // A throwaway instance carries the context into schedule.
        XNotificationScheduler scheduler = new XNotificationScheduler();
        scheduler.scheduleNextNotification(context);
    }

    public Context getContext() {
        return context;
    }

    public void schedule(AlarmManager alarmManager, long timeInMillis) {
        Intent intent = new Intent(getContext(), XNotificationScheduler.class);
        // FLAG_UPDATE_CURRENT with the fixed request code reuses one PendingIntent, so the
        // RTC_WAKEUP alarm set next replaces any earlier one instead of adding a second.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getContext(), ALARM_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.set(AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent);
    }

    public void scheduleNextNotification(Context context) {
        // Must be assigned before schedule runs, since schedule builds its Intent from getContext.
        this.context = context;
        NotificationTimeCache notificationTimeCache = new NotificationTimeCache(context);
        List<NotificationTime> notificationTimes;
        // If the cache cannot be read, no alarm is set.
        try {
            notificationTimes = notificationTimeCache.getNotificationTimeList();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // getClosestTime reads index 0, so an empty cache throws here, outside the try above.
        Calendar nextTime = NotificationFactory.getClosestTime(notificationTimes);
        nextTime.set(Calendar.SECOND, 0);
        nextTime.set(Calendar.MILLISECOND, 0);
        long interval = nextTime.getTimeInMillis() - System.currentTimeMillis();
        // Times less than two seconds away are moved one minute later. Example: at 08:59:59.5 an
        // entry of 09:00 becomes 09:00:00 after trimming, which is 500 ms away, so the alarm is
        // set for 09:01:00.
        if (interval < 2000) {
            nextTime.add(Calendar.MINUTE, 1);
            Log.d(TAG, "Interval " + interval + ", Notification Will Be Delayed For one Minute");
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        schedule(alarmManager, nextTime.getTimeInMillis());
        Log.d(TAG, "Seconds left " + (nextTime.getTimeInMillis() - Calendar.getInstance().getTimeInMillis()) / 1000);
    }
}
