// Stand-in for the VPN device's protect under Robolectric, whose own protect(int) always answers
// false and whose protect(DatagramSocket) fails: a descriptor or socket that is open can be kept
// out of the tunnel.
package lagzero.stubs;

import android.net.VpnService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.net.DatagramSocket;

@Implements(VpnService.class)
public class ShadowVpnDevice extends ShadowVpnService {
    @Implementation
    protected boolean protect(int fd) {
        return fd >= 0 && new File("/proc/self/fd/" + fd).exists();
    }

    @Implementation
    protected boolean protect(DatagramSocket socket) {
        return !socket.isClosed();
    }
}
