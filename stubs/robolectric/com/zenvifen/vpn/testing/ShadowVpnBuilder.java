// Stand-in for the platform half of VpnService.Builder under Robolectric, which has nothing behind
// establish() and cannot parse the address strings the Builder is given. Enable it with
// @Config(shadows = ShadowVpnBuilder.class). The Builder's own checks still run; establish()
// answers null until the VPN is prepared (as VpnService.prepare reports), else the read/write
// descriptor of a temporary file, and records what the tunnel was given in `last`.
package com.zenvifen.vpn.testing;

import android.content.pm.PackageManager;
import android.net.LinkAddress;
import android.net.RouteInfo;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {

    /** What one establish() was given. */
    public static final class Tunnel {
        public final String session;
        public final int mtu;
        public final List<String> addresses = new ArrayList<>();
        public final List<String> routes = new ArrayList<>();
        public final List<String> dnsServers = new ArrayList<>();
        public final List<String> allowedApps = new ArrayList<>();
        public final List<String> disallowedApps = new ArrayList<>();

        Tunnel(String session, int mtu) {
            this.session = session;
            this.mtu = mtu;
        }
    }

    /** The tunnel of the last successful establish(), null before one. */
    public static volatile Tunnel last;

    @RealObject
    private VpnService.Builder realBuilder;

    @Resetter
    public static void reset() {
        last = null;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return realBuilder.addAddress(numeric(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return realBuilder.addRoute(numeric(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return realBuilder.addDnsServer(numeric(address));
    }

    /** The platform asks the package service; here the app's PackageManager answers. */
    @Implementation
    protected void verifyApp(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
    }

    @Implementation
    protected ParcelFileDescriptor establish() {
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) return null;
        Object config = ReflectionHelpers.getField(realBuilder, "mConfig");
        Tunnel tunnel = new Tunnel(
                ReflectionHelpers.getField(config, "session"),
                ReflectionHelpers.<Integer>getField(config, "mtu"));
        for (LinkAddress a : ReflectionHelpers.<List<LinkAddress>>getField(realBuilder, "mAddresses")) {
            tunnel.addresses.add(a.getAddress().getHostAddress() + "/" + a.getPrefixLength());
        }
        for (RouteInfo r : ReflectionHelpers.<List<RouteInfo>>getField(realBuilder, "mRoutes")) {
            tunnel.routes.add(r.getDestination().getAddress().getHostAddress() + "/" + r.getDestination().getPrefixLength());
        }
        addAll(tunnel.dnsServers, ReflectionHelpers.getField(config, "dnsServers"));
        addAll(tunnel.allowedApps, ReflectionHelpers.getField(config, "allowedApplications"));
        addAll(tunnel.disallowedApps, ReflectionHelpers.getField(config, "disallowedApplications"));
        try {
            File tun = File.createTempFile("tun", null);
            tun.deleteOnExit();
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
            last = tunnel;
            return pfd;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void addAll(List<String> to, List<String> from) {
        if (from != null) to.addAll(from);
    }

    /** Like InetAddress.parseNumericAddress: a numeric literal only, never a lookup. */
    private static InetAddress numeric(String address) {
        if (address == null || !(address.matches("\\d{1,3}(\\.\\d{1,3}){3}")
                || address.contains(":") && address.matches("[0-9a-fA-F:.]+"))) {
            throw new IllegalArgumentException("Not a numeric address: " + address);
        }
        try {
            return InetAddress.getByName(address);
        } catch (IOException e) {
            throw new IllegalArgumentException("Not a numeric address: " + address, e);
        }
    }
}
