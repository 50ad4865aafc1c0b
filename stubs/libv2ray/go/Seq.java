// Stand-in for go.Seq, the runtime class of a gomobile binding (here the Xray core's, libv2ray),
// which no registry serves. The stand-in core needs no Android context, so none is kept.
package go;

public abstract class Seq {
    private Seq() {
    }

    public static void setContext(Object ctx) {
    }
}
