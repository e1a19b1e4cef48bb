package bd.quantum.meditation;

import androidx.core.content.FileProvider;

import org.greenrobot.eventbus.EventBus;

import java.lang.reflect.Field;
import java.util.Map;

import bd.quantum.meditation.db.HistoryDatabase;
import bd.quantum.meditation.db.MeditationDatabase;
import bd.quantum.meditation.db.PlacardCache;
import bd.quantum.meditation.db.PrefDb;

/**
 * The application of every test (robolectric.properties). Each test gets a new application and a
 * new data folder in one JVM, so the process-wide singletons that a new process would start without
 * are dropped before the app builds them again.
 */
public class TestMeditationApplication extends MeditationApplication {
    @Override
    public void onCreate() {
        try {
            for (Class<?> type : new Class<?>[]{MeditationDatabase.class, PlacardCache.class, HistoryDatabase.class,
                    PrefDb.class, bd.org.qm.libmeditation.db.MeditationDatabase.class}) {
                staticField(type, "instance").set(null, null);
            }
            staticField(EventBus.class, "defaultInstance").set(null, null);
            ((Map<?, ?>) staticField(FileProvider.class, "sCache").get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }

    private static Field staticField(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
