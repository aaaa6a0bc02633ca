// Stand-in for the VPN device under Robolectric, which has none: VpnService.Builder parses its
// String overloads, checks apps against the application's package manager, and establishes a
// tunnel, or none while the app lacks VPN consent: one end of a new Unix socket pair, whose reads
// wait for a packet as a TUN device's do. It keeps the last tunnel's settings and plays the
// device's side of that tunnel on the other end.
package lagzero.stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.android.internal.net.VpnConfig;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileDescriptor;
import java.io.IOException;
import java.net.InetAddress;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.util.Arrays;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    private static volatile VpnConfig lastConfig;
    private static volatile SocketChannel device;

    @RealObject private VpnService.Builder realBuilder;

    /** The settings of the last tunnel established: apps, addresses, routes, DNS servers. */
    public static VpnConfig lastConfig() {
        return lastConfig;
    }

    /**
     * The device's side of the last tunnel: puts one packet into it and returns the bytes that the
     * service wrote back, or null when nothing comes within timeoutMillis.
     */
    public static byte[] exchange(byte[] packet, long timeoutMillis)
            throws IOException, InterruptedException {
        SocketChannel channel = device;
        channel.write(ByteBuffer.wrap(packet));
        ByteBuffer reply = ByteBuffer.allocate(65536);
        long deadline = System.currentTimeMillis() + timeoutMillis;
        int read;
        while ((read = channel.read(reply)) == 0) {
            if (System.currentTimeMillis() > deadline) return null;
            Thread.sleep(10);
        }
        return read < 0 ? null : Arrays.copyOf(reply.array(), reply.position());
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
        SocketChannel tunnel;
        try (ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
            server.bind(null);
            device = SocketChannel.open(server.getLocalAddress());
            tunnel = server.accept();
            Files.delete(((UnixDomainSocketAddress) server.getLocalAddress()).getPath());
        }
        device.configureBlocking(false);
        lastConfig = config;
        FileDescriptor fd = ReflectionHelpers.getField(tunnel, "fd");
        ParcelFileDescriptor pfd = ReflectionHelpers.callConstructor(ParcelFileDescriptor.class,
                ReflectionHelpers.ClassParameter.from(FileDescriptor.class, fd));
        ShadowDetachableFd shadow = Shadow.extract(pfd);
        shadow.tunnel = tunnel;
        return pfd;
    }
}
