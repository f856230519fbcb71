/*
 * Checks, under Robolectric, that OfflineCache saves what a live MediaServer returns and serves
 * those saved copies after the server stops. The @Before method starts a server on a temp folder
 * holding a page, a script and a 1000-byte clip. It sends one GET for each through intercept,
 * which returns null so the request goes on to the server. It then waits until three finished
 * files sit in the app's offline folder, stops the server and builds a fresh OfflineCache on the
 * same app. Each test drives intercept through get and checks bodies, MIME types, status codes and
 * range headers.
 */
package com.ixretec.pamediahub;

import static com.ixretec.pamediahub.Support.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;

import mediaserver.MediaServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OfflineCacheTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Setup fills this so byte i holds i cast to byte, which lets the range test prove that a part
     * starts at offset 100 by checking data[0] == 100.
     */
    private final byte[] clip = new byte[1000];
    private String url;
    private OfflineCache cache;

    /**
     * Passes the server's base url both inside the request and as the base argument, always with
     * method GET; headers may be null.
     */
    private WebResourceResponse get(String path, Map<String, String> headers) {
        return cache.intercept(request("GET", url + path, headers), url);
    }

    private static String body(WebResourceResponse response) throws Exception {
        // Decodes with the platform default charset; the bodies compared here are plain ASCII
        // words.
        return new String(response.getData().readAllBytes());
    }

    /** Saves a page, a static file and a media file while the server answers, then stops it. */
    @Before
    public void saveWhileTheServerAnswers() throws Exception {
        for (int i = 0; i < clip.length; i++) clip[i] = (byte) i;
        Path folder = Files.createTempDirectory("www");
        Files.createDirectories(folder.resolve("display"));
        Files.createDirectories(folder.resolve("static"));
        Files.createDirectories(folder.resolve("display-media"));
        Files.write(folder.resolve("display/index.html"), "page".getBytes());
        Files.write(folder.resolve("static/app.js"), "script".getBytes());
        Files.write(folder.resolve("display-media/clip.mp4"), clip);
        // Port 0 lets the system pick a free port, so the real address must be read back through
        // url().
        MediaServer server = server("127.0.0.1", 0, "machine-1", folder);
        url = server.url();
        cache = new OfflineCache(app);
        // The page is fetched once with a client_id query, yet the tests later get the same body
        // for /display/lobby with another client_id and for /display-lite/lobby.
        for (String path : new String[] {"/display?client_id=a", "/static/app.js", "/display-media/clip.mp4?v=1"}) {
            assertNull(get(path, null));
        }
        File dir = new File(app.getFilesDir(), "offline");
        // Names ending in .part are skipped, so the wait ends only when three files are complete;
        // await fails the setup after 30 seconds.
        await(() -> dir.list((d, name) -> !name.endsWith(".part")).length == 3);
        // Saved copies are not served while the server answers.
        assertNull(get("/static/app.js", null));
        server.stop();
        // A new instance after stop has to find the copies in the offline folder rather than in
        // the first instance's fields.
        cache = new OfflineCache(app);
    }

    @Test
    public void servesSavedCopiesByPageStaticAndMediaKey() throws Exception {
        // A /display-lite path gets the copy saved from /display, typed as text/html.
        WebResourceResponse page = get("/display-lite/lobby", null);
        assertEquals("text/html", page.getMimeType());
        assertEquals("page", body(page));
        assertEquals("page", body(get("/display/lobby?client_id=b", null)));
        assertEquals("script", body(get("/static/app.js", null)));
        // A static file that was never fetched has no copy, so the request is left alone.
        assertNull(get("/static/other.js", null));
        assertEquals(1000, get("/display-media/clip.mp4?v=1", null).getData().readAllBytes().length);
        // Media is kept per path and query.
        assertNull(get("/display-media/clip.mp4?v=2", null));
        assertNull(cache.intercept(request("POST", url + "/static/app.js", null), url));
        assertNull(cache.intercept(request("GET", "http://127.0.0.2:9/static/app.js", null), url));
    }

    @Test
    public void answersRangesOfSavedMedia() throws Exception {
        // Lower-case header name here and Range below both work, so the header lookup ignores
        // case.
        WebResourceResponse part = get("/display-media/clip.mp4?v=1", Collections.singletonMap("range", "bytes=100-"));
        assertEquals(206, part.getStatusCode());
        // An open range from 100 runs to the last byte: 100 to 999 of 1000, giving 900 bytes.
        assertEquals("bytes 100-999/1000", part.getResponseHeaders().get("Content-Range"));
        byte[] data = part.getData().readAllBytes();
        assertEquals(900, data.length);
        assertEquals((byte) 100, data[0]);

        // A suffix range of 200 gives 1000 - 200 = 800 through 999.
        WebResourceResponse suffix = get("/display-media/clip.mp4?v=1", Collections.singletonMap("Range", "bytes=-200"));
        assertEquals("bytes 800-999/1000", suffix.getResponseHeaders().get("Content-Range"));
        assertEquals(200, suffix.getData().readAllBytes().length);

        // A start equal to the length lies past the last byte, so the whole 1000-byte clip comes
        // back with status 200 instead of a part.
        WebResourceResponse outside = get("/display-media/clip.mp4?v=1", Collections.singletonMap("Range", "bytes=1000-"));
        assertEquals(200, outside.getStatusCode());
        assertEquals("1000", outside.getResponseHeaders().get("Content-Length"));
    }
}
