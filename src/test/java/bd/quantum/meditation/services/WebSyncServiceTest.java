/*
 * Checks the web sync that the splash screen starts. Before each test, the webdb_v2.json resource
 * is copied to files/meditation under StubServer.root(), and the test registers on the default
 * EventBus to collect WebDbEvents. After each test it unregisters and deletes that file.
 * runSplashSync creates SplashActivity, takes the WebSyncService start it requested, runs the
 * service and waits until it stops itself. The tests then compare categories and meditation ids,
 * the version saved in med_web.jdb, and the collected events. One test checks that a new version
 * is added and shown after REFRESH on MainActivity's snackbar. The other checks that a repeated
 * version, or a missing server file, changes nothing.
 */
package bd.quantum.meditation.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import bd.quantum.meditation.StubServer;
import bd.quantum.meditation.db.MeditationDatabase;
import bd.quantum.meditation.models.Events;
import bd.quantum.meditation.models.Meditation;
import bd.quantum.meditation.models.MeditationCategory;
import bd.quantum.meditation.ui.activities.MainActivity;
import bd.quantum.meditation.ui.activities.SplashActivity;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebSyncServiceTest {
    /**
     * A thread-safe list, because EventBus delivers on the posting thread, which need not be the
     * test thread.
     */
    private final List<Events.WebDbEvent> events = new CopyOnWriteArrayList<>();
    private Path served;

    @Before
    public void setUp() throws Exception {
        // The path is kept so tearDown can delete it and the second test can remove it partway
        // through.
        served = StubServer.root().resolve("files/meditation/webdb_v2.json");
        Files.createDirectories(served.getParent());
        // The resource is looked up relative to this class's package.
        try (InputStream in = getClass().getResourceAsStream("webdb_v2.json")) {
            Files.copy(in, served, StandardCopyOption.REPLACE_EXISTING);
        }
        // Registering here and unregistering in tearDown keeps one test's events out of the next.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() throws Exception {
        EventBus.getDefault().unregister(this);
        Files.deleteIfExists(served);
    }

    /**
     * With no thread mode given, EventBus calls this on whatever thread posted the event.
     */
    @Subscribe
    public void onWebDb(Events.WebDbEvent event) {
        events.add(event);
    }

    /** Opens the splash as Android does and runs the WebSyncService it starts until it stops itself. */
    private void runSplashSync() throws Exception {
        // Clearing first makes getNextStartedService return the start this splash asks for, not
        // one left from an earlier step.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        // Only create() is run, so the assertion below also shows the start is requested as early
        // as onCreate.
        Robolectric.buildActivity(SplashActivity.class).create();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(WebSyncService.class.getName(), started.getComponent().getClassName());
        WebSyncService service = Robolectric.buildService(WebSyncService.class, started).create().startCommand(0, 1).get();
        // Polls up to 500 × 20 ms, about ten seconds, for the service to call stopSelf.
        for (int i = 0; i < 500 && !shadowOf(service).isStoppedBySelf(); i++) Thread.sleep(20);
        assertTrue("sync did not finish", shadowOf(service).isStoppedBySelf());
    }

    private static MeditationDatabase db() {
        return MeditationDatabase.getInstance();
    }

    private static String savedVersion() throws Exception {
        // The sync writes its state to med_web.jdb in the app's files folder. optString returns an
        // empty string when the version field is absent.
        File jdb = new File(RuntimeEnvironment.getApplication().getFilesDir(), "med_web.jdb");
        return new JSONObject(new String(Files.readAllBytes(jdb.toPath()), "UTF-8")).optString("version");
    }

    /** Every category with the ids of its meditations, in list order. */
    private static String store() {
        // For a category with uid a holding ids 1 and 2, the entry is a[1, 2] followed by a space,
        // so any change in order or membership changes the string.
        StringBuilder s = new StringBuilder();
        for (MeditationCategory c : db().getCategoryList())
            s.append(c.getUid()).append(db().getIdListByCategoryId(c.getUid())).append(' ');
        return s.toString();
    }

    @Test
    public void splashSyncAddsNewVersionAndRefreshShowsIt() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The group count before the sync, used to show that the sync alone does not reload the
        // list.
        int groups = main.listAdapter.getGroupCount();

        runSplashSync();

        List<MeditationCategory> categories = db().getCategoryList();
        // Exactly one new category, appended after the existing ones.
        assertEquals(groups + 1, categories.size());
        assertEquals("Web Category", categories.get(groups).getName());
        // The assertion message ties web-old to a version not above the local one, which the sync
        // must skip.
        assertNull("v1 is at or below the local version", db().getCategory("web-old"));
        List<Integer> ids = db().getIdListByCategoryId("web-cat");
        assertEquals(1, ids.size());
        Meditation added = db().getMeditation(ids.get(0));
        assertEquals("web_meditation.mp3", added.getFilename());
        assertEquals("the sql entry ran after the insert", "Web Meditation 2", added.getTitle());
        // The saved version must advance to the one just applied.
        assertEquals("2", savedVersion());
        // One event per sync that adds something, of type new-meditations.
        assertEquals(1, events.size());
        assertEquals("new-meditations", events.get(0).type);

        // MainActivity gets the event on the main thread and offers REFRESH on its snackbar.
        shadowOf(Looper.getMainLooper()).idle();
        // Even after the event is delivered, the adapter still shows the old count; only the
        // snackbar action reloads it.
        assertEquals(groups, main.listAdapter.getGroupCount());
        // The snackbar's action view id comes from the Material library.
        main.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertEquals(groups + 1, main.listAdapter.getGroupCount());
        assertEquals("Web Category", main.listAdapter.getGroup(groups).getName());
    }

    @Test
    public void sameVersionAgainOrMissingServerFileChangesNothing() throws Exception {
        runSplashSync();
        // Snapshot after one real sync, so the later runs are compared against a synced state.
        String synced = store();
        // Cleared so the emptiness checks below only see events from the repeat runs.
        events.clear();

        runSplashSync();
        // A repeat of the same version must not add, drop or reorder anything.
        assertEquals(synced, store());
        assertEquals("2", savedVersion());
        assertTrue(events.isEmpty());

        Files.delete(served); // the server now answers 404
        runSplashSync();
        assertEquals(synced, store());
        assertEquals("2", savedVersion());
        assertTrue(events.isEmpty());
    }
}
