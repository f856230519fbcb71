/*
 * Runs the app as a small activity stack. The top activity is shown, and if it is finishing it is
 * popped and destroyed. The one below is then restarted, handed the result if it asked for one,
 * and resumed. If the top activity started another, the top is paused and stopped and the new one
 * is pushed. The loop ends when the stack empties or the top activity neither finishes nor starts
 * anything. With a server property, a MediaServer is started at that address and the wizard is
 * filled in through manual entry.
 */
package com.ixretec.pamediahub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Deque;

import mediaserver.MediaServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start command (README), not a test: runs the app under Robolectric the way the TV does.
 * The manifest's launcher activity starts from its MAIN intent, and each activity the app starts
 * is handed on as the system would, with results going back to the activity that asked. Every
 * screen is printed and saved as target/screens/NN-Activity.png. Given -Dserver=host:port, the
 * media server stand-in (stubs/) runs there and the wizard is completed with that address.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class StartApp {
    /**
     * Relative to the working directory.
     */
    private final File screens = new File("target/screens");
    /**
     * Incremented by each show, so the third screen of MainActivity is saved as
     * 03-MainActivity.png.
     */
    private int shown = 0;

    /**
     * Pairs an activity's controller with the request code it was started with. The code is -1 for
     * the launch intent, which expects no result.
     */
    private static final class Started {
        final ActivityController<? extends Activity> controller;
        final int requestCode;

        Started(Intent intent, int requestCode) throws ClassNotFoundException {
            // The intent must name a component. setup() takes the activity through create, start
            // and resume.
            controller = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
            this.requestCode = requestCode;
        }
    }

    @Test
    public void start() throws Exception {
        String server = System.getProperty("server", "");
        MediaServer stub = null;
        if (!server.isEmpty()) {
            String[] hostPort = server.replaceFirst("^https?://", "").split(":");
            stub = new MediaServer(hostPort[0], hostPort.length > 1 ? Integer.parseInt(hostPort[1]) : 8741,
                    Paths.get("stubs/www"), "stub-server").start();
            System.out.println("Media server stand-in at " + stub.url());
        }
        screens.mkdirs();
        Application app = RuntimeEnvironment.getApplication();
        Deque<Started> stack = new ArrayDeque<>();
        // The launch intent is the first entry and expects no result.
        stack.push(new Started(app.getPackageManager().getLeanbackLaunchIntentForPackage(app.getPackageName()), -1));
        while (!stack.isEmpty()) {
            Activity top = stack.peek().controller.get();
            show(top);
            // The wizard is filled only when a server runs. Its final click makes it finish, which
            // the check below then handles.
            if (top instanceof SetupWizardActivity && stub != null) completeWizard(top, server);
            if (top.isFinishing()) {
                Started done = stack.pop();
                done.controller.pause().stop().destroy();
                if (stack.isEmpty()) break;
                // restart brings the parent from stopped back to started.
                ActivityController<? extends Activity> parent = stack.peek().controller.restart();
                // Activities started without a request code get no result.
                if (done.requestCode >= 0) {
                    ShadowActivity result = shadowOf(done.controller.get());
                    // receiveResult delivers the result code and intent to the parent's
                    // onActivityResult.
                    shadowOf(parent.get()).receiveResult(done.controller.get().getIntent(),
                            result.getResultCode(), result.getResultIntent());
                }
                // The result arrives before onResume, as it does on a device.
                parent.resume();
                continue;
            }
            ShadowActivity.IntentForResult next = shadowOf(top).getNextStartedActivityForResult();
            if (next == null) {
                // MainActivity has loaded a page but no browser engine ran, so the load is
                // finished here and the screen is shown once more.
                if (top instanceof MainActivity) loadPage((MainActivity) top);
                break;
            }
            // The covered activity is paused and stopped, as the system does when another activity
            // comes on top.
            stack.peek().controller.pause().stop();
            stack.push(new Started(next.intent, next.requestCode));
        }
        if (stub != null) stub.stop();
    }

    /** The WebView is a stand-in: the host's part, telling the app's client how the load went, is done here. */
    private void loadPage(MainActivity main) throws Exception {
        // Fetches the last loaded URL over real HTTP. A non-200 code or a failed connection is
        // reported through onReceivedError with ERROR_CONNECT. onPageFinished follows in both
        // cases.
        WebView webView = main.findViewById(R.id.webView);
        String url = shadowOf(webView).getLastLoadedUrl();
        if (url == null) return;
        int code;
        try {
            code = ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
        } catch (IOException e) {
            // -1 marks that there was no response and is reported as "HTTP -1".
            code = -1;
        }
        WebViewClient client = shadowOf(webView).getWebViewClient();
        if (code != 200) client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, "HTTP " + code, url);
        client.onPageFinished(webView, url);
        show(main);
    }

    private void completeWizard(Activity wizard, String server) throws Exception {
        // Each click changes the wizard's step at once on this thread.
        wizard.findViewById(R.id.btnGetStarted).performClick();
        wizard.findViewById(R.id.optionManual).performClick();
        ((EditText) wizard.findViewById(R.id.inputServerUrl)).setText(server);
        show(wizard);
        wizard.findViewById(R.id.btnManualConnect).performClick();
        // The connection check runs on the wizard's background thread, so this waits for either
        // outcome to be shown.
        Support.await(() -> wizard.findViewById(R.id.stepDisplayName).isShown()
                || wizard.findViewById(R.id.manualError).isShown());
        // After a failed check the wizard stays on manual entry without finishing, and the main
        // loop stops because nothing new was started.
        if (wizard.findViewById(R.id.manualError).isShown()) return;
        ((EditText) wizard.findViewById(R.id.inputDisplayName)).setText("Lobby TV");
        show(wizard);
        wizard.findViewById(R.id.btnDisplayNameNext).performClick();
        show(wizard);
        // Makes the wizard store the settings, set RESULT_OK and finish.
        wizard.findViewById(R.id.btnStartDisplay).performClick();
    }

    private void show(Activity activity) throws Exception {
        // Runs posted main-thread work first, so the capture shows its effects.
        ShadowLooper.idleMainLooper();
        String name = String.format("%02d-%s", ++shown, activity.getClass().getSimpleName());
        System.out.println("== Screen " + name);
        print(activity.getWindow().getDecorView());
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(screens, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Walks the tree depth-first and skips hidden views with their children. EditText and Button
     * are both TextViews, so they are tested before the plain TextView case. Empty text views
     * print nothing.
     */
    private static void print(View view) {
        if (!view.isShown()) return;
        if (view instanceof WebView) {
            System.out.println("  WebView loads " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof EditText) {
            EditText field = (EditText) view;
            System.out.println("  [" + (field.length() > 0 ? field.getText() : field.getHint()) + "]");
        } else if (view instanceof Button) {
            System.out.println("  <" + ((Button) view).getText() + ">");
        } else if (view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
