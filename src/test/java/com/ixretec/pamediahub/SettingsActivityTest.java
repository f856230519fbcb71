/*
 * Drives SettingsActivity under Robolectric by clicking its buttons and menu rows. It then checks
 * the stored preferences, toasts, dialog outcomes, panel visibility, activity results and the
 * startup JobScheduler job. A test that needs a reachable server keeps its MediaServer in a field,
 * so stopServer shuts it after each test. Connection checks and scans finish in the background, so
 * their results are polled with await, which also runs the main looper. Preferences are written
 * through setUp or prefs() before open(), because open() runs the whole lifecycle and fills the
 * views from them.
 */
package com.ixretec.pamediahub;

import static com.ixretec.pamediahub.Support.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.job.JobScheduler;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

import mediaserver.MediaServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * Stays null in tests that start no server, which the null check in stopServer allows for.
     */
    private MediaServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    /**
     * setup() runs create, start and resume at once, so any preferences must be written before
     * this call.
     */
    private static SettingsActivity open() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    @Test
    public void serverPanelScansNormalisesAndSaves() throws Exception {
        server = server("10.203.7.23", 8741, "machine-1");
        setUp("http://10.203.7.23:8741");
        // A stored machine id that saving a URL must remove.
        prefs().edit().putString("server_machine_id", "machine-1").commit();
        SettingsActivity activity = open();
        assertEquals("http://10.203.7.23:8741", text(activity, R.id.currentServerUrl));
        await(() -> text(activity, R.id.serverStatusText).equals("Connected"));

        EditText field = activity.findViewById(R.id.editServerUrl);
        field.setText("");
        // Clearing the field first shows that the scan itself writes the found server's full URL
        // into it.
        activity.findViewById(R.id.btnScanNetwork).performClick();
        await(() -> field.getText().toString().equals("http://10.203.7.23:8741"));

        field.setText("10.203.7.23/");
        activity.findViewById(R.id.btnSaveServer).performClick();
        await(() -> "Server saved".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("http://10.203.7.23:8741", prefs().getString("server_url", ""));
        assertFalse(prefs().contains("server_machine_id"));
    }

    @Test
    public void saveKeepsOnlyAServerThatAnswers() throws Exception {
        // The wait for Disconnected below expects nothing to answer at port 1.
        setUp("http://127.0.0.1:1");
        SettingsActivity activity = open();
        await(() -> text(activity, R.id.serverStatusText).equals("Disconnected"));
        EditText field = activity.findViewById(R.id.editServerUrl);
        // Whitespace-only input is refused with a toast at once, so this check needs no await.
        field.setText("  ");
        activity.findViewById(R.id.btnSaveServer).performClick();
        assertEquals("Please enter a URL", ShadowToast.getTextOfLatestToast());
        field.setText("127.0.0.1:2");
        activity.findViewById(R.id.btnSaveServer).performClick();
        // After the failed check, server_url still holds the earlier value.
        await(() -> "Could not connect to server".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("http://127.0.0.1:1", prefs().getString("server_url", ""));
    }

    @Test
    public void savesTheDisplayNameAndABlankOneAsDisplay() {
        SettingsActivity activity = open();
        EditText field = activity.findViewById(R.id.editDisplayName);
        // Surrounding spaces are trimmed before saving; a blank name is saved as Display and the
        // current-name label shows it too.
        field.setText("  Hall  ");
        activity.findViewById(R.id.btnSaveDisplayName).performClick();
        assertEquals("Hall", prefs().getString("display_name", ""));
        field.setText(" ");
        activity.findViewById(R.id.btnSaveDisplayName).performClick();
        assertEquals("Display", prefs().getString("display_name", ""));
        assertEquals("Display", text(activity, R.id.currentDisplayName));
    }

    @Test
    public void infoPanelReconnectsAndResetKeepsTheClientId() {
        setUp("http://127.0.0.1:1");
        prefs().edit().putString("client_id", "firetv-12345678").commit();
        SettingsActivity activity = open();
        assertEquals("firetv-12345678", text(activity, R.id.infoClientId));
        assertEquals("Android", text(activity, R.id.infoDeviceType));

        activity.findViewById(R.id.btnReset).performClick();
        // The negative button cancels, so setup_complete is still true; idleMainLooper lets the
        // click's effects run before the check.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(prefs().getBoolean("setup_complete", false));
        activity.findViewById(R.id.btnReset).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // A confirmed reset leaves exactly one preference, client_id, then finishes with
        // RESULT_OK.
        assertEquals(1, prefs().getAll().size());
        assertEquals("firetv-12345678", prefs().getString("client_id", ""));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());

        SettingsActivity again = open();
        // Reconnect on a freshly opened screen also finishes with RESULT_OK.
        again.findViewById(R.id.btnReconnect).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
        assertTrue(again.isFinishing());
    }

    @Test
    public void startupRowsToggleTheirSettingAndTheJob() {
        SettingsActivity activity = open();
        JobScheduler jobs = activity.getSystemService(JobScheduler.class);
        // Each menu row shows its own panel; opening the startup panel hides the server panel.
        activity.findViewById(R.id.menuStartup).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.panelStartup).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.panelServer).getVisibility());
        activity.findViewById(R.id.menuInfo).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.panelInfo).getVisibility());
        activity.findViewById(R.id.menuDisplay).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.panelDisplay).getVisibility());
        activity.findViewById(R.id.menuServer).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.panelServer).getVisibility());

        Switch autoStart = activity.findViewById(R.id.switchAutoStart);
        Switch extraStart = activity.findViewById(R.id.switchExtraStart);
        // Both switches start checked when no preference has been stored.
        assertTrue(autoStart.isChecked() && extraStart.isChecked());
        activity.findViewById(R.id.rowAutoStart).performClick();
        // Turning auto start off clears both the switch and the preference and cancels the job;
        // turning it on again schedules it.
        assertFalse(autoStart.isChecked() || prefs().getBoolean("auto_start", true));
        assertNull(jobs.getPendingJob(StartupJobService.JOB_ID));
        activity.findViewById(R.id.rowAutoStart).performClick();
        assertTrue(prefs().getBoolean("auto_start", false));
        assertNotNull(jobs.getPendingJob(StartupJobService.JOB_ID));
        // The job needs both settings on, so turning extra start off while auto start is on still
        // cancels it.
        activity.findViewById(R.id.rowExtraStart).performClick();
        assertFalse(extraStart.isChecked() || prefs().getBoolean("extra_start_method", true));
        assertNull(jobs.getPendingJob(StartupJobService.JOB_ID));

        // The startup check row launches StartupCheckActivity.
        activity.findViewById(R.id.rowStartupCheck).performClick();
        assertEquals(StartupCheckActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
