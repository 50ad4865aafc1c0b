// Stand-in for libv2ray.CoreCallbackHandler of the Xray core's gomobile binding, which no registry
// serves: the callback the core calls when it starts, stops and reports its status.
package libv2ray;

public interface CoreCallbackHandler {
    long startup();

    long shutdown();

    long onEmitStatus(long code, String message);
}
