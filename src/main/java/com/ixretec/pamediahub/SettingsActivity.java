/*
 * Presents a fullscreen settings screen whose side menu swaps between four panels, reading and
 * writing the "PAMediaHubPrefs" preferences. Every network step (status check, URL validation,
 * subnet scan) runs on one single-thread executor and posts its result back through a main-looper
 * Handler, so views are only touched on the main thread. The scan fans out to its own 50-thread
 * pool probing each host's /display endpoint on port 8741. The isScanning flag both blocks
 * overlapping scans and lets onDestroy skip hosts not yet probed. Reconnect, back and the reset
 * dialog all close the screen with RESULT_OK.
 */
package com.ixretec.pamediahub;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * SettingsActivity — Fullscreen configuration UI for the display agent.
 *
 * Panels: Server, Display, Startup, and Info.
 */
public class SettingsActivity extends Activity {

    /**
     * showPanel hides all four of these and then shows the one that was picked.
     */
    private LinearLayout panelServer;
    private LinearLayout panelDisplay;
    private LinearLayout panelInfo;
    private LinearLayout panelStartup;

    /**
     * In-memory copies of the stored preferences, filled by loadSettings before setupViews reads
     * them; an empty string means the value was never set.
     */
    private String serverUrl = "";
    private String displayName = "";
    private String clientId = "";

    /**
     * Single-threaded, so queued work runs one task at a time in submission order: a status check
     * or save queued behind a scan waits until the scan returns.
     */
    private ExecutorService executor;
    private Handler mainHandler;
    /**
     * Set true by startNetworkScan and cleared on the main thread when the scan finishes, or by
     * onDestroy; each scan probe checks it and skips its host when it is false.
     */
    private AtomicBoolean isScanning = new AtomicBoolean(false);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hide the status bar before any layout inflation.
        setupFullscreen();
        // setupFullscreen runs before this call so the window flags are already set when the
        // layout is inflated.
        setContentView(R.layout.activity_settings);

        // Both must exist before setupViews, because setupViews calls checkServerConnection, which
        // uses them.
        executor = Executors.newSingleThreadExecutor();
        mainHandler = new Handler(Looper.getMainLooper());

        // Must come before setupViews, which fills the panels from these fields.
        loadSettings();
        setupViews();
    }

    private void setupFullscreen() {
        // Hide the status and navigation bars, immersive-sticky.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_FULLSCREEN |
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );
    }

    private void loadSettings() {
        // A missing key reads as "", which the panels show as "Not configured" or "Not set".
        SharedPreferences prefs = getSharedPreferences("PAMediaHubPrefs", MODE_PRIVATE);
        serverUrl = prefs.getString("server_url", "");
        displayName = prefs.getString("display_name", "");
        clientId = prefs.getString("client_id", "");
    }

    private void setupViews() {
        // Panels
        panelServer = findViewById(R.id.panelServer);
        panelDisplay = findViewById(R.id.panelDisplay);
        panelInfo = findViewById(R.id.panelInfo);
        panelStartup = findViewById(R.id.panelStartup);

        // Menu items
        LinearLayout menuServer = findViewById(R.id.menuServer);
        LinearLayout menuDisplay = findViewById(R.id.menuDisplay);
        LinearLayout menuInfo = findViewById(R.id.menuInfo);
        LinearLayout menuStartup = findViewById(R.id.menuStartup);

        menuServer.setOnClickListener(v -> showPanel("server"));
        menuDisplay.setOnClickListener(v -> showPanel("display"));
        menuInfo.setOnClickListener(v -> showPanel("info"));
        menuStartup.setOnClickListener(v -> showPanel("startup"));

        // Server panel
        TextView currentServerUrl = findViewById(R.id.currentServerUrl);
        currentServerUrl.setText(serverUrl.isEmpty() ? "Not configured" : serverUrl);

        EditText editServerUrl = findViewById(R.id.editServerUrl);
        editServerUrl.setText(serverUrl);

        Button btnScanNetwork = findViewById(R.id.btnScanNetwork);
        Button btnSaveServer = findViewById(R.id.btnSaveServer);

        // A scan only fills the text field; nothing is stored until Save succeeds.
        btnScanNetwork.setOnClickListener(v -> startNetworkScan(editServerUrl));
        btnSaveServer.setOnClickListener(v -> saveServer(editServerUrl));

        // Check server connection status
        checkServerConnection();

        // Display panel
        TextView currentDisplayName = findViewById(R.id.currentDisplayName);
        currentDisplayName.setText(displayName.isEmpty() ? "Not set" : displayName);

        EditText editDisplayName = findViewById(R.id.editDisplayName);
        editDisplayName.setText(displayName);

        Button btnSaveDisplayName = findViewById(R.id.btnSaveDisplayName);
        btnSaveDisplayName.setOnClickListener(v -> {
            // Input is trimmed, and a blank result falls back to "Display": for example "   "
            // trims to "" and is saved as "Display".
            displayName = editDisplayName.getText().toString().trim();
            if (displayName.isEmpty()) displayName = "Display";
            // saveSettings also rewrites server_url and removes server_machine_id, so saving a
            // name clears the stored machine id too.
            saveSettings();
            currentDisplayName.setText(displayName);
            Toast.makeText(this, "Display name saved", Toast.LENGTH_SHORT).show();
        });

        // Info panel
        TextView infoClientId = findViewById(R.id.infoClientId);
        TextView infoDeviceType = findViewById(R.id.infoDeviceType);

        infoClientId.setText(clientId);
        infoDeviceType.setText(isFireTV() ? "Fire TV" : "Android");

        Button btnReconnect = findViewById(R.id.btnReconnect);
        Button btnReset = findViewById(R.id.btnReset);

        // Leaves without saving anything; the edit fields are not read here.
        btnReconnect.setOnClickListener(v -> {
            setResult(RESULT_OK);
            finish();
        });

        btnReset.setOnClickListener(v -> confirmReset());

        // Auto-start toggle row
        Switch switchAutoStart = findViewById(R.id.switchAutoStart);
        SharedPreferences prefs = getSharedPreferences("PAMediaHubPrefs", MODE_PRIVATE);
        // Defaults to true when the key has never been written.
        switchAutoStart.setChecked(prefs.getBoolean("auto_start", true));

        LinearLayout rowAutoStart = findViewById(R.id.rowAutoStart);
        // The whole row takes the click, so the switch is flipped in code and the new value is
        // written at once with apply.
        rowAutoStart.setOnClickListener(v -> {
            boolean newValue = !switchAutoStart.isChecked();
            switchAutoStart.setChecked(newValue);
            getSharedPreferences("PAMediaHubPrefs", MODE_PRIVATE)
                .edit().putBoolean("auto_start", newValue).apply();
            // Re-sync the startup job with the new setting.
            StartupJobService.sync(this);
            Toast.makeText(this, newValue ? "Auto-start enabled" : "Auto-start disabled",
                Toast.LENGTH_SHORT).show();
        });

        // Fallback start method toggle row
        Switch switchExtraStart = findViewById(R.id.switchExtraStart);
        // Also defaults to true when the key is absent.
        switchExtraStart.setChecked(prefs.getBoolean("extra_start_method", true));
        View rowExtraStart = findViewById(R.id.rowExtraStart);
        rowExtraStart.setOnClickListener(v -> {
            boolean newValue = !switchExtraStart.isChecked();
            switchExtraStart.setChecked(newValue);
            getSharedPreferences("PAMediaHubPrefs", MODE_PRIVATE)
                .edit().putBoolean("extra_start_method", newValue).apply();
            // Keep the startup job in sync with the new setting.
            StartupJobService.sync(this);
        });

        // Startup self-test row — launch the diagnostic activity.
        View rowStartupCheck = findViewById(R.id.rowStartupCheck);
        rowStartupCheck.setOnClickListener(v ->
            startActivity(new Intent(this, StartupCheckActivity.class)));

        // Focus first item
        menuServer.requestFocus();
    }

    private boolean isFireTV() {
        // Counts as Fire TV when the manufacturer is "Amazon" in any case, or the model name
        // contains "fire" in any case.
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER) ||
               (Build.MODEL != null && Build.MODEL.toLowerCase().contains("fire"));
    }

    private void showPanel(String panel) {
        // Everything is hidden first, so an unknown panel name leaves all four hidden.
        panelServer.setVisibility(View.GONE);
        panelDisplay.setVisibility(View.GONE);
        panelInfo.setVisibility(View.GONE);
        panelStartup.setVisibility(View.GONE);

        switch (panel) {
            case "server": panelServer.setVisibility(View.VISIBLE); break;
            case "display": panelDisplay.setVisibility(View.VISIBLE); break;
            case "info": panelInfo.setVisibility(View.VISIBLE); break;
            case "startup": panelStartup.setVisibility(View.VISIBLE); break;
        }
    }

    private void checkServerConnection() {
        ImageView statusIcon = findViewById(R.id.serverStatusIcon);
        TextView statusText = findViewById(R.id.serverStatusText);

        // With no URL there is nothing to probe; the text changes but the icon keeps whatever the
        // layout set.
        if (serverUrl.isEmpty()) {
            statusText.setText("Not configured");
            statusText.setTextColor(0xFF8A5A0B);
            return;
        }

        executor.execute(() -> {
            // Reads serverUrl when the task runs, not when it was queued, so a save that lands
            // first is what gets checked.
            boolean connected = checkServer(serverUrl);
            mainHandler.post(() -> {
                if (connected) {
                    statusIcon.setImageResource(R.drawable.ic_connected);
                    statusText.setText("Connected");
                    statusText.setTextColor(0xFF2FA36B);
                } else {
                    statusIcon.setImageResource(R.drawable.ic_disconnected);
                    statusText.setText("Disconnected");
                    statusText.setTextColor(0xFF8A5A0B);
                }
            });
        });
    }

    private void startNetworkScan(EditText editServerUrl) {
        // Repeat taps are ignored while a scan is running; the button is also disabled until it
        // ends.
        if (isScanning.get()) return;

        isScanning.set(true);
        Button btn = findViewById(R.id.btnScanNetwork);
        btn.setEnabled(false);
        btn.setText("Scanning...");

        executor.execute(() -> {
            // Blocks the executor thread for the whole scan, at most about 8 seconds of waiting
            // inside scanForServer.
            String foundUrl = scanForServer();

            mainHandler.post(() -> {
                // Cleared here on the main thread, together with re-enabling the button, whatever
                // the outcome.
                isScanning.set(false);
                btn.setEnabled(true);
                btn.setText("Scan Network");

                if (foundUrl != null) {
                    editServerUrl.setText(foundUrl);
                    Toast.makeText(this, "Server found!", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "Server not found", Toast.LENGTH_SHORT).show();
                }
            });
        });
    }

    private void saveServer(EditText editServerUrl) {
        String url = editServerUrl.getText().toString().trim();
        if (url.isEmpty()) {
            Toast.makeText(this, "Please enter a URL", Toast.LENGTH_SHORT).show();
            return;
        }

        final String finalUrl = normalizeServerUrl(url);

        // Validate
        executor.execute(() -> {
            // Only a 200 from /display stores the URL; on failure the saved URL and status line
            // stay as they were.
            boolean valid = checkServer(finalUrl);
            mainHandler.post(() -> {
                if (valid) {
                    serverUrl = finalUrl;
                    saveSettings();
                    TextView currentServerUrl = findViewById(R.id.currentServerUrl);
                    currentServerUrl.setText(serverUrl);
                    // Queues a fresh status check for the new URL on the same executor.
                    checkServerConnection();
                    Toast.makeText(this, "Server saved", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "Could not connect to server", Toast.LENGTH_LONG).show();
                }
            });
        });
    }

    /** Also used by the setup wizard's manual entry. */
    static String normalizeServerUrl(String url) {
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }
        // Only one trailing slash is removed.
        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        if (!url.matches(".*:\\d+$")) {
            url = url + ":8741";
        }
        return url;
    }

    private void confirmReset() {
        new AlertDialog.Builder(this)
            .setTitle("Reset App")
            .setMessage("This will clear all settings and restart the setup wizard. Your display identity will be preserved.")
            .setPositiveButton("Reset", (dialog, which) -> {
                // Preserve the client_id so the display identity survives
                // the wipe of all other settings.
                SharedPreferences prefs = getSharedPreferences("PAMediaHubPrefs", MODE_PRIVATE);
                // Read before the clear, since clear removes client_id along with everything else.
                String preservedClientId = prefs.getString("client_id", "");
                // The two apply calls are applied in order, so the client_id written next survives
                // the wipe; an empty id is simply not restored.
                prefs.edit().clear().apply();
                if (!preservedClientId.isEmpty()) {
                    prefs.edit().putString("client_id", preservedClientId).apply();
                }

                setResult(RESULT_OK);
                finish();
            })
            .setNegativeButton("Cancel", null)
            .show()
            .getButton(AlertDialog.BUTTON_NEGATIVE)
            .requestFocus();
    }

    private void saveSettings() {
        // Both saves end here: server_url and display_name are always written together, and the
        // stored server machine id is always dropped.
        getSharedPreferences("PAMediaHubPrefs", MODE_PRIVATE)
            .edit()
            .putString("server_url", serverUrl)
            // Forget any stored server machine id.
            .remove("server_machine_id")
            .putString("display_name", displayName)
            .apply();
    }

    // Network scan logic
    private String scanForServer() {
        // With no usable IPv4 address there is no subnet to scan.
        String deviceIp = getDeviceIp();
        if (deviceIp == null) return null;

        // Scan the /24 subnet on port 8741.
        String subnet = deviceIp.substring(0, deviceIp.lastIndexOf('.'));

        // The first host to answer wins through compareAndSet; later answers cannot replace it.
        AtomicReference<String> foundUrl = new AtomicReference<>(null);
        // 254 hosts over 50 threads is 6 rounds; if every host times out at the 800 ms connect
        // limit, that is about 4.8 seconds, under the 8-second wait.
        ExecutorService scanPool = Executors.newFixedThreadPool(50);

        for (int i = 1; i <= 254; i++) {
            final int host = i;
            scanPool.execute(() -> {
                // onDestroy clears the flag, so probes that have not started yet return without
                // touching the network.
                if (!isScanning.get()) return;
                if (foundUrl.get() != null) return;

                // Only port 8741 is tried, the same default port normalizeServerUrl adds.
                String testUrl = "http://" + subnet + "." + host + ":8741";
                if (checkServer(testUrl)) {
                    foundUrl.compareAndSet(null, testUrl);
                }
            });
        }

        // shutdown stops new submissions; awaitTermination waits up to 8 seconds; shutdownNow then
        // interrupts any probes still running.
        scanPool.shutdown();
        try {
            // An interrupt or timeout here still returns whatever has been found so far.
            scanPool.awaitTermination(8, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Scan still produces a valid partial result
        }
        scanPool.shutdownNow();

        return foundUrl.get();
    }

    /**
     * Any status other than 200, or any exception such as a refused connection or timeout, counts
     * as unreachable.
     */
    private boolean checkServer(String baseUrl) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(baseUrl + "/display");
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(800);
            conn.setReadTimeout(800);
            // Connect and read each get 800 ms, so one probe can take up to about 1.6 seconds.
            return conn.getResponseCode() == 200;
        } catch (Exception e) {
            return false;
        } finally {
            // Runs on every path, including the early return of the response check.
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Returns the first non-loopback address whose text has no colon, in the order the interfaces
     * are listed; IPv6 addresses contain colons and are skipped.
     */
    private String getDeviceIp() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress();
                        if (sAddr.indexOf(':') < 0) { // IPv4 only
                            return sAddr;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // On failure the trace is printed and null is returned, so the scan reports nothing
            // found.
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onBackPressed() {
        // Back closes the activity with RESULT_OK.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared first so scan probes that have not started skip their hosts; shutdownNow then
        // interrupts the running executor task.
        isScanning.set(false);
        if (executor != null) {
            executor.shutdownNow();
        }
    }
}
