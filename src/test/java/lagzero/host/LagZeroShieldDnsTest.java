/*
 * Runs the DNS shield end to end. Before each test, consent is granted and the native callback log
 * is cleared; startShield then queues the service intent and starts the service, and hand-built
 * DNS packets go in through the tunnel's device side with ShadowVpnBuilder.exchange. Replies are
 * checked field by field, including swapped addresses and ports and valid IP and UDP checksums,
 * for each protocol the tests pass. Other tests cover packets that must get no reply, upstreams
 * lacking a protocol, restarting or switching modes on a running service, failure without consent,
 * and stop and revoke, each judged by the order of native callbacks.
 */
package lagzero.host;

import static lagzero.host.LagZeroHostExample.answer;
import static lagzero.host.LagZeroHostExample.deliver;
import static lagzero.host.LagZeroHostExample.query;
import static lagzero.host.LagZeroHostExample.startService;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.android.internal.net.VpnConfig;
import com.syriza.lagzero.LagZeroVpnHelper;
import com.syriza.lagzero.LagZeroVpnService;

import lagzero.stubs.ShadowQtNative;
import lagzero.stubs.ShadowVpnBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;

import java.util.Arrays;

/** The DNS shield against the dnsdist upstream that stubs/dns/start.sh runs. */
@RunWith(RobolectricTestRunner.class)
public class LagZeroShieldDnsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<LagZeroVpnService> service;

    @Before
    public void consentAndClearNativeCalls() {
        // A null prepare result makes VpnService.prepare report consent as given, so establish can
        // return a tunnel.
        ShadowVpnService.setPrepareResult(null);
        ShadowQtNative.calls.clear();
    }

    @After
    public void stopShield() {
        // Destroys the service so that it does not outlive this test.
        if (service != null) service.destroy();
    }

    private void startShield(String protocol, String dns1) {
        // The same address is passed as both DNS servers.
        LagZeroVpnHelper.startShield(app, protocol, dns1, dns1);
        service = startService(app);
    }

    private static byte[] ask(int id, String name) throws Exception {
        // Returns null if no reply arrives within 15 seconds.
        return ShadowVpnBuilder.exchange(query(id, name), 15000);
    }

    /** Ones'-complement sum of 16-bit words; a valid checksum makes it 0xFFFF. */
    private static int sum(byte[] data, int from, int to, int start) {
        // start carries a partial sum in, which is how the UDP pseudo-header is folded in below.
        int sum = start;
        for (int i = from; i < to; i += 2) {
            // An odd final byte is padded with a zero low byte.
            sum += ((data[i] & 0xFF) << 8) | (i + 1 < to ? data[i + 1] & 0xFF : 0);
        }
        while ((sum >> 16) != 0) sum = (sum & 0xFFFF) + (sum >> 16);
        // The loop above folds carries out of bit 16 back in until none remain, so the result fits
        // in 16 bits.
        return sum;
    }

    private void assertShieldAnswers(String protocol) throws Exception {
        startShield(protocol, "127.0.0.1");
        // A shield start must report ready and then state 1, and no tunnel descriptor is passed to
        // native code in this mode.
        assertEquals(Arrays.asList("nativeOnVpnReady", "nativeOnShieldState(1)"), ShadowQtNative.calls);
        assertEquals("LagZero Shield",
                shadowOf(service.get()).getLastForegroundNotification().extras.getString("android.title"));

        byte[] sent = query(7, "lobby.game.test");
        byte[] reply = ShadowVpnBuilder.exchange(sent, 15000);
        assertEquals("192.0.2.10", answer(reply));
        // Bytes 28 and 29 are the DNS id, right after the 20-byte IP and 8-byte UDP headers, so
        // the reply must echo 7.
        assertEquals(7, ((reply[28] & 0xFF) << 8) | (reply[29] & 0xFF));
        // Source and destination addresses (bytes 12-15 and 16-19) are swapped between query and
        // reply, and so are the UDP ports (bytes 20-21 and 22-23) in the next two checks.
        assertArrayEquals(Arrays.copyOfRange(sent, 16, 20), Arrays.copyOfRange(reply, 12, 16));
        assertArrayEquals(Arrays.copyOfRange(sent, 12, 16), Arrays.copyOfRange(reply, 16, 20));
        assertArrayEquals(Arrays.copyOfRange(sent, 22, 24), Arrays.copyOfRange(reply, 20, 22));
        assertArrayEquals(Arrays.copyOfRange(sent, 20, 22), Arrays.copyOfRange(reply, 22, 24));
        // TTL 64 at byte 8, and both the IP total length and the UDP length must match the actual
        // reply size.
        assertEquals(64, reply[8]);
        assertEquals(reply.length, ((reply[2] & 0xFF) << 8) | (reply[3] & 0xFF));
        assertEquals(reply.length - 20, ((reply[24] & 0xFF) << 8) | (reply[25] & 0xFF));
        // A valid IPv4 header checksum makes the 20 header bytes sum to 0xFFFF.
        assertEquals(0xFFFF, sum(reply, 0, 20, 0));
        // The UDP sum starts from the pseudo-header (both addresses at bytes 12-19, protocol 17
        // and the UDP length) and then covers the UDP header and data; a correct checksum also
        // yields 0xFFFF.
        assertEquals(0xFFFF, sum(reply, 20, reply.length, sum(reply, 12, 20, 17 + reply.length - 20)));

        // An unknown name must come back as a name error rather than as no reply.
        assertEquals("NXDOMAIN", answer(ask(8, "nope.test")));
    }

    @Test
    public void stdAnswersThroughATunnelThatRoutesOnlyTheDnsEndpoints() throws Exception {
        assertShieldAnswers("std");
        VpnConfig config = ShadowVpnBuilder.lastConfig();
        // The builder refuses a loopback route, so with dns1 on this machine 10.8.0.1 stands alone.
        assertEquals(Arrays.asList("10.8.0.1/32"), LagZeroVpnServiceTest.routes(config));
        assertEquals(Arrays.asList("10.8.0.1"), config.dnsServers);
        // Only this app is excluded from the tunnel, and blocking mode is requested.
        assertEquals(Arrays.asList(app.getPackageName()), config.disallowedApplications);
        assertTrue(config.blocking);
    }

    @Test
    public void dotAnswersThroughTheTunnel() throws Exception {
        assertShieldAnswers("dot");
    }

    @Test
    public void dohAnswersThroughTheTunnel() throws Exception {
        assertShieldAnswers("doh");
    }

    @Test
    public void automaticAnswersThroughTheTunnel() throws Exception {
        assertShieldAnswers("automatic");
    }

    @Test
    public void packetsThatAreNoDnsQueryGetNoReply() throws Exception {
        startShield("std", "127.0.0.1");
        byte[] otherPort = query(1, "lobby.game.test");
        // Byte 23 is the low byte of the destination port, so 53 becomes 54.
        otherPort[23] = 54;
        byte[] notIpv4 = query(2, "lobby.game.test");
        // 0x65 sets IP version 6 while keeping a 5-word header length.
        notIpv4[0] = 0x65;
        assertNull(ShadowVpnBuilder.exchange(otherPort, 500));
        assertNull(ShadowVpnBuilder.exchange(notIpv4, 500));
        // Cut to 27 bytes, one short of the 28 bytes of IP and UDP headers.
        assertNull(ShadowVpnBuilder.exchange(Arrays.copyOf(query(3, "lobby.game.test"), 27), 500));
        // A valid query afterwards must still get its reply, so the ignored packets left the
        // shield running.
        byte[] reply = ask(4, "lobby.game.test");
        assertEquals(4, ((reply[28] & 0xFF) << 8) | (reply[29] & 0xFF));
        assertEquals("192.0.2.10", answer(reply));
    }

    @Test
    public void automaticFallsBackToPlainDnsWhereDohIsMissing() throws Exception {
        startShield("automatic", "127.0.0.2");
        assertEquals("192.0.2.10", answer(ask(1, "lobby.game.test")));
    }

    @Test
    public void dohAndDotWriteNoReplyWhereTheUpstreamLacksThem() throws Exception {
        startShield("doh", "127.0.0.2");
        // A shorter 3-second wait, since no reply is expected.
        assertNull(ShadowVpnBuilder.exchange(query(1, "lobby.game.test"), 3000));
        // Destroyed before the next start, which builds a fresh service from the newly queued
        // intent.
        service.destroy();
        startShield("dot", "127.0.0.2");
        assertNull(ShadowVpnBuilder.exchange(query(2, "lobby.game.test"), 3000));
    }

    @Test
    public void dotWritesNoReplyWhereTheCertificateNamesAnotherHost() throws Exception {
        startShield("dot", "127.0.0.3");
        assertNull(ShadowVpnBuilder.exchange(query(1, "lobby.game.test"), 3000));
    }

    @Test
    public void shieldOverARunningOneReportsTheOldTunnelClosed() throws Exception {
        startShield("std", "127.0.0.1");
        // Starting again while running queues a second intent; the same instance must then report
        // ready, state 0 for the old tunnel and 1 for the new one.
        LagZeroVpnHelper.startShield(app, "std", "127.0.0.1", "127.0.0.1");
        deliver(app, service);
        assertEquals(Arrays.asList("nativeOnVpnReady", "nativeOnShieldState(1)",
                "nativeOnVpnReady", "nativeOnShieldState(0)", "nativeOnShieldState(1)"), ShadowQtNative.calls);
        // A name resolved after the restart shows that the new tunnel answers.
        assertEquals("192.0.2.20", answer(ask(1, "match.game.test")));
    }

    @Test
    public void switchingModesReportsTheOldTunnelsEnd() throws Exception {
        LagZeroVpnHelper.start(app, "");
        service = startService(app);
        // Saved now because tunFd changes again when game mode returns, and the last expected
        // entry reads it afresh.
        int gameFd = ShadowQtNative.tunFd;
        LagZeroVpnHelper.startShield(app, "std", "127.0.0.1", "127.0.0.1");
        deliver(app, service);
        LagZeroVpnHelper.start(app, "");
        deliver(app, service);
        // Game to shield reports the game tunnel closed before state 1; shield back to game
        // reports state 0 before the new descriptor.
        assertEquals(Arrays.asList("nativeOnVpnReady", "nativeOnTunFd(" + gameFd + ")",
                "nativeOnVpnReady", "nativeOnTunClosed", "nativeOnShieldState(1)",
                "nativeOnVpnReady", "nativeOnShieldState(0)", "nativeOnTunFd(" + ShadowQtNative.tunFd + ")"),
                ShadowQtNative.calls);
    }

    @Test
    public void unbuildableTunnelReportsFailureThenClosedAndStops() {
        // Without consent establish returns no tunnel, so the shield must report -1, then 0, and
        // stop itself.
        ShadowVpnService.setPrepareResult(VpnConfig.getIntentForConfirmation());
        startShield("std", "127.0.0.1");
        assertEquals(Arrays.asList("nativeOnVpnReady", "nativeOnShieldState(-1)", "nativeOnShieldState(0)"),
                ShadowQtNative.calls);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void stopAndRevokeReportStateZeroOnceAndStop() {
        startShield("std", "127.0.0.1");
        ShadowQtNative.calls.clear();
        LagZeroVpnHelper.stop(app);
        // The stop intent reaches the running service before destroy runs, and across both only
        // one state 0 may be recorded.
        deliver(app, service).destroy();
        assertEquals(Arrays.asList("nativeOnShieldState(0)"), ShadowQtNative.calls);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        startShield("std", "127.0.0.1");
        ShadowQtNative.calls.clear();
        // onRevoke is called directly, as the system does when VPN consent is taken away.
        service.get().onRevoke();
        assertEquals(Arrays.asList("nativeOnShieldState(0)"), ShadowQtNative.calls);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
