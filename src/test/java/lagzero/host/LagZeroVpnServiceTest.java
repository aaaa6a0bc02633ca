/*
 * Tests game mode of LagZeroVpnService through the helper. Each test grants consent, clears the
 * native callback log and resets tunFd, then queues an intent with the helper and starts or feeds
 * the service. Assertions read the recorded callbacks, the foreground notification and the tunnel
 * settings that ShadowVpnBuilder kept. They cover package filtering, the empty list, refusal
 * without an installed package or consent, stop and revoke, redelivery on restart, and protectFd's
 * dependence on a running service.
 */
package lagzero.host;

import static lagzero.host.LagZeroHostExample.deliver;
import static lagzero.host.LagZeroHostExample.install;
import static lagzero.host.LagZeroHostExample.startService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.net.RouteInfo;

import com.android.internal.net.VpnConfig;
import com.syriza.lagzero.LagZeroVpnHelper;
import com.syriza.lagzero.LagZeroVpnService;

import lagzero.stubs.ShadowQtNative;
import lagzero.stubs.ShadowVpnBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Game mode, stop and revoke, and protect. */
@RunWith(RobolectricTestRunner.class)
public class LagZeroVpnServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void consentAndClearNativeCalls() {
        ShadowVpnService.setPrepareResult(null);
        ShadowQtNative.calls.clear();
        // Reset so that a descriptor left by an earlier test cannot satisfy the tunFd >= 0 checks.
        ShadowQtNative.tunFd = -1;
    }

    /**
     * Also used by LagZeroShieldDnsTest; lists each route's destination prefix as text, in the
     * builder's order.
     */
    static List<String> routes(VpnConfig config) {
        List<String> out = new ArrayList<>();
        for (RouteInfo route : config.routes) out.add(route.getDestination().toString());
        return out;
    }

    @Test
    public void gameModeAdmitsOnlyTheInstalledListedPackages() {
        install(app, "com.game.one");
        // com.game.one is listed twice with mixed separators and com.game.two is not installed,
        // yet allowedApplications must hold com.game.one just once.
        LagZeroVpnHelper.start(app, "com.game.one, com.game.two;com.game.one");
        LagZeroVpnService service = startService(app).get();

        assertEquals(Arrays.asList("nativeOnVpnReady", "nativeOnTunFd(" + ShadowQtNative.tunFd + ")"),
                ShadowQtNative.calls);
        assertTrue(ShadowQtNative.tunFd >= 0);
        assertEquals("LagZero", shadowOf(service).getLastForegroundNotification().extras.getString("android.title"));
        VpnConfig config = ShadowVpnBuilder.lastConfig();
        assertEquals(Arrays.asList("com.game.one"), config.allowedApplications);
        assertEquals("LagZero", config.session);
        assertEquals(1280, config.mtu);
        assertFalse(config.blocking);
        assertEquals(Arrays.asList("1.1.1.1"), config.dnsServers);
        assertEquals("[10.8.0.2/32, fd00:8:0:0:0:0:0:2/128]", config.addresses.toString());
        assertEquals(Arrays.asList("0.0.0.0/0", "0:0:0:0:0:0:0:0/0"), routes(config));
    }

    @Test
    public void emptyListAdmitsEveryAppButThisOne() {
        LagZeroVpnHelper.start(app, "");
        startService(app);

        VpnConfig config = ShadowVpnBuilder.lastConfig();
        // With no list, the tunnel must exclude this app rather than allow specific ones.
        assertEquals(Arrays.asList(app.getPackageName()), config.disallowedApplications);
        assertEquals(Arrays.asList("0.0.0.0/0", "0:0:0:0:0:0:0:0/0"), routes(config));
        assertTrue(ShadowQtNative.tunFd >= 0);
    }

    @Test
    public void noTunnelWhenNoListedPackageIsInstalledOrConsentIsMissing() {
        LagZeroVpnHelper.start(app, "com.game.absent");
        // First case: the only listed package is not installed, so no app can be allowed.
        assertTunnelRefused(startService(app));

        ShadowQtNative.calls.clear();
        // Second case: consent is withdrawn, so establish returns null.
        ShadowVpnService.setPrepareResult(VpnConfig.getIntentForConfirmation());
        LagZeroVpnHelper.start(app, "");
        assertTunnelRefused(startService(app));
    }

    private static void assertTunnelRefused(ServiceController<LagZeroVpnService> service) {
        // Only the first and last callbacks are fixed, but no descriptor may reach native code and
        // the service must stop itself.
        assertEquals("nativeOnVpnReady", ShadowQtNative.calls.get(0));
        assertEquals("nativeOnTunClosed", ShadowQtNative.calls.get(ShadowQtNative.calls.size() - 1));
        assertFalse(ShadowQtNative.calls.toString().contains("nativeOnTunFd"));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void stopAndRevokeReportTheCloseOnceAndStop() {
        LagZeroVpnHelper.start(app, "");
        ServiceController<LagZeroVpnService> service = startService(app);
        ShadowQtNative.calls.clear();
        LagZeroVpnHelper.stop(app);
        // The stop intent reaches the running service before destroy, and exactly one
        // nativeOnTunClosed must result from both.
        deliver(app, service).destroy();
        assertEquals(Arrays.asList("nativeOnTunClosed"), ShadowQtNative.calls);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(shadowOf(service.get()).isForegroundStopped());

        LagZeroVpnHelper.start(app, "");
        service = startService(app);
        ShadowQtNative.calls.clear();
        // Revoke followed by destroy must also report the close only once.
        service.get().onRevoke();
        service.destroy();
        assertEquals(Arrays.asList("nativeOnTunClosed"), ShadowQtNative.calls);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void theSystemRestartsAGameOrShieldWithTheIntentThatStartedIt() {
        install(app, "com.game.one");
        LagZeroVpnHelper.start(app, "com.game.one");
        // Built without an intent so that onStartCommand can be called directly and its return
        // value checked.
        LagZeroVpnService service = Robolectric.buildService(LagZeroVpnService.class).create().get();
        // START_REDELIVER_INTENT makes a restarted service receive its start intent again; both
        // game and shield starts must return it.
        assertEquals(Service.START_REDELIVER_INTENT,
                service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1));
        LagZeroVpnHelper.startShield(app, "std", "127.0.0.1", "127.0.0.1");
        assertEquals(Service.START_REDELIVER_INTENT,
                service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2));
        service.onDestroy();
    }

    @Test
    public void protectFdAnswersOnlyWhileTheServiceRuns() {
        LagZeroVpnHelper.start(app, "");
        ServiceController<LagZeroVpnService> service = startService(app);
        // While the service runs, protecting the tunnel descriptor must succeed and -1 must fail.
        assertTrue(LagZeroVpnHelper.protectFd(ShadowQtNative.tunFd));
        assertFalse(LagZeroVpnHelper.protectFd(-1));
        service.destroy();
        // After destroy the same descriptor is refused, so protectFd needs a live service
        // instance.
        assertFalse(LagZeroVpnHelper.protectFd(ShadowQtNative.tunFd));
    }
}
