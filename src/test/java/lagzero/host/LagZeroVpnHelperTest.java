/*
 * Checks the consent helpers: with the prepare result left as it starts, LagZeroVpnHelper reports
 * no consent and offers an intent, and once the prepare result is set to null it reports consent
 * and returns no intent.
 */
package lagzero.host;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.syriza.lagzero.LagZeroVpnHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class LagZeroVpnHelperTest {
    @Test
    public void consentIsAskedUntilTheUserAgrees() {
        Application app = RuntimeEnvironment.getApplication();
        assertFalse(LagZeroVpnHelper.isPrepared(app));
        assertNotNull(LagZeroVpnHelper.prepareIntent(app));

        ShadowVpnService.setPrepareResult(null);
        assertTrue(LagZeroVpnHelper.isPrepared(app));
        assertNull(LagZeroVpnHelper.prepareIntent(app));
    }
}
