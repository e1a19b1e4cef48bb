/*
 * Shows the screen where users manage notification times: a grid of stored times, a back button,
 * and a floating button that opens a 24-hour time picker. A picked time is saved to
 * NotificationTimeCache and announced as EventNewNotificationTimeAdded on the default EventBus.
 * XNotificationScheduler.scheduleNext then runs so the alarm reflects the new list. The alarm is
 * also rescheduled each time the activity is created. Layout setup has to finish before the
 * Snackbar hint is shown, because the hint is attached to coordinatorLayout.
 */
package bd.org.qm.xnotification;

import android.app.TimePickerDialog;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import bd.org.qm.xnotification.events.EventNewNotificationTimeAdded;
import bd.org.qm.xnotification.ui.NotificationTimeAdapter;
import bd.org.qm.xnotification.ui.XItemDecoration;
import bd.quantum.xnotification.R;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.util.Calendar;

import org.greenrobot.eventbus.EventBus;

public class ActivityNotificationTime extends AppCompatActivity {
    private static final String TAG = "ActivityNotification";
    /**
     * Parent view for the Snackbar hint; assigned in onCreate just before showSplash uses it.
     */
    private CoordinatorLayout coordinatorLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Turned on before super.onCreate and setContentView so that vector drawable resources can
        // be loaded through AppCompat during inflation.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_time);
        // Depends on setContentView above, since every view here is looked up by ID.
        initView();
        // Rescheduling on every open keeps the pending alarm in line with whatever the cache
        // currently holds.
        XNotificationScheduler.scheduleNext(this);
        coordinatorLayout = findViewById(R.id.coordinatorLayout);
        // Must follow the coordinatorLayout assignment, because Snackbar.make needs a non-null
        // view to attach to.
        showSplash();
    }

    private void showSplash() {
        Snackbar.make(coordinatorLayout, "Click plus to add a new time! Long Press to delete!", Snackbar.LENGTH_LONG).show();
    }

    private void initView() {
        AppCompatImageButton imageButton_Back = findViewById(R.id.activity_notification_time_imageButton_back);
        imageButton_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        imageButton_Back.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.vector_back));
        NotificationTimeAdapter adapter = new NotificationTimeAdapter(this);

        RecyclerView recyclerView = findViewById(R.id.activity_notification_time_recyclerView_main);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int itemWidth = 120;
        // Fits as many 120 dp cells as the screen width allows, and integer division drops the
        // remainder; for example, a 1080 px wide screen at density 3 gives 1080 / 360 = 3 columns.
        int numberOfColumns = width / (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, itemWidth, getResources().getDisplayMetrics());
        StaggeredGridLayoutManager manager = new StaggeredGridLayoutManager(numberOfColumns, StaggeredGridLayoutManager.VERTICAL);
        DefaultItemAnimator defaultItemAnimator = new DefaultItemAnimator();
        // Receives the same column count as the layout manager so its spacing matches the grid.
        XItemDecoration xItemDecoration = new XItemDecoration(4, numberOfColumns);

        recyclerView.setLayoutManager(manager);
        recyclerView.setItemAnimator(defaultItemAnimator);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(xItemDecoration);

        FloatingActionButton floatingActionButton = findViewById(R.id.activity_notification_time_fab);
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "LayoutClicked");
                // The new entry starts at the current date and time, so the picker opens on the
                // current hour and minute and the saved value keeps today's date.
                final NotificationTime notificationTime = new NotificationTime();
                notificationTime.setDate(Calendar.getInstance().getTime());
                TimePickerDialog pickerDialog = new TimePickerDialog(ActivityNotificationTime.this,
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker view, final int hourOfDay, final int minute) {
                                NotificationTimeCache notificationTimeCache = new NotificationTimeCache(ActivityNotificationTime.this);
                                // Only hour and minute change; the day and seconds stay as they
                                // were when the button was pressed, and the scheduler later zeroes
                                // the seconds.
                                notificationTime.setHour(hourOfDay);
                                notificationTime.setMinute(minute);
                                // Stored as epoch milliseconds; the row's new nid is not copied
                                // back, so the posted object has no dbID set.
                                notificationTimeCache.add(notificationTime.getDate());
                                EventBus.getDefault().post(new EventNewNotificationTimeAdded(notificationTime));
                                // Runs after the insert so the new time is among those read back
                                // when the next alarm is chosen.
                                XNotificationScheduler.scheduleNext(view.getContext());
                            }
                        },
                        notificationTime.getHour(), notificationTime.getMinute(), true);
                pickerDialog.setTitle("Add Time");
                pickerDialog.show();
            }
        });
    }
}
