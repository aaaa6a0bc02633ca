// Stand-in for the Qt app's native side, which is not in this repository: receives the four
// native callbacks of LagZeroVpnService and records them in order with their arguments.
package lagzero.stubs;

import com.syriza.lagzero.LagZeroVpnService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Implements(LagZeroVpnService.class)
public class ShadowQtNative extends ShadowVpnDevice {
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    /** The tunnel descriptor that native code was handed last, or -1. */
    public static volatile int tunFd = -1;

    @Implementation
    protected static void nativeOnVpnReady() {
        calls.add("nativeOnVpnReady");
    }

    @Implementation
    protected static void nativeOnTunFd(int fd) {
        tunFd = fd;
        calls.add("nativeOnTunFd(" + fd + ")");
    }

    @Implementation
    protected static void nativeOnTunClosed() {
        calls.add("nativeOnTunClosed");
    }

    @Implementation
    protected static void nativeOnShieldState(int active) {
        calls.add("nativeOnShieldState(" + active + ")");
    }
}
