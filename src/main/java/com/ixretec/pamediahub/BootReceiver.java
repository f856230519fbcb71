/*
 * Reacts to boot and own-package-replaced broadcasts: boot ones are first recorded through
 * StartupCheckActivity, then the saved preferences decide whether to launch MainActivity at once,
 * start KeepAliveService in boot mode for timed retries, and call StartupJobService.sync.
 */
package com.ixretec.pamediahub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver {

    private static final String TAG = "PAMediaHub";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Boot broadcasts (normal, locked and vendor quick-boot) and the
        // package-replaced broadcast all trigger the auto-start check.
        boolean isBoot = Intent.ACTION_BOOT_COMPLETED.equals(action)
                || Intent.ACTION_LOCKED_BOOT_COMPLETED.equals(action)
                || "android.intent.action.QUICKBOOT_POWERON".equals(action)
                || "com.htc.intent.action.QUICKBOOT_POWERON".equals(action);
        boolean isReplaced = Intent.ACTION_MY_PACKAGE_REPLACED.equals(action);
        // Any other action returns here, so nothing is recorded or logged for it.
        if (!isBoot && !isReplaced) return;

        // Record every received boot broadcast — even if startup will be skipped.
        if (isBoot) StartupCheckActivity.recordBootReceived(context);

        Log.d(TAG, "Boot broadcast (" + action + ") — checking if setup is complete");

        // Same preference file and keys that KeepAliveService reads; a missing auto_start counts
        // as on, while a missing setup_complete or server_url blocks the start.
        SharedPreferences prefs = context.getSharedPreferences(
                "PAMediaHubPrefs", Context.MODE_PRIVATE);
        boolean setupComplete = prefs.getBoolean("setup_complete", false);
        String serverUrl      = prefs.getString("server_url", "");
        boolean autoStart     = prefs.getBoolean("auto_start", true);

        // All three conditions must hold; otherwise only a log line is written.
        if (setupComplete && !serverUrl.isEmpty() && autoStart) {
            Log.d(TAG, "Starting AVHUD display");

            // Immediate launch; failures are only logged, the services below follow up.
            try {
                Intent launch = new Intent(context, MainActivity.class);
                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(launch);
            } catch (Exception e) {
                Log.w(TAG, "Immediate boot launch failed: " + e.getMessage());
            }

            // True is passed for the package-replaced case too, so an app update schedules the
            // same four delayed relaunch checks as a boot.
            KeepAliveService.start(context, true);

            StartupJobService.sync(context);
        } else {
            Log.d(TAG, "Auto-start disabled or setup incomplete — skipping");
        }
    }
}
