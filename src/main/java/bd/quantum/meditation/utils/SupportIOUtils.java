package bd.quantum.meditation.utils;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class SupportIOUtils {

    /**
     * Reads the stream to its end as UTF-8 and closes it.
     */
    public static String toString(InputStream in) throws IOException {
        try (InputStream input = in) {
            return IOUtils.toString(input, StandardCharsets.UTF_8);
        }
    }
}
