/*
 * Checks the startup path under Robolectric. StartupJobService.sync must schedule or cancel its
 * job from the auto_start and extra_start_method preferences, and the job must start
 * KeepAliveService with the boot extra. The tests also read the StartupCheckActivity rows and
 * check when MainActivity opens that screen. syncWith writes both preferences, calls sync, then
 * reads the pending job back from JobScheduler.
 */
package com.ixretec.pamediahub;

import static com.ixretec.pamediahub.Support.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final JobScheduler jobs = app.getSystemService(JobScheduler.class);

    private JobInfo syncWith(boolean autoStart, boolean extraStart) {
        // commit() writes before returning, so sync sees the new values.
        prefs().edit().putBoolean("auto_start", autoStart).putBoolean("extra_start_method", extraStart).commit();
        StartupJobService.sync(app);
        return jobs.getPendingJob(StartupJobService.JOB_ID);
    }

    @Test
    public void syncSchedulesTheJobOnlyWhileBothSettingsAreOn() {
        // With neither preference stored, sync schedules a job that is persisted and periodic.
        StartupJobService.sync(app);
        JobInfo job = jobs.getPendingJob(StartupJobService.JOB_ID);
        assertTrue(job.isPersisted() && job.isPeriodic());
        assertEquals(StartupJobService.class.getName(), job.getService().getClassName());
        assertNull(syncWith(false, true));
        assertNotNull(syncWith(true, true));
        assertNull(syncWith(true, false));
    }

    @Test
    public void theJobStartsTheDisplayAsABootDoes() {
        // onStartJob gets null parameters; the test only looks at the service it starts.
        Robolectric.buildService(StartupJobService.class).create().get().onStartJob(null);
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(KeepAliveService.class.getName(), service.getComponent().getClassName());
        assertTrue(service.getBooleanExtra(KeepAliveService.EXTRA_BOOT, false));
    }

    private static String checkScreen() {
        StartupCheckActivity screen = Robolectric.buildActivity(StartupCheckActivity.class).setup().get();
        StringBuilder rows = new StringBuilder();
        // Reads the rows as TextViews from the second child of the layout root, so it relies on
        // that view order.
        ViewGroup root = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup checks = (ViewGroup) root.getChildAt(1);
        for (int i = 0; i < checks.getChildCount(); i++) {
            rows.append(((TextView) checks.getChildAt(i)).getText()).append('\n');
        }
        return rows.toString();
    }

    @Test
    public void checkScreenShowsABootBroadcastOnceReceived() {
        // Each row puts its status, padded to a fixed width, before its label.
        assertTrue(checkScreen().contains("MISSING  Boot broadcast received"));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Runs the main looper so the broadcast reaches its receiver before the screen is built
        // again.
        ShadowLooper.idleMainLooper();
        String rows = checkScreen();
        assertTrue(rows, rows.contains("OK       Boot broadcast received"));
        assertTrue(rows, rows.contains("MISSING  Display over other apps"));
    }

    @Test
    public void theDisplayOpensTheCheckOnlyWithoutTheOverlayPermission() {
        setUp("http://127.0.0.1:1");
        ShadowSettings.setCanDrawOverlays(true);
        // With the overlay permission granted, MainActivity starts no other activity.
        assertNull(shadowOf(MainActivityTest.launch()).getNextStartedActivity());
        ShadowSettings.setCanDrawOverlays(false);
        assertEquals(StartupCheckActivity.class.getName(),
                shadowOf(MainActivityTest.launch()).getNextStartedActivity().getComponent().getClassName());
        // With auto start off, a missing permission no longer opens the check.
        prefs().edit().putBoolean("auto_start", false).commit();
        assertNull(shadowOf(MainActivityTest.launch()).getNextStartedActivity());
    }
}
