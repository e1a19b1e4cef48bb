/*
 * Gives apps static entry points into the meditation library: init prepares the web cache and the
 * database singleton from a context. It also keeps a configurable homepage activity class, which
 * falls back to MeditationHomepageActivity when none is set. shareMeditationAudio sends a
 * meditation's downloaded audio file to other apps through the system chooser.
 */
package bd.org.qm.libmeditation;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.content.FileProvider;

import bd.org.qm.libmeditation.api.WebApi;
import bd.org.qm.libmeditation.db.MeditationDatabase;
import bd.org.qm.libmeditation.models.Meditation;
import bd.org.qm.libmeditation.ui.MeditationHomepageActivity;

import com.google.gson.GsonBuilder;

import java.io.File;

public class LibMeditation {
    private static final String TAG = "LibMeditation";

    /**
     * A String.format template; %s is replaced by the audio file name.
     */
    public static final String RAW_DOWNLOAD_URL = "https://files.publisher.example/download?filename=/audio/publication/%s";

    public static final String RAW_IMG_URL = "https://files.publisher.example/media/image/publication/%s";
    /**
     * Null until setHomepageClass is called or getHomepageClass fills in the default.
     */
    private static Class<?> homepageClass;

    /**
     * Both calls take the given context and set up the WebApi cache and the MeditationDatabase
     * instance.
     */
    public static void init(Context context) {
        WebApi.initCache(context);
        MeditationDatabase.initInstance(context);
    }

    /**
     * Set your Homepage class
     *
     * @param klass your Homepage class
     */
    public static void setHomepageClass(final Class<?> klass) {
        LibMeditation.homepageClass = klass;
    }

    /**
     * The default is filled in lazily, so passing null to setHomepageClass restores
     * MeditationHomepageActivity on the next call.
     */
    public static Class<?> getHomepageClass() {
        if (LibMeditation.homepageClass == null) {
            LibMeditation.homepageClass = MeditationHomepageActivity.class;
        }
        return LibMeditation.homepageClass;
    }


    /**
     * Shares the particular Meditation audio (if it is available)
     *
     * @param context  Activity context
     * @param meditation Meditation that has to be shared
     */
    public static void shareMeditationAudio(Context context, Meditation meditation) {
        // Without offline audio, nothing is shared: the meditation is logged as pretty-printed
        // JSON and the method returns.
        if (!MeditationDatabase.hasOfflineAudio(meditation.getUid())) {
            Log.d(TAG, "Offline Audio doesn't exist for UID: " + meditation.getUid());
            String meditationDetails = new GsonBuilder().setPrettyPrinting().create().toJson(meditation);
            Log.e(TAG, "MeditationInfo: " + meditationDetails);
            return;
        }

        String audioPath = MeditationDatabase.getCachedAudioPath(meditation.getUid());
        File audioFile = new File(audioPath);
        Uri uri = Uri.fromFile(audioFile);
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("audio/*");

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            shareIntent.putExtra(
                    Intent.EXTRA_STREAM,
                    FileProvider.getUriForFile(
                            context,
                            context.getApplicationContext()
                                    .getPackageName() + ".provider", audioFile));
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        }

        // The chooser lets the user pick the receiving app, with the given title.
        context.startActivity(Intent.createChooser(shareIntent, "Share This Meditation"));
    }
}
