package com.tallarix.common.graphnav.ui;

import com.tallarix.common.graphnav.serializer.dnd.DropSerializerRegistry;
import com.tallarix.common.graphnav.ui.editor.ExistingElementOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.tags.ITagEditorProvider;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.utils.IEditableStateProvider;
import com.tallarix.common.util.ISimpleContext;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * In-page edit mode of an OGLML page. Its toolbar switches edit mode (notifying every
 * EditModeChangeListener of the page's context tree) and then shows the context factory's insert
 * and edit tools. In edit mode a click selects an element (or, with an insert tool chosen,
 * inserts the tool's element at that point), a double click edits it, and the right button
 * offers edit, data source, copy, paste and delete. Edits change the page's DOM, rebuild the
 * affected part and can be saved back to the page's file.
 */
public class PageEditor {
    private final JComponent page;
    private final IEditableContextFactory<Component> factory;
    private final JToolBar toolBar = new JToolBar();
    private final JToggleButton editToggle = new JToggleButton("Edit");
    private final JButton save = new JButton("Save");
    private ButtonGroup insertTools = new ButtonGroup();
    private final Overlay overlay = new Overlay();
    private Component savedGlass;
    private Target selected;
    private Element clipboard;
    /** The element whose context the tools were made for. */
    private Element toolsFor;

    public PageEditor(JComponent page, IEditableContextFactory<Component> factory) {
        this.page = page;
        this.factory = factory;
        editToggle.addActionListener(e -> setEditMode(editToggle.isSelected()));
        save.addActionListener(e -> save());
        save.setEnabled(false);
        // Values written into the layout (internal data sources, widget config) mark the window's
        // "dirty-data"; while the page shows, that enables Save.
        Timer dirtyCheck = new Timer(500, e -> {
            Target root = rootTarget();
            if ((root != null) && Boolean.TRUE.equals(root.ctx.getAttribute("dirty-data")))
                save.setEnabled(true);
            // The layout's editlock is known once the page is built: it keeps edit mode off.
            editToggle.setEnabled(!isEditLocked());
            if (editToggle.isSelected() && isEditLocked())
                setEditMode(false);
        });
        page.addHierarchyListener(e -> {
            if (page.isShowing())
                dirtyCheck.start();
            else
                dirtyCheck.stop();
        });
        toolBar.setFloatable(false);
        toolBar.add(editToggle);
        toolBar.add(save);
    }

    public JToolBar getToolBar() {
        return toolBar;
    }

    /** Switches edit mode of the page: tools, click handling and the contexts' edit-mode flag. */
    public void setEditMode(boolean on) {
        on &= !isEditLocked();
        editToggle.setSelected(on);
        Target root = rootTarget();
        if (root != null) {
            IStyledElementContext<?> top = root.ctx;
            while (top.getParentContext() != null)
                top = top.getParentContext();
            top.putAttribute(ISimpleContext.AttributeScope.SCOPE_LOCAL, ISelectionAcceptor.KEY_DROP_ACCEPTOR, on ? root : null);
            EditModeChangeListener.setEditMode(top, on);
        }
        selected = null;
        showTools(on ? root : null);
        JRootPane rootPane = SwingUtilities.getRootPane(page);
        if (rootPane != null) {
            if (on && (rootPane.getGlassPane() != overlay)) {
                savedGlass = rootPane.getGlassPane();
                rootPane.setGlassPane(overlay);
            } else if (!on && (savedGlass != null))
                rootPane.setGlassPane(savedGlass);
            overlay.setVisible(on);
        }
    }

    private boolean isEditLocked() {
        return (page instanceof IEditableStateProvider) && ((IEditableStateProvider) page).isEditLocked();
    }

    /** Shows the context factory's tools for the context of a target (none for null). */
    private void showTools(Target target) {
        toolsFor = (target == null) ? null : target.element;
        toolBar.removeAll();
        toolBar.add(editToggle);
        toolBar.add(save);
        insertTools = new ButtonGroup();
        if (target != null) {
            JComponent[][] rows = factory.getToolbarComponents(target);
            for (int r = 0; r < rows.length; r++) {
                toolBar.addSeparator();
                for (JComponent c : rows[r]) {
                    if ((r == 0) && (c instanceof AbstractButton))
                        insertTools.add((AbstractButton) c);
                    toolBar.add(c);
                }
            }
        }
        toolBar.revalidate();
        toolBar.repaint();
    }

    /** The element a page component was built from, with its context. */
    private class Target implements ISelectionAcceptor {
        final JComponent comp;
        final Element element;
        final IStyledElementContext<Component> ctx;

        Target(JComponent comp) {
            this(comp, (Element) comp.getClientProperty("XMLElement"));
        }

        @SuppressWarnings("unchecked")
        Target(JComponent comp, Element element) {
            this.comp = comp;
            this.element = element;
            this.ctx = (IStyledElementContext<Component>) comp.getClientProperty("populatedContext");
        }

        public IStyledElementContext<Component> getContext() {
            return ctx;
        }

        public Element getElement() {
            return element;
        }

        public Component getComponent() {
            return comp;
        }

        public void markContextDirty() {
            save.setEnabled(true);
        }

        public void triggerRebuild(boolean full) {
            IStyledElementContext<Component> top = ctx;
            while (full && (top.getParentContext() != null))
                top = top.getParentContext();
            if (full) {
                top.rebuild(top, null);
                // The tools hold the old page's acceptor; they are made anew after the rebuild.
                SwingUtilities.invokeLater(() -> setEditMode(editToggle.isSelected()));
            } else {
                ctx.rebuild(comp, null);
                // The rebuild may replace the context's device: the tools are made for the new one.
                SwingUtilities.invokeLater(() -> {
                    Target before = shown(toolsFor);
                    showTools(editToggle.isSelected() ? ((before != null) ? before : shown(element)) : null);
                });
            }
        }

        /** Context factory and context tag editors that apply besides the registered ones. */
        ITagEditorProvider[] extraProviders() {
            return new ITagEditorProvider[] {factory, (ctx instanceof ITagEditorProvider) ? (ITagEditorProvider) ctx : null};
        }
    }

    private static boolean isBuilt(Component c) {
        return (c instanceof JComponent) && (((JComponent) c).getClientProperty("XMLElement") instanceof Element)
               && (((JComponent) c).getClientProperty("populatedContext") instanceof IStyledElementContext);
    }

    /** True when the component or one inside it was built from the element. */
    private static boolean builds(Component c, Element e) {
        if ((c instanceof JComponent) && (((JComponent) c).getClientProperty("XMLElement") == e))
            return true;
        if (c instanceof Container)
            for (Component k : ((Container) c).getComponents())
                if (builds(k, e))
                    return true;
        return false;
    }

    /** The outermost built component of the page. */
    private Target rootTarget() {
        return shown(null);
    }

    /**
     * The outermost component now built from the element (any element for null); a dialog may
     * have rebuilt the page since a target was picked.
     */
    private Target shown(Element e) {
        ArrayDeque<Component> queue = new ArrayDeque<>();
        queue.add(page);
        while (!queue.isEmpty()) {
            Component c = queue.poll();
            if (isBuilt(c) && ((e == null) || (((JComponent) c).getClientProperty("XMLElement") == e)))
                return new Target((JComponent) c);
            if (c instanceof Container)
                queue.addAll(Arrays.asList(((Container) c).getComponents()));
        }
        return null;
    }

    /** The innermost built component at a point of the overlay (containers only when asked). */
    private Target targetAt(Point p, boolean container) {
        Point inPage = SwingUtilities.convertPoint(overlay, p, page);
        Component c = SwingUtilities.getDeepestComponentAt(page, inPage.x, inPage.y);
        for (; (c != null) && (c != page.getParent()); c = c.getParent())
            if (isBuilt(c) && (!container || isContainer((JComponent) c)))
                return new Target((JComponent) c);
        return container ? rootTarget() : null;
    }

    /** A layout panel, not a param view or a widget. */
    private static boolean isContainer(JComponent c) {
        String tag = ((Element) c.getClientProperty("XMLElement")).getTagName();
        return ((c instanceof JPanel) || (c instanceof JTabbedPane)) && (c.getClientProperty("DataView") == null)
               && !"param".equals(tag) && !"widget".equals(tag) && !"webget".equals(tag);
    }

    private void edit(Target t) {
        Element replacement = new ExistingElementOGLMLEditor(t, t.element, t.comp).showEditor(null, t.extraProviders());
        if (replacement == t.element)
            JOptionPane.showMessageDialog(page, "<" + t.element.getTagName() + "> has no editable settings.", "Edit", JOptionPane.INFORMATION_MESSAGE);
        else if (replacement != null) {
            copyInto(replacement, t.element);
            changed(t);
        }
    }

    /** Gives target the attributes and children of source, keeping target's identity. */
    private static void copyInto(Element source, Element target) {
        NamedNodeMap old = target.getAttributes();
        while (old.getLength() > 0)
            target.removeAttribute(old.item(0).getNodeName());
        NamedNodeMap attrs = source.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++)
            target.setAttribute(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
        while (target.getFirstChild() != null)
            target.removeChild(target.getFirstChild());
        for (Node n = source.getFirstChild(); n != null; n = n.getNextSibling())
            target.appendChild(target.getOwnerDocument().importNode(n, true));
    }

    /** Inserts an element into the container at the point; opens its editor first. */
    private void insert(IInsertHandler handler, Point p) {
        Target container = targetAt(p, true);
        if ((container == null) || !handler.canInsert(container)) {
            JOptionPane.showMessageDialog(page, handler.getName() + " is not possible here.", handler.getName(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        Element base = handler.createBaseTag(container);
        if (base != null)
            insert(container, base, SwingUtilities.convertPoint(overlay, p, container.comp));
    }

    private void insert(Target container, Element base, Point at) {
        // A panel that places its children by coordinates (not a grid) gets them where dropped.
        if ((container.comp instanceof JPanel) && !(container.comp.getLayout() instanceof GridLayout)) {
            base.setAttribute("left", Integer.toString(at.x));
            base.setAttribute("top", Integer.toString(at.y));
        }
        Element element = new ExistingElementOGLMLEditor(container, base, null).showEditor(null, container.extraProviders());
        if (element != null) {
            container.element.appendChild(element);
            container.markContextDirty();
            (shown(container.element) != null ? shown(container.element) : container).triggerRebuild(false);
        }
    }

    private void delete(Target t) {
        Node parent = t.element.getParentNode();
        if (!(parent instanceof Element)) {
            JOptionPane.showMessageDialog(page, "The top element cannot be deleted.", "Delete", JOptionPane.WARNING_MESSAGE);
            return;
        }
        parent.removeChild(t.element);
        selected = null;
        Target above = null;
        for (Component c = t.comp.getParent(); (c != null) && (above == null); c = c.getParent())
            if (isBuilt(c) && (((JComponent) c).getClientProperty("XMLElement") == parent))
                above = new Target((JComponent) c);
        t.markContextDirty();
        if (above != null)
            above.triggerRebuild(false);
        else
            t.triggerRebuild(true);
    }

    /**
     * What the drop serializers of the context at a point make of the component there (e.g. a
     * param view of a menu page), or null.
     */
    private Element serialized(Point p) {
        Target t = targetAt(p, false);
        Point in = SwingUtilities.convertPoint(overlay, p, page);
        Object helper = (t == null) ? null : t.ctx.getAttribute("SerializationHelper");
        return (helper instanceof DropSerializerRegistry)
               ? ((DropSerializerRegistry) helper).serialize(SwingUtilities.getDeepestComponentAt(page, in.x, in.y), t.element.getOwnerDocument()) : null;
    }

    /** Dragging a param view or menu drops a copy of its element into the container where released. */
    private void drop(Point from, Point to) {
        Element e = serialized(from);
        Target container = targetAt(to, true);
        if ((e != null) && (container != null))
            insert(container, e, SwingUtilities.convertPoint(overlay, to, container.comp));
    }

    private void changed(Target t) {
        t = (shown(t.element) != null) ? shown(t.element) : t;
        t.markContextDirty();
        t.triggerRebuild(t.element.getAttribute("contexttype").length() > 0);
    }

    /** Writes the page's document back to the file it was loaded from (or one the user picks). */
    private void save() {
        Target root = rootTarget();
        if (root == null)
            return;
        Element docElement = root.element.getOwnerDocument().getDocumentElement();
        Object src = docElement.getUserData("srcurl");
        File file = null;
        try {
            if ((src instanceof URL) && "file".equals(((URL) src).getProtocol()))
                file = new File(((URL) src).toURI());
        } catch (Exception e) {
            file = null;
        }
        if (file == null) {
            JFileChooser chooser = new JFileChooser();
            if (chooser.showSaveDialog(page) != JFileChooser.APPROVE_OPTION)
                return;
            file = chooser.getSelectedFile();
        }
        try {
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(docElement.getOwnerDocument()), new StreamResult(file));
            root.ctx.putAttribute(ISimpleContext.AttributeScope.SCOPE_WINDOW, "dirty-data", null, false);
            save.setEnabled(false);
        } catch (Exception e) {
            JOptionPane.showMessageDialog(page, "Cannot save " + file + ": " + e.getMessage(), "Save", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void showMenu(final Target t, Point p) {
        JPopupMenu menu = new JPopupMenu();
        // A lightweight popup would lie under the overlay, which takes the clicks.
        menu.setLightWeightPopupEnabled(false);
        if (t != null) {
            menu.add("Edit...").addActionListener(e -> edit(t));
            if ("opengear".equals(t.element.getAttribute("contexttype")))
                menu.add("Data Source...").addActionListener(e -> {
                    if (factory.editContextType(t.ctx, t.comp, t.element, new HashMap<>()))
                        changed(t);
                });
            menu.add("Copy").addActionListener(e -> clipboard = (Element) ((serialized(p) != null) ? serialized(p) : t.element).cloneNode(true));
            // Elements that build no component (e.g. <eo>) are edited through their container.
            Target in = targetAt(p, true);
            for (Node n = in.element.getFirstChild(); n != null; n = n.getNextSibling())
                if ((n instanceof Element) && !builds(in.comp, (Element) n)) {
                    Element child = (Element) n;
                    menu.add("Edit <" + child.getTagName() + (child.hasAttribute("oid") ? " " + child.getAttribute("oid") : "") + ">...")
                        .addActionListener(e -> edit(new Target(in.comp, child)));
                }
            menu.add("Delete").addActionListener(e -> delete(t));
        }
        if (clipboard != null)
            menu.add("Paste").addActionListener(e -> {
                Target container = targetAt(p, true);
                if (container != null)
                    insert(container, (Element) container.element.getOwnerDocument().importNode(clipboard, true),
                           SwingUtilities.convertPoint(overlay, p, container.comp));
            });
        menu.show(overlay, p.x, p.y);
    }

    /** Glass pane that takes the mouse in edit mode and outlines the selection. */
    private class Overlay extends JComponent {
        Overlay() {
            MouseAdapter mouse = new MouseAdapter() {
                Point pressed;

                @Override
                public void mousePressed(MouseEvent e) {
                    pressed = e.getPoint();
                    if (e.isPopupTrigger())
                        showMenu(selected = targetAt(e.getPoint(), false), e.getPoint());
                }

                @Override
                public void mouseReleased(MouseEvent e) {
                    if (e.isPopupTrigger())
                        showMenu(selected = targetAt(e.getPoint(), false), e.getPoint());
                    else if (SwingUtilities.isLeftMouseButton(e) && (pressed != null) && (pressed.distance(e.getPoint()) > 8))
                        drop(pressed, e.getPoint());
                }

                @Override
                public void mouseClicked(MouseEvent e) {
                    if (!SwingUtilities.isLeftMouseButton(e))
                        return;
                    AbstractButton tool = null;
                    for (Enumeration<AbstractButton> b = insertTools.getElements(); b.hasMoreElements(); ) {
                        AbstractButton button = b.nextElement();
                        if (button.isSelected())
                            tool = button;
                    }
                    Object handler = (tool == null) ? null : tool.getClientProperty("InsertHandler");
                    if (handler instanceof IInsertHandler) {
                        insertTools.clearSelection();
                        insert((IInsertHandler) handler, e.getPoint());
                    } else {
                        selected = targetAt(e.getPoint(), false);
                        showTools((selected != null) ? selected : rootTarget());
                        if ((selected != null) && (e.getClickCount() == 2))
                            edit(selected);
                    }
                    repaint();
                }
            };
            addMouseListener(mouse);
        }

        /** Only the page area is covered, so the toolbar and the rest of the window stay usable. */
        @Override
        public boolean contains(int x, int y) {
            return page.isShowing() && page.contains(SwingUtilities.convertPoint(this, x, y, page));
        }

        @Override
        protected void paintComponent(Graphics g) {
            if ((selected != null) && selected.comp.isShowing()) {
                Rectangle r = SwingUtilities.convertRectangle(selected.comp.getParent(), selected.comp.getBounds(), this);
                g.setColor(Color.RED);
                g.drawRect(r.x, r.y, r.width - 1, r.height - 1);
            }
        }
    }
}
