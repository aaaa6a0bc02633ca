/*
 * Static entry points that build intents for LagZeroVpnService: checking VPN consent, starting it
 * in game or shield mode with that mode's extras, and stopping it. VpnService.prepare returns null
 * once the user has granted consent, otherwise an intent the caller must launch first. Starts go
 * through startForegroundService, while stop uses plain startService. protectFd forwards to the
 * service's static method.
 */
package com.syriza.lagzero;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;

public final class LagZeroVpnHelper {
    private LagZeroVpnHelper() {}

    public static boolean isPrepared(Context context) {
        return VpnService.prepare(context) == null;
    }

    public static Intent prepareIntent(Context context) {
        return VpnService.prepare(context);
    }

    public static void start(Context context, String packages) {
        Intent intent = new Intent(context, LagZeroVpnService.class);
        intent.setAction(LagZeroVpnService.ACTION_START);
        intent.putExtra(LagZeroVpnService.EXTRA_MODE, LagZeroVpnService.MODE_GAME);
        // A null argument becomes an empty string, so the service always receives a string extra.
        intent.putExtra(LagZeroVpnService.EXTRA_PACKAGE, packages == null ? "" : packages);
        startService(context, intent);
    }

    public static void startShield(Context context, String protocol, String dns1, String dns2) {
        Intent intent = new Intent(context, LagZeroVpnService.class);
        intent.setAction(LagZeroVpnService.ACTION_START);
        intent.putExtra(LagZeroVpnService.EXTRA_MODE, LagZeroVpnService.MODE_SHIELD);
        intent.putExtra(LagZeroVpnService.EXTRA_PROTOCOL,
                protocol == null ? "automatic" : protocol);
        // Both servers are passed on; empty strings stand for unset.
        intent.putExtra(LagZeroVpnService.EXTRA_DNS1, dns1 == null ? "" : dns1);
        intent.putExtra(LagZeroVpnService.EXTRA_DNS2, dns2 == null ? "" : dns2);
        startService(context, intent);
    }

    public static void stop(Context context) {
        Intent intent = new Intent(context, LagZeroVpnService.class);
        intent.setAction(LagZeroVpnService.ACTION_STOP);
        context.startService(intent);
    }

    public static boolean protectFd(int fd) {
        return LagZeroVpnService.protectFd(fd);
    }

    private static void startService(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // A service started this way must call startForeground soon after it starts.
        context.startForegroundService(intent);
    }
}
