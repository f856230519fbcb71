/*
 * Runs a full-screen kiosk that shows the configured server's /display page in a WebView, or opens
 * the setup wizard when setup is incomplete or no server address is stored. Settings and a
 * generated client id are read from shared preferences in onCreate and again in onResume, and
 * loadDisplay builds the page URL from them. Page-load errors and a 30-second liveness probe both
 * count failures, and at three they call attemptRediscovery. That method scans the subnet for the
 * server id saved after each good load and switches to a new address if it finds one. The probe,
 * identity lookup and scan share one lazily created single-thread executor, so they run one at a
 * time, and view changes are posted back to the main looper.
 */
package com.ixretec.pamediahub;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class MainActivity extends Activity {
    private static final String TAG = "PAMediaHub";
    public static final String PREFS_NAME = "PAMediaHubPrefs";
    public static final String PREF_SERVER_URL = "server_url";

    public static final String PREF_DISPLAY_NAME = "display_name";
    public static final String PREF_CLIENT_ID = "client_id";
    public static final String PREF_SETUP_COMPLETE = "setup_complete";
    public static final String PREF_AUTOSTART = "auto_start";
    public static final String PREF_SERVER_ID = "server_machine_id";

    // Whether this activity is currently in the foreground.
    public static volatile boolean inForeground = false;
    
    private WebView webView;
    private LinearLayout setupScreen;
    private LinearLayout statusContainer;
    private TextView statusText;
    private ImageView statusIcon;
    /**
     * Main-looper handler used only to schedule and cancel statusHideRunnable, so any status
     * message can cancel a pending hide before it shows itself.
     */
    private Handler statusHandler;
    private Runnable statusHideRunnable;
    
    /**
     * Volatile because the WebView request interceptor and the executor tasks read it off the main
     * thread, while rediscovery and loadSettings replace it on the main thread.
     */
    private volatile String serverUrl = "";
    private String displayName = "";
    private String clientId = "";
    
    /**
     * Counts back presses whose gap from the previous press is under one second; three in a row
     * open the settings screen.
     */
    private int backPressCount = 0;
    private long lastBackPressTime = 0;
    private Handler mainHandler;
    private OfflineCache offline;
    /**
     * Failed loads since the last page that finished without error; at three or more, every
     * further error calls attemptRediscovery, which lets only one scan run at a time.
     */
    private int loadFailCount = 0;
    /**
     * Set by onReceivedError and read by onPageFinished for the same load, so a failed load is not
     * reported as connected.
     */
    private boolean pageHadError = false;
    /**
     * Created on first use by attemptRediscovery, checkServer or rememberServerIdentity; it has
     * one thread, so probes, scans and identity lookups run in the order they were submitted.
     */
    private ExecutorService discoveryExecutor;
    /**
     * True while a subnet scan is queued or running; it blocks a second scan and pauses the
     * periodic probe.
     */
    private final AtomicBoolean rediscovering = new AtomicBoolean(false);
    /**
     * Touched only inside tasks on the single discovery thread, so increments never overlap.
     */
    private int serverDownChecks = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setupKioskMode();
        setContentView(R.layout.activity_main);
        
        webView = findViewById(R.id.webView);
        setupScreen = findViewById(R.id.setupScreen);
        statusContainer = findViewById(R.id.statusContainer);
        statusText = findViewById(R.id.statusText);
        statusIcon = findViewById(R.id.statusIcon);
        
        // Hide status initially
        statusContainer.setVisibility(View.GONE);
        
        Button btnOpenSettings = findViewById(R.id.btnOpenSettings);
        btnOpenSettings.setOnClickListener(v -> openSetupWizard());
        
        // Created before setupWebView because the WebView client hands every request to this
        // cache.
        offline = new OfflineCache(this);
        setupWebView();
        mainHandler = new Handler(Looper.getMainLooper());
        statusHandler = new Handler(Looper.getMainLooper());
        // Shared hide action; each status update removes it first so an earlier delayed hide
        // cannot blank a newer message.
        statusHideRunnable = () -> statusContainer.setVisibility(View.GONE);

        loadSettings();
        ensureClientId();

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        boolean setupComplete = prefs.getBoolean(PREF_SETUP_COMPLETE, false);

        // Both the completion flag and a non-empty address are required; either missing sends the
        // user to the wizard instead of a blank page.
        if (setupComplete && !serverUrl.isEmpty()) {
            loadDisplay();
            StartupCheckActivity.showIfNeeded(this);
        } else {
            openSetupWizard();
        }

        // Start the keep-alive service and sync the startup job.
        KeepAliveService.start(this, false);
        StartupJobService.sync(this);

        // Periodic liveness check of the configured server.
        mainHandler.postDelayed(serverWatch, 30_000);
    }

    /**
     * Reposts itself after each run, so a probe starts every 30 seconds until onDestroy removes
     * it.
     */
    private final Runnable serverWatch = new Runnable() {
        @Override public void run() {
            checkServer();
            mainHandler.postDelayed(this, 30_000);
        }
    };

    /**
     * Reuses the stored id when present; otherwise it makes one and stores it, so the server sees
     * the same id on every later start.
     */
    private void ensureClientId() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        clientId = prefs.getString(PREF_CLIENT_ID, "");
        
        if (clientId.isEmpty()) {
            // The first 8 characters of a random UUID string are hex digits, giving an id of the
            // fixed prefix plus 8 hex characters.
            clientId = "firetv-" + UUID.randomUUID().toString().substring(0, 8);
            prefs.edit().putString(PREF_CLIENT_ID, clientId).apply();
            Log.d(TAG, "Generated new client_id: " + clientId);
        } else {
            Log.d(TAG, "Using existing client_id: " + clientId);
        }
    }

    /**
     * Called again in onResume so the window and system UI flags are reapplied each time the
     * activity returns.
     */
    private void setupKioskMode() {
        // flags: FULLSCREEN(1024) | KEEP_SCREEN_ON(128) | DISMISS_KEYGUARD(4194304)
        //      | SHOW_WHEN_LOCKED(524288) | TURN_SCREEN_ON(2097152)
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        );
        // Immersive sticky mode hides the status and navigation bars; a swipe shows them only
        // briefly before they hide again.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        webView.setBackgroundColor(android.graphics.Color.parseColor("#09090b"));
        
        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        // Lets media start without a user gesture, so playback can begin on an unattended screen.
        ws.setMediaPlaybackRequiresUserGesture(false);
        ws.setCacheMode(WebSettings.LOAD_DEFAULT);
        ws.setUseWideViewPort(true);
        ws.setLoadWithOverviewMode(true);
        
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Runs on a WebView worker thread, which is why serverUrl is volatile; the current
                // address is passed so the cache can tell which requests belong to the server.
                return offline.intercept(request, serverUrl);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // A successful finish resets the failure count, flashes the connected status and
                // refreshes the stored server id used by later scans.
                if (!pageHadError) {
                    Log.d(TAG, "Page loaded: " + url);
                    loadFailCount = 0;
                    showConnectedBriefly();
                    rememberServerIdentity();
                }
                // Only reset pageHadError after checking it
                pageHadError = false;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.e(TAG, "WebView error: " + description + " for " + failingUrl);
                pageHadError = true;
                // Each error also schedules a full reload after 10 seconds, so retries continue
                // whether or not a rescan is started.
                loadFailCount++;
                // Server unreachable repeatedly: its address may have changed — rescan for it
                if (loadFailCount >= 3) attemptRediscovery();
                // Retry after 10 seconds
                mainHandler.postDelayed(() -> loadDisplay(), 10000);
            }
        });
    }

    private void attemptRediscovery() {
        // A load that fails after onDestroy must not reach the shut-down executor.
        if (isDestroyed()) return;
        // Only the caller that flips the flag from false to true starts a scan; others return at
        // once.
        if (!rediscovering.compareAndSet(false, true)) return;
        Log.w(TAG, "Server unreachable " + loadFailCount + "x at " + serverUrl + " — rescanning network");
        mainHandler.post(() -> {
            statusHandler.removeCallbacks(statusHideRunnable);
            statusIcon.setImageResource(R.drawable.ic_disconnected);
            statusText.setText("Searching for server...");
            statusText.setTextColor(0xFFFBBF24);
            statusContainer.setVisibility(View.VISIBLE);
        });
        // Created lazily because the first call may come from a load error before any probe has
        // run.
        if (discoveryExecutor == null) discoveryExecutor = Executors.newSingleThreadExecutor();
        discoveryExecutor.execute(() -> {
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            String found = ServerDiscovery.scanSubnetFor(
                    prefs.getString(PREF_SERVER_ID, ""));
            // Cleared before the results are posted so that checkServer can run again as soon as
            // the scan ends.
            rediscovering.set(false);
            // A miss or the same address just hides the searching status; only a different address
            // is saved and loaded.
            if (found == null || found.equals(serverUrl)) {
                mainHandler.post(() -> statusContainer.setVisibility(View.GONE));
            }
            if (found != null && !found.equals(serverUrl)) {
                Log.i(TAG, "Server found at new address: " + found + " (was " + serverUrl + ")");
                prefs.edit().putString(PREF_SERVER_URL, found).apply();
                mainHandler.post(() -> {
                    // Updated on the main thread before loadDisplay, so the reload and later
                    // probes use the new address.
                    serverUrl = found;
                    loadFailCount = 0;
                    loadDisplay();
                });
            } else if (found == null) {
                Log.w(TAG, "Rediscovery found no server — will keep retrying stored address");
            }
        });
    }

    /** Lightweight liveness probe of the current server URL; after three
     *  consecutive failures it starts a network rediscovery. */
    private void checkServer() {
        // No probe runs while no server is configured, a scan is already pending or the activity
        // has been destroyed (its executor is shut down then).
        if (serverUrl.isEmpty() || rediscovering.get() || isDestroyed()) return;
        if (discoveryExecutor == null) discoveryExecutor = Executors.newSingleThreadExecutor();
        discoveryExecutor.execute(() -> {
            // Parses the address on every run, so a change made by rediscovery is picked up at the
            // next probe.
            if (offline.serverReachable(android.net.Uri.parse(serverUrl))) {
                serverDownChecks = 0;
                return;
            }
            // Example: failures at 30, 60 and 90 seconds reach 3 on the third probe, which resets
            // the count and posts a rescan; any success in between resets it to 0.
            if (++serverDownChecks >= 3) {
                // Reset-on-trigger: demand 3 fresh consecutive failures before
                // the next rediscovery (~90s), instead of re-firing every 30s
                // against a dead server.
                serverDownChecks = 0;
                mainHandler.post(this::attemptRediscovery);
            }
        });
    }

    private void rememberServerIdentity() {
        // Snapshot of the address the page was loaded from, so the lookup and the later check use
        // the same value.
        String url = serverUrl;
        if (url.isEmpty() || isDestroyed()) return;
        if (discoveryExecutor == null) discoveryExecutor = Executors.newSingleThreadExecutor();
        discoveryExecutor.execute(() -> {
            String id = ServerDiscovery.serverIdentity(url);
            // The id is stored only if the address has not changed during the lookup, so an id
            // fetched from an old address is never saved for a new one.
            if (id != null && url.equals(serverUrl)) {
                getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                        .edit().putString(PREF_SERVER_ID, id).apply();
            }
        });
    }

    /**
     * Shows the status for 3 seconds; calling it again cancels the pending hide and starts a fresh
     * 3 seconds.
     */
    private void showConnectedBriefly() {
        mainHandler.post(() -> {
            statusHandler.removeCallbacks(statusHideRunnable);
            statusIcon.setImageResource(R.drawable.ic_connected);
            statusText.setText("Connected");
            statusText.setTextColor(0xFF7BE0B0);
            statusContainer.setVisibility(View.VISIBLE);
            statusHandler.postDelayed(statusHideRunnable, 3000);
        });
    }

    /**
     * Re-reads every stored value, so changes saved by the wizard or settings screen take effect
     * on the next load.
     */
    private void loadSettings() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        serverUrl = prefs.getString(PREF_SERVER_URL, "");
        displayName = prefs.getString(PREF_DISPLAY_NAME, "");
        clientId = prefs.getString(PREF_CLIENT_ID, "");
        Log.d(TAG, "Settings: server=" + serverUrl + ", name=" + displayName + ", clientId=" + clientId);
    }

    private void loadDisplay() {
        if (serverUrl.isEmpty()) { showSetupScreen(); return; }
        hideSetupScreen();
        
        try {
            // Include client_id and device_type so server can identify us
            String deviceType = isFireTV() ? "fire_tv" : "android";
            String encodedId = URLEncoder.encode(clientId, "UTF-8");
            String encodedName = URLEncoder.encode(displayName, "UTF-8");
            String encodedType = URLEncoder.encode(deviceType, "UTF-8");
            
            String url = serverUrl + "/display?client_id=" + encodedId +
                         "&name=" + encodedName + "&device_type=" + encodedType;
            
            Log.d(TAG, "Loading: " + url);
            webView.loadUrl(url);
        } catch (Exception e) {
            Log.e(TAG, "URL encoding failed", e);
            // If encoding throws, the page is still loaded without the query parameters rather
            // than left blank.
            webView.loadUrl(serverUrl + "/display");
        }
    }

    /**
     * True when the manufacturer matches the fixed string ignoring case, or the model name,
     * lowercased, contains the fixed marker; the result only chooses the device_type value.
     */
    private boolean isFireTV() {
        return "Amazon".equalsIgnoreCase(android.os.Build.MANUFACTURER) 
               || android.os.Build.MODEL != null && android.os.Build.MODEL.toLowerCase().contains("fire");
    }

    private void showSetupScreen() {
        setupScreen.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
    }

    private void hideSetupScreen() {
        setupScreen.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
    }

    private void openSetupWizard() {
        Intent i = new Intent(this, SetupWizardActivity.class);
        startActivityForResult(i, 100);
    }

    private void openSettings() {
        Intent i = new Intent(this, SettingsActivity.class);
        startActivityForResult(i, 101);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is not checked, so an OK result from either the wizard (100) or
        // settings (101) reloads settings and the page.
        if (resultCode == RESULT_OK) { loadSettings(); ensureClientId(); loadDisplay(); }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            long now = System.currentTimeMillis();
            // The gap is measured from the previous press, not the first: presses at 0, 600 and
            // 1100 ms give counts 1, 2 and 3 and open settings, while a gap of 1000 ms or more
            // restarts at 1.
            if (now - lastBackPressTime < 1000) {
                backPressCount++;
                if (backPressCount >= 3) { backPressCount = 0; openSettings(); return true; }
            } else { backPressCount = 1; }
            lastBackPressTime = now;
            return true; // consume the back so we never exit to the launcher
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        inForeground = true;
        setupKioskMode();
        // Reload on resume
        loadSettings();
        ensureClientId();
        // With no address stored the page is left alone here; onCreate has already opened the
        // wizard in that case.
        if (!serverUrl.isEmpty()) {
            loadDisplay();
        }
    }

    @Override
    protected void onPause() {
        inForeground = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        inForeground = false;
        // Stop the periodic probe and cancel any in-flight discovery work.
        mainHandler.removeCallbacks(serverWatch);
        // shutdownNow interrupts any running scan or probe and drops queued ones; the isDestroyed
        // checks elsewhere keep new work from being sent to the closed executor.
        if (discoveryExecutor != null) discoveryExecutor.shutdownNow();
        super.onDestroy();
    }
}
