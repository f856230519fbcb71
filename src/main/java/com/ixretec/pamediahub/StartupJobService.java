package com.ixretec.pamediahub;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Fallback start method: a persisted periodic job that starts the display the way a boot does,
 * for devices whose boot broadcast never arrives.
 */
public class StartupJobService extends JobService {

    private static final String TAG = "PAMediaHub";
    static final int JOB_ID = 8741;
    // The shortest period JobScheduler allows.
    private static final long PERIOD_MS = 15 * 60 * 1000L;

    /** Schedules the job while auto-start and the fallback method are both on, cancels it otherwise. */
    public static void sync(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (scheduler == null) return;
        // Missing keys read as true, as in SettingsActivity.
        SharedPreferences prefs = context.getSharedPreferences(
                MainActivity.PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs.getBoolean(MainActivity.PREF_AUTOSTART, true)
                && prefs.getBoolean("extra_start_method", true)) {
            JobInfo job = new JobInfo.Builder(JOB_ID,
                    new ComponentName(context, StartupJobService.class))
                    .setPersisted(true)
                    .setPeriodic(PERIOD_MS)
                    .build();
            scheduler.schedule(job);
        } else {
            scheduler.cancel(JOB_ID);
        }
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        Log.d(TAG, "Startup job — starting display as after boot");
        // The relaunch attempts check setup, auto-start, the foreground and the overlay permission.
        KeepAliveService.start(this, true);
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
