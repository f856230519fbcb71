/*
 * Tests MainActivity against MediaServer instances made by Support.server. It covers the display
 * URL and the kept client id, opening the wizard before setup, the back key, saved pages served
 * while the server is down, and finding the server again by machine id or taking any server. The
 * last test checks that no main-thread work is left after destroy. Up to two servers run per test,
 * and @After stops them.
 */
package com.ixretec.pamediahub;

import static com.ixretec.pamediahub.Support.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import mediaserver.MediaServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MediaServer server;
    private MediaServer other;

    @After
    public void stopServers() {
        if (server != null) server.stop();
        if (other != null) other.stop();
    }

    static MainActivity launch() {
        // Sends the intent the launcher sends. setup() brings the activity to resumed.
        return Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
    }

    private static String loaded(MainActivity activity) {
        // The Robolectric WebView only records the URL it was asked to load.
        return shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    private static WebViewClient client(MainActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webView)).getWebViewClient();
    }

    @Test
    public void showsTheDisplayAndRemembersTheServer() throws Exception {
        server = server("127.0.0.1", 0, "machine-1");
        setUp(server.url());
        MainActivity activity = launch();
        String clientId = prefs().getString("client_id", "");
        // The client id is "firetv-" followed by eight lowercase hex digits.
        assertTrue(clientId.matches("firetv-[0-9a-f]{8}"));
        // The space in the display name is encoded as "+".
        assertEquals(server.url() + "/display?client_id=" + clientId + "&name=Lobby+TV&device_type=android",
                loaded(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.setupScreen).getVisibility());

        // No page really loads, so finishing it is reported by hand, which makes the activity
        // fetch the server's machine id.
        client(activity).onPageFinished(activity.findViewById(R.id.webView), loaded(activity));
        // Polls until the background fetch has stored the id.
        await(() -> "machine-1".equals(prefs().getString("server_machine_id", null)));
        assertEquals("Connected", ((TextView) activity.findViewById(R.id.statusText)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.statusContainer).getVisibility());
        // The client id is made once and kept.
        assertTrue(loaded(launch()).contains("client_id=" + clientId + "&"));
    }

    @Test
    public void opensTheWizardUntilSetupIsComplete() {
        MainActivity activity = launch();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult wizard = shadow.getNextStartedActivityForResult();
        assertEquals(SetupWizardActivity.class.getName(), wizard.intent.getComponent().getClassName());
        assertEquals(100, wizard.requestCode);
        // The wizard was left without finishing: the setup screen's button opens it again.
        shadow.receiveResult(wizard.intent, Activity.RESULT_CANCELED, null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.setupScreen).getVisibility());
        activity.findViewById(R.id.btnOpenSettings).performClick();
        assertEquals(SetupWizardActivity.class.getName(),
                shadow.getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void backNeverLeavesAndThreeQuickPressesOpenSettings() throws Exception {
        setUp("http://127.0.0.1:1");
        MainActivity activity = launch();
        ShadowActivity shadow = shadowOf(activity);
        // Drops what launch() started, so later checks see only what the back presses started.
        shadow.clearNextStartedActivities();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // true means the key was consumed and the activity stays open.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        Thread.sleep(1100);
        // A gap of more than a second starts the count again.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertNull(shadow.getNextStartedActivity());
        assertFalse(activity.isFinishing());
        // Presses three to five fall within a second, which opens settings.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), settings.intent.getComponent().getClassName());

        // RESULT_OK from settings reloads the settings and the display.
        prefs().edit().putString("server_url", "http://127.0.0.1:2").commit();
        shadow.receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertTrue(loaded(activity).startsWith("http://127.0.0.1:2/display?"));
    }

    @Test
    public void servesSavedPagesWhileTheServerIsDown() throws Exception {
        // Builds a folder in which /display serves one small HTML page.
        Path folder = Files.createTempDirectory("www");
        Files.createDirectories(folder.resolve("display"));
        Files.write(folder.resolve("display/index.html"), "<h1>hall</h1>".getBytes());
        server = server("127.0.0.1", 0, "machine-1", folder);
        String page = server.url() + "/display?client_id=x";
        setUp(server.url());
        MainActivity activity = launch();
        // null lets the WebView fetch the page itself, while a copy is saved in the background.
        assertNull(client(activity).shouldInterceptRequest(null, request("GET", page, Collections.emptyMap())));
        Path offline = activity.getFilesDir().toPath().resolve("offline");
        // Waits for exactly one saved .html file under files/offline.
        await(() -> offline.toFile().list((dir, name) -> name.endsWith(".html")).length == 1);

        server.stop();
        server = null;
        // The display starts again while the server is down.
        WebResourceResponse saved = client(launch())
                .shouldInterceptRequest(null, request("GET", page, Collections.emptyMap()));
        // The new activity shares the files directory, so the saved copy is served with status
        // 200.
        assertEquals(200, saved.getStatusCode());
        assertEquals("<h1>hall</h1>", new String(saved.getData().readAllBytes()));
    }

    @Test
    public void threeFailedLoadsFindTheServerWithTheStoredMachineId() throws Exception {
        // This server reports a different machine id and must be passed over.
        other = server("10.203.7.23", 8741, "someone-else");
        server = server("10.203.7.42", 8742, "machine-1");
        setUp("http://127.0.0.1:1");
        prefs().edit().putString("server_machine_id", "machine-1").commit();
        MainActivity activity = launch();
        WebView webView = activity.findViewById(R.id.webView);
        // Three failed loads in a row start the search.
        for (int i = 0; i < 3; i++) client(activity).onReceivedError(webView, -2, "refused", loaded(activity));
        ShadowLooper.idleMainLooper();
        assertEquals("Searching for server...",
                ((TextView) activity.findViewById(R.id.statusText)).getText().toString());
        await(() -> loaded(activity).startsWith("http://10.203.7.42:8742/display?"));
        // The address that was found replaces the stored one.
        assertEquals("http://10.203.7.42:8742", prefs().getString("server_url", ""));
    }

    @Test
    public void threeFailedProbesFindAnyServerWhenNoneIsKnown() throws Exception {
        server = server("10.203.7.23", 8741, "machine-1");
        setUp("http://127.0.0.1:1");
        MainActivity activity = launch();
        // With no machine id stored, three 30 s probe intervals against the unreachable URL lead
        // to taking any server found.
        for (int i = 0; i < 3; i++) ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        await(() -> loaded(activity).startsWith("http://10.203.7.23:8741/display?"));
        assertEquals("http://10.203.7.23:8741", prefs().getString("server_url", ""));
    }

    @Test
    public void leavesNoWorkBehindOnceDestroyed() {
        setUp("http://127.0.0.1:1");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        WebView webView = activity.findViewById(R.id.webView);
        // A finished page starts the background thread that onDestroy shuts down.
        client(activity).onPageFinished(webView, loaded(activity));
        controller.pause().stop().destroy();
        // Neither the 30 s probe nor a load that ends after destroy hands work to that thread.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        client(activity).onPageFinished(webView, loaded(activity));
        for (int i = 0; i < 3; i++) client(activity).onReceivedError(webView, -2, "refused", loaded(activity));
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        // ZERO means no task is left scheduled on the main looper.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}
