package bd.quantum.meditation.ui.activities;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

/** Test support for the screens. */
final class ScreensTestSupport {
    private ScreensTestSupport() {
    }

    /** Runs the main looper for the given time, so layouts and animations finish. */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
