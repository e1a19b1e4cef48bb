/*
 * Stand-in for the publisher's web servers (content.example, files.example, files.publisher.example,
 * files.meditation-provider.example), which cannot be reached here. A small HTTPS file server on
 * 127.0.0.1 that serves the files of one folder: a request path /a/b.mp3 and a download request
 * /download?filename=/a/b.mp3 both serve <folder>/a/b.mp3; a missing file gives 404.
 *
 * Its TLS key is made at run time with keytool into a PKCS12 store (password "changeit") that is
 * never committed; the same file is the client's trust store. Run with the JDK only:
 *   java stubs/content-server/ContentServer.java <folder> [keystore, default target/stub-tls.p12] [port, default 443]
 * and start the client JVM with -Djdk.net.hosts.file=stubs/hosts
 * -Djavax.net.ssl.trustStore=target/stub-tls.p12 -Djavax.net.ssl.trustStorePassword=changeit
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ContentServer {
    static final String PASSWORD = "changeit";
    static final String HOSTS = "dns:content.example,dns:files.example,dns:files.publisher.example,"
            + "dns:files.meditation-provider.example";

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java ContentServer.java <folder> [keystore] [port]");
            System.exit(2);
        }
        Path keystore = Paths.get(args.length > 1 ? args[1] : "target/stub-tls.p12");
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 443;
        start(Paths.get(args[0]), keystore, port);
        System.out.println("Serving " + Paths.get(args[0]).toAbsolutePath() + " on https://127.0.0.1:" + port
                + " (keystore " + keystore.toAbsolutePath() + ")");
        Thread.currentThread().join();
    }

    /** Makes the keystore if missing, then serves root on 127.0.0.1:port until the JVM ends. */
    public static HttpsServer start(Path root, Path keystore, int port) throws Exception {
        ensureKeystore(keystore);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        Path base = root.toAbsolutePath().normalize();
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "content-server");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", exchange -> serve(base, exchange));
        // Started from a daemon thread so that its dispatcher thread is a daemon too and never keeps
        // a test JVM alive.
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        starter.join();
        return server;
    }

    /** Creates the PKCS12 keystore with one key for all the code's host names, as the build does. */
    static void ensureKeystore(Path keystore) throws Exception {
        if (Files.exists(keystore)) return;
        Path dir = keystore.toAbsolutePath().getParent();
        if (dir != null) Files.createDirectories(dir);
        Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keyalg", "RSA", "-alias", "stub", "-storetype", "PKCS12",
                "-keystore", keystore.toString(), "-storepass", PASSWORD, "-keypass", PASSWORD,
                "-dname", "CN=content.example", "-validity", "3650", "-ext", "SAN=" + HOSTS)
                .inheritIO().start();
        if (p.waitFor() != 0) throw new IOException("keytool failed for " + keystore);
    }

    private static void serve(Path base, HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            if ("/download".equals(path)) path = queryValue(exchange.getRequestURI().getRawQuery(), "filename");
            Path file = path == null ? null : base.resolve(path.replaceFirst("^/+", "")).normalize();
            if (file == null || !file.startsWith(base) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            String type = URLConnection.guessContentTypeFromName(file.getFileName().toString());
            exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
            long length = Files.size(file);
            if ("HEAD".equals(exchange.getRequestMethod())) {
                exchange.getResponseHeaders().set("Content-Length", String.valueOf(length));
                exchange.sendResponseHeaders(200, -1);
                return;
            }
            // 0 would mean a chunked body to HttpServer; -1 sends an empty one with Content-Length 0.
            exchange.sendResponseHeaders(200, length == 0 ? -1 : length);
            try (OutputStream out = exchange.getResponseBody()) {
                Files.copy(file, out);
            }
        }
    }

    private static String queryValue(String rawQuery, String name) {
        if (rawQuery == null) return null;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name))
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
        }
        return null;
    }
}
