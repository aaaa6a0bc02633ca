// Stand-in for ParcelFileDescriptor.detachFd under Robolectric, where it fails: hands out the
// descriptor and keeps it open for whoever took it.
package lagzero.stubs;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

import java.util.ArrayList;
import java.util.List;

@Implements(ParcelFileDescriptor.class)
public class ShadowDetachableFd extends ShadowParcelFileDescriptor {
    // Detached descriptors belong to the taker; holding them keeps the collector from closing them.
    private static final List<ParcelFileDescriptor> detached = new ArrayList<>();

    @RealObject private ParcelFileDescriptor realFd;

    @Implementation
    protected int detachFd() {
        synchronized (detached) {
            detached.add(realFd);
        }
        return getFd();
    }
}
