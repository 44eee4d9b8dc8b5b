package com.tallarix.common.oglml.elementfactories;

import com.tallarix.common.oglml.context.ExclusionInfo;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.util.ISimpleContext;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.SwingUtilities;

/**
 * A queue of deferred build work per context tree (keyed by the top context). Work runs on the UI
 * thread in order; while the queue is paused (for example during a subscription) it waits.
 * A page waits here for its pending loads before it restores selections and runs on-loads.
 */
public final class OGLMLContainerWorkQueue {

    /** A unit of deferred work. */
    public abstract static class OGLMLWork implements Runnable {
    }

    private static final Map<IStyledElementContext<?>, OGLMLContainerWorkQueue> QUEUES = new WeakHashMap<>();

    private final ArrayDeque<Runnable> work = new ArrayDeque<>();
    private int pauseCount;
    private boolean drainScheduled;

    private OGLMLContainerWorkQueue() {
    }

    private static synchronized OGLMLContainerWorkQueue get(IStyledElementContext<?> context) {
        IStyledElementContext<?> top = context;
        while (top.getParentContext() != null) {
            top = top.getParentContext();
        }
        return QUEUES.computeIfAbsent(top, k -> new OGLMLContainerWorkQueue());
    }

    /**
     * Holds back queued work until a matching {@link #resumeExecution}. The number of holds is
     * published as window attribute "OnLoadCount", and the element being built (the top of the
     * exclusion stack) as "LoadElement", so a page can show what it is waiting for.
     */
    public static void pauseExecution(IStyledElementContext<?> context) {
        OGLMLContainerWorkQueue q = get(context);
        synchronized (q) {
            q.pauseCount++;
            context.putAttribute(ISimpleContext.AttributeScope.SCOPE_WINDOW, "OnLoadCount", q.pauseCount);
        }
        ExclusionInfo building = context.getExclusionStack() == null ? null : context.getExclusionStack().peek();
        if (building != null) {
            context.putAttribute(ISimpleContext.AttributeScope.SCOPE_WINDOW, "LoadElement", building.getElement());
        }
    }

    public static void resumeExecution(IStyledElementContext<?> context) {
        OGLMLContainerWorkQueue q = get(context);
        synchronized (q) {
            q.pauseCount = Math.max(0, q.pauseCount - 1);
            context.putAttribute(ISimpleContext.AttributeScope.SCOPE_WINDOW, "OnLoadCount", q.pauseCount);
            q.scheduleDrain();
        }
    }

    /** True while the queue of the context's tree is held back. */
    public static boolean isPaused(IStyledElementContext<?> context) {
        OGLMLContainerWorkQueue q = get(context);
        synchronized (q) {
            return q.pauseCount > 0;
        }
    }

    /**
     * Runs the work after everything already queued. With {@code onUIThread} false, work that
     * has nothing to wait for runs at once on the calling thread.
     */
    public static void invokeLast(IStyledElementContext<?> context, Runnable r, boolean onUIThread) {
        OGLMLContainerWorkQueue q = get(context);
        synchronized (q) {
            if (!onUIThread && q.pauseCount == 0 && q.work.isEmpty()) {
                r.run();
                return;
            }
            q.work.add(r);
            q.scheduleDrain();
        }
    }

    private void scheduleDrain() {
        if (pauseCount == 0 && !drainScheduled && !work.isEmpty()) {
            drainScheduled = true;
            SwingUtilities.invokeLater(this::drain);
        }
    }

    /** Runs the work queued so far; work queued meanwhile gets a later turn of the UI thread. */
    private void drain() {
        int n;
        synchronized (this) {
            drainScheduled = false;
            n = work.size();
        }
        for (int i = 0; i < n; i++) {
            Runnable r;
            synchronized (this) {
                if (pauseCount > 0 || (r = work.poll()) == null) {
                    return;
                }
            }
            try {
                r.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        synchronized (this) {
            scheduleDrain();
        }
    }
}
