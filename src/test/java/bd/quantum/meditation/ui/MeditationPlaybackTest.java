/*
 * Drives MeditationActivity together with PlayServiceLite and the MeditationPlayer singleton under
 * Robolectric. setUp gives every ShadowMediaPlayer a 100-second track and sends
 * ShadowPausedAsyncTask work into the downloads list, so a download runs only when runDownload
 * takes it. pump delivers each service start the screen asked for to one PlayServiceLite
 * controller, built on first use. A test opens the screen either with a file already on disk
 * (openWithLocalFile) or with audio placed under StubServer.root() (served). It then checks views,
 * the foreground notification, history rows, the last_played column, review requests logged under
 * PlayCore, and progress-bar animation threads. tearDown destroys the open screen and releases the
 * player, so playback does not carry into the next test.
 */
package bd.quantum.meditation.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import bd.quantum.meditation.R;
import bd.quantum.meditation.StubServer;
import bd.quantum.meditation.TestMeditationApplication;
import bd.quantum.meditation.db.HistoryDatabase;
import bd.quantum.meditation.db.MeditationDatabase;
import bd.quantum.meditation.models.Events;
import bd.quantum.meditation.models.Meditation;
import bd.quantum.meditation.services.MeditationPlayer;
import bd.quantum.meditation.services.PlayServiceLite;
import bd.quantum.meditation.ui.activities.MainActivity;
import bd.quantum.meditation.ui.activities.MeditationActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.galrerio.gui.ProgressView;
import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The meditation screen downloads, plays, controls, notifies, records and asks for a review. */
@RunWith(RobolectricTestRunner.class)
public class MeditationPlaybackTest {
    /**
     * 100 000 ms, so a position of 62 000 reads 1:02 elapsed and -0:38 remaining.
     */
    private static final int DURATION = 100_000;

    private Application app;
    /** Downloads wait here until a test runs them, so a test can act while one is under way. */
    private final List<Runnable> downloads = new ArrayList<>();
    /**
     * Built lazily in pump and kept for the whole test, so every start command goes to one
     * instance whose foreground notification can be read back.
     */
    private ServiceController<PlayServiceLite> service;
    /**
     * Set by open. tearDown uses it to close the last screen opened.
     */
    private ActivityController<MeditationActivity> screen;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The provider ignores the data source, so even 1000 zero bytes report a 100-second length
        // with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        // Every AsyncTask executed from now on is only queued here, not run.
        ShadowPausedAsyncTask.overrideExecutor(downloads::add);
    }

    @After
    public void tearDown() {
        // Some tests destroy the screen themselves; the isDestroyed check keeps tearDown from
        // driving it a second time.
        if (screen != null && !screen.get().isDestroyed()) screen.pause().stop().destroy();
        // The player is a singleton shared by screens and the service; releasing it keeps one
        // test's track away from the next.
        MeditationPlayer.releaseInstance();
    }

    /** The meditation, with its audio served by the content server stand-in (or missing). */
    private Meditation served(int id, byte[] audio) throws Exception {
        Meditation m = MeditationDatabase.getInstance().getMeditation(id);
        // Any earlier copy is deleted first, so passing null leaves nothing to serve, which is the
        // case the failed-download test needs.
        Path p = StubServer.root().resolve("audio/publication/" + m.getFilename());
        Files.deleteIfExists(p);
        if (audio != null) {
            Files.createDirectories(p.getParent());
            Files.write(p, audio);
        }
        return m;
    }

    private File localFile(Meditation m) {
        // The folder both downloads and planted files use. It is checked to be empty after a
        // cancel or a failure.
        return new File(app.getFilesDir(), "audios/" + m.getFilename());
    }

    private Intent intentFor(Meditation m) {
        // The screen picks its meditation from this _id extra.
        return new Intent(app, MeditationActivity.class).putExtra(MeditationActivity.KEY_MEDITATION_ID, m._id);
    }

    private MeditationActivity open(Intent intent) {
        // setup runs create, start, resume and visible. pump then delivers the service starts made
        // during them.
        screen = Robolectric.buildActivity(MeditationActivity.class, intent).setup();
        pump();
        return screen.get();
    }

    private MeditationActivity openWithLocalFile(int id) throws Exception {
        Meditation m = MeditationDatabase.getInstance().getMeditation(id);
        File f = localFile(m);
        f.getParentFile().mkdirs();
        // A file of 1000 zero bytes, recorded in the database, lets the screen find local audio
        // and play without downloading.
        Files.write(f.toPath(), new byte[1000]);
        m.setLocalFileAbsPath(f.getAbsolutePath());
        MeditationDatabase.getInstance().saveLocalLocation(m);
        MeditationActivity a = open(intentFor(m));
        // Each test that opens this way requires playback to be under way already.
        assertTrue(MeditationPlayer.getInstance().isPlaying());
        return a;
    }

    /** Delivers the service starts the screen asked for, as Android would, and the main-thread work that follows. */
    private void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService takes one intent at a time. The loop keeps going until none is
        // left, including starts made while earlier ones were handled.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (service == null) service = Robolectric.buildService(PlayServiceLite.class).create();
            service.withIntent(i).startCommand(0, 0);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void runDownload() {
        // Takes the oldest queued download, so downloads run in the order they were requested;
        // this throws if none is queued.
        downloads.remove(0).run();
        pump();
    }

    /** The player's loop thread reports every 80 ms of real time. */
    private void waitFor(BooleanSupplier ok) throws InterruptedException {
        // Up to 250 × 20 ms, about five seconds. Pumping after each sleep delivers what the
        // player's thread posted.
        for (int i = 0; i < 250 && !ok.getAsBoolean(); i++) {
            Thread.sleep(20);
            pump();
        }
        // Checked once more after the loop, so a timeout fails the test.
        assertTrue(ok.getAsBoolean());
    }

    private static int backgroundOf(Button b) {
        // Buttons are compared by the drawable resource their background was inflated from.
        return shadowOf(b.getBackground()).getCreatedFromResId();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private boolean playing() {
        return MeditationPlayer.getInstance().isPlaying();
    }

    private void dragSeekBar(SeekBar seek, int position) {
        seek.setProgress(position);
        // After the new progress is set, the listener's onStopTrackingTouch is called by hand, the
        // callback that ends a real drag.
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        pump();
    }

    private String lastPlayed(int id) {
        // Reads the column directly. It is null until the meditation has been recorded as played.
        try (Cursor c = MeditationDatabase.getInstance().getReadableDatabase()
                .rawQuery("select last_played from meditations where _id = ?", new String[]{String.valueOf(id)})) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    /** Requests to the store's review service, which Play Core logs one by one. */
    private long reviewsAsked() {
        // Counts PlayCore log lines whose message contains requestInAppReview.
        return ShadowLog.getLogsForTag("PlayCore").stream()
                .filter(l -> l.msg.contains("requestInAppReview")).count();
    }

    /** The animation threads of progress bars now alive. */
    private static Set<Thread> progressThreads() {
        // Keeps the threads with any frame, in their current stack, whose class name starts with
        // ProgressView's, so nested classes count too.
        return Thread.getAllStackTraces().entrySet().stream()
                .filter(t -> Arrays.stream(t.getValue()).anyMatch(f -> f.getClassName().startsWith(ProgressView.class.getName())))
                .map(Map.Entry::getKey).collect(Collectors.toSet());
    }

    @Test
    public void withoutLocalFileDownloadsWithProgressThenPlays_reopenPlaysStoredFile() throws Exception {
        // The seeded Random gives the same 300 000 bytes on every run, so the file can be compared
        // byte for byte after the download.
        byte[] audio = new byte[300_000];
        new Random(1).nextBytes(audio);
        Meditation m = served(1, audio);
        // As the app opens it: a list row posts the event, MainActivity starts the screen.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        EventBus.getDefault().post(new Events.ActionOpenMeditationEvent(m));
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        // The main screen is destroyed before the meditation screen opens, so only one screen is
        // alive.
        main.pause().stop().destroy();
        MeditationActivity a = open(intent);

        assertEquals("Downloading Meditation : " + m.getTitle(), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, a.findViewById(R.id.downloadInfo).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.button_play).getVisibility());

        // Runs the one queued download. pump then delivers the service starts that follow, and
        // playback begins.
        runDownload();
        File local = localFile(m);
        assertArrayEquals(audio, Files.readAllBytes(local.toPath()));
        assertEquals(View.GONE, a.findViewById(R.id.downloadInfo).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.button_play).getVisibility());
        assertTrue(playing());
        assertEquals(local.getAbsolutePath(), MeditationPlayer.getInstance().getMediaUri().getPath());

        // Back while playing must finish the screen and stop playback.
        a.onBackPressed();
        pump();
        assertTrue(a.isFinishing());
        assertFalse(playing());
        screen.pause().stop().destroy();

        // Reopened after a restart of the stores: the stored path plays, nothing is downloaded.
        TestMeditationApplication.restart();
        ShadowToast.reset();
        open(intentFor(m));
        // No download is queued and no toast appears, because the stored path is used.
        assertTrue(downloads.isEmpty());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(playing());
        assertEquals(local.getAbsolutePath(), MeditationPlayer.getInstance().getMediaUri().getPath());
    }

    @Test
    public void playButtonPausesAndResumes_seekBarAndTimeLabelsFollowPlayer() throws Exception {
        MeditationActivity a = openWithLocalFile(2);
        Button play = a.findViewById(R.id.button_play);
        SeekBar seek = a.findViewById(R.id.seekBar);
        View root = a.getWindow().getDecorView();
        // The track plays on open, so the button starts with the pause drawable.
        assertEquals(R.drawable.pause_button_drawable, backgroundOf(play));

        play.performClick();
        pump();
        assertFalse(playing());
        assertEquals(R.drawable.play_button_drawable, backgroundOf(play));
        play.performClick();
        pump();
        assertTrue(playing());
        assertEquals(R.drawable.pause_button_drawable, backgroundOf(play));

        // The seek bar's maximum is set only once the player reports its length.
        waitFor(() -> seek.getMax() == DURATION);
        dragSeekBar(seek, 62_000);
        // 62 000 ms reads 1:02, and 100 000 − 62 000 = 38 000 reads -0:38.
        waitFor(() -> text(root, R.id.text_time_elapsed).equals("1:02"));
        assertEquals("-0:38", text(root, R.id.text_time_remaining));

        // ShadowMediaPlayer follows the Robolectric clock, which idleFor advances. Five seconds
        // moves 62 000 to 67 000, which reads 1:07 and -0:33.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor(() -> text(root, R.id.text_time_elapsed).equals("1:07"));
        assertEquals("-0:33", text(root, R.id.text_time_remaining));
        assertEquals(67_000, seek.getProgress());
    }

    @Test
    public void notificationShowsTitle_itsButtonPausesAndResumes_clearingStops() throws Exception {
        openWithLocalFile(3);
        String title = MeditationDatabase.getInstance().getMeditation(3).getTitle();
        // The notification PlayServiceLite last gave to startForeground, read from the service's
        // shadow.
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        // The RemoteViews are inflated into a throwaway parent, so their views can be read and
        // clicked like real ones.
        View v = n.contentView.apply(app, new FrameLayout(app));
        assertEquals(title, text(v, R.id.textView_text));
        assertEquals(MeditationActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        // Ongoing while playing; after a pause the flag is gone.
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        v.findViewById(R.id.imageButton_playControl).performClick();
        pump();
        assertFalse(playing());
        // Read again because the service posts a new notification after the pause.
        n = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(0, n.flags & Notification.FLAG_ONGOING_EVENT);
        n.contentView.apply(app, new FrameLayout(app)).findViewById(R.id.imageButton_playControl).performClick();
        pump();
        assertTrue(playing());

        // Pauses first, so the clear below comes from a notification that is not ongoing, which is
        // the only kind a user can swipe away.
        n.contentView.apply(app, new FrameLayout(app)).findViewById(R.id.imageButton_playControl).performClick();
        pump();
        shadowOf(service.get()).getLastForegroundNotification().deleteIntent.send();
        pump();
        // Clearing the notification must leave the player with no prepared media.
        assertFalse(MeditationPlayer.getInstance().hasMediaPlayerReady());
    }

    @Test
    public void afterTheTrackEndsPlayPauseAndSeekFailNothing() throws Exception {
        MeditationActivity a = openWithLocalFile(7);
        Button play = a.findViewById(R.id.button_play);
        // Runs the clock one second past the 100-second end so the track completes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION + 1000));
        pump();
        assertFalse(MeditationPlayer.getInstance().hasMediaPlayerReady());
        assertEquals(R.drawable.play_button_drawable, backgroundOf(play));

        // Play, seek and pause on a finished track. The test passes only if none of them logs an
        // exception under the tag Lite.
        play.performClick();
        pump();
        dragSeekBar(a.findViewById(R.id.seekBar), 5_000);
        MeditationPlayer.getInstance().pause();
        assertFalse(playing());
        assertTrue(ShadowLog.getLogsForTag("Lite").stream().noneMatch(l -> l.throwable != null));
    }

    @Test
    public void pauseAfter70PercentRecordsHistoryOnce_onlyFirstPauseEverAsksForReview() throws Exception {
        MeditationActivity a = openWithLocalFile(4);
        Button play = a.findViewById(R.id.button_play);
        SeekBar seek = a.findViewById(R.id.seekBar);

        play.performClick(); // first pause ever, at the start
        pump();
        // The first pause asks for a review once but records nothing, since it happens at position
        // 0.
        assertEquals(1, reviewsAsked());
        assertTrue(HistoryDatabase.getInstance().getCountedHistoryList().isEmpty());
        assertNull(lastPlayed(4));

        play.performClick();
        pump();
        waitFor(() -> seek.getMax() == DURATION);
        // 71 000 of 100 000 is 71 %, just over the 70 % mark.
        dragSeekBar(seek, 71_000);
        waitFor(() -> text(a.getWindow().getDecorView(), R.id.text_time_elapsed).equals("1:11"));
        play.performClick();
        pump();
        // Pausing past the mark adds one counted history entry and sets last_played.
        assertEquals(1, HistoryDatabase.getInstance().getCountedHistoryList().get(0).count);
        String played = lastPlayed(4);
        assertNotNull(played);

        // Two seconds later, resuming and pausing again must not add a record, rewrite last_played
        // or ask for another review.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        play.performClick();
        pump();
        play.performClick();
        pump();
        assertEquals(1, HistoryDatabase.getInstance().getCountedHistoryList().get(0).count);
        assertEquals(played, lastPlayed(4));
        assertEquals(1, reviewsAsked());
    }

    @Test
    public void aMeditationDownloadedWhileAnotherEndsIsRecordedToo() throws Exception {
        // Meditation 8 is opened and paused at once.
        openWithLocalFile(8).findViewById(R.id.button_play).performClick();
        pump();
        screen.pause().stop().destroy(); // left while paused: the player keeps it

        // the next screen downloads; meditation 8 goes on from the notification to its end
        Meditation m = served(9, new byte[1000]);
        // The screen for 9 queues its download. Meditation 8 stays the player's loaded track.
        MeditationActivity a = open(intentFor(m));
        View root = a.getWindow().getDecorView();
        // Start commands go straight to the service, as the notification's would: play, then seek
        // to 71 000, which KEY_DATA gives as a string. Both act on meditation 8.
        app.startService(new Intent(app, PlayServiceLite.class).putExtra(PlayServiceLite.KEY_ACTION, PlayServiceLite.ACTION_PLAY));
        app.startService(new Intent(app, PlayServiceLite.class).putExtra(PlayServiceLite.KEY_ACTION, PlayServiceLite.ACTION_SET_POSITION)
                .putExtra(PlayServiceLite.KEY_DATA, "71000"));
        pump();
        // The new screen's elapsed label follows the player, so it shows 8's position.
        waitFor(() -> text(root, R.id.text_time_elapsed).equals("1:11"));
        // Thirty seconds past 71 s runs beyond the 100-second end, so 8 completes and is recorded
        // once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        pump();
        assertEquals(1, HistoryDatabase.getInstance().getCountedHistoryList().get(0).count);

        // Only now does 9's download finish. Playback switches to it and starts at 0:00.
        runDownload();
        assertTrue(playing());
        waitFor(() -> text(root, R.id.text_time_elapsed).equals("0:00"));
        // 72 000 passes 70 %, so this pause must bring the first counted entry to 2 and set 9's
        // last_played.
        dragSeekBar(a.findViewById(R.id.seekBar), 72_000);
        waitFor(() -> text(root, R.id.text_time_elapsed).equals("1:12"));
        a.findViewById(R.id.button_play).performClick();
        pump();
        assertEquals(2, HistoryDatabase.getInstance().getCountedHistoryList().get(0).count);
        assertNotNull(lastPlayed(9));
    }

    @Test
    public void backDuringDownloadAsks_noStays_yesCancelsAndRemovesPartialFile() throws Exception {
        // The served audio must be larger than the first chunk, so the transfer is still under way
        // when the cancel lands.
        Meditation m = served(5, new byte[600_000]);
        // Threads alive before opening are set aside, so only the new progress bar's animation
        // thread is counted.
        Set<Thread> before = progressThreads();
        MeditationActivity a = open(intentFor(m));
        Set<Thread> animation = progressThreads();
        animation.removeAll(before);
        // Exactly one new animation thread appears with the download view.
        assertEquals(1, animation.size());

        a.onBackPressed();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.meditation_download_cancel_msg), text(ask.getWindow().getDecorView(), android.R.id.message));
        // The negative button keeps the screen and the download.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        pump();
        assertFalse(a.isFinishing());

        a.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump();
        assertTrue(a.isFinishing());
        runDownload(); // the transfer writes its first chunk, sees the cancel and deletes it
        // list() returns null for a missing folder, so this requires the audios folder to exist
        // and be empty.
        assertArrayEquals(new String[0], new File(app.getFilesDir(), "audios").list());
        // 0 means no meditation is linked to the partial file's path.
        assertEquals(0, MeditationDatabase.getInstance().getMeditationIdByLocalLocation(localFile(m).getAbsolutePath()));

        // the closed screen's progress bar stops animating
        screen.pause().stop().destroy();
        // Destroying the screen must end that thread within waitFor's five seconds.
        waitFor(() -> animation.stream().noneMatch(Thread::isAlive));
    }

    @Test
    public void failedDownloadSaysSo_hidesItsProgress_backLeavesWithoutAsking() throws Exception {
        // null leaves nothing to serve, so the download fails.
        Meditation m = served(6, null);
        MeditationActivity a = open(intentFor(m));
        runDownload();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Download Unsuccessful : "));
        // As after a cancel, the folder must exist and hold nothing.
        assertArrayEquals(new String[0], new File(app.getFilesDir(), "audios").list());
        assertFalse(playing());
        assertEquals(View.GONE, a.findViewById(R.id.downloadInfo).getVisibility());

        a.onBackPressed();
        // With no download under way, back must leave without any dialog.
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(a.isFinishing());
    }
}
