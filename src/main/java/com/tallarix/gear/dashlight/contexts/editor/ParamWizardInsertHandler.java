/*
 * Inserts a view backed by a new data param, of one of the five kinds in InsertWizardType.
 * canInsert admits only targets whose device is an ISaveableDevice. createBaseTag asks for a name,
 * plus choices or a range where the kind needs them. It creates the param definition through
 * SaveableParamStore, stores and saves it, and returns a "param" element that points at the new
 * OID. ICONS and WIDGETS are both indexed by the enum's ordinal.
 */
package com.tallarix.gear.dashlight.contexts.editor;

import com.tallarix.common.graphnav.ui.ISelectionAcceptor;
import com.tallarix.gear.datasafe.ISaveableDevice;

import java.awt.GridLayout;
import java.io.IOException;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.w3c.dom.Element;

/**
 * Inserts a new data parameter into the saveable device together with a view of the chosen kind:
 * a label, an editable text, a choice, a number or a toggle.
 */
public class ParamWizardInsertHandler extends DeviceInsertHandler {
    /**
     * The declaration order gives the ordinals used to index ICONS and WIDGETS, so a reordered or
     * added constant needs matching array entries.
     */
    public enum InsertWizardType { Label, String, Choice, Number, Toggle }

    private static final String[] ICONS = {"label", "text", "choice", "number", "check"};
    /**
     * String has no widget entry, so its view gets no widget attribute.
     */
    private static final String[] WIDGETS = {"label", null, "combo", "slider-horizontal", "checkbox"};

    private final InsertWizardType type;

    public ParamWizardInsertHandler(InsertWizardType type) {
        this.type = type;
    }

    public Icon getIcon() {
        return new ImageIcon(ParamWizardInsertHandler.class.getResource("insert-param-" + ICONS[type.ordinal()] + ".png"));
    }

    public String getTypeDescription() {
        return "Insert a " + type.name().toLowerCase() + " backed by your data source";
    }

    public String getName() {
        return "Insert " + type.name();
    }

    @Override
    public boolean canInsert(ISelectionAcceptor target) {
        return getDevice(target) instanceof ISaveableDevice;
    }

    /**
     * Asks for the parameter's name (and its choices or range), adds the parameter to the data
     * source and returns a view element for it; null on cancel or failure.
     */
    public Element createBaseTag(ISelectionAcceptor target) {
        JTextField name = new JTextField(type.name(), 20);
        // Prefilled with example choices or a 0,100 range. The field is only shown, and so only
        // editable, for Choice and Number.
        JTextField extra = new JTextField((type == InsertWizardType.Choice) ? "One,Two,Three" : (type == InsertWizardType.Number) ? "0,100" : "", 20);
        JPanel panel = new JPanel(new GridLayout(0, 1, 2, 2));
        // For Label the entered text is both the param's name and, below, its initial value.
        panel.add(new JLabel((type == InsertWizardType.Label) ? "Text" : "Name"));
        panel.add(name);
        if ((type == InsertWizardType.Choice) || (type == InsertWizardType.Number)) {
            panel.add(new JLabel((type == InsertWizardType.Choice) ? "Choices (comma-separated)" : "Minimum,Maximum"));
            panel.add(extra);
        }
        if (JOptionPane.showConfirmDialog(target.getComponent(), panel, getName(), JOptionPane.OK_CANCEL_OPTION,
                                          JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION)
            return null;
        try {
            SaveableParamStore store = SaveableParamStore.open(target.getContext(), getDevice(target));
            boolean text = (type == InsertWizardType.Label) || (type == InsertWizardType.String);
            // Label and String create STRING params; Choice, Number and Toggle create INT32.
            Element def = store.createParam(name.getText(), text ? "STRING" : "INT32");
            def.setAttribute("value", (type == InsertWizardType.Label) ? name.getText() : text ? "" : "0");
            if (type == InsertWizardType.Number) {
                // "10,50" gives min 10, max 50 and start value 10. A single entry such as "5"
                // gives max 100. An empty field splits to one empty string, so min and value are
                // empty.
                String[] range = extra.getText().split(",");
                def.setAttribute("constrainttype", "INT_RANGE");
                def.setAttribute("min", range[0].trim());
                def.setAttribute("max", (range.length > 1) ? range[1].trim() : "100");
                def.setAttribute("value", range[0].trim());
            } else if ((type == InsertWizardType.Choice) || (type == InsertWizardType.Toggle)) {
                // Each choice is keyed by its position, so "One,Two" gives 0=One and 1=Two; names
                // are not trimmed. Toggle always gets 0=Off and 1=On.
                String[] names = (type == InsertWizardType.Toggle) ? new String[] {"Off", "On"} : extra.getText().split(",");
                def.setAttribute("constrainttype", "INT_CHOICE");
                for (int i = 0; i < names.length; i++)
                    ParamEditorDialog.addChoice(def, i + "=" + names[i]);
            }
            // A null old definition makes put append the definition as a new param; save then
            // marks the panel changed.
            store.put(null, def);
            store.save();

            // The view is created in the target's own document so it can be inserted there.
            Element view = target.getElement().getOwnerDocument().createElement("param");
            view.setAttribute("oid", def.getAttribute("oid"));
            // Label views hide the param label, since the value itself is the text shown.
            view.setAttribute("showlabel", Boolean.toString(type != InsertWizardType.Label));
            view.setAttribute("expand", "true");
            if (WIDGETS[type.ordinal()] != null)
                view.setAttribute("widget", WIDGETS[type.ordinal()]);
            return view;
        } catch (IOException | RuntimeException e) {
            JOptionPane.showMessageDialog(target.getComponent(), "Cannot add the parameter: " + e.getMessage(), getName(), JOptionPane.ERROR_MESSAGE);
            return null;
        }
    }
}
