package com.tallarix.common.connection.util;

/**
 * A thread that runs queued tasks one at a time, in order; used to deliver param-update
 * notifications off the caller's thread.
 */
public interface IQueueThread
{
    /** Queues the task to run on this thread after the tasks already queued. */
    void invokeLater(Runnable task);

    /** True when called from this queue's own thread. */
    boolean isQueueThread();
}
