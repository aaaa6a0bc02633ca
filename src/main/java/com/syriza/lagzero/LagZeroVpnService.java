/*
 * Runs the app's VPN in one of two modes and reports tunnel state to native code through static
 * callbacks. onStartCommand reads the mode from the intent, moves the service to the foreground
 * and signals readiness. It then builds either a full-route game tunnel or a shield tunnel. The
 * game tunnel's descriptor is detached and handed to native code. The shield tunnel routes only
 * DNS addresses and is served by a LagZeroShieldDns thread that keeps the TUN. Each rebuild first
 * stops any shield worker and closes any held tunnel, and a static instance reference lets native
 * code call protectFd while the service lives.
 */
package com.syriza.lagzero;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/** VpnService owns the TUN fd; native code calls protectFd to keep its sockets out of the tunnel. */
public class LagZeroVpnService extends VpnService {
    public static final String ACTION_START = "com.syriza.lagzero.vpn.START";
    public static final String ACTION_STOP = "com.syriza.lagzero.vpn.STOP";
    public static final String EXTRA_PACKAGE = "packageName";
    public static final String EXTRA_PROTOCOL = "protocol";
    public static final String EXTRA_DNS1 = "dns1";
    public static final String EXTRA_DNS2 = "dns2";
    public static final String EXTRA_MODE = "mode";
    /**
     * Any mode value other than MODE_SHIELD, including a missing or empty one, is treated as game
     * mode.
     */
    public static final String MODE_SHIELD = "shield";
    public static final String MODE_GAME = "game";

    private static final String TAG = "LagZeroVpn";
    private static final String CHANNEL_ID = "lagzero_vpn";
    /**
     * One id for every mode, so switching modes replaces the foreground notification instead of
     * adding one.
     */
    private static final int NOTIFY_ID = 42;

    /**
     * Set in onCreate and cleared in onDestroy; protectFd reads it from native callers.
     */
    private static LagZeroVpnService sInstance;

    /**
     * Held only while a shield tunnel runs; in game mode the fd is detached and this is nulled, so
     * native code owns that descriptor.
     */
    private ParcelFileDescriptor mTun;
    /**
     * Mode of the last tunnel build, null before the first; it decides whether teardown reports
     * shield state 0 or nativeOnTunClosed.
     */
    private String mMode;
    private LagZeroShieldDns mShieldDns;
    private Thread mShieldThread;
    /**
     * Once set, later stopTunnel calls return at once, so onRevoke followed by onDestroy tears
     * down only once.
     */
    private boolean mStopping;

    /**
     * Each native method is reached only through a notify helper below that catches
     * UnsatisfiedLinkError.
     */
    public static native void nativeOnTunFd(int fd);
    public static native void nativeOnTunClosed();
    public static native void nativeOnVpnReady();
    public static native void nativeOnShieldState(int active);

    /** Called from native code to protect(fd) a socket so it bypasses the VPN. */
    public static boolean protectFd(int fd) {
        // Read into a local so a concurrent onDestroy clearing the field cannot null it between
        // the check and the call.
        LagZeroVpnService s = sInstance;
        if (s == null || fd < 0) return false;
        try {
            return s.protect(fd);
        } catch (Throwable t) {
            Log.w(TAG, "protectFd failed", t);
            return false;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        ensureChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // A stop request tears down and returns START_NOT_STICKY so the system does not
            // restart the service.
            if (intent != null && ACTION_STOP.equals(intent.getAction())) {
                stopTunnel();
                return START_NOT_STICKY;
            }
            // A null intent means game mode with an empty package list. That captures every app
            // except this one.
            String mode = intent != null ? intent.getStringExtra(EXTRA_MODE) : MODE_GAME;
            if (mode == null || mode.isEmpty()) mode = MODE_GAME;
            boolean shieldMode = MODE_SHIELD.equals(mode);
            // The service is made foreground before any tunnel is built.
            startForegroundCompat(shieldMode);
            notifyReady();

            if (shieldMode) {
                String protocol = intent != null
                    ? intent.getStringExtra(EXTRA_PROTOCOL)
                    : "automatic";
                // These defaults apply only to a null intent; with an intent, missing extras
                // arrive as null and establishShieldTun substitutes the same addresses.
                String dns1 = intent != null ? intent.getStringExtra(EXTRA_DNS1) : "5.160.109.58";
                String dns2 = intent != null ? intent.getStringExtra(EXTRA_DNS2) : "5.160.109.59";
                if (!establishShieldTun(protocol, dns1, dns2)) {
                    // On failure native code sees -1, then stopTunnel sends 0 because mMode was
                    // already set to shield.
                    notifyShield(-1);
                    stopTunnel();
                    return START_NOT_STICKY;
                }
                // If the process is killed, the system redelivers this intent, so the same mode is
                // rebuilt.
                return START_REDELIVER_INTENT;
            }

            // A missing extra gives null, which splitPackages turns into an empty list, meaning
            // every app but this one is captured.
            String pkgs = intent != null ? intent.getStringExtra(EXTRA_PACKAGE) : "";
            Log.i(TAG, "start VPN capture packages=" + pkgs);
            if (!establishTun(pkgs)) {
                stopTunnel();
                return START_NOT_STICKY;
            }
            return START_REDELIVER_INTENT;
        } catch (Throwable t) {
            Log.e(TAG, "onStartCommand failed", t);
            notifyClosed();
            stopSelf();
            return START_NOT_STICKY;
        }
    }

    @Override
    public void onDestroy() {
        stopTunnel();
        // Cleared only if still this instance, so a newer instance's reference survives.
        if (sInstance == this) sInstance = null;
        super.onDestroy();
    }

    @Override
    public void onRevoke() {
        stopTunnel();
        super.onRevoke();
    }

    /**
     * Splits on runs of commas, semicolons or whitespace, dropping empty parts and duplicates in
     * first-seen order; "a.b, c.d;;a.b" gives [a.b, c.d], and null gives an empty list.
     */
    private static List<String> splitPackages(String csv) {
        List<String> out = new ArrayList<>();
        if (csv == null) return out;
        for (String part : csv.split("[,;\\s]+")) {
            String pkg = part.trim();
            if (!pkg.isEmpty() && !out.contains(pkg)) out.add(pkg);
        }
        return out;
    }

    private boolean establishTun(String packages) {
        // A running shield tunnel that game mode replaces reports state 0 first.
        if (MODE_SHIELD.equals(mMode) && mTun != null) {
            notifyShield(0);
        }
        stopShieldProxy();
        closeTun();
        mMode = MODE_GAME;
        VpnService.Builder builder = new VpnService.Builder();
        builder.setSession("LagZero");
        builder.setMtu(1280);
        builder.addAddress("10.8.0.2", 32);
        builder.addDnsServer("1.1.1.1");
        // A default route sends all IPv4 traffic of the captured apps into the tunnel.
        builder.addRoute("0.0.0.0", 0);
        try {
            builder.addAddress("fd00:8::2", 128);
            builder.addRoute("::", 0);
        } catch (Exception v6) {
            Log.w(TAG, "IPv6 route not added", v6);
        }
        // Non-blocking, since the detached fd is read by native code.
        builder.setBlocking(false);

        int allowed = 0;
        List<String> pkgList = splitPackages(packages);
        for (String pkg : pkgList) {
            try {
                builder.addAllowedApplication(pkg);
                allowed++;
                Log.i(TAG, "allowed app " + pkg);
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "game package not installed: " + pkg, e);
            }
        }
        // If packages were named but none is installed, this fails rather than go on with no
        // allowed app, which would capture every app; "x.y,z.w" with both missing returns false.
        if (!pkgList.isEmpty() && allowed == 0) {
            Log.e(TAG, "none of the game packages are installed: " + packages);
            notifyClosed();
            return false;
        }
        // No packages given: capture all apps except LagZero.
        if (pkgList.isEmpty()) {
            try {
                builder.addDisallowedApplication(getPackageName());
            } catch (PackageManager.NameNotFoundException e) {
                // ignore
            }
        }

        try {
            mTun = builder.establish();
        } catch (Exception e) {
            Log.e(TAG, "establish failed", e);
            notifyClosed();
            return false;
        }
        // establish returns null when VPN permission is not granted to this app.
        if (mTun == null) {
            notifyClosed();
            return false;
        }
        // Ownership passes to native code; nulling mTun keeps closeTun from closing the descriptor
        // native code now uses.
        int fd = mTun.detachFd();
        mTun = null;
        notifyTunFd(fd);
        return true;
    }

    private boolean establishShieldTun(String protocol, String dns1, String dns2) {
        // When a running shield tunnel is replaced, native first gets state 0 for the old tunnel,
        // and for a game tunnel nativeOnTunClosed, before the new tunnel reports 1 or -1.
        if (MODE_SHIELD.equals(mMode) && mTun != null) {
            notifyShield(0);
        } else if (MODE_GAME.equals(mMode)) {
            notifyClosed();
        }
        stopShieldProxy();
        closeTun();
        mMode = MODE_SHIELD;

        // Null or empty addresses fall back to the built-in defaults.
        String primaryDns = (dns1 == null || dns1.isEmpty()) ? "5.160.109.58" : dns1;
        String secondaryDns = (dns2 == null || dns2.isEmpty()) ? "5.160.109.59" : dns2;
        VpnService.Builder builder = new VpnService.Builder();
        builder.setSession("LagZero Shield");
        builder.setMtu(1500);
        builder.addAddress("10.8.0.2", 32);
        // The resolver address sits inside the tunnel network, and with the /32 routes below only
        // traffic to it and to the upstream servers enters the TUN.
        builder.addDnsServer("10.8.0.1");
        // Keep only the DNS endpoints inside the tunnel; normal system/game
        // traffic must continue outside while Shield is active.
        builder.addRoute("10.8.0.1", 32);
        try {
            builder.addRoute(primaryDns, 32);
        } catch (Exception ignored) {}
        try {
            // A second route is added only when the two servers differ.
            if (!secondaryDns.equals(primaryDns)) builder.addRoute(secondaryDns, 32);
        } catch (Exception ignored) {}
        try {
            // Keep this app's own DNS connections out of the TUN so they
            // are not routed back into it.
            builder.addDisallowedApplication(getPackageName());
        } catch (PackageManager.NameNotFoundException ignored) {}
        // Blocking, because the LagZeroShieldDns thread reads the TUN from Java.
        builder.setBlocking(true);

        try {
            mTun = builder.establish();
        } catch (Exception e) {
            Log.e(TAG, "shield establish failed", e);
            // The caller reports -1 and stops the service.
            return false;
        }
        if (mTun == null) return false;

        // The worker gets the descriptor itself; mTun stays here and is closed by closeTun after
        // stopShieldProxy.
        mShieldDns = new LagZeroShieldDns(this, mTun, protocol, primaryDns);
        mShieldThread = new Thread(mShieldDns, "lz-shield-dns");
        mShieldThread.start();
        notifyShield(1);
        Log.i(TAG, "shield DNS started protocol=" + protocol + " dns=" + primaryDns);
        return true;
    }

    private void startForegroundCompat(boolean shield) {
        Notification n = new Notification.Builder(this, CHANNEL_ID)
            .setContentTitle(shield ? "LagZero Shield" : "LagZero")
            .setContentText(shield ? "LagZero Shield is protecting DNS" : "Game traffic is routed through LagZero")
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setOngoing(true)
            .build();
        try {
            // From API 34 a foreground service type must be passed; if the typed call throws, the
            // untyped call is retried.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(NOTIFY_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else {
                startForeground(NOTIFY_ID, n);
            }
        } catch (Throwable t) {
            Log.w(TAG, "startForeground typed failed, retrying plain", t);
            startForeground(NOTIFY_ID, n);
        }
    }

    private void ensureChannel() {
        // Low importance keeps the ongoing notification quiet; re-creating an existing channel id
        // does not duplicate it.
        NotificationChannel ch = new NotificationChannel(
            CHANNEL_ID, "LagZero VPN", NotificationManager.IMPORTANCE_LOW);
        ch.setDescription("Shown while LagZero VPN or Shield is active");
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) nm.createNotificationChannel(ch);
    }

    private void stopTunnel() {
        if (mStopping) return;
        mStopping = true;
        // The mode is read before teardown, which leaves mMode unchanged, so the right close
        // signal is sent.
        boolean shield = MODE_SHIELD.equals(mMode);
        stopShieldProxy();
        closeTun();
        if (shield) {
            notifyShield(0);
        } else {
            notifyClosed();
        }
        try {
            // Passing true also removes the notification.
            stopForeground(true);
        } catch (Throwable ignored) {}
        stopSelf();
    }

    private void stopShieldProxy() {
        // The worker is asked to stop, then interrupted and joined for up to 400 ms; fields are
        // nulled first so repeat calls do nothing. Callers run this before closeTun.
        if (mShieldDns != null) mShieldDns.stop();
        Thread t = mShieldThread;
        mShieldThread = null;
        mShieldDns = null;
        if (t != null) {
            t.interrupt();
            try { t.join(400); } catch (InterruptedException ignored) {}
        }
    }

    private void closeTun() {
        // Does nothing in game mode, where the fd was detached.
        if (mTun == null) return;
        try { mTun.close(); } catch (Exception ignored) {}
        mTun = null;
    }

    /**
     * The notify helpers catch UnsatisfiedLinkError so the service keeps running when a native
     * method is not registered.
     */
    private static void notifyTunFd(int fd) {
        try {
            nativeOnTunFd(fd);
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "nativeOnTunFd not registered", e);
        }
    }

    private static void notifyClosed() {
        try {
            nativeOnTunClosed();
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "nativeOnTunClosed not registered", e);
        }
    }

    private static void notifyReady() {
        try {
            nativeOnVpnReady();
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "nativeOnVpnReady not registered", e);
        }
    }

    private static void notifyShield(int state) {
        try {
            nativeOnShieldState(state);
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "nativeOnShieldState not registered", e);
        }
    }
}
