/*
 * The handler is told to reveal or hide an id, looks up the matching elements in the calling
 * context (or its own), and then changes them on the UI thread. Reveal listeners among the found
 * elements get the call passed on; plain components are shown or hidden directly by apply.
 */
package com.tallarix.common.oglml.swing.utils;

import com.tallarix.common.oglml.IRevealListener;
import com.tallarix.common.oglml.context.IStyledElementContext;

import java.awt.Component;
import java.awt.Container;
import java.util.Collection;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;

/**
 * A context's root reveal listener: reveals (shows, selects the enclosing tabs, optionally
 * focuses) or hides the elements registered under an id. Registered reveal listeners (such as
 * param views) are told instead.
 */
public class ContextRevealHandler implements IRevealListener {

    private final IStyledElementContext<?> context;

    public ContextRevealHandler(IStyledElementContext<?> context) {
        this.context = context;
    }

    @Override
    public void revealStateChange(IStyledElementContext executionContext, String id, int state, boolean passFocus) {
        // The lookup runs on the calling thread; only the component changes are moved to the UI
        // thread.
        IStyledElementContext<?> ctx = executionContext != null ? executionContext : context;
        Collection<Object> found = ctx.getElementsById(id);
        if (found == null) {
            return;
        }
        ctx.runInUIThread(() -> {
            for (Object o : found) {
                // Skipping this handler stops it from calling itself again in a loop.
                if (o instanceof IRevealListener && o != this) {
                    ((IRevealListener) o).revealStateChange(executionContext, id, state, passFocus);
                } else if (o instanceof Component) {
                    apply((Component) o, state, passFocus);
                }
            }
        });
    }

    private static void apply(Component c, int state, boolean passFocus) {
        // Any state other than STATE_REVEAL hides the component.
        c.setVisible(state == STATE_REVEAL);
        if (state == STATE_REVEAL) {
            // Each enclosing tabbed pane up to the root selects the tab holding the path, so
            // nested tabs all show the component.
            for (Component child = c; child.getParent() != null; child = child.getParent()) {
                Container p = child.getParent();
                if (p instanceof JTabbedPane && ((JTabbedPane) p).indexOfComponent(child) >= 0) {
                    ((JTabbedPane) p).setSelectedComponent(child);
                }
            }
            if (c instanceof JComponent) {
                ((JComponent) c).scrollRectToVisible(((JComponent) c).getVisibleRect());
            }
            if (passFocus) {
                c.requestFocusInWindow();
            }
        }
        // The parent is revalidated so its layout takes the changed visibility into account.
        if (c.getParent() != null) {
            c.getParent().revalidate();
            c.getParent().repaint();
        }
    }
}
