// Stand-in for ParcelFileDescriptor under Robolectric: detachFd, which fails there, hands out the
// descriptor and keeps it open for whoever took it, and closing a tunnel first ends a read that
// waits on it, as Android's close does.
package lagzero.stubs;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;

@Implements(ParcelFileDescriptor.class)
public class ShadowDetachableFd extends ShadowParcelFileDescriptor {
    // Detached descriptors belong to the taker; holding them keeps the collector from closing them.
    private static final List<ParcelFileDescriptor> detached = new ArrayList<>();

    @RealObject private ParcelFileDescriptor realFd;
    /** The service's end of the socket pair when this is a tunnel of ShadowVpnBuilder. */
    SocketChannel tunnel;

    @Implementation
    protected int detachFd() {
        synchronized (detached) {
            detached.add(realFd);
        }
        return ReflectionHelpers.getField(realFd.getFileDescriptor(), "fd");
    }

    @Implementation
    protected void close() throws IOException {
        if (tunnel != null) {
            tunnel.shutdownInput();
            new FileInputStream(realFd.getFileDescriptor()).close();
        }
        super.close();
    }
}
