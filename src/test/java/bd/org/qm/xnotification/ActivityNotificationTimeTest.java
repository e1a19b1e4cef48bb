/*
 * Checks the reminder-times screen: the default 09:00 and 21:00, adding a time two minutes ahead
 * through the picker, and deleting by long press. Each step is read three ways: the grid through
 * clocks, the store through NotificationTimeCache, and the alarm through ShadowAlarmManager.
 * Deleting the time the alarm targets must re-arm one alarm at another time, and with two times
 * left a delete is refused with a toast.
 */
package bd.org.qm.xnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import bd.quantum.xnotification.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The reminder-times screen (list, add through the picker, delete on long press). */
@RunWith(RobolectricTestRunner.class)
public class ActivityNotificationTimeTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the app's AlarmManager, read for the next trigger time and the count of scheduled
     * alarms.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    /** Lays the grid out and returns the clock text of each cell, in adapter order. */
    private static List<String> clocks(RecyclerView grid) {
        // Idling first lets pending adapter updates land; the fixed 720 by 1280 layout then binds
        // a view holder for each position, since findViewHolderForAdapterPosition gives null for
        // unlaid positions.
        shadowOf(Looper.getMainLooper()).idle();
        grid.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 720, 1280);
        List<String> clocks = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            View cell = grid.findViewHolderForAdapterPosition(i).itemView;
            clocks.add(((TextView) cell.findViewById(R.id.item_notification_time_clock)).getText().toString());
            // Each cell must also show a remaining-time text ending in " left".
            assertTrue(((TextView) cell.findViewById(R.id.item_notification_time_left)).getText().toString().endsWith(" left"));
        }
        return clocks;
    }

    private static String clock(Calendar time) {
        // Zero-padded 24-hour text in a fixed locale, e.g. 7:05 gives "07:05", matching the grid's
        // format.
        return String.format(Locale.US, "%02d:%02d", time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE));
    }

    private static void longPress(RecyclerView grid, int position) {
        grid.findViewHolderForAdapterPosition(position).itemView.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsAddsAndDeletesTimes_refusingBelowThree() {
        ActivityNotificationTime activity = Robolectric.buildActivity(ActivityNotificationTime.class).setup().get();
        RecyclerView grid = activity.findViewById(R.id.activity_notification_time_recyclerView_main);
        assertEquals(Arrays.asList("09:00", "21:00"), clocks(grid));

        activity.findViewById(R.id.activity_notification_time_fab).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        Calendar inTwoMinutes = Calendar.getInstance();
        // Adding two minutes can cross midnight, e.g. 23:59 gives 00:01 the next day; only hour
        // and minute reach the picker.
        inTwoMinutes.add(Calendar.MINUTE, 2);
        picker.updateTime(inTwoMinutes.get(Calendar.HOUR_OF_DAY), inTwoMinutes.get(Calendar.MINUTE));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        List<String> shown = clocks(grid);
        assertEquals(Arrays.asList("09:00", "21:00", clock(inTwoMinutes)), shown);

        // Deleting the time the alarm is armed for (mostly the new one) moves the alarm.
        NotificationTimeCache cache = new NotificationTimeCache(app);
        // The soonest time is found in the grid by its clock text, since the store's order and the
        // grid's order may differ.
        Calendar soonest = NotificationFactory.getClosestTime(cache.getNotificationTimeList());
        // Read before the delete so the changed trigger time can be compared afterwards.
        long armedAt = alarms.peekNextScheduledAlarm().getTriggerAtMs();
        longPress(grid, shown.indexOf(clock(soonest)));
        assertEquals(2, grid.getAdapter().getItemCount());
        assertEquals(2, cache.getNotificationTimeList().size());
        assertNotEquals(armedAt, alarms.peekNextScheduledAlarm().getTriggerAtMs());
        // Re-arming replaces the alarm rather than adding a second one.
        assertEquals(1, alarms.getScheduledAlarms().size());

        // With two left the store refuses, the user is told, and both stay.
        longPress(grid, 0);
        assertEquals(app.getString(R.string.reminders_delete_refused), ShadowToast.getTextOfLatestToast());
        assertEquals(2, grid.getAdapter().getItemCount());
        assertEquals(2, cache.getNotificationTimeList().size());
    }
}
