/*
 * Walks SetupWizardActivity through its steps under Robolectric, clicking buttons and checking
 * which step view is visible. The manual-entry test starts from MainActivity and opens the wizard
 * with the intent MainActivity started for a result. After the wizard finishes, it feeds RESULT_OK
 * back to check the saved preferences and the display URL loaded into the WebView. Connection
 * attempts and scans finish in the background, so the tests poll with await until a step or an
 * error text appears.
 */
package com.ixretec.pamediahub;

import static com.ixretec.pamediahub.Support.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import mediaserver.MediaServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SetupWizardActivityTest {
    private MediaServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    /**
     * Builds the wizard with the given intent and runs it through resume.
     */
    private static SetupWizardActivity open(Intent intent) {
        return Robolectric.buildActivity(SetupWizardActivity.class, intent).setup().get();
    }

    /**
     * True only for VISIBLE; GONE and INVISIBLE both count as not shown.
     */
    private static boolean shows(Activity wizard, int stepId) {
        return wizard.findViewById(stepId).getVisibility() == View.VISIBLE;
    }

    @Test
    public void manualEntryLeadsToTheDisplay() throws Exception {
        server = server("127.0.0.1", 0, "machine-1");
        MainActivity main = MainActivityTest.launch();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        SetupWizardActivity wizard = open(started.intent);
        assertTrue(shows(wizard, R.id.stepWelcome));
        wizard.findViewById(R.id.btnGetStarted).performClick();
        assertTrue(shows(wizard, R.id.stepConnect));
        wizard.findViewById(R.id.optionManual).performClick();
        ((EditText) wizard.findViewById(R.id.inputServerUrl)).setText(server.url().substring(7));
        wizard.findViewById(R.id.btnManualConnect).performClick();
        await(() -> shows(wizard, R.id.stepDisplayName));
        assertEquals("Connected to " + server.url(), text(wizard, R.id.connectedServer));
        ((EditText) wizard.findViewById(R.id.inputDisplayName)).setText(" ");
        wizard.findViewById(R.id.btnDisplayNameNext).performClick();
        assertTrue(shows(wizard, R.id.stepComplete));
        assertEquals("Display name: Display", text(wizard, R.id.summaryDisplayName));
        wizard.findViewById(R.id.btnStartDisplay).performClick();
        assertTrue(wizard.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());

        // Handing the result to MainActivity makes it mark setup complete and load /display with
        // client_id, name and device_type in the query.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertTrue(prefs().getBoolean("setup_complete", false));
        assertEquals(server.url() + "/display?client_id=" + prefs().getString("client_id", "")
                + "&name=Display&device_type=android",
                shadowOf((WebView) main.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void scanFindsTheServerOnTheNetwork() throws Exception {
        server = server("10.203.7.23", 8741, "machine-1");
        SetupWizardActivity wizard = open(new Intent());
        wizard.findViewById(R.id.btnGetStarted).performClick();
        wizard.findViewById(R.id.optionScanNetwork).performClick();
        assertTrue(shows(wizard, R.id.stepScanning));
        // The scanning step shows this device's address before any result comes in.
        assertEquals("This device: 10.203.7.1", text(wizard, R.id.scanCurrentIp));
        // Cancel returns to the connect step; the second scan below is left to run until it
        // connects.
        wizard.findViewById(R.id.btnCancelScan).performClick();
        assertTrue(shows(wizard, R.id.stepConnect));
        wizard.findViewById(R.id.optionScanNetwork).performClick();
        await(() -> shows(wizard, R.id.stepDisplayName));
        assertEquals("Connected to http://10.203.7.23:8741", text(wizard, R.id.connectedServer));
    }

    @Test
    public void manualEntryShowsWhyItStays() throws Exception {
        SetupWizardActivity wizard = open(new Intent());
        wizard.findViewById(R.id.btnGetStarted).performClick();
        wizard.findViewById(R.id.optionManual).performClick();
        // With an empty field the wizard stays on the manual step and shows an error without
        // trying to connect.
        wizard.findViewById(R.id.btnManualConnect).performClick();
        assertTrue(shows(wizard, R.id.stepManual));
        assertEquals("Please enter a URL", text(wizard, R.id.manualError));
        ((EditText) wizard.findViewById(R.id.inputServerUrl)).setText("127.0.0.1:1");
        wizard.findViewById(R.id.btnManualConnect).performClick();
        await(() -> text(wizard, R.id.manualError).startsWith("Could not connect"));
        assertTrue(shows(wizard, R.id.stepManual));
        // Nothing found by a scan also leads to manual entry.
        wizard.findViewById(R.id.btnManualBack).performClick();
        // No server runs in this test, so the scan ends on the manual step with its own message.
        wizard.findViewById(R.id.optionScanNetwork).performClick();
        await(() -> shows(wizard, R.id.stepManual));
        assertEquals("No server found on this network. Enter its address.", text(wizard, R.id.manualError));
    }
}
