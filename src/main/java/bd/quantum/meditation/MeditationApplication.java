/*
 * Sets up the meditation, placard and history stores, the shared assets and the preference bus in
 * onCreate, before any screen asks for them. It also hands a meditation's downloaded audio file to
 * other apps through a content URI.
 */
package bd.quantum.meditation;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import bd.quantum.meditation.db.HistoryDatabase;
import bd.quantum.meditation.db.MeditationDatabase;
import bd.quantum.meditation.db.PlacardCache;
import bd.quantum.meditation.models.Meditation;
import bd.quantum.meditation.utils.AssetUtils;

import java.io.File;

import org.galrerio.commons.PrefBus;

/**
 * Creates the stores and helpers the screens read through their getInstance methods.
 */
public class MeditationApplication extends Application {
    private static final String TAG = "MeditationApplication";

    @Override
    public void onCreate() {
        super.onCreate();
        MeditationDatabase.initInstance(this);
        PlacardCache.initInstance(this);
        HistoryDatabase.initInstance(this);
        AssetUtils.initInstance(this);
        // PrefBus.getValue and updateValue go through the PrefDb set here, so this must run before
        // any screen reads a preference.
        PrefBus.init(this);
    }

    /**
     * Opens a chooser that sends the meditation's local audio file. Without a local file nothing
     * is shared.
     */
    public static void shareMeditationAudio(Context context, Meditation meditation) {
        // Returning here keeps FileProvider from being asked for a URI to a file that is not
        // there.
        if (!meditation.localFileExists()) {
            Log.d(TAG, "No local audio for: " + meditation.getTitle());
            return;
        }

        File audioFile = new File(meditation.getLocalFileAbsPath());
        // The authority, package name plus ".provider", has to match the FileProvider declared for
        // the app.
        Uri uri = FileProvider.getUriForFile(context,
                context.getApplicationContext().getPackageName() + ".provider", audioFile);

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("audio/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        // The read grant lets the receiving app open the content URI without file access of its
        // own.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        context.startActivity(Intent.createChooser(shareIntent, "Share This Meditation"));
    }
}
