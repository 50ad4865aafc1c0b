// Stand-in for one VPN node of the seed and the network behind it (part of the stand-in backend,
// not a proxy of the Xray protocols): a listener on 127.0.0.1 that takes an HTTP CONNECT host:port,
// as the core stand-in sends requests through the running tunnel, and joins that connection to the
// stand-in's HTTPS server whatever host it names, so a link check's GET https://<host>/generate_204
// gets its 204 there. Backend.pingDelayMs delays its answer; a node taken down refuses connections.
package stubs.backend;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.function.LongSupplier;

final class NodeProxy {
    private final ServerSocket listener;
    private final int httpsPort;
    private final LongSupplier delayMs;
    private final ExecutorService pool;
    /** Open client connections, closed with the node (which ends their joined ones too). */
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();

    NodeProxy(int httpsPort, LongSupplier delayMs, ExecutorService pool) throws IOException {
        this.httpsPort = httpsPort;
        this.delayMs = delayMs;
        this.pool = pool;
        listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        pool.execute(this::accept);
    }

    int port() { return listener.getLocalPort(); }

    /** Takes the node down: the listener and its open connections close. */
    void close() {
        try { listener.close(); } catch (IOException ignored) { }
        for (Socket s : open) try { s.close(); } catch (IOException ignored) { }
    }

    private void accept() {
        while (!listener.isClosed()) {
            try {
                Socket client = listener.accept();
                open.add(client);
                pool.execute(() -> serve(client));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (client) {
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            String head = readHead(in);
            if (!head.startsWith("CONNECT ")) {
                out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            long wait = delayMs.getAsLong();
            if (wait > 0) Thread.sleep(wait);
            try (Socket upstream = new Socket(InetAddress.getLoopbackAddress(), httpsPort)) {
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                pool.execute(() -> pump(upstream, client));
                pump(client, upstream);
            }
        } catch (IOException | InterruptedException ignored) {
            // the client or the node went away
        } finally {
            open.remove(client);
        }
    }

    /** The request line and headers, up to the blank line; read byte by byte so nothing after it is taken. */
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int matched = 0;
        for (int c; matched < 4 && (c = in.read()) >= 0; ) {
            head.write(c);
            matched = c == "\r\n\r\n".charAt(matched) ? matched + 1 : c == '\r' ? 1 : 0;
        }
        return head.toString(StandardCharsets.US_ASCII);
    }

    /** Copies from one socket to the other until either ends, then closes the other's output. */
    private static void pump(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException ignored) {
            try { to.close(); } catch (IOException e) { }
        }
    }
}
