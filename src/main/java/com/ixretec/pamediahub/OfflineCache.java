/*
 * Serves a WebView's GET requests to the configured server from files saved on the device once the
 * server stops answering, and saves copies in the background while it answers. intercept keeps
 * only requests to the server's host and port for display pages, static files and media, maps each
 * to a file named by a hash of a key, and either returns null so the WebView loads from the
 * network or answers from the saved file through fromFile. serverReachable caches a TCP probe
 * result for four seconds in volatile fields read from any calling thread. fetchLater downloads on
 * a two-thread pool into a ".part" file and renames it, after makeRoom evicts the least recently
 * modified files other than pages and scripts. Range requests get a 206 answer whose body
 * BoundedStream limits to the requested bytes.
 */
package com.ixretec.pamediahub;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class OfflineCache {
    private static final String TAG = "AVHUD-Offline";
    /**
     * Cap on the summed size of every file in the folder, 3 GiB, enforced by makeRoom.
     */
    private static final long MAX_BYTES = 3L * 1024 * 1024 * 1024;
    /**
     * Usable space makeRoom keeps free on the volume after counting the incoming download, 400
     * MiB.
     */
    private static final long KEEP_FREE = 400L * 1024 * 1024;

    private final File dir;
    private final ExecutorService downloads = Executors.newFixedThreadPool(2);
    /**
     * Names of target files with a download queued or running. It is backed by a ConcurrentHashMap
     * because request threads add names and pool threads remove them.
     */
    private final Set<String> inFlight = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Starts at zero so the first serverReachable call always probes.
     */
    private volatile long reachableCheckedAt = 0;
    private volatile boolean reachable = true;

    OfflineCache(Context context) {
        dir = new File(context.getFilesDir(), "offline");
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
    }

    /**
     * Returns null to let the WebView load normally; it returns a response only when the server is
     * unreachable and a non-empty saved copy exists.
     */
    WebResourceResponse intercept(WebResourceRequest request, String serverUrl) {
        if (serverUrl == null || serverUrl.isEmpty()) return null;
        if (!"GET".equalsIgnoreCase(request.getMethod())) return null;

        Uri uri = request.getUrl();
        Uri server = Uri.parse(serverUrl);
        // Ports are compared as Uri reports them, -1 when the URL names none, so both URLs must
        // state or omit the port alike.
        if (uri.getHost() == null || !uri.getHost().equals(server.getHost())
                || uri.getPort() != server.getPort()) return null;

        String path = uri.getPath() == null ? "" : uri.getPath();
        boolean media = path.startsWith("/display-media/");
        boolean page = path.equals("/display") || path.startsWith("/display/")
                || path.startsWith("/display-lite/") || path.startsWith("/static/");
        if (!media && !page) return null;

        // All display pages share one saved copy under the "/display" key.
        String key = "/display";
        // Media keys keep the query, so "/display-media/a.mp4?v=2" and "?v=3" are saved as
        // separate files; static files are keyed by path alone.
        if (media) key = path + "?" + nullToEmpty(uri.getQuery());
        else if (path.startsWith("/static/")) key = path;
        // The name is 24 hex characters of SHA-1 plus an extension; display pages always end in
        // ".html", which lets canStartOffline find the page from hash("/display").
        File file = new File(dir, hash(key) + extension(path, page && !path.startsWith("/static/")));

        if (media) {
            boolean saved = file.isFile() && file.length() > 0;
            // While the server answers, a saved media file is only touched, so eviction sees it as
            // recently used, and is never fetched again; a missing one is queued.
            if (serverReachable(server)) {
                if (saved) touch(file);
                else fetchLater(uri.toString(), file);
                return null;
            }
            if (saved) {
                Log.w(TAG, "Server unreachable - playing saved copy of " + path);
                touch(file);
                return fromFile(file, path, request.getRequestHeaders());
            }
            return null;
        }

        // Pages and static files are always fetched over the network while the
        // server answers; a saved copy is served only while it does not.
        if (serverReachable(server)) {
            // Pages and static files are fetched again on every reachable request, so the saved
            // copy follows the newest version; inFlight keeps repeats from queueing twice.
            fetchLater(uri.toString(), file);
            return null;
        }
        if (file.isFile() && file.length() > 0) {
            Log.w(TAG, "Server unreachable - serving saved copy of " + path);
            return fromFile(file, path, request.getRequestHeaders());
        }
        return null;
    }

    boolean canStartOffline() {
        File page = new File(dir, hash("/display") + ".html");
        return page.isFile() && page.length() > 0;
    }

    boolean serverReachable(Uri server) {
        long now = System.currentTimeMillis();
        // A result younger than 4,000 ms is reused; a probe at t=10,000 answers every call until
        // t=13,999.
        if (now - reachableCheckedAt < 4_000) return reachable;
        boolean up = false;
        try (Socket socket = new Socket()) {
            // Blocks the calling thread for up to 700 ms; port 80 is used when the URL names none.
            socket.connect(new InetSocketAddress(server.getHost(),
                    server.getPort() > 0 ? server.getPort() : 80), 700);
            up = true;
        } catch (IOException ignored) {
        }
        reachable = up;
        reachableCheckedAt = now;
        return up;
    }

    private WebResourceResponse fromFile(File file, String path, Map<String, String> requestHeaders) {
        try {
            long length = file.length();
            String mime = mimeFor(path);
            Map<String, String> headers = new HashMap<>();
            headers.put("Accept-Ranges", "bytes");
            headers.put("Access-Control-Allow-Origin", "*");
            // A null range means the whole file is sent with status 200.
            long[] range = parseRange(header(requestHeaders, "Range"), length);
            if (range == null) {
                headers.put("Content-Length", String.valueOf(length));
                return new WebResourceResponse(mime, mime.startsWith("text/") ? "utf-8" : null, 200, "OK", headers,
                        new FileInputStream(file));
            }
            // For "bytes=100-199" on a 1000-byte file, span is 100 and Content-Range is "bytes
            // 100-199/1000".
            long span = range[1] - range[0] + 1;
            headers.put("Content-Range", "bytes " + range[0] + "-" + range[1] + "/" + length);
            headers.put("Content-Length", String.valueOf(span));
            return new WebResourceResponse(mime, null, 206, "Partial Content", headers,
                    new BoundedStream(file, range[0], span));
        } catch (IOException error) {
            Log.e(TAG, "Could not serve saved copy of " + path, error);
            return null;
        }
    }

    /**
     * Uses only the first range of a list and returns the inclusive start and end, or null when
     * the header is missing, not in bytes, unparsable or past the end. "bytes=-500" on 1000 bytes
     * gives {500,999}, "bytes=-2000" gives {0,999}, and "bytes=900-5000" is clamped to {900,999}.
     */
    private static long[] parseRange(String header, long length) {
        if (header == null || !header.startsWith("bytes=") || length <= 0) return null;
        String spec = header.substring(6).split(",")[0].trim();
        int dash = spec.indexOf('-');
        if (dash < 0) return null;
        try {
            String from = spec.substring(0, dash);
            String to = spec.substring(dash + 1);
            long start;
            long end;
            if (from.isEmpty()) {
                long suffix = Long.parseLong(to);
                return new long[]{Math.max(0, length - suffix), length - 1};
            } else {
                start = Long.parseLong(from);
                end = to.isEmpty() ? (length - 1) : Math.min(Long.parseLong(to), length - 1);
            }
            if (start > end || start >= length) return null;
            return new long[]{start, end};
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    private void fetchLater(String url, File target) {
        // add returns false when the name is already present, so a second request for the same
        // file is dropped until the first finishes.
        if (!inFlight.add(target.getName())) return;
        downloads.execute(() -> {
            File temp = new File(target.getPath() + ".part");
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(4_000);
                connection.setReadTimeout(20_000);
                // Early returns still reach the finally block, which removes the temp file and
                // frees the inFlight name.
                if (connection.getResponseCode() != 200) return;
                long expected = connection.getContentLength();
                // Room is made only when the length is known; a length of -1 skips the check and
                // the download proceeds.
                if (expected > 0 && !makeRoom(expected)) return;
                long copied = 0;
                try (InputStream in = connection.getInputStream();
                     FileOutputStream out = new FileOutputStream(temp)) {
                    byte[] buffer = new byte[65536];
                    int read;
                    while ((read = in.read(buffer)) > 0) {
                        out.write(buffer, 0, read);
                        copied += read;
                    }
                }
                // A copy replaces the target only if bytes arrived and, when the length was known,
                // all of them, so a cut-off download never overwrites a good file. If the old
                // target cannot be deleted, the new copy is dropped.
                if (copied > 0 && (expected <= 0 || copied == expected)) {
                    if (target.exists() && !target.delete()) return;
                    //noinspection ResultOfMethodCallIgnored
                    temp.renameTo(target);
                }
            } catch (IOException error) {
                Log.d(TAG, "Copy of " + url + " not saved: " + error.getMessage());
            } finally {
                if (connection != null) connection.disconnect();
                //noinspection ResultOfMethodCallIgnored
                temp.delete();
                // Freeing the name lets a later request fetch the file again.
                inFlight.remove(target.getName());
            }
        });
    }

    /**
     * Sums every file, including ".part" ones, then deletes the oldest by modification time until
     * both limits hold or the list runs out. With 2.9 GiB used and 200 MiB needed, old files go
     * until at most 2.8 GiB remains. The result says whether both limits now hold; false cancels
     * the download.
     */
    private boolean makeRoom(long needed) {
        File[] files = dir.listFiles();
        if (files == null) return true;
        long used = 0;
        for (File file : files) used += file.length();
        Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        int index = 0;
        // Usable space is read on every pass because each deletion frees some.
        while ((used + needed > MAX_BYTES || dir.getUsableSpace() - needed < KEEP_FREE)
                && index < files.length) {
            File file = files[index++];
            String name = file.getName();
            // Pages, scripts and downloads in progress are never evicted, so the offline display
            // stays loadable.
            if (name.endsWith(".html") || name.endsWith(".js") || name.endsWith(".part")) continue;
            long size = file.length();
            //noinspection ResultOfMethodCallIgnored
            file.delete();
            used -= size;
        }
        return used + needed <= MAX_BYTES && dir.getUsableSpace() - needed >= KEEP_FREE;
    }

    private static void touch(File file) {
        //noinspection ResultOfMethodCallIgnored
        file.setLastModified(System.currentTimeMillis());
    }

    /**
     * Header names are matched ignoring case because the map keeps whatever casing the request
     * used.
     */
    private static String header(Map<String, String> headers, String name) {
        if (headers == null) return null;
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            if (name.equalsIgnoreCase(entry.getKey())) return entry.getValue();
        }
        return null;
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    private static String extension(String path, boolean asPage) {
        if (asPage) return ".html";
        int dot = path.lastIndexOf('.');
        // An extension is kept only when the dot is among the last six characters:
        // "/static/app.js" gives ".js", "clip.webm" gives ".webm", anything longer gives ".bin".
        if (dot >= 0 && path.length() - dot <= 6) return path.substring(dot).toLowerCase();
        return ".bin";
    }

    private static String mimeFor(String path) {
        // Display paths are served as HTML whatever they end in, matching the ".html" file they
        // were saved under.
        if (path.equals("/display") || path.startsWith("/display/") || path.startsWith("/display-lite/")) {
            return "text/html";
        }
        int dot = path.lastIndexOf('.');
        String ext = dot >= 0 ? path.substring(dot + 1).toLowerCase() : "";
        if (ext.equals("js")) return "text/javascript";
        if (ext.equals("svg")) return "image/svg+xml";
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return mime != null ? mime : "application/octet-stream";
    }

    private static String hash(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1")
                    .digest(value.getBytes("UTF-8"));
            StringBuilder out = new StringBuilder();
            // Keeps 12 of the 20 digest bytes as 24 lowercase hex characters.
            for (int i = 0; i < 12; i++) out.append(String.format("%02x", digest[i]));
            return out.toString();
        } catch (Exception ignored) {
            // Fallback name when SHA-1 or UTF-8 is unavailable.
            return Integer.toHexString(value.hashCode());
        }
    }

    /**
     * Reads at most the requested span starting at the range offset, so the body agrees with the
     * Content-Length sent with the 206.
     */
    private static final class BoundedStream extends InputStream {
        private final FileInputStream input;
        private long remaining;

        BoundedStream(File file, long offset, long length) throws IOException {
            input = new FileInputStream(file);
            long skipped = 0;
            // skip may move fewer bytes than asked, so it repeats until the offset is reached or a
            // call makes no progress.
            while (skipped < offset) {
                long step = input.skip(offset - skipped);
                if (step <= 0) break;
                skipped += step;
            }
            remaining = length;
        }

        @Override
        public int read() throws IOException {
            if (remaining <= 0) return -1;
            int value = input.read();
            if (value >= 0) remaining--;
            return value;
        }

        @Override
        public int read(byte[] buffer, int offset, int count) throws IOException {
            if (remaining <= 0) return -1;
            // The count is capped by remaining; the int cast holds because the minimum never
            // exceeds count.
            int read = input.read(buffer, offset, (int) Math.min(count, remaining));
            if (read > 0) remaining -= read;
            return read;
        }

        @Override
        public void close() throws IOException {
            input.close();
        }
    }
}
