// Stand-in for libv2ray.Libv2ray, the entry point of the Xray core's gomobile binding, which no
// registry serves. It runs no proxy: a core checks the config it is given, and delays are the time
// of a real HTTP request to the given URL, made directly from this process (a running core's, see
// CoreController.measureDelay, through its node as an HTTP proxy).
package libv2ray;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;

public abstract class Libv2ray {
    private static final int TIMEOUT_MS = 10_000;

    private Libv2ray() {
    }

    public static CoreController newCoreController(CoreCallbackHandler handler) {
        return new CoreController(handler);
    }

    /** Nothing to set up: the stand-in reads no geo files and makes no XUDP flows. */
    public static void initCoreEnv(String path, String key) {
    }

    public static String checkVersionX() {
        return "libv2ray stand-in";
    }

    /**
     * Delay of the node in configJson: the time of a request to url, -1 on failure. The request is
     * made directly and names the node it stands for in an X-Outbound header ("address:port").
     */
    public static long measureOutboundDelay(String configJson, String url) throws Exception {
        JsonObject server = server(firstOutbound(configJson));
        return httpDelay(url, null, server == null ? null : server.get("address").getAsString() + ":" + server.get("port").getAsInt(), null);
    }

    /** The first server (vnext or servers entry) of an outbound, or null. */
    static JsonObject server(JsonObject outbound) {
        JsonObject settings = outbound.getAsJsonObject("settings");
        JsonArray servers = settings == null ? null : settings.has("vnext") ? settings.getAsJsonArray("vnext") : settings.getAsJsonArray("servers");
        return servers == null || servers.size() == 0 ? null : servers.get(0).getAsJsonObject();
    }

    /** The first outbound of a full Xray config; throws when the config has none. */
    static JsonObject firstOutbound(String configJson) throws Exception {
        JsonElement root;
        try {
            root = JsonParser.parseString(configJson);
        } catch (RuntimeException e) {
            throw new Exception("invalid config: " + e.getMessage(), e);
        }
        JsonArray outbounds = root.isJsonObject() ? root.getAsJsonObject().getAsJsonArray("outbounds") : null;
        if (outbounds == null || outbounds.size() == 0 || !outbounds.get(0).isJsonObject()) {
            throw new Exception("invalid config: no outbound");
        }
        return outbounds.get(0).getAsJsonObject();
    }

    /**
     * Times a GET of url until its whole answer is read. Only 200 and 204 count; any failure
     * gives -1. The bytes of the answer (status line, headers, body) are added to received[0]
     * when it is given. With a proxy the request goes through it.
     */
    static long httpDelay(String url, long[] received, String outbound, Proxy proxy) {
        HttpURLConnection conn = null;
        long start = System.nanoTime();
        try {
            conn = (HttpURLConnection) (proxy == null ? new URL(url).openConnection() : new URL(url).openConnection(proxy));
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setInstanceFollowRedirects(false);
            conn.setUseCaches(false);
            if (outbound != null) conn.setRequestProperty("X-Outbound", outbound);
            int code = conn.getResponseCode();
            long bytes = 2;
            for (int i = 0; conn.getHeaderField(i) != null; i++) {
                String key = conn.getHeaderFieldKey(i);
                bytes += (key == null ? 0 : key.length() + 2) + conn.getHeaderField(i).length() + 2;
            }
            try (InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream()) {
                if (in != null) {
                    byte[] buf = new byte[8192];
                    for (int n; (n = in.read(buf)) > 0; ) bytes += n;
                }
            }
            if (received != null) received[0] += bytes;
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_NO_CONTENT) return -1L;
            return Math.max(1L, (System.nanoTime() - start) / 1_000_000L);
        } catch (Exception e) {
            return -1L;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
