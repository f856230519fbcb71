/*
 * Runs first-run setup as one activity that shows one of six step views at a time, with showStep
 * choosing the view, lighting the three progress dots and moving focus. A network scan or a typed
 * address runs on a single background thread. Each posts its outcome back to the main thread,
 * which moves either to the display-name step or to manual entry with an error line. The serverUrl
 * and displayName fields carry the answers across steps until finishSetup writes them with a
 * setup-complete flag. onDestroy clears the scan flag and shuts the executor down.
 */
package com.ixretec.pamediahub;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * SetupWizardActivity — first-run setup: welcome, connect (scan or manual entry), display name
 * and a summary. Start Display stores the settings and returns RESULT_OK to MainActivity.
 */
public class SetupWizardActivity extends Activity {

    /**
     * Kept in this order: welcome, connect, scanning, manual, display name, complete. The dot
     * mapping in showStep depends on these indexes.
     */
    private View[] steps;
    private ImageView[] dots;

    /**
     * Set only by showDisplayName, after a scan hit or a passed manual check, so it stays empty
     * until a server has been found.
     */
    private String serverUrl = "";
    /**
     * Filled when leaving the name step, and never blank after that.
     */
    private String displayName = "";

    private ExecutorService executor;
    private Handler mainHandler;
    // True while the current scan may go on; a cancelled scan's result is dropped.
    private AtomicBoolean scanRunning = new AtomicBoolean(false);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_wizard);

        // One thread runs the scan and the manual check in turn.
        executor = Executors.newSingleThreadExecutor();
        // Background results are posted here so that views are touched only on the UI thread.
        mainHandler = new Handler(Looper.getMainLooper());

        steps = new View[] {
            findViewById(R.id.stepWelcome), findViewById(R.id.stepConnect),
            findViewById(R.id.stepScanning), findViewById(R.id.stepManual),
            findViewById(R.id.stepDisplayName), findViewById(R.id.stepComplete)
        };
        dots = new ImageView[] {
            findViewById(R.id.step1Dot), findViewById(R.id.step2Dot), findViewById(R.id.step3Dot)
        };

        // Welcome
        findViewById(R.id.btnGetStarted).setOnClickListener(v -> showStep(R.id.stepConnect));

        // Connect
        findViewById(R.id.optionScanNetwork).setOnClickListener(v -> startScan());
        // A null error opens the manual step with its error line hidden.
        findViewById(R.id.optionManual).setOnClickListener(v -> showManual(null));

        // Scanning
        findViewById(R.id.btnCancelScan).setOnClickListener(v -> {
            // scanRunning holds the current scan's own flag, so clearing it makes that scan's
            // posted result return early.
            scanRunning.set(false);
            showStep(R.id.stepConnect);
        });

        // Manual entry
        EditText inputServerUrl = findViewById(R.id.inputServerUrl);
        // The field is read when the button is pressed, not when the listener is set.
        findViewById(R.id.btnManualConnect).setOnClickListener(v -> connectManually(inputServerUrl));
        findViewById(R.id.btnManualBack).setOnClickListener(v -> showStep(R.id.stepConnect));

        // Display name
        EditText inputDisplayName = findViewById(R.id.inputDisplayName);
        // serverUrl keeps its value until a new connection replaces it.
        findViewById(R.id.btnDisplayNameBack).setOnClickListener(v -> showStep(R.id.stepConnect));
        findViewById(R.id.btnDisplayNameNext).setOnClickListener(v -> {
            displayName = inputDisplayName.getText().toString().trim();
            // A blank entry becomes "Display", as in settings.
            if (displayName.isEmpty()) displayName = "Display";
            ((TextView) findViewById(R.id.summaryServer)).setText("Server: " + serverUrl);
            ((TextView) findViewById(R.id.summaryDisplayName)).setText("Display name: " + displayName);
            // The summary is filled just before it is shown, so it always matches the current
            // answers.
            showStep(R.id.stepComplete);
        });

        // Complete
        findViewById(R.id.btnStartDisplay).setOnClickListener(v -> finishSetup());

        showStep(R.id.stepWelcome);
    }

    private void showStep(int stepId) {
        int index = 0;
        for (int i = 0; i < steps.length; i++) {
            boolean shown = steps[i].getId() == stepId;
            steps[i].setVisibility(shown ? View.VISIBLE : View.GONE);
            if (shown) index = i;
        }
        // Dots: connecting (welcome to manual), the display name, and the summary.
        int dot = index <= 3 ? 0 : index - 3;
        // index 4, the name step, gives dot 1, so dots 0 and 1 are active. index 5 gives dot 2 and
        // lights all three. Indexes 0 to 3 light only the first dot.
        for (int i = 0; i < dots.length; i++) {
            dots[i].setImageResource(i <= dot ? R.drawable.step_dot_active : R.drawable.step_dot_inactive);
        }
        // Moves the remote's focus to the step's first control.
        steps[index].requestFocus();
    }

    private void startScan() {
        // May be null, and that case gets its own message.
        String deviceIp = ServerDiscovery.getDeviceIp();
        ((TextView) findViewById(R.id.scanCurrentIp)).setText(deviceIp == null
                ? "This device has no network address" : "This device: " + deviceIp);
        showStep(R.id.stepScanning);

        // A new flag for every scan, so cancelling one never stops a later one.
        AtomicBoolean running = new AtomicBoolean(true);
        // Cancel and onDestroy now clear this scan's flag, while an older scan keeps its own flag.
        scanRunning = running;
        executor.execute(() -> {
            String found = ServerDiscovery.scanSubnet(running);
            mainHandler.post(() -> {
                // getAndSet both checks and ends the scan. If Cancel or onDestroy already cleared
                // the flag, the result is dropped and the step stays put. Otherwise the flag is
                // cleared here.
                if (!running.getAndSet(false)) return;
                if (found != null) showDisplayName(found);
                else showManual("No server found on this network. Enter its address.");
            });
        });
    }

    /**
     * An empty entry shows an error without any network call. Otherwise the normalized URL is
     * checked, and that form is what gets stored.
     */
    private void connectManually(EditText inputServerUrl) {
        String url = inputServerUrl.getText().toString().trim();
        if (url.isEmpty()) {
            showManual("Please enter a URL");
            return;
        }
        String normalized = SettingsActivity.normalizeServerUrl(url);
        Button btn = findViewById(R.id.btnManualConnect);
        // Blocks repeated presses while the check is pending. The posted result enables it again
        // whatever the outcome.
        btn.setEnabled(false);
        executor.execute(() -> {
            // On the single-thread executor this waits behind any scan that is still running.
            boolean valid = ServerDiscovery.checkServer(normalized);
            mainHandler.post(() -> {
                btn.setEnabled(true);
                if (valid) showDisplayName(normalized);
                else showManual("Could not connect to server at " + normalized);
            });
        });
    }

    private void showManual(String error) {
        TextView manualError = findViewById(R.id.manualError);
        manualError.setText(error);
        // setText(null) clears the old message, and the line is hidden too.
        manualError.setVisibility(error == null ? View.GONE : View.VISIBLE);
        showStep(R.id.stepManual);
    }

    private void showDisplayName(String url) {
        // Both the scan and the manual check arrive here with the address to keep.
        serverUrl = url;
        ((TextView) findViewById(R.id.connectedServer)).setText("Connected to " + url);
        showStep(R.id.stepDisplayName);
    }

    private void finishSetup() {
        SharedPreferences.Editor editor = getSharedPreferences(MainActivity.PREFS_NAME, MODE_PRIVATE).edit();
        editor.putString(MainActivity.PREF_SERVER_URL, serverUrl);
        editor.putString(MainActivity.PREF_DISPLAY_NAME, displayName);
        editor.putBoolean(MainActivity.PREF_SETUP_COMPLETE, true);
        // apply updates the in-memory preferences at once and writes to disk later, so
        // MainActivity reads the new values as soon as it gets the result.
        editor.apply();
        // Set before finish so the result travels with the finishing activity.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A scan result still in the queue is dropped by its flag check. shutdownNow interrupts
        // the running task and discards queued ones.
        scanRunning.set(false);
        executor.shutdownNow();
    }
}
