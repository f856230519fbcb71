package com.ixretec.pamediahub;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.widget.TextView;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.function.BooleanSupplier;

import mediaserver.MediaServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Shared by the tests: the app's preferences, local servers and waiting for background work. */
final class Support {
    private Support() {}

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Marks setup complete with the given server, as the wizard leaves it. */
    static void setUp(String serverUrl) {
        prefs().edit().putBoolean("setup_complete", true).putString("server_url", serverUrl)
                .putString("display_name", "Lobby TV").commit();
    }

    /** The media server stand-in serving stubs/www (or another folder) at host:port, 0 for any port. */
    static MediaServer server(String host, int port, String machineId, Path folder) throws Exception {
        return new MediaServer(host, port, folder, machineId).start();
    }

    static MediaServer server(String host, int port, String machineId) throws Exception {
        return server(host, port, machineId, Paths.get("stubs/www"));
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A WebView resource request, as the WebView hands it to its client. */
    static WebResourceRequest request(String method, String url, Map<String, String> headers) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return headers; }
        };
    }

    /** Runs the main looper until the condition holds, while background threads do their work. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
