/*
 * Drives LagZeroVpnHelper, LagZeroVpnService and LagZeroAuthRedirect under Robolectric the way a
 * host app would. The lagzero.mode system property picks one of three paths, and each result is
 * printed. The link path builds the redirect activity from a VIEW intent and reads the pending URL
 * twice. The shield and game paths first grant VPN consent and then call the helper, which queues
 * a service intent that startService hands to a freshly built service. After the output, stop
 * queues another intent, and deliver passes it to that same service instance. The tests in this
 * package reuse the static helpers for packets, installs and service delivery.
 */
package lagzero.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.android.internal.net.VpnConfig;
import com.syriza.lagzero.LagZeroAuthRedirect;
import com.syriza.lagzero.LagZeroVpnHelper;
import com.syriza.lagzero.LagZeroVpnService;

import lagzero.stubs.ShadowQtNative;
import lagzero.stubs.ShadowVpnBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;

import java.io.ByteArrayOutputStream;

/**
 * Plays the Qt app's native side: asks for VPN consent, starts game mode or the DNS shield through
 * LagZeroVpnHelper, or opens a lagzero: link, and prints what comes back. Run it with
 * mvn -q test -Dtest=LagZeroHostExample -Dlagzero.mode=game|shield|link (see README.md).
 */
@RunWith(RobolectricTestRunner.class)
public class LagZeroHostExample {
    /**
     * Robolectric's application for the current test; every helper call, package install and
     * started-service lookup goes through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void run() throws Exception {
        // Defaults to game mode; any value other than link or shield also takes the game path in
        // the else branch.
        String mode = System.getProperty("lagzero.mode", "game");
        if (mode.equals("link")) {
            Intent view = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(System.getProperty("lagzero.url", "lagzero://auth?code=demo")));
            // create() runs the activity's onCreate with this intent; the second takePendingUrl
            // shows whether the link is handed out only once, and the redirect test expects an
            // empty string the second time.
            Robolectric.buildActivity(LagZeroAuthRedirect.class, view).create();
            System.out.println("takePendingUrl: \"" + LagZeroAuthRedirect.takePendingUrl() + "\"");
            System.out.println("takePendingUrl again: \"" + LagZeroAuthRedirect.takePendingUrl() + "\"");
            return;
        }
        // Consent must come first, because ShadowVpnBuilder.establish returns no tunnel while
        // VpnService.prepare still returns an intent.
        askConsent(app);
        ServiceController<LagZeroVpnService> service;
        if (mode.equals("shield")) {
            LagZeroVpnHelper.startShield(app, System.getProperty("lagzero.protocol", "automatic"),
                    System.getProperty("lagzero.dns1", "127.0.0.1"), System.getProperty("lagzero.dns2", "127.0.0.1"));
            // The helper only queues a start-service intent, and the service acts once
            // startService builds it from that intent, so printTunnel has to come after this call.
            service = startService(app);
            printTunnel();
            // Each name gets its own DNS transaction id, starting at 1, and is trimmed so that a
            // list like "a, b" works.
            String[] names = System.getProperty("lagzero.names", "lobby.game.test").split(",");
            for (int i = 0; i < names.length; i++) {
                // exchange returns null if the service writes nothing back within 15 seconds,
                // which prints as no answer.
                byte[] reply = ShadowVpnBuilder.exchange(query(i + 1, names[i].trim()), 15000);
                System.out.println(names[i].trim() + ": " + (reply == null ? "no answer" : answer(reply)));
            }
        } else {
            // Splits on commas, semicolons and whitespace; the empty default yields one empty
            // string, which the isEmpty check skips, so nothing is installed.
            for (String pkg : System.getProperty("lagzero.installed", "").split("[,;\\s]+")) {
                if (!pkg.isEmpty()) install(app, pkg);
            }
            // An empty package list is expected to admit every app except this one, as
            // LagZeroVpnServiceTest checks.
            LagZeroVpnHelper.start(app, System.getProperty("lagzero.packages", ""));
            service = startService(app);
            printTunnel();
            // tunFd stays -1 until nativeOnTunFd is called, so protectFd is only tried with a
            // descriptor that native code was actually given.
            if (ShadowQtNative.tunFd >= 0) {
                System.out.println("protectFd(" + ShadowQtNative.tunFd + "): "
                        + LagZeroVpnHelper.protectFd(ShadowQtNative.tunFd));
            }
        }
        // Cleared so that the final print shows only the callbacks that stopping causes.
        ShadowQtNative.calls.clear();
        LagZeroVpnHelper.stop(app);
        // stop, like start, only queues an intent; delivering it to the running instance with
        // start id 2 is what makes the service act on it.
        deliver(app, service);
        System.out.println("after stop: " + ShadowQtNative.calls);
    }

    /** Consent as the Qt side asks for it: the system's dialog, then the user agrees. */
    static void askConsent(Application app) {
        // With a non-null prepare result VpnService.prepare returns an intent, so isPrepared
        // should print false and prepareIntent non-null; setting it to null below models the user
        // agreeing.
        ShadowVpnService.setPrepareResult(VpnConfig.getIntentForConfirmation());
        System.out.println("isPrepared: " + LagZeroVpnHelper.isPrepared(app)
                + ", prepareIntent: " + LagZeroVpnHelper.prepareIntent(app));
        ShadowVpnService.setPrepareResult(null);
        System.out.println("user agreed; isPrepared: " + LagZeroVpnHelper.isPrepared(app)
                + ", prepareIntent: " + LagZeroVpnHelper.prepareIntent(app));
    }

    /** Has the system start the service with the intent that the helper sent. */
    static ServiceController<LagZeroVpnService> startService(Application app) {
        // Takes the next intent the helper queued with startService, so each helper call must be
        // matched by one startService or deliver, in the same order.
        Intent sent = shadowOf(app).getNextStartedService();
        // Flags 0 and start id 1: the first command this new service instance receives.
        return Robolectric.buildService(LagZeroVpnService.class, sent).create().startCommand(0, 1);
    }

    /** Has the system hand the next intent that the helper sent to the running service. */
    static ServiceController<LagZeroVpnService> deliver(Application app, ServiceController<LagZeroVpnService> service) {
        // Start id 2 marks a later command to the same instance, so state from the first start
        // carries over.
        return service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
    }

    /**
     * Registers a package with Robolectric's package manager so that ShadowVpnBuilder.verifyApp,
     * which looks it up there, finds it; only the package names are filled in.
     */
    static void install(Application app, String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * lastConfig keeps the last tunnel that was established, so "no tunnel" appears only when none
     * has been built yet in this process.
     */
    private static void printTunnel() {
        System.out.println("native calls: " + ShadowQtNative.calls);
        VpnConfig config = ShadowVpnBuilder.lastConfig();
        if (config == null) {
            System.out.println("no tunnel");
            return;
        }
        System.out.println("allowed apps: " + config.allowedApplications);
        System.out.println("disallowed apps: " + config.disallowedApplications);
        System.out.println("routes: " + config.routes);
    }

    /** An IPv4/UDP packet from 10.8.0.2:40000 to 10.8.0.1:53 with a DNS query for name, type A. */
    static byte[] query(int id, String name) {
        // DNS header: a 16-bit big-endian id, flags 0x0100 (recursion desired), one question, and
        // zero answer, authority and additional records.
        ByteArrayOutputStream dns = new ByteArrayOutputStream();
        dns.writeBytes(new byte[] {(byte) (id >> 8), (byte) id, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0});
        // Each label is written as a length byte followed by its bytes, so lobby.game.test becomes
        // 5 lobby 4 game 4 test.
        for (String label : name.split("\\.")) {
            dns.write(label.length());
            dns.writeBytes(label.getBytes());
        }
        // A zero byte ends the name, followed by QTYPE 1 (A) and QCLASS 1 (IN).
        dns.writeBytes(new byte[] {0, 0, 1, 0, 1});
        // Example: for lobby.game.test the DNS part is 12 header + 17 name + 4 = 33 bytes, so
        // udpLength is 41 and total is 61.
        int udpLength = 8 + dns.size();
        int total = 20 + udpLength;
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        // IPv4 header with 5 words, total length, id 1, TTL 64, protocol 17 and checksum 0, then
        // source and destination; the UDP header follows with port 0x9c40 to 53, its length and a
        // zero checksum, which UDP over IPv4 permits.
        packet.writeBytes(new byte[] {0x45, 0, (byte) (total >> 8), (byte) total, 0, 1, 0, 0, 64, 17, 0, 0,
                10, 8, 0, 2, 10, 8, 0, 1,
                (byte) 0x9c, 0x40, 0, 53, (byte) (udpLength >> 8), (byte) udpLength, 0, 0});
        packet.writeBytes(dns.toByteArray());
        return packet.toByteArray();
    }

    /** The first IPv4 address in the DNS answer of a reply packet, or its error. */
    static String answer(byte[] reply) {
        // The low nibble of the first byte is the IP header length in 4-byte words; adding the
        // 8-byte UDP header gives the DNS offset, which is 28 for a 20-byte IP header.
        int dns = (reply[0] & 0xF) * 4 + 8;
        // The low nibble of the second flags byte is RCODE, and 3 is a name error.
        int rcode = reply[dns + 3] & 0xF;
        if (rcode == 3) return "NXDOMAIN";
        if (rcode != 0) return "rcode " + rcode;
        // ANCOUNT, big-endian at offset 6 of the DNS header.
        int answers = ((reply[dns + 6] & 0xFF) << 8) | (reply[dns + 7] & 0xFF);
        // Skips the question's name and its 4 bytes of type and class, which assumes exactly one
        // question.
        int at = skipName(reply, dns + 12) + 4;
        for (int i = 0; i < answers; i++) {
            at = skipName(reply, at);
            // After its name, each record holds type (2), class (2), TTL (4) and RDLENGTH (2, at
            // at+8), with the data starting at at+10.
            int type = ((reply[at] & 0xFF) << 8) | (reply[at + 1] & 0xFF);
            int length = ((reply[at + 8] & 0xFF) << 8) | (reply[at + 9] & 0xFF);
            at += 10;
            // Only an A record with 4 data bytes is returned; any other record, such as a CNAME,
            // is stepped over by its length.
            if (type == 1 && length == 4) {
                return (reply[at] & 0xFF) + "." + (reply[at + 1] & 0xFF) + "."
                        + (reply[at + 2] & 0xFF) + "." + (reply[at + 3] & 0xFF);
            }
            at += length;
        }
        return "no address";
    }

    /**
     * Returns the offset just past a name: a compression pointer (top two bits set) ends the name
     * after 2 bytes, and otherwise labels are skipped up to and including the zero byte.
     */
    private static int skipName(byte[] message, int at) {
        while (message[at] != 0) {
            if ((message[at] & 0xC0) == 0xC0) return at + 2;
            at += (message[at] & 0xFF) + 1;
        }
        return at + 1;
    }
}
