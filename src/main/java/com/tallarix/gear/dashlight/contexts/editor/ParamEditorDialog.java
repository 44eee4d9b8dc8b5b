/*
 * Edits the parameter definitions of a device through a SaveableParamStore opened for it, showing
 * each definition element as a list row of name, OID and type. Add, Edit and Remove change the
 * store and the list together and set a dirty flag. The store is saved only when the main dialog
 * closes with that flag set. The edit form writes attributes from an AttributeForm into the
 * definition element and rebuilds its choice children from a key=name text area before handing it
 * to the store, which may reject it.
 */
package com.tallarix.gear.dashlight.contexts.editor;

import com.tallarix.common.graphnav.ui.editor.AbstractOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.attributes.AttributeForm;
import com.tallarix.common.oglml.IAttributeDescriptor;
import com.tallarix.common.oglml.ListAttributeDescriptor;
import com.tallarix.common.oglml.SimpleAttributeDescriptor;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.gear.datasafe.XMLDevice;
import com.tallarix.gear.device.Device;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.io.IOException;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.w3c.dom.Element;

/**
 * Dialog to add, change and remove the data parameters of a saveable device. Each change is
 * applied to the device at once; the definitions are saved when the dialog closes.
 */
public class ParamEditorDialog {
    private static final String S = IAttributeDescriptor.CLASS_STRING;
    /**
     * Offered as the type list in the edit form. The form defaults to INT32, matching new
     * definitions.
     */
    private static final String[] TYPES = {"STRING", "INT16", "INT32", "INT64", "FLOAT32", "STRING_ARRAY", "INT32_ARRAY", "FLOAT32_ARRAY"};
    /**
     * Offered as the constraint types. This field has no default.
     */
    private static final String[] CONSTRAINTS = {"NULL", "INT_RANGE", "FLOAT_RANGE", "INT_CHOICE", "STRING_CHOICE", "STRING_STRING_CHOICE"};

    /**
     * Set by any successful add, edit or remove. showUI never clears it, so it stays set across
     * showUI calls until markClean is called.
     */
    private boolean dirty;

    public void markClean() {
        dirty = false;
    }

    public boolean isDirty() {
        return dirty;
    }

    /** Shows the dialog modally; changes are saved when it closes. */
    public void showUI(IStyledElementContext ctx, Component parent, Device device, Object unused) {
        final SaveableParamStore store;
        try {
            // If the store cannot be opened, its error message is shown and the dialog does not
            // open.
            store = SaveableParamStore.open(ctx, device);
        } catch (IOException e) {
            JOptionPane.showMessageDialog(parent, e.getMessage(), "Data Parameters", JOptionPane.ERROR_MESSAGE);
            return;
        }
        DefaultListModel<Element> model = new DefaultListModel<>();
        // The list holds the store's own definition elements, so Remove can pass the selected
        // element back to store.remove.
        store.getParams().forEach(model::addElement);
        JList<Element> list = new JList<>(model);
        list.setVisibleRowCount(15);
        list.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> l, Object v, int i, boolean sel, boolean focus) {
                Element e = (Element) v;
                return super.getListCellRendererComponent(l, e.getAttribute("name") + "  (" + e.getAttribute("oid") + ", "
                                                             + e.getAttribute("type") + ")", i, sel, focus);
            }
        });

        JButton add = new JButton("Add...");
        add.addActionListener(a -> {
            // The new definition reaches the list only when the edit is confirmed and accepted by
            // the store.
            Element def = store.createParam("New Parameter", "INT32");
            if (edit(list, ctx, store, null, def))
                model.addElement(def);
        });
        JButton change = new JButton("Edit...");
        change.addActionListener(a -> {
            Element old = list.getSelectedValue();
            // A deep copy is edited, so a cancelled or rejected edit leaves the listed element
            // untouched. On success, the copy replaces the old element in the store and in the
            // list row.
            Element def = (old == null) ? null : (Element) old.cloneNode(true);
            if ((def != null) && edit(list, ctx, store, old, def))
                model.set(list.getSelectedIndex(), def);
        });
        JButton remove = new JButton("Remove");
        remove.addActionListener(a -> {
            Element old = list.getSelectedValue();
            if ((old != null) && (JOptionPane.showConfirmDialog(list, "Remove " + old.getAttribute("name") + "?", "Remove Parameter",
                                                                JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)) {
                store.remove(old);
                model.removeElement(old);
                dirty = true;
            }
        });
        JPanel buttons = new JPanel(new GridLayout(0, 1, 2, 2));
        buttons.add(add);
        buttons.add(change);
        buttons.add(remove);
        JPanel east = new JPanel(new BorderLayout());
        east.add(buttons, BorderLayout.NORTH);
        JPanel panel = new JPanel(new BorderLayout(4, 4));
        panel.add(new JScrollPane(list), BorderLayout.CENTER);
        panel.add(east, BorderLayout.EAST);

        // Blocks until the dialog is closed. All changes are then saved in one call; nothing is
        // written while the flag is unset.
        JOptionPane.showMessageDialog(parent, panel, "Data Parameters of " + device.getDeviceName(), JOptionPane.PLAIN_MESSAGE);
        if (dirty)
            store.save();
    }

    /** Lets the user edit a definition and stores it; false on cancel. */
    private boolean edit(Component parent, IStyledElementContext ctx, SaveableParamStore store, Element old, Element def) {
        JPanel panel = new JPanel(new GridBagLayout());
        AttributeForm form = new AttributeForm(def, ctx);
        form.add(panel, new SimpleAttributeDescriptor("oid", "OID", "Decimal, 0x hex or dotted", S, null));
        form.add(panel, new SimpleAttributeDescriptor("name", "Name", null, S, null));
        form.add(panel, new ListAttributeDescriptor("type", "Type", null, S, TYPES, false, true, "INT32"));
        form.add(panel, new SimpleAttributeDescriptor("value", "Value", null, S, null));
        form.add(panel, new ListAttributeDescriptor("access", "Access", "0 read-only, 1 read/write", S, new String[] {"1", "0"}, false, false, null));
        form.add(panel, new SimpleAttributeDescriptor("widget", "Widget Hint", "A widget hint number", S, null));
        form.add(panel, new ListAttributeDescriptor("constrainttype", "Constraint", null, S, CONSTRAINTS, false, false, null));
        form.add(panel, new SimpleAttributeDescriptor("min", "Minimum", null, S, null));
        form.add(panel, new SimpleAttributeDescriptor("max", "Maximum", null, S, null));
        form.add(panel, new SimpleAttributeDescriptor("precision", "Precision", "Decimals of a float, maximum length of a string", S, null));
        StringBuilder text = new StringBuilder();
        // Each existing choice becomes one line, with keyed choices written as key=name, so the
        // text reads back the same way through addChoice.
        for (Element c : XMLDevice.children(def, "choice"))
            text.append(c.hasAttribute("key") ? c.getAttribute("key") + "=" : "").append(c.getTextContent()).append('\n');
        JTextArea choices = new JTextArea(text.toString(), 5, 30);
        AbstractOGLMLEditor.addParameter(panel, "Choices (key=name)", new JScrollPane(choices), true, true);

        while (JOptionPane.showConfirmDialog(parent, panel, "Parameter", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
            // Attributes are written into def on each OK, so a rejected attempt leaves its values
            // in def for the next try.
            form.writeTo(def);
            // Old choice children are removed first, so the text area's lines replace them instead
            // of being added as duplicates.
            for (Element c : XMLDevice.children(def, "choice"))
                def.removeChild(c);
            for (String line : choices.getText().split("\n"))
                addChoice(def, line);
            try {
                // The store may throw for an invalid definition. Its message is then shown and the
                // same form reopens with the user's entries.
                store.put(old, def);
                dirty = true;
                return true;
            } catch (IOException | RuntimeException e) {
                JOptionPane.showMessageDialog(parent, "Invalid parameter: " + e.getMessage(), "Parameter", JOptionPane.ERROR_MESSAGE);
            }
        }
        return false;
    }

    /** Adds a choice child from "key=name" (or just "name"); blank lines add nothing. */
    static void addChoice(Element def, String line) {
        if (line.trim().isEmpty())
            return;
        Element c = (Element) def.appendChild(def.getOwnerDocument().createElement("choice"));
        // Only the first '=' splits the line, so "a=b=c" gives key "a" and name "b=c". Without
        // '=', eq is -1 and substring(0) keeps the whole trimmed line as the name.
        int eq = line.indexOf('=');
        if (eq >= 0)
            c.setAttribute("key", line.substring(0, eq).trim());
        c.setTextContent(line.substring(eq + 1).trim());
    }
}
