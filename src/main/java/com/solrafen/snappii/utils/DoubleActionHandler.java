package com.solrafen.snappii.utils;

import android.os.SystemClock;

/**
 * Lets an action through only when it is asked for twice within the given interval, as "press
 * BACK again to exit" does: the first execute() arms the handler and answers false, a second one
 * within the interval answers true.
 */
public class DoubleActionHandler {

    private final long intervalMillis;
    private long firstActionTime = 0;
    private boolean armed = false;

    public DoubleActionHandler(long intervalMillis) {
        this.intervalMillis = intervalMillis;
    }

    /**
     * @return true when this is the second request within the interval; the handler is then
     * disarmed, so a third request starts over
     */
    public synchronized boolean execute() {
        // elapsedRealtime is monotonic, so changing the wall clock does not affect the interval.
        long now = SystemClock.elapsedRealtime();
        // The interval is inclusive. A late second request is not lost: it re-arms and counts as a
        // new first one.
        if (armed && now - firstActionTime <= intervalMillis) {
            armed = false;
            return true;
        }
        armed = true;
        firstActionTime = now;
        return false;
    }

    /**
     * Forgets a pending first request.
     */
    public synchronized void cancel() {
        armed = false;
    }
}
