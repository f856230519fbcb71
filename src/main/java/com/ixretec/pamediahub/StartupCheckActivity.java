/*
 * Builds a self-test screen in code that lists checks as OK or MISSING. They cover a recorded boot
 * broadcast, the overlay permission, auto-start, setup with a server URL and, when the extra start
 * method is on, a pending StartupJobService job. Static helpers let other classes record boot
 * broadcasts and open this screen only when it is needed. onCreate builds the fixed views once,
 * and onResume rebuilds the rows each time. A button opens the system overlay-permission page and
 * is shown only while that permission is missing.
 */
package com.ixretec.pamediahub;

import android.app.Activity;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

/**
 * Startup self-test: shows whether each thing auto-start needs is in place. R has no layout for
 * it, so its few views are made in code.
 */
public class StartupCheckActivity extends Activity {

    private static final String TAG = "PAMediaHub";
    /**
     * Holds the wall-clock time in milliseconds of the last boot broadcast. An absent key means
     * none has been recorded.
     */
    private static final String PREF_LAST_BOOT = "last_boot_received";

    private LinearLayout checks;
    private Button btnOverlay;

    /** Called by BootReceiver for every boot broadcast, even when the start is skipped. */
    public static void recordBootReceived(Context context) {
        context.getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putLong(PREF_LAST_BOOT, System.currentTimeMillis()).apply();
    }

    /** Opens the self-test only when auto-start is on and cannot relaunch the display. */
    public static void showIfNeeded(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences(MainActivity.PREFS_NAME, MODE_PRIVATE);
        // A missing auto-start key reads as on, so a fresh install without overlay permission
        // opens the screen.
        if (prefs.getBoolean(MainActivity.PREF_AUTOSTART, true) && overlayMissing(activity)) {
            activity.startActivity(new Intent(activity, StartupCheckActivity.class));
        }
    }

    // KeepAliveService needs "Display over other apps" to relaunch the display from Android 10 on,
    // and uses this same check.
    static boolean overlayMissing(Context context) {
        // Below Android 10 this is always false. From Q on it depends only on canDrawOverlays.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Settings.canDrawOverlays(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Converts 32dp to pixels, so density 1.0 gives 32 and density 2.0 gives 64.
        int pad = (int) (32 * getResources().getDisplayMetrics().density);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(this);
        title.setText("Startup self-test");
        title.setTextSize(28);
        root.addView(title);

        checks = new LinearLayout(this);
        checks.setOrientation(LinearLayout.VERTICAL);
        // Half the padding goes above and below the list of checks.
        checks.setPadding(0, pad / 2, 0, pad / 2);
        root.addView(checks);

        btnOverlay = new Button(this);
        btnOverlay.setText("Allow display over other apps");
        btnOverlay.setBackgroundResource(R.drawable.bg_btn_primary);
        btnOverlay.setOnClickListener(v -> {
            try {
                // The package: URI points the settings page at this app rather than at the list of
                // all apps.
                startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName())));
            } catch (Exception e) {
                // Where the page does not exist, the failure is logged and the screen stays open.
                Log.w(TAG, "Overlay permission screen not available: " + e.getMessage());
            }
        });
        root.addView(btnOverlay, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        setContentView(root);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked again on every resume, so a permission granted in system settings shows at once.
        SharedPreferences prefs = getSharedPreferences(MainActivity.PREFS_NAME, MODE_PRIVATE);
        // Old rows are dropped so each resume shows a single fresh set.
        checks.removeAllViews();

        // The default of 0 stands for never recorded and gives the "not since install" text.
        long lastBoot = prefs.getLong(PREF_LAST_BOOT, 0);
        addCheck("Boot broadcast received", lastBoot > 0, lastBoot > 0
                ? DateFormat.getDateTimeInstance().format(new Date(lastBoot)) : "not since install");
        boolean overlayOk = !overlayMissing(this);
        addCheck("Display over other apps", overlayOk, overlayOk ? "allowed" : "not allowed");
        boolean autoStart = prefs.getBoolean(MainActivity.PREF_AUTOSTART, true);
        addCheck("Auto-start", autoStart, autoStart ? "on" : "off");
        String serverUrl = prefs.getString(MainActivity.PREF_SERVER_URL, "");
        // Needs both the flag and a non-empty URL.
        boolean setupOk = prefs.getBoolean(MainActivity.PREF_SETUP_COMPLETE, false) && !serverUrl.isEmpty();
        addCheck("Setup complete", setupOk, setupOk ? serverUrl : "run the setup wizard");
        // This key also defaults to on, and the job row appears only when it is set.
        if (prefs.getBoolean("extra_start_method", true)) {
            JobScheduler scheduler = getSystemService(JobScheduler.class);
            // A missing JobScheduler counts as not scheduled.
            boolean scheduled = scheduler != null
                    && scheduler.getPendingJob(StartupJobService.JOB_ID) != null;
            addCheck("Startup job", scheduled, scheduled ? "scheduled" : "not scheduled");
        }
        btnOverlay.setVisibility(overlayOk ? View.GONE : View.VISIBLE);
        // Gives the remote's focus to the only action that fixes the missing check.
        if (!overlayOk) btnOverlay.requestFocus();
    }

    /**
     * Appends one row to the checks list. The prefix and the colour follow ok, and the detail text
     * follows the label.
     */
    private void addCheck(String label, boolean ok, String detail) {
        TextView row = new TextView(this);
        row.setText((ok ? "OK       " : "MISSING  ") + label + ": " + detail);
        row.setTextColor(ok ? 0xFF7BE0B0 : 0xFFF87171);
        row.setTextSize(20);
        checks.addView(row);
    }
}
