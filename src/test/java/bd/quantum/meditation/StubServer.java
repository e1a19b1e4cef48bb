package bd.quantum.meditation;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.BindException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Starts, once per JVM, the content server stand-in of stubs/content-server on 127.0.0.1:443 and
 * returns the folder it serves: a file written to root()/a/b.mp3 is served at
 * https://&lt;any of the code's hosts&gt;/a/b.mp3 and at /download?filename=/a/b.mp3.
 */
public final class StubServer {
    // A system property, not a static field, marks the running server: Robolectric loads this class
    // once per sandbox, but the port is bound once per JVM.
    private static final String ROOT_PROPERTY = "stub.content.root";

    private StubServer() {
    }

    public static synchronized Path root() {
        String running = System.getProperty(ROOT_PROPERTY);
        if (running != null) return Paths.get(running);
        try {
            Path root = Files.createTempDirectory("content-server");
            Path keystore = Paths.get(System.getProperty("javax.net.ssl.trustStore", "target/stub-tls.p12"));
            // ContentServer is in the default package (it also runs as a single source file), so it
            // is reached by reflection. Another test JVM on this machine may hold the port a while.
            Method start = Class.forName("ContentServer").getMethod("start", Path.class, Path.class, int.class);
            for (int attempt = 1; ; attempt++) {
                try {
                    start.invoke(null, root, keystore, 443);
                    break;
                } catch (InvocationTargetException e) {
                    if (!(e.getCause() instanceof BindException) || attempt >= 300) throw e;
                    Thread.sleep(1000);
                }
            }
            System.setProperty(ROOT_PROPERTY, root.toString());
            return root;
        } catch (Exception e) {
            throw new IllegalStateException("content server stand-in did not start", e);
        }
    }
}
