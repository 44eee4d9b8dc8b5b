package com.tallarix.common.oglml.ogscript;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.smartgpi.GPIEvent;
import com.tallarix.common.util.XMLUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

import org.mozilla.javascript.Function;
import org.w3c.dom.Element;

/**
 * The ogScript tasks of an element, run in order. A task is
 * {@code <task tasktype="ogscript">script text</task>} (tasktype may be omitted); the script runs
 * as a function body with 'this' the given object and {@code event} the GPI event (or undefined).
 */
@SuppressWarnings("rawtypes")
public class OGScriptTaskQueue {

    private static class Task {
        final IStyledElementContext context;
        final Element element;
        boolean compiled;
        Function function;

        Task(IStyledElementContext context, Element element) {
            this.context = context;
            this.element = element;
        }
    }

    private final IStyledElementContext defaultContext;
    private final Object defaultThis;
    private final String name;
    private final List<Task> tasks = new CopyOnWriteArrayList<>();

    /**
     * @param context context used when executeTasks gets none (may be null)
     * @param thisObj 'this' object used when executeTasks gets none (may be null)
     * @param name source name for error messages (null: derived from the owner element)
     */
    public OGScriptTaskQueue(IStyledElementContext context, Object thisObj, String name) {
        this.defaultContext = context;
        this.defaultThis = thisObj;
        this.name = name;
    }

    /** Adds a task element; tasks of another tasktype than "ogscript" are reported and skipped. */
    public void addTask(IStyledElementContext context, Element taskElement) {
        IStyledElementContext ctx = context != null ? context : defaultContext;
        String type = taskElement.getAttribute("tasktype");
        if (!type.isEmpty() && !"ogscript".equals(type)) {
            OGScriptStatics.debug(ctx, "Unsupported task type: " + type);
            return;
        }
        tasks.add(new Task(ctx, taskElement));
    }

    /**
     * Runs all tasks, at once when onUIThread is true, otherwise queued on the Swing thread.
     * Nothing runs once the context is closed.
     */
    public void executeTasks(IStyledElementContext context, GPIEvent event, Object thisObj, boolean onUIThread) {
        final IStyledElementContext ctx = context != null ? context : defaultContext;
        final Object tObj = thisObj != null ? thisObj : defaultThis;
        if (onUIThread) {
            run(ctx, event, tObj);
        } else {
            SwingUtilities.invokeLater(() -> run(ctx, event, tObj));
        }
    }

    private void run(IStyledElementContext ctx, GPIEvent event, Object thisObj) {
        if (ctx == null || ctx.isClosed()) {
            return;
        }
        for (Task t : tasks) {
            if (!t.compiled) {
                t.compiled = true;
                t.function = OGScriptStatics.compileHandler(t.context, XMLUtils.getSimpleTextContent(t.element), sourceName(t.element));
            }
            if (t.function != null) {
                OGScriptStatics.callHandler(ctx, t.function, thisObj, event);
            }
        }
    }

    private String sourceName(Element task) {
        if (name != null) {
            return name;
        }
        Element owner = task.getParentNode() instanceof Element ? (Element) task.getParentNode() : null;
        return owner == null ? "task" : "task of <" + owner.getTagName() + " oid=\"" + owner.getAttribute("oid") + "\">";
    }
}
