/*
 * Reads a whole file as UTF-8 text, and returns either the app's private files folder or the path
 * of the shared storage root.
 */
package bd.quantum.meditation.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {

    /**
     * Errors such as a missing file surface as IOException, and the stream is closed either way.
     */
    public static String readFile(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return SupportIOUtils.toString(in);
        }
    }

    /**
     * The app's own files folder, where downloaded audio is kept.
     */
    public static File getBuiltInStorage(Context context) {
        return context.getFilesDir();
    }

    public static String getExternalSDCardDir() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }
}
