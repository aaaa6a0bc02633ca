/*
 * Checks LagZeroAuthRedirect under Robolectric: a browsable lagzero link must be kept for exactly
 * one takePendingUrl call, bring QtActivity back and finish the redirect, while a VIEW intent with
 * no data keeps nothing. The pending URL is static, so each test drains it first.
 */
package lagzero.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.syriza.lagzero.LagZeroAuthRedirect;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt.android.bindings.QtActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LagZeroAuthRedirectTest {
    @Before
    public void clearPendingUrl() {
        // Draining here stops a link left by an earlier test from showing up in this one.
        LagZeroAuthRedirect.takePendingUrl();
    }

    @Test
    public void linkIsKeptOnceAndQtActivityIsBroughtBack() {
        String url = "lagzero://auth/callback?code=abc&state=1";
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
        LagZeroAuthRedirect activity = Robolectric.buildActivity(LagZeroAuthRedirect.class, view).create().get();

        Intent launch = shadowOf(activity).getNextStartedActivity();
        assertEquals(QtActivity.class.getName(), launch.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
        // Masking with the three flags checks that all of them are set while allowing other flags
        // as well.
        assertEquals(flags, launch.getFlags() & flags);
        assertTrue(activity.isFinishing());
        assertEquals(url, LagZeroAuthRedirect.takePendingUrl());
        // The second take gives the empty string, not null, which shows the first take consumed
        // the link.
        assertEquals("", LagZeroAuthRedirect.takePendingUrl());
    }

    @Test
    public void viewWithoutDataKeepsNothing() {
        LagZeroAuthRedirect activity = Robolectric
                .buildActivity(LagZeroAuthRedirect.class, new Intent(Intent.ACTION_VIEW)).create().get();
        assertTrue(activity.isFinishing());
        // With no data the redirect still finishes, and the pending URL stays empty.
        assertEquals("", LagZeroAuthRedirect.takePendingUrl());
    }
}
