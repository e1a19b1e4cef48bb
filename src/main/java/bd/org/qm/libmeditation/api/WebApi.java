package bd.org.qm.libmeditation.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * The library's web API: the meditation list, fetched on a background thread and handed back on
 * the main thread.
 */
public class WebApi {
    private static final String TAG = "WebApi";

    /**
     * Serves {"data": [ {"nod_node_id", "nod_title", "nod_audio": [...], "nod_image": [...]} ]}.
     */
    public static final String MEDITATION_LIST_URL = "https://files.meditation-provider.example/api/meditations.json";

    public interface Callback {
        /**
         * Exactly one of meditations and error is null.
         */
        void onResult(List<MeditationV5> meditations, Exception error);
    }

    /**
     * The last list body fetched, read back only when a later fetch fails.
     */
    private static File cacheFile;

    public static void initCache(Context context) {
        cacheFile = new File(context.getCacheDir(), "qm_meditation_list.json");
    }

    /**
     * Keeps only MeditationListResponse.validMeditations. When the fetch fails, the last list
     * fetched is used; with none cached the callback gets the error.
     */
    public static void getMeditations(Callback callback) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            List<MeditationV5> meditations = null;
            Exception error = null;
            try {
                String json = fetch();
                meditations = parse(json);
                FileUtils.writeStringToFile(cacheFile, json, StandardCharsets.UTF_8);
            } catch (Exception e) {
                Log.e(TAG, "Meditation list: " + e);
                if (meditations == null) {
                    error = e;
                    meditations = readCache();
                    if (meditations != null) error = null;
                }
            }
            final List<MeditationV5> result = meditations;
            final Exception resultError = error;
            mainHandler.post(() -> callback.onResult(result, resultError));
        }).start();
    }

    private static List<MeditationV5> readCache() {
        try {
            return cacheFile.exists() ? parse(FileUtils.readFileToString(cacheFile, StandardCharsets.UTF_8)) : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static List<MeditationV5> parse(String json) {
        return new Gson().fromJson(json, MeditationListResponse.class).getValidMeditations();
    }

    private static String fetch() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(MEDITATION_LIST_URL).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + MEDITATION_LIST_URL);
            }
            try (InputStream in = connection.getInputStream()) {
                return IOUtils.toString(in, StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }
}
