/*
 * Checks two parts of download-complete handling under Robolectric. A DOWNLOAD_COMPLETE broadcast
 * for an enqueued download must post exactly one notification, and that notification's text must
 * be the file's name. Firing the notification's delete intent must then give its id back, so the
 * next getNewId returns that same number. A second test checks that
 * DownloadCompleteNotification.getOpenFileIntent wraps a content-URI view intent in a chooser that
 * carries the read-grant flag.
 */
package bd.quantum.meditation.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import bd.quantum.meditation.notification.NotificationIdManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Download-complete broadcast, its notification, clearing it, and opening the file. */
@RunWith(RobolectricTestRunner.class)
public class DownloadCompleteTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void broadcastPostsNotification_clearingItFreesTheId() throws Exception {
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        File file = new File(app.getExternalFilesDir(null), "deep-breath.mp3");
        // The download is only enqueued, never transferred. Its id is what the broadcast carries,
        // and its destination name is what the notification text must show.
        long downloadId = downloads.enqueue(new DownloadManager.Request(Uri.parse("https://files.example/deep-breath.mp3"))
                .setDestinationUri(Uri.fromFile(file)));

        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, downloadId));
        // Broadcast receivers run on the main looper, so it has to be idled before the tray can be
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        StatusBarNotification[] shown = manager.getActiveNotifications();
        assertEquals(1, shown.length);
        Notification notification = shown[0].getNotification();
        assertEquals("deep-breath.mp3", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // While shown, its id is taken; once cleared, the same id is handed out again.
        notification.deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        // A newly built NotificationIdManager is used here, so the check holds only if the
        // released id is visible beyond the instance that handed it out.
        assertEquals(shown[0].getId(), new NotificationIdManager(app).getNewId());
    }

    @Test
    public void openFileIntentHandsTheAudioOnAsAReadableContentUri() {
        // The file is never created; the intent is built from its path alone.
        File file = new File(app.getFilesDir(), "audios/deep-breath.mp3");
        Intent chooser = DownloadCompleteNotification.getOpenFileIntent(app, file.getAbsolutePath());
        // The chooser carries the real view intent in EXTRA_INTENT, and it is that inner intent
        // whose URI must use the content scheme.
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content", view.getData().getScheme());
        // The grant flag is checked on the chooser, the intent that actually gets started.
        assertTrue((chooser.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
