/*
 * Computes the next alarm moment from stored notification times using only their hour and minute.
 * getSortedDate places each entry on today's date and pushes it to tomorrow if that moment has
 * already passed. It then sorts the results in ascending order; getClosestTime takes the first and
 * getNextClosestTime the second. Both read index 0 unconditionally, so an empty list throws
 * IndexOutOfBoundsException. Per-entry interval logging runs only when deep_log_enabled is set.
 */
package bd.org.qm.xnotification;

import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class NotificationFactory {
    private static final String TAG = "NotificationFactory";
    private static boolean deep_log_enabled = false;

    public NotificationFactory() {

    }

    /**
     * Returns the earliest upcoming occurrence; the loop after it only logs each candidate's
     * distance from now and never changes the choice. Example: at 22:00 with entries 09:00 and
     * 21:00, both move to tomorrow and 09:00 tomorrow is returned.
     */
    public static Calendar getClosestTime(final List<NotificationTime> notificationTimeList) {
        List<Date> dates = getSortedDate(notificationTimeList);
        long interval = 0;
        // The earliest upcoming time is the first of the sorted dates
        Calendar closestTime = Calendar.getInstance();
        closestTime.setTime(dates.get(0));
        interval = closestTime.getTimeInMillis() - System.currentTimeMillis();
        for (Date d : dates) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(d);
            long testInterval = calendar.getTimeInMillis() - System.currentTimeMillis();
            if (deep_log_enabled)
                Log.d(TAG, "Interval Test : " +
                        testInterval + ", " +
                        calendar.get(Calendar.HOUR) + ":" + calendar.get(Calendar.MINUTE) + ", " + calendar.getTimeInMillis() + ", " + System.currentTimeMillis());
        }

        Log.d(TAG, "Interval = " + interval);
        return closestTime;
    }

    private static void test(final List<NotificationTime> notificationTimeList) {
        List<Integer> dates = new ArrayList<>();
        Integer prevMin = 0;
        NotificationTime prevTime = notificationTimeList.get(0);
        Calendar now = Calendar.getInstance();
        Integer intervalFromNow = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        Log.d(TAG, "now " + now.get(Calendar.HOUR) + ":" + now.get(Calendar.MINUTE));
        for (NotificationTime nt : notificationTimeList) {
            Integer time = nt.getHour() * 60 + nt.getMinute();
            Integer diff = time - intervalFromNow;
            Log.d(TAG, "time " + time + ", now " + intervalFromNow + ", H:" + nt.getHour() + " M:" + nt.getMinute());
            if (diff > 0) {
                if (diff < prevMin) {
                    prevTime = nt;
                }
            }
            dates.add(time);
            prevMin = diff;
        }
        Log.d(TAG, "Closest Time " + prevTime.getHour() + ":" + prevTime.getMinute());
    }

    /**
     * Each Date keeps the current seconds and milliseconds, since only hour and minute are
     * overwritten. Example: at 10:15, an entry of 09:00 has already passed and becomes 09:00
     * tomorrow, while 21:00 stays today.
     */
    private static List<Date> getSortedDate(final List<NotificationTime> notificationTimeList) {
        List<Date> dates = new ArrayList<>();
        for (NotificationTime nt : notificationTimeList) {
            Calendar now = Calendar.getInstance();
            long nowMillis = now.getTimeInMillis();
            now.set(Calendar.HOUR_OF_DAY, nt.getHour());
            now.set(Calendar.MINUTE, nt.getMinute());
            now.getTime();
            long interval = now.getTimeInMillis() - System.currentTimeMillis();
            if (deep_log_enabled)
                Log.d(TAG, "Interval Test : " +
                        interval + ", " +
                        now.get(Calendar.HOUR) + ":" + now.get(Calendar.MINUTE) + ", " + now.getTimeInMillis() + ", " + nowMillis);
            if (System.currentTimeMillis() > now.getTimeInMillis()) {
                Log.d(TAG, "Adding one day");
                now.add(Calendar.DATE, 1);
            }
            dates.add(now.getTime());
        }
        Collections.sort(dates, new Comparator<Date>() {
            @Override
            public int compare(Date lhs, Date rhs) {
                return lhs.compareTo(rhs);
            }
        });
        return dates;
    }

    public static Calendar getNextClosestTime(final List<NotificationTime> notificationTimeList) {
        List<Date> dates = getSortedDate(notificationTimeList);
        // With a single entry, its date is appended again, so index 1 returns that same lone time.
        if (dates.size() < 2) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(dates.get(0));
            dates.add(calendar.getTime());
        }
        Calendar nextTime = Calendar.getInstance();
        nextTime.setTime(dates.get(1));
        Log.d(TAG, "Interval = " + (nextTime.getTimeInMillis() - System.currentTimeMillis()));
        return nextTime;
    }


}
