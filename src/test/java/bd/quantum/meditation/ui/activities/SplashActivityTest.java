/*
 * Launches the splash screen and checks its sequence. It shows the version text, starts
 * WebSyncService at once without opening any activity, and about a second later starts
 * MainActivity and finishes itself.
 */
package bd.quantum.meditation.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import bd.quantum.meditation.R;
import bd.quantum.meditation.services.WebSyncService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void showsVersionStartsSyncThenOpensMainAfterASecond() throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Wall-clock start, used both for the 10-second give-up and for the check that at least
        // one second passed.
        long start = System.currentTimeMillis();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        assertEquals("1.0", ((TextView) splash.findViewById(R.id.textView_version)).getText().toString());
        assertEquals(WebSyncService.class.getName(), app.getNextStartedService().getComponent().getClassName());
        assertNull(app.getNextStartedActivity());

        // the launcher task sleeps a second on a background thread, then posts to the main looper
        Intent next = null;
        // The delay runs on a real background thread, so the looper is idled in a loop with real
        // sleeps. Every 50 ms it checks for MainActivity's intent, and it stops once the intent
        // appears or 10 s have passed.
        while (next == null && System.currentTimeMillis() - start < 10000) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            next = app.getNextStartedActivity();
        }
        assertNotNull(next);
        // Proves that the launch waited at least the one-second delay and did not happen at once.
        assertTrue(System.currentTimeMillis() - start >= 1000);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
