package com.tallarix.common.connection.util;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Default {@link IQueueThread}: one daemon thread, started on first use, draining a FIFO queue.
 * A task that throws is reported and does not stop the thread.
 */
public class QueueThread implements IQueueThread {
    private final BlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
    private final String name;
    private Thread thread;

    public QueueThread(String name) {
        this.name = name;
    }

    @Override
    public synchronized void invokeLater(Runnable task) {
        queue.add(task);
        if (thread == null) {
            thread = new Thread(this::drain, name);
            thread.setDaemon(true);
            thread.start();
        }
    }

    @Override
    public synchronized boolean isQueueThread() {
        return Thread.currentThread() == thread;
    }

    private void drain() {
        while (true) {
            try {
                queue.take().run();
            }
            catch (InterruptedException e) {
                return;
            }
            catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }
}
