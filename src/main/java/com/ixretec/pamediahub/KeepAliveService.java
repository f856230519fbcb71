/*
 * Keeps a minimum-importance foreground notification up and sends every relaunch through
 * relaunchIfHidden, posted on one main-looper handler: four timed checks when a start carries the
 * boot extra, and one check 2.5 s after each screen-on broadcast. Each check reads the shared
 * preferences, the static MainActivity.inForeground flag and the overlay permission before
 * starting MainActivity. Other components use the static start helper, whose boot flag becomes the
 * extra read in onStartCommand.
 */
package com.ixretec.pamediahub;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

/**
 * Foreground service that relaunches the display after boot (on a timed schedule)
 * and whenever the screen turns on while the display is not in the foreground.
 */
public class KeepAliveService extends Service {

    private static final String TAG         = "PAMediaHub";
    private static final String CHANNEL_ID  = "avhud_keepalive";
    private static final int    NOTIF_ID    = 1;
    public  static final String EXTRA_BOOT  = "boot";

    // Relaunch attempts after a boot start (ms): 8s, 20s, 40s, 70s after the start command.
    private static final long[] BOOT_RELAUNCH_DELAYS = {8_000L, 20_000L, 40_000L, 70_000L};

    /**
     * Created in onCreate, which the system runs before onStartCommand, so both the boot schedule
     * and the screen receiver can post to it.
     */
    private Handler           handler;
    private BroadcastReceiver screenReceiver;

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        // Called in onCreate so the service goes foreground promptly after start() uses
        // startForegroundService on API 26+, where the system stops an app that fails to do so in
        // time.
        startForeground(NOTIF_ID, buildNotification());
        // Registered at runtime because the system delivers ACTION_SCREEN_ON only to dynamically
        // registered receivers, and it lives only as long as this service.
        screenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                    Log.d(TAG, "Screen on — checking display is up");
                    // Single check 2.5 s later (after screen fully lit)
                    handler.postDelayed(() -> relaunchIfHidden("wake"), 2500);
                }
            }
        };
        registerReceiver(screenReceiver,
                new IntentFilter(Intent.ACTION_SCREEN_ON));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent arrives when the system recreates this sticky service after killing it, so
        // such a restart schedules no boot checks and relies on screen-on alone.
        boolean isBoot = intent != null && intent.getBooleanExtra(EXTRA_BOOT, false);
        if (isBoot) {
            // Each attempt is skipped if the display is already in the foreground.
            Log.d(TAG, "Boot keep-alive: scheduling relaunch attempts");
            // Every boot-flagged start adds four more posts and nothing cancels earlier ones, so
            // two boot starts give eight checks.
            for (long delay : BOOT_RELAUNCH_DELAYS) {
                handler.postDelayed(() -> relaunchIfHidden("boot"), delay);
            }
        }
        return START_STICKY;
    }

    /**
     * Cheapest checks run first and any failing one returns; unlike BootReceiver, server_url is
     * not consulted here.
     */
    private void relaunchIfHidden(String reason) {
        SharedPreferences prefs = getSharedPreferences(
                "PAMediaHubPrefs", Context.MODE_PRIVATE);
        boolean setupComplete = prefs.getBoolean("setup_complete", false);
        boolean autoStart     = prefs.getBoolean("auto_start", true);

        if (!setupComplete || !autoStart) return;
        if (MainActivity.inForeground) {
            Log.d(TAG, "Display already in foreground (" + reason + ") — nothing to do");
            return;
        }
        if (StartupCheckActivity.overlayMissing(this)) {
            Log.w(TAG, "Cannot relaunch (" + reason
                    + "): 'Display over other apps' not granted."
                    + " Grant via Settings > Apps > Special app access,"
                    + " or: adb shell appops set com.ixretec.pamediahub"
                    + " SYSTEM_ALERT_WINDOW allow");
            return;
        }
        Log.d(TAG, "Relaunching display (" + reason + ")");
        Intent launch = new Intent(this, MainActivity.class);
        // NEW_TASK is needed to start an activity from a service context; SINGLE_TOP reuses an
        // instance already on top instead of stacking a new one.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        try {
            startActivity(launch);
        } catch (Exception e) {
            Log.e(TAG, "Relaunch failed: " + e.getMessage());
        }
    }

    private Notification buildNotification() {
        // Channels exist only from API 26; re-creating the same ID on each onCreate is allowed,
        // and older versions express the low rank through setPriority instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    "AVHUD Display auto-start", NotificationManager.IMPORTANCE_MIN);
            channel.setDescription("Keeps the AVHUD display running");
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) nm.createNotificationChannel(channel);
            return new Notification.Builder(this, CHANNEL_ID)
                    .setContentTitle("AVHUD Display")
                    .setContentText("Auto-start service running")
                    .setSmallIcon(R.drawable.ic_launcher)
                    .build();
        } else {
            return new Notification.Builder(this)
                    .setContentTitle("AVHUD Display")
                    .setContentText("Auto-start service running")
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setPriority(Notification.PRIORITY_MIN)
                    .build();
        }
    }

    @Override
    public void onDestroy() {
        if (screenReceiver != null) {
            // unregisterReceiver throws if the receiver is not registered, so that failure is
            // swallowed to let super.onDestroy still run.
            try { unregisterReceiver(screenReceiver); } catch (Exception ignored) {}
        }
        super.onDestroy();
    }

    public static void start(Context context, boolean fromBoot) {
        Intent intent = new Intent(context, KeepAliveService.class);
        intent.putExtra(EXTRA_BOOT, fromBoot);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (Exception e) {
            // The system may refuse the start; log it and never crash the process here.
            Log.e(TAG, "Could not start KeepAliveService: " + e.getMessage());
        }
    }
}
