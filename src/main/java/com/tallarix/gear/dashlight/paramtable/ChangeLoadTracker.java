package com.tallarix.gear.dashlight.paramtable;

/**
 * Counts param changes queued for the event thread. Past a limit further changes are dropped and
 * one full refresh is asked for instead.
 */
public class ChangeLoadTracker {
    /** Pending changes above which single updates give way to a full refresh. */
    public static final int MAX_PENDING = 200;

    private int pending;
    private boolean fullRefresh;
    private boolean closed;

    /** Counts a change about to be queued; false when it should not be queued. */
    public synchronized boolean changeStart() {
        if (closed) {
            return false;
        }
        if (fullRefresh) {
            return false;
        }
        if (++pending > MAX_PENDING) {
            fullRefresh = true;
            pending = 0;
            // one more runnable carries the full refresh
            return true;
        }
        return true;
    }

    /** Counts one queued change as handled. */
    public synchronized void changeEnd() {
        if (pending > 0) {
            pending--;
        }
    }

    public synchronized boolean isFullRefresh() {
        return fullRefresh;
    }

    public synchronized boolean isClosed() {
        return closed;
    }

    /** Forgets pending changes after a full refresh. */
    public synchronized void reset() {
        pending = 0;
        fullRefresh = false;
    }

    public synchronized void close() {
        closed = true;
    }
}
