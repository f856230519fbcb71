package com.ixretec.pamediahub;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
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

import org.json.JSONObject;

/**
 * ServerDiscovery — finds a Media Hub server on the local LAN.
 *
 * Scans the /24 subnet of the device's IPv4 address, probing each host
 * over HTTP on the ports in {@link #SERVER_PORTS}.
 *
 * Threaded: each subnet host is probed on its own task in a 50-wide thread
 * pool.
 */
public final class ServerDiscovery {

    /**
     * Ports to try on each candidate host, in this order.
     */
    public static final int[] SERVER_PORTS = { 8742, 8741 };

    private ServerDiscovery() {}

    /**
     * Scans the device's local /24 subnet in parallel for a running server.
     *
     * @param cancelled set false to stop probing hosts that haven't been
     *                  probed yet. Pass null for a non-cancellable scan.
     * @return the first server URL found (e.g. "http://192.168.1.50:8742"),
     *         or null if nothing answered.
     */
    public static String scanSubnet(AtomicBoolean cancelled) {
        // Only an IPv4 address comes back from here, so the subnet split on the last dot below has
        // three dots to work with.
        String deviceIp = getDeviceIp();
        if (deviceIp == null) return null;

        String subnet = deviceIp.substring(0, deviceIp.lastIndexOf('.'));
        AtomicReference<String> found = new AtomicReference<>(null);
        ExecutorService pool = Executors.newFixedThreadPool(50);

        for (int i = 1; i <= 254; i++) {
            final int host = i;
            pool.execute(() -> {
                // A task that starts after the flag reads false skips its host. Tasks already
                // probing run to the end.
                if (cancelled != null && !cancelled.get()) return;
                // Once any host has answered, tasks not yet started return at once, so later hosts
                // cost nothing.
                if (found.get() != null) return;
                for (int port : SERVER_PORTS) {
                    String candidateUrl = "http://" + subnet + "." + host + ":" + port;
                    if (checkServer(candidateUrl)) {
                        // compareAndSet keeps the first answer and drops later ones. Which server
                        // wins depends on thread timing, not host number.
                        found.compareAndSet(null, candidateUrl);
                        return;
                    }
                }
            });
        }

        pool.shutdown();
        try {
            // Caps the wait at 15 seconds. With 254 hosts, 50 threads and up to 1.6 s per port
            // probe, a quiet scan can take longer; shutdownNow then interrupts what is left.
            pool.awaitTermination(15, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // partial result still useful
        }
        pool.shutdownNow();
        return found.get();
    }

    /**
     * Scans the local /24 like {@link #scanSubnet(AtomicBoolean)} but returns
     * only a server whose machine id (see {@link #serverIdentity}) matches
     * {@code serverMachineId}.
     *
     * @param serverMachineId the expected server's {@code machine_id}; null or
     *                        blank falls back to the plain discovery path.
     * @return the matching server's URL, or null if it wasn't found.
     */
    public static String scanSubnetFor(String serverMachineId) {
        if (serverMachineId == null || serverMachineId.isEmpty()) {
            return scanSubnet(null);
        }
        String deviceIp = getDeviceIp();
        if (deviceIp == null) return null;

        String subnet = deviceIp.substring(0, deviceIp.lastIndexOf('.'));
        AtomicReference<String> found = new AtomicReference<>(null);
        ExecutorService pool = Executors.newFixedThreadPool(50);

        for (int i = 1; i <= 254; i++) {
            final int host = i;
            pool.execute(() -> {
                // This scan has no cancel flag, so it runs until a match or the 20 s limit.
                if (found.get() != null) return;
                for (int port : SERVER_PORTS) {
                    String candidateUrl = "http://" + subnet + "." + host + ":" + port;
                    // A host must pass the /display probe before the identity request. A mismatch
                    // moves on to the next port.
                    if (!checkServer(candidateUrl)) continue;
                    if (serverMachineId.equals(serverIdentity(candidateUrl))) {
                        found.compareAndSet(null, candidateUrl);
                        return;
                    }
                }
            });
        }

        pool.shutdown();
        try {
            // Longer than scanSubnet's 15 s because a live host costs a second request of up to 3
            // s.
            pool.awaitTermination(20, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // partial result still useful
        }
        pool.shutdownNow();
        // Only the matching server, or nothing.
        return found.get();
    }

    /**
     * Identity probe: reads /api/v1/auth/status and returns the
     * {@code machine_id} from its {@code data} object, or null if the host
     * doesn't answer with 200 or reports no machine id.
     */
    public static String serverIdentity(String baseUrl) {
        HttpURLConnection status = null;
        try {
            status = (HttpURLConnection) new URL(
                baseUrl + "/api/v1/auth/status").openConnection();
            status.setConnectTimeout(1500);
            status.setReadTimeout(1500);
            if (status.getResponseCode() != 200) {
                return null;
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try (InputStream in = status.getInputStream()) {
                byte[] buf = new byte[2048];
                int n;
                while ((n = in.read(buf)) > 0 && bos.size() < 16384) bos.write(buf, 0, n);
            }
            JSONObject data = new JSONObject(
                bos.toString("UTF-8")).optJSONObject("data");
            String machineId = (data != null) ? data.optString("machine_id", "") : "";
            // A missing data object, a missing key and an empty string all map to null, so callers
            // never get "".
            if (machineId.isEmpty()) return null;
            return machineId;
        } catch (Exception ignored) {
        } finally {
            if (status != null) status.disconnect();
        }
        return null;
    }

    /**
     * Probes a single URL for the /display endpoint, with an 800ms
     * timeout per probe.
     */
    public static boolean checkServer(String baseUrl) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(baseUrl + "/display").openConnection();
            conn.setConnectTimeout(800);
            conn.setReadTimeout(800);
            // Any status other than 200 counts as no server.
            return conn.getResponseCode() == 200;
        } catch (Exception e) {
            return false;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Returns the first non-loopback IPv4 address of the device, or null
     * if none is found.
     */
    public static String getDeviceIp() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress();
                        // A colon marks IPv6 text, so the first address without one is taken.
                        // Interface order decides which network is scanned when there are several.
                        if (sAddr != null && sAddr.indexOf(':') < 0) {
                            return sAddr;
                        }
                    }
                }
            }
        } catch (Exception ignored) {}
        return null;
    }
}
