// Stand-in for the VPN device under Robolectric, which has none: VpnService.Builder parses its
// String overloads, checks apps against the application's package manager, and establishes a
// tunnel backed by a new temp file, or none while the app lacks VPN consent. It keeps the last
// tunnel's settings and plays the device's side of that tunnel.
package lagzero.stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.android.internal.net.VpnConfig;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    private static volatile VpnConfig lastConfig;
    private static volatile File tunnel;

    @RealObject private VpnService.Builder realBuilder;

    /** The settings of the last tunnel established: apps, addresses, routes, DNS servers. */
    public static VpnConfig lastConfig() {
        return lastConfig;
    }

    /**
     * The device's side of the last tunnel: puts one packet into it and returns the bytes that the
     * service wrote behind it, or null when nothing comes within timeoutMillis.
     */
    public static byte[] exchange(byte[] packet, long timeoutMillis)
            throws IOException, InterruptedException {
        File file = tunnel;
        long end = file.length() + packet.length;
        Files.write(file.toPath(), packet, StandardOpenOption.APPEND);
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (file.length() <= end) {
            if (System.currentTimeMillis() > deadline) return null;
            Thread.sleep(10);
        }
        byte[] all = Files.readAllBytes(file.toPath());
        return Arrays.copyOfRange(all, (int) end, all.length);
    }

    private static InetAddress parse(String address) {
        try {
            return InetAddress.getByName(address);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("Bad address " + address, e);
        }
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return realBuilder.addAddress(parse(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return realBuilder.addRoute(parse(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return realBuilder.addDnsServer(parse(address));
    }

    @Implementation
    protected void verifyApp(String packageName) throws android.content.pm.PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) return null;
        VpnConfig config = ReflectionHelpers.getField(realBuilder, "mConfig");
        config.addresses = ReflectionHelpers.getField(realBuilder, "mAddresses");
        config.routes = ReflectionHelpers.getField(realBuilder, "mRoutes");
        File file = File.createTempFile("lagzero-tun", null);
        file.deleteOnExit();
        lastConfig = config;
        tunnel = file;
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
