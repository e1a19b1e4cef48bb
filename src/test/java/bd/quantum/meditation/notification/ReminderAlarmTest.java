/*
 * Walks the reminder cycle in one test. Setting up MainActivity arms an alarm aimed at
 * XNotificationScheduler, and firing it posts the reminder with a Snooze action. Snooze removes
 * the reminder and arms a second alarm aimed at MedNotificationManager, and firing that brings the
 * reminder back. Setting up MainActivity again clears the reminder.
 * MedNotificationManager.SetAlarm and CancelAlarm must add and then remove exactly one scheduled
 * alarm. The shadows are fields, so every step reads the same alarm and notification state.
 */
package bd.quantum.meditation.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import bd.org.qm.xnotification.XNotificationScheduler;
import bd.quantum.meditation.ui.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

/** The reminder alarm, its notification and Snooze. */
@RunWith(RobolectricTestRunner.class)
public class ReminderAlarmTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    /** Fires the one pending alarm, checking which receiver its broadcast names. */
    private void fireAlarmFor(Class<?> receiver) throws Exception {
        // Requiring exactly one pending alarm means each call also checks that no extra alarm was
        // left armed alongside it.
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The alarm's PendingIntent is a broadcast, and its target component tells which receiver
        // the alarm wakes.
        assertEquals(receiver.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        alarms.fireAlarm(alarm);
        // Receivers run on the main looper, so idling lets the broadcast's effects land before the
        // caller looks at the tray.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void alarmPostsReminder_snoozeDismissesAndBringsItBack_mainScreenClearsIt_snoozeCancels() throws Exception {
        // Setting up the main screen is what leads to the first alarm that fireAlarmFor expects.
        Robolectric.buildActivity(MainActivity.class).setup();
        fireAlarmFor(XNotificationScheduler.class);
        Notification reminder = notifications.getNotification(MeditationNotification.REMINDER_NOTIFICATION_ID);
        assertNotNull(reminder);
        assertEquals(MeditationNotification.NOTIFICATION_TITLE, reminder.extras.getString(Notification.EXTRA_TITLE));
        // The first action is Snooze, and sending its intent drives the rest of the test.
        assertEquals("Snooze", reminder.actions[0].title.toString());

        reminder.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(notifications.getNotification(MeditationNotification.REMINDER_NOTIFICATION_ID));

        fireAlarmFor(MedNotificationManager.class);
        assertNotNull(notifications.getNotification(MeditationNotification.REMINDER_NOTIFICATION_ID));

        // A second launch of the main screen is what must clear a reminder that is showing.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(notifications.getNotification(MeditationNotification.REMINDER_NOTIFICATION_ID));

        // the snooze alarm can be called off again
        int armed = alarms.getScheduledAlarms().size();
        // The count is taken first because earlier steps may leave alarms scheduled. SetAlarm must
        // add exactly one, and CancelAlarm, called on a new instance, must remove it.
        MedNotificationManager.SetAlarm(app);
        assertEquals(armed + 1, alarms.getScheduledAlarms().size());
        new MedNotificationManager().CancelAlarm(app);
        assertEquals(armed, alarms.getScheduledAlarms().size());
    }
}
