/*
 * Reacts to the download manager's completion broadcast. It posts a completion event on the
 * default EventBus, looks up the finished download's local file, and hands the file's absolute
 * path to DownloadCompleteNotification to show a notification.
 */
package bd.quantum.meditation.download;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import bd.quantum.meditation.models.Events;

import java.io.File;

import org.greenrobot.eventbus.EventBus;

public class DownloadBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
            // The event is posted before any lookup and carries a fixed label, not the real path.
            // Subscribers needing the download must read its id from the intent.
            Events.EventDownloadDone eventDownloadDone = new Events.EventDownloadDone("A Happy File!", intent);
            EventBus.getDefault().post(eventDownloadDone);

            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

            DownloadManager.Query query = new DownloadManager.Query();
            // Restrict the query to the download that just finished
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
            // -1 marks a missing id extra. The query then stays unfiltered and the first row of
            // all downloads is used.
            if (downloadId != -1L) {
                query.setFilterById(downloadId);
            }

            String fileName = null;
            // The event has already been posted, so an early return only skips the notification.
            if (downloadManager == null)
                return;

            Cursor c = downloadManager.query(query);
            if (c.moveToFirst()) {
                String uriString = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));

                if (uriString != null) {
                    // The local URI is parsed and its path taken, so for a file URI the path is
                    // used directly.
                    File file = new File(Uri.parse(uriString).getPath());
                    fileName = file.getAbsolutePath();
                }

                Log.i("DOWNLOAD LISTENER", "file filename: " + fileName);

            } else {
                Log.i("DOWNLOAD LISTENER", "empty cursor :(");
            }
            c.close();

            // No notification is shown when the download has no local URI.
            if (fileName == null) return;

            DownloadCompleteNotification.notify(context, fileName);
        }
    }
}
