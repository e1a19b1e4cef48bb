/*
 * Runs the meditation library end to end under Robolectric. setUp writes a four-item list and one
 * audio file into the folder StubServer.root() serves, then initialises the library. Each test
 * opens the homepage class the library reports and checks the pager, the meditation screen, the
 * play notification and MeditationDatabase. The waitFor helper ties this together: it idles the
 * main looper, hands each started service intent to one PlayServiceLite built on first use, and
 * polls a condition for up to ten seconds, so background fetches, downloads and playback can
 * finish before the asserts run.
 */
package bd.org.qm.libmeditation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import bd.org.qm.libmeditation.api.MeditationListResponse;
import bd.org.qm.libmeditation.api.MeditationV5;
import bd.org.qm.libmeditation.databinding.ItemMeditationV5Binding;
import bd.org.qm.libmeditation.databinding.ItemSimpleHistoryBinding;
import bd.org.qm.libmeditation.db.MeditationDatabase;
import bd.org.qm.libmeditation.ui.MeditationActivity;
import bd.quantum.meditation.StubServer;
import bd.quantum.meditation.services.MeditationPlayer;
import bd.quantum.meditation.services.PlayServiceLite;

import com.google.gson.Gson;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The library as a host starts it: LibMeditation.init, then the homepage class, with the content
 * server stand-in serving the list and the audio.
 */
@RunWith(RobolectricTestRunner.class)
public class LibMeditationTest {
    /**
     * Path relative to the served folder; tests rewrite or delete this file to change what the
     * homepage fetch receives.
     */
    private static final String LIST = "api/meditations.json";
    private Application app;
    private Path server;
    /**
     * Stays null until waitFor first sees a started service, so code that reads the play
     * notification must come after a waitFor that delivered one.
     */
    private ServiceController<PlayServiceLite> playService;
    /**
     * Pre-incremented at each delivery, so the first start id is 1 and each later one is larger.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Every data source reports a 60000 ms duration and no preparation delay, so whatever file
        // or address the player gets can be prepared and played.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        server = StubServer.root();
        // four meditations, the last one without audio
        Files.createDirectories(server.resolve("api"));
        // Only qmlib1 gets an audio file on disk; the fourth item's empty audio array keeps it off
        // the homepage, which shows three rows.
        Files.writeString(server.resolve(LIST), "{\"data\": [" + item("qmlib1", "Morning light", "[\"qmlib1.mp3\"]")
                + "," + item("qmlib2", "Deep breath", "[\"qmlib2.mp3\"]") + "," + item("qmlib3", "Night rest", "[\"qmlib3.mp3\"]")
                + "," + item("qmlib4", "Silent", "[]") + "]}");
        Files.createDirectories(server.resolve("audio/publication"));
        // 300 KiB of zeros, 307200 bytes; the download test asserts this exact length, so the
        // whole file must be copied.
        Files.write(server.resolve("audio/publication/qmlib1.mp3"), new byte[300 * 1024]);
        LibMeditation.init(app);
    }

    @After
    public void tearDown() {
        // Drops the player singleton so the next test does not find this test's player still
        // playing.
        MeditationPlayer.releaseInstance();
    }

    /**
     * The audio argument is raw JSON array text, so "[]" yields an item with no audio; the image
     * name comes from the id, e.g. "qmlib1" gives ["qmlib1.jpg"].
     */
    private static String item(String id, String title, String audio) {
        return "{\"nod_node_id\":\"" + id + "\",\"nod_title\":\"" + title + "\",\"nod_audio\":" + audio
                + ",\"nod_image\":[\"" + id + ".jpg\"]}";
    }

    @Test
    public void homepageListsTheValidMeditationsAndATapOpensOne() throws Exception {
        ActivityController<Activity> home = openHomepage();
        ViewPager pager = home.get().findViewById(R.id.view_pager);
        // Three tabs. The test below reads page 1 as the bookmarks list and page 2 as the
        // timeline.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("Timeline", pager.getAdapter().getPageTitle(2));

        RecyclerView rv = page(pager, 0);
        assertEquals(Arrays.asList("Morning light", "Deep breath", "Night rest"), titles(rv));
        // Child 1 is the second row, qmlib2, so the started intent must carry that id; this relies
        // on all three rows being laid out as children.
        ItemMeditationV5Binding row = ItemMeditationV5Binding.bind(rv.getChildAt(1));
        row.card.performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MeditationActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("qmlib2", open.getStringExtra(MeditationActivity.KEY_MEDITATION_ID));

        // the list's audio address is the one the meditation screen downloads from
        MeditationV5 first = new Gson().fromJson(Files.readString(server.resolve(LIST)), MeditationListResponse.class)
                .getValidMeditations().get(0);
        // The URL the converted model derives must equal the one the list item gives, or the
        // screen would download from a different address than the list names.
        assertEquals(first.toMeditation().getAudioHttpUrl(), first.getAudioUrl());

        // The homepage's back control finishes the activity itself.
        home.get().findViewById(R.id.back).performClick();
        assertTrue(home.get().isFinishing());
    }

    @Test
    public void meditationScreenDownloadsPlaysBookmarksSharesAndRemoves() {
        ActivityController<Activity> home = openHomepage();
        ViewPager pager = home.get().findViewById(R.id.view_pager);
        // Row 0 is qmlib1, the only meditation whose audio exists on the server.
        ItemMeditationV5Binding.bind(page(pager, 0).getChildAt(0)).card.performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        // Pauses and stops home as the system would when the new screen covers it; it is resumed
        // later to reload its tabs.
        home.pause().stop();

        // no local file: it downloads to files/meditation_audios, then plays that file. The
        // download is held until the screen's first frame has built its menu, as on a device.
        PausedExecutorService downloads = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(downloads);
        ActivityController<MeditationActivity> screen = Robolectric.buildActivity(MeditationActivity.class, open).setup();
        // One 50 ms idle lets the first frame build the menu before runAll releases the held
        // download.
        idle();
        downloads.runAll();
        // Playback depends on the service intents that waitFor delivers to PlayServiceLite.
        waitFor(() -> MeditationPlayer.getInstance().isPlaying());
        File audio = new File(app.getFilesDir(), "meditation_audios/qmlib1.mp3");
        assertEquals(300 * 1024, audio.length());
        // The player's URI is the downloaded local file, not the remote address.
        assertEquals(audio.getAbsolutePath(), MeditationPlayer.getInstance().getMediaUri().getPath());
        assertEquals(1, MeditationDatabase.getAllRecords().size());

        // its play notification names it, and a tap reopens this screen on it with nothing downloaded
        Notification n = shadowOf(playService.get()).getLastForegroundNotification();
        // The notification's RemoteViews is inflated into a throwaway FrameLayout only to read its
        // text.
        assertEquals("Morning light", text(n.contentView.apply(app, new FrameLayout(app)), R.id.textView_text));
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MeditationActivity.class.getName(), tap.getComponent().getClassName());
        Activity reopened = Robolectric.buildActivity(MeditationActivity.class, tap).setup().get();
        assertEquals("Morning light", text(reopened.getWindow().getDecorView(), R.id.textView_title));
        // runAll returns how many tasks it ran, so 0 proves reopening from the notification queued
        // no download.
        assertEquals(0, downloads.runAll());

        // bookmark toggles on and off and on
        MeditationActivity activity = screen.get();
        shadowOf(activity).clickMenuItem(R.id.bookmark);
        assertEquals("Meditation bookmarked", ShadowToast.getTextOfLatestToast());
        shadowOf(activity).clickMenuItem(R.id.bookmark);
        assertEquals("Meditation removed from bookmarks", ShadowToast.getTextOfLatestToast());
        assertFalse(MeditationDatabase.isBookmarked("qmlib1"));
        // Three toggles leave qmlib1 bookmarked, which the Bookmarks tab checks below.
        shadowOf(activity).clickMenuItem(R.id.bookmark);

        // share sends the downloaded file through the FileProvider
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        // The content URI's path ends with the file name, so the downloaded file is what gets
        // shared.
        assertTrue(stream.getPath().endsWith("/qmlib1.mp3"));

        // back home: the Timeline shows the play, Bookmarks exactly the bookmarked one
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        screen.pause().stop().destroy();
        // Restarting the stopped homepage makes its tabs reload from the store.
        home.restart().start().resume();
        idle();
        // Page 2 may not be built until selected, so it is selected first and waited for until it
        // has rows.
        pager.setCurrentItem(2);
        waitFor(() -> page(pager, 2) != null && page(pager, 2).getChildCount() > 0);
        RecyclerView timeline = page(pager, 2);
        assertEquals(1, timeline.getAdapter().getItemCount());
        assertEquals("Morning light", ItemSimpleHistoryBinding.bind(timeline.getChildAt(0)).title.getText().toString());
        // Page 1 lists only the one meditation left bookmarked.
        assertEquals(Arrays.asList("Morning light"), titles(page(pager, 1)));

        // reopened with its file: plays without a download; remove offline deletes file and record, closes
        screen = Robolectric.buildActivity(MeditationActivity.class, open).setup();
        waitFor(() -> MeditationPlayer.getInstance().isPlaying());
        // The record count grew from 1 to 2 by this point.
        assertEquals(2, MeditationDatabase.getAllRecords().size());
        shadowOf(screen.get()).clickMenuItem(R.id.remove_offline);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the removal that the confirmed dialog starts reach the main thread before the file
        // and record are checked.
        idle();
        assertFalse(audio.exists());
        assertNull(MeditationDatabase.getDownloadRecord("qmlib1"));
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void withoutTheListTheHomepageSaysSoAndShowsItsTabsThenTheLastListServes() throws Exception {
        Files.delete(server.resolve(LIST));
        // openHomepage would time out here, because a failed fetch gives page 0 no rows.
        ActivityController<Activity> home = openHomepageAndWait();
        ViewPager pager = home.get().findViewById(R.id.view_pager);
        // Only the prefix is fixed; the failure detail follows it.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Could not load meditations : "));
        assertEquals(3, pager.getAdapter().getCount());
        assertFalse(home.get().isFinishing());

        // a list fetched once is kept: a later failed fetch still shows it
        Files.writeString(server.resolve(LIST), "{\"data\": [" + item("qmlib5", "Kept", "[\"qmlib5.mp3\"]") + "]}");
        // This fetch succeeds, and the library keeps its list.
        openHomepage();
        Files.delete(server.resolve(LIST));
        // This fetch fails, yet page 0 shows the kept one-item list.
        home = openHomepage();
        pager = home.get().findViewById(R.id.view_pager);
        assertEquals(Arrays.asList("Kept"), titles(page(pager, 0)));
    }

    @Test
    public void aDownloadWhoseMeditationLeftTheListIsNoLongerOffline() throws Exception {
        // The first fetch makes the list containing qmlib1 known before its download is recorded.
        openHomepage();
        File audio = new File(app.getFilesDir(), "meditation_audios/qmlib1.mp3");
        audio.getParentFile().mkdirs();
        Files.write(audio.toPath(), new byte[1024]);
        MeditationDatabase.onAudioDownloadCompleted("qmlib1", audio.getAbsolutePath());

        Files.writeString(server.resolve(LIST), "{\"data\": [" + item("qmlib2", "Deep breath", "[\"qmlib2.mp3\"]") + "]}");
        // The refetched list no longer names qmlib1, so its recorded download stops counting as
        // offline audio.
        openHomepage();
        assertFalse(MeditationDatabase.hasOfflineAudio("qmlib1"));
    }

    @SuppressWarnings("unchecked")
    private ActivityController<Activity> openHomepage() {
        // Unchecked cast because buildActivity needs a Class of Activity; waits until the pager
        // has an adapter and page 0 has rows.
        ActivityController<Activity> home = Robolectric.buildActivity((Class<Activity>) LibMeditation.getHomepageClass()).setup();
        ViewPager pager = home.get().findViewById(R.id.view_pager);
        waitFor(() -> pager.getAdapter() != null && page(pager, 0) != null && page(pager, 0).getChildCount() > 0);
        return home;
    }

    /** The homepage after its fetch has answered, whatever the answer. */
    @SuppressWarnings("unchecked")
    private ActivityController<Activity> openHomepageAndWait() throws Exception {
        ActivityController<Activity> home = Robolectric.buildActivity((Class<Activity>) LibMeditation.getHomepageClass()).setup();
        // 20 rounds of 50 ms sleep plus 50 ms idle give about one second of both real and looper
        // time, with no condition, so it also returns when the fetch fails.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            idle();
        }
        return home;
    }

    private static RecyclerView page(ViewPager pager, int position) {
        FragmentPagerItemAdapter adapter = (FragmentPagerItemAdapter) pager.getAdapter();
        // Null until the fragment exists and has a view; callers such as waitFor conditions check
        // for it.
        if (adapter.getPage(position) == null || adapter.getPage(position).getView() == null) return null;
        return adapter.getPage(position).getView().findViewById(R.id.rv);
    }

    private static List<String> titles(RecyclerView rv) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            // Reads only attached children, so for long lists this gives the visible rows, not the
            // whole adapter.
            titles.add(ItemMeditationV5Binding.bind(rv.getChildAt(i)).title.getText().toString());
        }
        return titles;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void idle() {
        // Advances the paused main looper clock 50 ms and runs every task due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /**
     * Runs the main looper, and hands the service starts to PlayServiceLite as Android would,
     * until the condition holds (at most 10 s).
     */
    private void waitFor(BooleanSupplier condition) {
        // Ten seconds of wall-clock time, since downloads and fetches run on real threads.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            Intent started;
            // Drains every queued start before checking, so a service start queued by an earlier
            // step is still delivered.
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                if (playService == null) playService = Robolectric.buildService(PlayServiceLite.class).create();
                playService.get().onStartCommand(started, 0, ++startId);
            }
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of ending the wait silently.
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }
}
