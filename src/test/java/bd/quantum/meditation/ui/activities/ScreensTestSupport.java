package bd.quantum.meditation.ui.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Looper;

import bd.quantum.meditation.db.HistoryDatabase;
import bd.quantum.meditation.db.MeditationDatabase;
import bd.quantum.meditation.db.PlacardCache;

import java.lang.reflect.Field;
import java.time.Duration;

import org.robolectric.RuntimeEnvironment;

/** Test support: the stores reopened on this test's files, as after an app restart. */
final class ScreensTestSupport {
    private ScreensTestSupport() {
    }

    static void reopenStores() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        reset(MeditationDatabase.class);
        reset(PlacardCache.class);
        reset(HistoryDatabase.class);
        MeditationDatabase.initInstance(app);
        PlacardCache.initInstance(app);
        HistoryDatabase.initInstance(app);
    }

    private static void reset(Class<?> store) throws Exception {
        Field field = store.getDeclaredField("instance");
        field.setAccessible(true);
        Object old = field.get(null);
        if (old != null) ((SQLiteOpenHelper) old).close();
        field.set(null, null);
    }

    /** Runs the main looper for the given time, so layouts and animations finish. */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
