/*
 * Saves the URI from the intent that opened this activity into a static slot, then brings
 * QtActivity forward and closes itself; takePendingUrl hands the saved URI out once.
 */
package com.syriza.lagzero;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import org.qtproject.qt.android.bindings.QtActivity;

public class LagZeroAuthRedirect extends Activity {
    private static volatile String pendingUrl = "";

    public static String takePendingUrl() {
        String value = pendingUrl;
        // Clearing before returning means a second call yields an empty string until another
        // redirect arrives.
        pendingUrl = "";
        return value == null ? "" : value;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent incoming = getIntent();
        Uri data = incoming != null ? incoming.getData() : null;
        if (data != null) {
            pendingUrl = data.toString();
        }

        // CLEAR_TOP with SINGLE_TOP reuses a running QtActivity instead of stacking a new one.
        Intent launch = new Intent(this, QtActivity.class);
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(launch);
        finish();
    }
}
