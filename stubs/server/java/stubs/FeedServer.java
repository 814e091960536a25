// Feed/download server stand-in: HTTPS on 127.0.0.1:443, serves files under a root folder by raw request target.
package stubs;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class FeedServer implements Closeable {
    private final Path root;
    private final ServerSocket server;

    private FeedServer(Path root, ServerSocket server) {
        this.root = root.toAbsolutePath().normalize();
        this.server = server;
    }

    public static FeedServer start(Path root) throws IOException {
        try {
            char[] pass = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(Path.of(System.getProperty("javax.net.ssl.trustStore")))) {
                ks.load(in, pass);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pass);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            FeedServer fs = new FeedServer(root, ctx.getServerSocketFactory()
                    .createServerSocket(443, 50, InetAddress.getByName("127.0.0.1")));
            daemon(fs::accept);
            return fs;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "FeedServer");
        t.setDaemon(true);
        t.start();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                daemon(() -> serve(s));
            } catch (IOException ignored) {
            }
        }
    }

    private void serve(Socket s) {
        try (s) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            // Only the request target is used, and the method is ignored, so every method gets the
            // same reply with a body. A real HTTP server sends no body in its reply to HEAD.
            String[] line = in.readLine().split(" ");
            for (String h = in.readLine(); h != null && !h.isEmpty(); h = in.readLine()) {
            }
            String target = URLDecoder.decode(line[1].replace("+", "%2B"), StandardCharsets.UTF_8);
            Path file = root.resolve(target.substring(1) + (target.endsWith("/") ? "index" : "")).normalize();
            OutputStream out = s.getOutputStream();
            if (file.startsWith(root) && Files.isRegularFile(file)) {
                byte[] body = Files.readAllBytes(file);
                out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.write(body);
            } else {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            }
            out.flush();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
