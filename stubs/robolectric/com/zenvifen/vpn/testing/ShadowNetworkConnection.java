// Stand-in for the platform half of android.net.Network.openConnection under Robolectric: the framework's
// version resolves host names through InetAddress.getAllByNameOnNet, which the JVM lacks (NoSuchMethodError).
// Here a connection bound to a network is a plain JVM connection on this machine's network.
// Enabled for all tests in src/test/resources/robolectric.properties; Robolectric's ShadowNetwork still serves the rest.
package com.zenvifen.vpn.testing;

import android.net.Network;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

@Implements(Network.class)
public class ShadowNetworkConnection extends ShadowNetwork {

    @Implementation
    protected URLConnection openConnection(URL url) throws IOException {
        return url.openConnection();
    }
}
