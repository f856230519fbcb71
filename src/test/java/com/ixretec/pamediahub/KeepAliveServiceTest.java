/*
 * Tests KeepAliveService's relaunch timing by advancing the main looper's clock and counting
 * MainActivity launches in each window. Every test starts with a server URL set, overlays allowed
 * and the display marked as not in the foreground. The tests cover the schedule after a boot
 * start, each condition that blocks a relaunch, and the single relaunch after screen-on.
 */
package com.ixretec.pamediahub;

import static com.ixretec.pamediahub.Support.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class KeepAliveServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadow = shadowOf(app);

    @Before
    public void readyForRelaunch() {
        setUp("http://127.0.0.1:1");
        ShadowSettings.setCanDrawOverlays(true);
        // A static flag that survives between tests, so it is reset each time.
        MainActivity.inForeground = false;
    }

    private KeepAliveService start(boolean boot) {
        KeepAliveService service = Robolectric.buildService(KeepAliveService.class,
                new Intent(app, KeepAliveService.class).putExtra(KeepAliveService.EXTRA_BOOT, boot))
                .create().startCommand(0, 1).get();
        // Starting must put the service in the foreground with a notification.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        return service;
    }

    private int relaunchesWithin(long seconds) {
        // Advances the clock by this many seconds and runs the tasks that fall due. The windows
        // add up, so the first test reaches 7, 8, 20, 70 and 670 s.
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
        int count = 0;
        for (Intent launch; (launch = shadow.getNextStartedActivity()) != null; count++) {
            assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
            // Only these two flags may be set.
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP, launch.getFlags());
        }
        return count;
    }

    @Test
    public void relaunchesTheDisplayAfterBoot() {
        start(true);
        // After a boot start there is none in 0–7 s, one in 7–8 s, one in 8–20 s, two in 20–70 s
        // and none up to 670 s.
        assertEquals(0, relaunchesWithin(7));
        assertEquals(1, relaunchesWithin(1));
        assertEquals(1, relaunchesWithin(12));
        assertEquals(2, relaunchesWithin(50));
        assertEquals(0, relaunchesWithin(600));
    }

    private int bootRelaunches(KeepAliveService service) {
        // Sends a boot start to the already running service with start id 2.
        service.onStartCommand(new Intent().putExtra(KeepAliveService.EXTRA_BOOT, true), 0, 2);
        return relaunchesWithin(100);
    }

    @Test
    public void relaunchesOnlyWhenTheDisplayIsHiddenAndMayStart() {
        KeepAliveService service = start(false);
        // A start without the boot extra never relaunches.
        assertEquals(0, relaunchesWithin(100));
        MainActivity.inForeground = true;
        assertEquals(0, bootRelaunches(service));
        MainActivity.inForeground = false;
        ShadowSettings.setCanDrawOverlays(false);
        assertEquals(0, bootRelaunches(service));
        ShadowSettings.setCanDrawOverlays(true);
        prefs().edit().putBoolean("auto_start", false).commit();
        assertEquals(0, bootRelaunches(service));
        prefs().edit().putBoolean("auto_start", true).putBoolean("setup_complete", false).commit();
        assertEquals(0, bootRelaunches(service));
        prefs().edit().putBoolean("setup_complete", true).commit();
        // With every condition met again the full schedule runs, giving the first test's 1 + 1 + 2
        // relaunches within 100 s.
        assertEquals(4, bootRelaunches(service));
    }

    @Test
    public void screenOnRelaunchesOnceAfterTwoAndAHalfSeconds() {
        start(false);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // Screen-on gives exactly one relaunch, after 2 s and by 3 s.
        assertEquals(0, relaunchesWithin(2));
        assertEquals(1, relaunchesWithin(1));
        assertEquals(0, relaunchesWithin(100));
    }
}
