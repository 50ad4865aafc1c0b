// Stand-in for libv2ray.CoreController of the Xray core's gomobile binding, which no registry
// serves. It keeps the running state, calls its CoreCallbackHandler, and counts the bytes of the
// answers to the requests it carries (measureDelay, sent through the first outbound's server as an
// HTTP proxy) as downlink of its first outbound's tag. It moves no packets.
package libv2ray;

import com.google.gson.JsonObject;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.LinkedHashMap;
import java.util.Map;

public class CoreController {
    private final CoreCallbackHandler handler;
    private volatile boolean running;
    private String proxyTag = "proxy";
    /** The first outbound's server, which carries measureDelay's requests; null sends them directly. */
    private Proxy node;
    /** Bytes received per outbound tag since the last query. */
    private final Map<String, Long> downlink = new LinkedHashMap<>();

    CoreController(CoreCallbackHandler handler) {
        this.handler = handler;
    }

    /** Starts the core on tunFd with configJson; throws when the config or fd is unusable. */
    public synchronized void startLoop(String configJson, int tunFd) throws Exception {
        if (running) throw new Exception("core is already running");
        JsonObject outbound = Libv2ray.firstOutbound(configJson);
        if (tunFd < 0) throw new Exception("bad tun fd " + tunFd);
        if (outbound.has("tag")) proxyTag = outbound.get("tag").getAsString();
        JsonObject server = Libv2ray.server(outbound);
        node = server == null ? null : new Proxy(Proxy.Type.HTTP,
            new InetSocketAddress(server.get("address").getAsString(), server.get("port").getAsInt()));
        downlink.clear();
        running = true;
        if (handler != null) {
            handler.startup();
            handler.onEmitStatus(0, "core started");
        }
    }

    public synchronized void stopLoop() {
        if (!running) return;
        running = false;
        if (handler != null) {
            handler.shutdown();
            handler.onEmitStatus(0, "core stopped");
        }
    }

    public boolean isRunning() {
        return running;
    }

    /** "tag,downlink,bytes" entries joined by ';', one per outbound that carried bytes; reading resets them. */
    public synchronized String queryAllOutboundTrafficStats() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Long> e : downlink.entrySet()) {
            if (sb.length() > 0) sb.append(';');
            sb.append(e.getKey()).append(",downlink,").append(e.getValue());
        }
        downlink.clear();
        return sb.toString();
    }

    /** Delay through the running core: a request to url through its node, -1 on failure. */
    public long measureDelay(String url) throws Exception {
        if (!running) throw new Exception("core is not running");
        long[] received = new long[1];
        long delay = Libv2ray.httpDelay(url, received, null, node);
        if (received[0] > 0) {
            synchronized (this) {
                downlink.merge(proxyTag, received[0], Long::sum);
            }
        }
        return delay;
    }
}
