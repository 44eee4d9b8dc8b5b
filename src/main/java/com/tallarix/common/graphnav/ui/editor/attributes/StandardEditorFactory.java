/*
 * Turns one attribute descriptor into an Editor whose component pushes every edit through
 * Editor.set into the shared values map, firing a "value" change each time. The widget kind is
 * chosen from the descriptor: list descriptors first, then the first colon-separated part of the
 * attribute class. For integers, the later parts of that class give the allowed range.
 */
package com.tallarix.common.graphnav.ui.editor.attributes;

import com.tallarix.common.oglml.IAttributeDescriptor;
import com.tallarix.common.oglml.ListAttributeDescriptor;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.util.ContextUtils;
import com.tallarix.common.util.ISimpleContext;

import java.awt.BorderLayout;
import java.awt.Color;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Builds the attribute editor that fits a descriptor's value class: a combo for option lists, a
 * check box for booleans, a range-checked field for integers, a file field for URIs and a text
 * field for everything else.
 */
public class StandardEditorFactory {

    public IAttributeEditor getEditorFor(JPanel owner, IAttributeDescriptor descriptor, Map<String, String> values,
                                         IStyledElementContext ctx) {
        String name = descriptor.getName();
        // A stored value wins over the descriptor default. The default is only shown in the widget
        // and reaches the values map only once the user edits.
        String initial = values.containsKey(name) ? values.get(name) : descriptor.getDefaultValue();
        // String.valueOf turns a null class into "null", which matches no known kind, so such a
        // descriptor gets a plain text field.
        String[] cls = String.valueOf(descriptor.getAttributeClass()).split(":");
        Editor ed = new Editor(descriptor.getDisplayName(), name, values);
        if (descriptor instanceof ListAttributeDescriptor) {
            ListAttributeDescriptor list = (ListAttributeDescriptor) descriptor;
            JComboBox<String> combo = new JComboBox<>();
            // The blank first entry lets the user pick "", which AttributeForm turns into removing
            // the attribute.
            if (!list.isRequired())
                combo.addItem("");
            for (String o : list.getOptions())
                combo.addItem(o);
            combo.setEditable(list.isEditable());
            // Listeners are attached only after the items and the selection are set, so building
            // the combo writes nothing into the values map.
            combo.setSelectedItem(initial == null ? "" : initial);
            combo.addActionListener(e -> ed.set((String) combo.getSelectedItem()));
            ed.component = combo;
        } else if (IAttributeDescriptor.CLASS_BOOLEAN.equals(cls[0])) {
            JCheckBox box = new JCheckBox();
            // A null value, or anything other than "true" in any case, leaves the box unchecked.
            box.setSelected(Boolean.parseBoolean(initial));
            box.addActionListener(e -> ed.set(Boolean.toString(box.isSelected())));
            ed.component = box;
        } else if (IAttributeDescriptor.CLASS_URI.equals(cls[0])) {
            JPanel panel = new JPanel(new BorderLayout());
            JTextField field = textField(initial, ed::set);
            JButton browse = new JButton("...");
            browse.addActionListener(e -> {
                JFileChooser chooser = new JFileChooser(ContextUtils.getAsFile(ctx, "."));
                // The client property is read on each click, so code that holds the returned panel
                // can set it later to choose the file filter.
                Object type = panel.getClientProperty("externalObjectProviderFileType");
                if ("image-data".equals(type))
                    chooser.setFileFilter(new FileNameExtensionFilter("Images", "png", "gif", "jpg", "jpeg", "bmp"));
                else if ("xml".equals(type))
                    chooser.setFileFilter(new FileNameExtensionFilter("XML files", "xml", "grid"));
                // setText fires the field's document listener, so the chosen path is stored
                // through ed.set.
                if (chooser.showOpenDialog(panel) == JFileChooser.APPROVE_OPTION)
                    field.setText(toContextPath(ctx, chooser.getSelectedFile()));
            });
            panel.add(field, BorderLayout.CENTER);
            panel.add(browse, BorderLayout.EAST);
            ed.component = panel;
        } else if (IAttributeDescriptor.CLASS_INT.equals(cls[0])) {
            // Long.decode also accepts hexadecimal and octal forms. Missing bounds default to the
            // int range.
            long min = (cls.length > 1) ? Long.decode(cls[1]) : Integer.MIN_VALUE;
            long max = (cls.length > 2) ? Long.decode(cls[2]) : Integer.MAX_VALUE;
            // The one-element array lets the listener refer to the field that is being created by
            // the same call.
            JTextField[] holder = new JTextField[1];
            holder[0] = textField(initial, v -> {
                // For example, with bounds 0 and 100, "150" turns the text red and is not stored,
                // so the values map keeps the last in-range entry. Empty text is always stored,
                // and the attribute is then removed.
                boolean ok = v.isEmpty() || inRange(v, min, max);
                holder[0].setForeground(ok ? null : Color.RED);
                if (ok)
                    ed.set(v);
            });
            ed.component = holder[0];
        } else
            ed.component = textField(initial, ed::set);
        ed.component.setToolTipText(descriptor.getHelpText());
        return ed;
    }

    private static boolean inRange(String v, long min, long max) {
        try {
            long n = Long.decode(v.trim());
            return (n >= min) && (n <= max);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** The file's path relative to the context's directory when inside it, else absolute. */
    public static String toContextPath(ISimpleContext ctx, File f) {
        File dir = ContextUtils.getAsFile(ctx, ".");
        if (dir != null) {
            // The trailing separator stops a sibling such as pages2 from matching a base of pages.
            // For example, /data/pages/img/a.png under /data/pages gives "img/a.png".
            String base = dir.getAbsoluteFile().toPath().normalize().toString() + File.separator;
            String path = f.getAbsoluteFile().toPath().normalize().toString();
            if (path.startsWith(base))
                return path.substring(base.length()).replace(File.separatorChar, '/');
        }
        return f.getAbsolutePath();
    }

    private static JTextField textField(String initial, Consumer<String> onChange) {
        JTextField field = new JTextField(initial == null ? "" : initial, 20);
        field.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                // Each event passes the whole text, so setText can produce two calls: one on
                // removal and one on insertion.
                onChange.accept(field.getText());
            }

            public void removeUpdate(DocumentEvent e) {
                onChange.accept(field.getText());
            }

            public void changedUpdate(DocumentEvent e) {
                onChange.accept(field.getText());
            }
        });
        return field;
    }

    /** Writes each edit into the shared map and fires "value". */
    private static class Editor implements IAttributeEditor {
        private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
        private final String label, name;
        private final Map<String, String> values;
        /**
         * The factory sets the component after construction, before returning the editor.
         */
        JComponent component;

        Editor(String label, String name, Map<String, String> values) {
            this.label = label;
            this.name = name;
            this.values = values;
        }

        void set(String v) {
            // PropertyChangeSupport sends no event when the old and new values are equal and
            // non-null.
            String old = values.put(name, v);
            pcs.firePropertyChange("value", old, v);
        }

        public void addPropertyChangeListener(String property, PropertyChangeListener l) {
            pcs.addPropertyChangeListener(property, l);
        }

        public JComponent getComponent() {
            return component;
        }

        public String getLabel() {
            return label;
        }
    }
}
