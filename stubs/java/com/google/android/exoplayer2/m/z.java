/*
 * Stand-in for the video player library, under the R8-shortened names the app calls it by; it is
 * not that library. See README.md, "Stand-ins".
 */
package com.google.android.exoplayer2.m;

import java.util.ArrayDeque;

/** Values queued by time; a lookup removes every entry at or before a time. */
public final class z<V> {
    private final ArrayDeque<Long> times = new ArrayDeque<>();
    private final ArrayDeque<V> values = new ArrayDeque<>();

    public synchronized void a(long time, V value) {
        times.addLast(time);
        values.addLast(value);
    }

    /** Same as {@link #a(long)}. */
    public V b(long time) {
        return a(time);
    }

    /** Removes the entries at or before time and returns the newest of them, or null. */
    public synchronized V a(long time) {
        V newest = null;
        while (!times.isEmpty() && times.peekFirst() <= time) {
            times.pollFirst();
            newest = values.pollFirst();
        }
        return newest;
    }

    public synchronized void a() {
        times.clear();
        values.clear();
    }
}
