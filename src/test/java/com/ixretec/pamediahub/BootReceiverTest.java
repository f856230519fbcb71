/*
 * Checks BootReceiver through real broadcasts to the manifest's receivers. With setup done, each
 * boot-like action must start MainActivity in a new task, start KeepAliveService with the boot
 * extra and leave the startup job pending. The boot time must be recorded for every action except
 * a package update. A second test checks that nothing starts before setup or with auto-start off,
 * while the boot is still recorded, and that an unrelated action is ignored.
 */
package com.ixretec.pamediahub;

import static com.ixretec.pamediahub.Support.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadow = shadowOf(app);

    /** Sends the action as the system does, to the receivers that the manifest declares. */
    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        // Runs the queued delivery, so the receiver has finished before the assertions.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void everyBootActionStartsTheDisplay() {
        setUp("http://127.0.0.1:1");
        for (String action : new String[] {Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_LOCKED_BOOT_COMPLETED,
                "android.intent.action.QUICKBOOT_POWERON", "com.htc.intent.action.QUICKBOOT_POWERON",
                Intent.ACTION_MY_PACKAGE_REPLACED}) {
            // Removed for each action so the check below sees only this action's record.
            prefs().edit().remove("last_boot_received").commit();
            // Cleared so the pending-job assertion proves this action scheduled it.
            app.getSystemService(JobScheduler.class).cancelAll();
            broadcast(action);
            Intent launch = shadow.getNextStartedActivity();
            assertEquals(action, MainActivity.class.getName(), launch.getComponent().getClassName());
            assertTrue(action, (launch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
            Intent service = shadow.getNextStartedService();
            assertEquals(KeepAliveService.class.getName(), service.getComponent().getClassName());
            assertTrue(action, service.getBooleanExtra(KeepAliveService.EXTRA_BOOT, false));
            assertNotNull(action, app.getSystemService(JobScheduler.class).getPendingJob(StartupJobService.JOB_ID));
            // A package update is not a boot.
            assertEquals(action, !action.equals(Intent.ACTION_MY_PACKAGE_REPLACED),
                    prefs().contains("last_boot_received"));
        }
    }

    @Test
    public void skipsTheStartUntilSetupIsDoneAndAutoStartIsOn() {
        // Sent before setUp, on fresh preferences.
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        // The boot is recorded even though nothing starts.
        assertTrue(prefs().contains("last_boot_received"));
        // The flag is now set, but no server URL is stored yet.
        prefs().edit().putBoolean("setup_complete", true).commit();
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        setUp("http://127.0.0.1:1");
        prefs().edit().putBoolean("auto_start", false).commit();
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        // The started intents form a queue, so null here means none of the three broadcasts
        // started anything.
        assertNull(shadow.getNextStartedActivity());
        assertNull(shadow.getNextStartedService());

        prefs().edit().putBoolean("auto_start", true).remove("last_boot_received").commit();
        // Called directly, which skips the manifest filter, so only the receiver's own action
        // check decides.
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        assertNull(shadow.getNextStartedActivity());
        assertFalse(prefs().contains("last_boot_received"));
    }
}
