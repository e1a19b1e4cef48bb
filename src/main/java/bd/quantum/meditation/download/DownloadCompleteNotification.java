/*
 * Builds the download-complete notification and the intent used to open a downloaded file. notify
 * opens MainActivity on tap. When the user dismisses the notification, it sends a broadcast to
 * DcnActionReceiver carrying the notification's id. getOpenFileIntent exposes the file through the
 * app's FileProvider and uses fileExt to look up the MIME type.
 */
package bd.quantum.meditation.download;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import bd.quantum.meditation.R;
import bd.quantum.meditation.notification.DcnActionReceiver;
import bd.quantum.meditation.notification.NotificationIdManager;
import bd.quantum.meditation.ui.activities.MainActivity;

import java.io.File;

public class DownloadCompleteNotification {

    public static void notify(Context context, String fileName) {

        Intent notificationIntent = new Intent(context, MainActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT means every download notification shares this
        // one PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        File file = new File(fileName);

        Intent clearIntent = new Intent(DcnActionReceiver.ACTION_NOTIFICATION_CLEAR);
        // Android 8+ delivers a manifest receiver only broadcasts aimed at its app.
        clearIntent.setPackage(context.getPackageName());
        // One fresh id serves as the notification id, the request code and the extra. The matching
        // request code keeps each delete intent distinct, so one notification's extra does not
        // overwrite another's.
        int notificationId = new NotificationIdManager(context).getNewId();
        clearIntent.putExtra(DcnActionReceiver.KEY_NOTIFICATION_ID, notificationId);
        PendingIntent clearPendingIntent = PendingIntent.getBroadcast(context, notificationId, clearIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // This channel id must match the one registered below on Android 8+, or the notification
        // is not shown there.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "download_complete_channel")
                .setContentTitle("Meditation - Download Complete")
                .setContentText(file.getName())
                .setSmallIcon(R.drawable.ic_done_white_24dp);

        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setDeleteIntent(clearPendingIntent);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // This runs on every notify. Registering an id that already exists does not create a
        // duplicate channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = context.getString(R.string.download_complete_notification);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel("download_complete_channel", name, importance);
            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }

        if (notificationManager != null) {
            // The same id as the clear intent's extra, so the dismiss broadcast identifies this
            // notification.
            notificationManager.notify(notificationId, notificationBuilder.build());
        }
    }

    /**
     * Wraps an ACTION_VIEW intent in a chooser. The file goes out as a content URI of the app's
     * FileProvider, with read permission granted. The MIME type is null when the extension is
     * unknown.
     */
    public static Intent getOpenFileIntent(Context context, String fileName) {
        // The authority is the package name plus ".provider". getUriForFile throws
        // IllegalArgumentException for a file outside the provider's configured paths.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", new File(fileName));
        MimeTypeMap myMime = MimeTypeMap.getSingleton();
        String mime = myMime.getMimeTypeFromExtension(fileExt(fileName));

        Intent intentToOpenFile = new Intent(Intent.ACTION_VIEW);
        intentToOpenFile.setDataAndType(uri, mime);
        intentToOpenFile.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Log.d("Extension", "" + mime);
        return Intent.createChooser(intentToOpenFile, "Open File With");
    }

    /**
     * Takes the text after the last dot: "/x/a.tar.gz" gives "gz". With no dot, the whole string
     * is returned, and the MIME lookup then gives null.
     */
    private static String fileExt(String fileName) {
        String[] parts = fileName.split("\\.");
        String ext = parts[parts.length - 1];

        System.out.println(ext);
        return ext;
    }
}
