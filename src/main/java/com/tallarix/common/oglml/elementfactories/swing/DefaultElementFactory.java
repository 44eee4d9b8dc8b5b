package com.tallarix.common.oglml.elementfactories.swing;

import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.ContextFactoryRegistry;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.elementfactories.IStyledElementFactory;
import com.tallarix.common.oglml.elementfactories.OGLMLContainerWorkQueue;
import com.tallarix.common.oglml.ogscript.IOGScriptHandlerProcessor;
import com.tallarix.common.oglml.ogscript.OGScriptStatics;
import com.tallarix.common.oglml.ogscript.OGScriptTaskQueue;
import com.tallarix.common.oglml.swing.context.AbstractSwingStyledElementContext;
import com.tallarix.common.oglml.swing.context.PlaceholderContext;
import com.tallarix.common.util.ISimpleContext;
import com.tallarix.common.util.XMLUtils;
import com.tallarix.common.util.stringfixers.StringFixerRegistry;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.ScriptableObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Dispatches elements to the factory registered for their tag name. A plain instance answers
 * null for other tags; the shared {@link #getDefault()} instance builds them generically:
 * {@code label} (name), {@code button} (name, onclick script and {@code <task>} children),
 * {@code ogscript} (script text, run at once or with {@code handles="onload"} after loading),
 * {@code simplegrid} (rows, cols), {@code tabs} (a tab per child, titled by its name), and
 * {@code abs}, {@code tab} and any other tag as a container whose children are placed by their
 * left/top/width/height attributes (children without top go below the ones before). Containers are built in
 * a sub context (one made by the registered context factory when the element has
 * {@code contexttype}); their children are built through that context's own element factory.
 * An unknown tag that yields no child components yields no component either.
 */
public class DefaultElementFactory extends AbstractElementFactory {

    /** Client property holding a child's {left, top, width, height} (-1 when not given). */
    public static final String BOUNDS = "OGLMLBounds";

    private static final DefaultElementFactory DEFAULT = new DefaultElementFactory();

    private final Map<String, IStyledElementFactory<Component>> factories = new ConcurrentHashMap<>();

    public DefaultElementFactory() {
    }

    /** The shared instance that builds the generic tags. */
    public static DefaultElementFactory getDefault() {
        return DEFAULT;
    }

    /** Registers (null: removes) the factory for a tag name on this instance. */
    public void setElementFactory(String tagName, IStyledElementFactory<Component> factory) {
        if (factory == null) {
            factories.remove(tagName);
        } else {
            factories.put(tagName, factory);
        }
    }

    @Override
    public Component[] getStyledElement(Element element, IStyledElementContext<Component> context) throws OGLMLException {
        IStyledElementFactory<Component> f = factories.get(element.getTagName());
        if (f != null) {
            return applyContainerAttributes(element, context, f.getStyledElement(element, context));
        }
        if (this != DEFAULT) {
            return null;
        }
        Component[] comps = buildGeneric(element, context);
        if (comps.length > 0 && context instanceof AbstractSwingStyledElementContext) {
            for (Map.Entry<String, IOGScriptHandlerProcessor> e : ((AbstractSwingStyledElementContext) context)
                    .getOGScriptHandlerProcessors().entrySet()) {
                if (element.hasAttribute(e.getKey())) {
                    e.getValue().installHandler(context, element, comps[0], element.getAttribute(e.getKey()));
                }
            }
        }
        return applyContainerAttributes(element, context, comps);
    }

    private static String fix(Element e, String attr, ISimpleContext ctx) {
        return StringFixerRegistry.getSingleton().fixID(e.getAttribute(attr), ctx);
    }

    private static int intAttr(Element e, String attr, ISimpleContext ctx) {
        try {
            return e.hasAttribute(attr) ? Integer.parseInt(fix(e, attr, ctx).trim()) : -1;
        } catch (NumberFormatException | NullPointerException ex) {
            return -1;
        }
    }

    private Component[] buildGeneric(Element element, IStyledElementContext<Component> ctx) throws OGLMLException {
        String tag = element.getTagName();
        if ("label".equals(tag) || "button".equals(tag)) {
            String name = fix(element, "name", ctx);
            String text = ctx.getControlFormatter().removeFormatInfo(name);
            JComponent c = "label".equals(tag) ? new JLabel(text) : createButton(element, ctx, text);
            ctx.getControlFormatter().formatControl(name, c);
            return new Component[] {c};
        }
        if ("ogscript".equals(tag)) {
            runScript(element, ctx);
            return new Component[0];
        }
        boolean known = "abs".equals(tag) || "tab".equals(tag) || "tabs".equals(tag) || "simplegrid".equals(tag);
        boolean keep = known || element.hasAttribute("contexttype");
        if (!keep && element.getElementsByTagName("*").getLength() == 0) {
            return new Component[0];
        }
        IStyledElementContext<Component> sub = element.hasAttribute("contexttype")
                ? ContextFactoryRegistry.getFor(ctx).createContext(Component.class, ctx, element) : ctx.createSubContext(element);
        if (sub == null) {
            return new Component[0];
        }
        JComponent container;
        if (sub instanceof PlaceholderContext) {
            container = ((PlaceholderContext) sub).createPlaceholderComponent();
        } else if ("tabs".equals(tag)) {
            container = new JTabbedPane();
        } else if ("simplegrid".equals(tag)) {
            int rows = Math.max(0, intAttr(element, "rows", sub));
            int cols = Math.max(0, intAttr(element, "cols", sub));
            container = new JPanel(new GridLayout(rows, rows == 0 && cols == 0 ? 1 : cols));
        } else {
            container = new JPanel(new AbsLayout());
        }
        container.putClientProperty("populatedContext", sub);
        if (sub instanceof AbstractSwingStyledElementContext) {
            ((AbstractSwingStyledElementContext) sub).setBuiltComponent(container);
        }
        int count = sub instanceof PlaceholderContext ? 1 : addChildren(container, element.getFirstChild(), sub);
        if (count == 0 && !keep) {
            sub.close();
            return new Component[0];
        }
        return new Component[] {container};
    }

    /**
     * Runs the script text of an {@code <ogscript>} element in the context's scope (top-level
     * functions it declares become callable there); with {@code handles="onload"} it runs once
     * the page has loaded.
     */
    private static void runScript(Element element, IStyledElementContext<Component> ctx) {
        String script = XMLUtils.getSimpleTextContent(element);
        Runnable run = () -> {
            ScriptableObject scope = ctx.getContextScope();
            if (scope == null || ctx.isClosed()) {
                return;
            }
            Context cx = OGScriptStatics.enter();
            try {
                cx.evaluateString(scope, script, "<ogscript>", 1, null);
            } catch (RhinoException e) {
                OGScriptStatics.debug(ctx, "ogScript error: " + e.getMessage());
            } finally {
                Context.exit();
            }
        };
        if ("onload".equals(element.getAttribute("handles"))) {
            OGScriptStatics.addOnLoad(ctx, run);
        } else {
            run.run();
        }
    }

    /** A button whose onclick attribute and task children run as ogScript tasks. */
    private static JButton createButton(Element element, IStyledElementContext<Component> ctx, String text) {
        JButton button = new JButton(text);
        OGScriptTaskQueue tasks = null;
        List<Element> taskElements = new ArrayList<>();
        if (!element.getAttribute("onclick").isEmpty()) {
            Element onclick = element.getOwnerDocument().createElement("task");
            onclick.setTextContent(element.getAttribute("onclick"));
            taskElements.add(onclick);
        }
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && "task".equals(n.getNodeName())) {
                taskElements.add((Element) n);
            }
        }
        for (Element t : taskElements) {
            if (tasks == null) {
                tasks = new OGScriptTaskQueue(ctx, button, "onclick of <button name=\"" + element.getAttribute("name") + "\">");
            }
            tasks.addTask(ctx, t);
        }
        if (tasks != null) {
            final OGScriptTaskQueue queue = tasks;
            button.addActionListener(e -> queue.executeTasks(ctx, null, button, true));
        }
        return button;
    }

    /**
     * Builds the child elements from node on into the container; returns the number of
     * components added. While the tree's work queue is paused (a subscription is pending) the
     * remaining children are built later, as queued work.
     */
    private static int addChildren(JComponent container, Node node, IStyledElementContext<Component> sub) throws OGLMLException {
        int count = 0;
        for (Node n = node; n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element)) {
                continue;
            }
            if (OGLMLContainerWorkQueue.isPaused(sub)) {
                final Node rest = n;
                OGLMLContainerWorkQueue.invokeLast(sub, () -> {
                    try {
                        if (!sub.isClosed()) {
                            addChildren(container, rest, sub);
                            container.revalidate();
                            container.repaint();
                        }
                    } catch (OGLMLException e) {
                        e.printStackTrace();
                    }
                }, true);
                return count + 1;
            }
            Element child = (Element) n;
            Component[] comps = sub.getOglmlElementFactory().getStyledElement(child, sub);
            if (comps == null || comps.length == 0) {
                continue;
            }
            if (container instanceof JTabbedPane) {
                String title = child.hasAttribute("name") ? sub.getControlFormatter().removeFormatInfo(fix(child, "name", sub)) : child.getTagName();
                ((JTabbedPane) container).addTab(title, single(comps));
            } else if (container.getLayout() instanceof AbsLayout) {
                JComponent c = single(comps);
                c.putClientProperty(BOUNDS, new int[] {intAttr(child, "left", sub), intAttr(child, "top", sub),
                        intAttr(child, "width", sub), intAttr(child, "height", sub)});
                container.add(c);
            } else {
                for (Component c : comps) {
                    container.add(c);
                }
            }
            count += comps.length;
        }
        return count;
    }

    /** The one component of an element, or a panel holding its several components. */
    private static JComponent single(Component[] comps) {
        if (comps.length == 1 && comps[0] instanceof JComponent) {
            return (JComponent) comps[0];
        }
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
        panel.setOpaque(false);
        for (Component c : comps) {
            panel.add(c);
        }
        return panel;
    }

    /**
     * Rebuilds a component built from an element in place: its sub context (if it owns one) is
     * closed, the element is built again in the context it was built in, and the new components
     * replace all components of that element in the parent container.
     *
     * @return false when the component carries no element or context, or has no parent
     */
    @SuppressWarnings("unchecked")
    public static boolean rebuildComponent(Component comp) throws OGLMLException {
        if (!(comp instanceof JComponent) || comp.getParent() == null) {
            return false;
        }
        JComponent jc = (JComponent) comp;
        Object element = jc.getClientProperty("XMLElement");
        Object pc = jc.getClientProperty("populatedContext");
        if (!(element instanceof Element) || !(pc instanceof IStyledElementContext)) {
            return false;
        }
        IStyledElementContext<Component> ctx = (IStyledElementContext<Component>) pc;
        IStyledElementContext<Component> buildCtx = ctx;
        if (ctx instanceof AbstractSwingStyledElementContext && ((AbstractSwingStyledElementContext) ctx).getBuiltComponent() == comp
                && ctx.getParentContext() != null) {
            buildCtx = ctx.getParentContext();
            ctx.close();
        }
        if (jc.getClientProperty("id") != null) {
            buildCtx.removeElementById(jc.getClientProperty("id").toString(), comp);
        }
        if (buildCtx.isClosed()) {
            return false;
        }
        Container parent = comp.getParent();
        List<Component> old = new ArrayList<>();
        for (Component c : parent.getComponents()) {
            if (c instanceof JComponent && ((JComponent) c).getClientProperty("XMLElement") == element) {
                old.add(c);
            }
        }
        int index = Math.max(0, java.util.Arrays.asList(parent.getComponents()).indexOf(old.isEmpty() ? comp : old.get(0)));
        Component[] comps = buildCtx.getOglmlElementFactory().getStyledElement((Element) element, buildCtx);
        if (parent instanceof JTabbedPane) {
            if (comps != null && comps.length > 0) {
                ((JTabbedPane) parent).setComponentAt(((JTabbedPane) parent).indexOfComponent(comp), single(comps));
            }
        } else {
            for (Component c : old) {
                parent.remove(c);
            }
            parent.remove(comp);
            for (int i = 0; comps != null && i < comps.length; i++) {
                if (comps[i] instanceof JComponent) {
                    ((JComponent) comps[i]).putClientProperty(BOUNDS, jc.getClientProperty(BOUNDS));
                }
                parent.add(comps[i], Math.min(index + i, parent.getComponentCount()));
            }
        }
        parent.revalidate();
        parent.repaint();
        return true;
    }

    /**
     * Places children at their {@link #BOUNDS} (missing width/height: preferred size); children
     * without a top go below all children before them.
     */
    private static final class AbsLayout implements LayoutManager {

        @Override
        public void addLayoutComponent(String name, Component comp) {
        }

        @Override
        public void removeLayoutComponent(Component comp) {
        }

        private static int[] place(Container parent, boolean apply) {
            Insets in = parent.getInsets();
            int stackY = 0;
            int maxX = 0;
            int maxY = 0;
            for (Component c : parent.getComponents()) {
                Object b = c instanceof JComponent ? ((JComponent) c).getClientProperty(BOUNDS) : null;
                int[] r = b instanceof int[] ? (int[]) b : new int[] {-1, -1, -1, -1};
                Dimension pref = c.getPreferredSize();
                int x = Math.max(0, r[0]);
                int y = r[1] >= 0 ? r[1] : stackY;
                int w = r[2] >= 0 ? r[2] : pref.width;
                int h = r[3] >= 0 ? r[3] : pref.height;
                stackY = Math.max(stackY, y + h);
                if (apply) {
                    c.setBounds(in.left + x, in.top + y, w, h);
                }
                maxX = Math.max(maxX, x + w);
                maxY = Math.max(maxY, y + h);
            }
            return new int[] {maxX + in.left + in.right, maxY + in.top + in.bottom};
        }

        @Override
        public Dimension preferredLayoutSize(Container parent) {
            int[] size = place(parent, false);
            return new Dimension(size[0], size[1]);
        }

        @Override
        public Dimension minimumLayoutSize(Container parent) {
            return preferredLayoutSize(parent);
        }

        @Override
        public void layoutContainer(Container parent) {
            place(parent, true);
        }
    }
}
