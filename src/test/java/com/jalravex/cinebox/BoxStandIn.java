/*
 * Starts an external Java process that runs the device server script over the data directory on
 * the given address, and keeps one such process per address for the whole JVM. A daemon thread
 * copies the process's merged output into lines. Callers read copies through lines() or printed()
 * and reset the buffer with clear(). waitUntil pumps the main looper while it polls, so a test on
 * the main thread can wait for app work and for the process together.
 */
package com.jalravex.cinebox;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Runs stubs/device/DeviceServer.java on a loopback address for the tests, once per address. */
public final class BoxStandIn {
    /**
     * Guarded by the synchronized on(): a second request for the same address returns the running
     * process instead of starting another.
     */
    private static final Map<String, BoxStandIn> RUNNING = new HashMap<>();
    private final Process process;
    private final List<String> lines = new ArrayList<>();

    private BoxStandIn(String address) throws Exception {
        // Uses the running JVM's own java binary, which can launch a single .java source file
        // directly.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        process = new ProcessBuilder(java, "stubs/device/DeviceServer.java", "stubs/device/data", address)
                .redirectErrorStream(true).start();
        // Reads until the process closes its output; a read error just ends the thread and keeps
        // what was already read.
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = in.readLine()) != null) {
                    synchronized (lines) {
                        lines.add(line);
                    }
                }
            } catch (Exception ignored) {
            }
        });
        // A daemon, so a blocked read never keeps the JVM alive; the shutdown hook kills the
        // process on exit.
        reader.setDaemon(true);
        reader.start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        // The process counts as ready only when its first output line starts with the banner.
        // Otherwise this fails after 30 s and lists what was printed.
        if (!waitUntil(() -> !lines().isEmpty() && lines().get(0).startsWith("box stand-in on"), 30000)) throw new IllegalStateException("no box stand-in: " + lines());
    }

    public static synchronized BoxStandIn on(String address) throws Exception {
        BoxStandIn box = RUNNING.get(address);
        if (box == null) {
            box = new BoxStandIn(address);
            RUNNING.put(address, box);
        }
        return box;
    }

    public List<String> lines() {
        synchronized (lines) {
            // Returns a copy, so callers can iterate while the reader thread keeps appending.
            return new ArrayList<>(lines);
        }
    }

    public boolean printed(String line) {
        return lines().contains(line);
    }

    public void clear() {
        synchronized (lines) {
            lines.clear();
        }
    }

    /** Runs the main looper until the condition holds or the time is up. */
    public static boolean waitUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            // The looper is idled only from the main thread; other threads just poll every 2 ms.
            if (Looper.myLooper() == Looper.getMainLooper()) shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early with false, without checking the condition
                // again.
                return false;
            }
        }
        return condition.getAsBoolean();
    }
}
