package bd.quantum.meditation;

import android.database.sqlite.SQLiteOpenHelper;

import androidx.core.content.FileProvider;
import androidx.room.RoomDatabase;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;

import bd.quantum.meditation.db.HistoryDatabase;
import bd.quantum.meditation.db.MeditationDatabase;
import bd.quantum.meditation.db.PlacardCache;
import bd.quantum.meditation.db.PrefDb;

/**
 * The application of every test (robolectric.properties). Each test gets a new application and a
 * new data folder in one JVM, so the process-wide singletons that a new process would start without
 * are closed and dropped before the app builds them again.
 */
public class TestMeditationApplication extends MeditationApplication {
    @Override
    public void onCreate() {
        try {
            for (Class<?> type : new Class<?>[]{MeditationDatabase.class, PlacardCache.class, HistoryDatabase.class,
                    PrefDb.class, bd.org.qm.libmeditation.db.MeditationDatabase.class}) {
                Field instance = field(type, "instance");
                Object old = instance.get(null);
                if (old instanceof SQLiteOpenHelper) ((SQLiteOpenHelper) old).close();
                if (old instanceof bd.org.qm.libmeditation.db.MeditationDatabase) ((RoomDatabase) field(type, "db").get(old)).close();
                instance.set(null, null);
            }
            field(EventBus.class, "defaultInstance").set(null, null);
            ((Map<?, ?>) field(FileProvider.class, "sCache").get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }

    /** Closes the stores and opens them again on this test's files, as after an app restart. */
    public static void restart() {
        RuntimeEnvironment.getApplication().onCreate();
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
