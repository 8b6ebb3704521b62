/*
 * Stand-in for the app's backend, which does not exist here: the site (webapp.example), the bundle
 * manifest host (bundles.example), the relay (relay.backend.example) and the image CDN
 * (img.cdn.example). One HTTPS server on this machine's loopback port 443 answers for all four
 * names (stubs/hosts points them here; the build makes its certificate with keytool).
 * GET serves the bytes of root/<host>/<path> (404 when there is none); POST records host, path and
 * body and answers 200.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class BackendStub {
    private BackendStub() {}

    /** One POST that arrived. */
    public static final class Post {
        public final String host, path, body;

        Post(String host, String path, String body) { this.host = host; this.path = path; this.body = body; }
    }

    private static final List<Post> posts = new CopyOnWriteArrayList<>();
    private static volatile File root;
    private static HttpsServer server;

    /** Serves files from folder; the server itself starts once and stays up. */
    public static synchronized void start(File folder) throws Exception {
        root = folder;
        if (server != null) return;
        char[] pass = System.getProperty("backend.storepass", "changeit").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("backend.keystore"))) { ks.load(in, pass); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.createContext("/", BackendStub::handle);
        s.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stub");
            t.setDaemon(true);
            return t;
        }));
        s.start();
        server = s;
    }

    /** The POSTs received so far, oldest first. */
    public static List<Post> posts() { return posts; }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String host = ex.getRequestHeaders().getFirst("Host");
            if (host != null && host.indexOf(':') >= 0) host = host.substring(0, host.indexOf(':'));
            String path = ex.getRequestURI().getPath();
            if ("POST".equals(ex.getRequestMethod())) {
                posts.add(new Post(host, path, new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                ex.sendResponseHeaders(200, -1);
                return;
            }
            File f = new File(new File(root, String.valueOf(host)), path);
            if (path.contains("..") || !f.isFile()) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            byte[] b = Files.readAllBytes(f.toPath());
            ex.sendResponseHeaders(200, b.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(b); }
        } finally {
            ex.close();
        }
    }
}
