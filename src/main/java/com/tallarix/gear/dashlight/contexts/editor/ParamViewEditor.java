/*
 * Supplies the settings panel for a param element. init rejects a missing param or element, binds
 * an AttributeForm to the existing element and adds one row per ROWS entry to the panel.
 * getComponent hands out that panel, and fixReplacement copies the form's values onto the
 * replacement element. name and form stay null until init has run, so getName and fixReplacement
 * depend on it.
 */
package com.tallarix.gear.dashlight.contexts.editor;

import com.tallarix.common.graphnav.ui.editor.IOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.ISubOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.attributes.AttributeForm;
import com.tallarix.common.oglml.IAttributeDescriptor;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.SimpleAttributeDescriptor;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;

import java.awt.Component;
import java.awt.GridBagLayout;

import javax.swing.JPanel;

import org.w3c.dom.Element;

/**
 * The "Parameter Settings" panel of a param view element: the attributes the param element
 * factory reads, written back to the replacement when changed.
 */
public class ParamViewEditor implements ISubOGLMLEditor {
    /**
     * This editor's fixer ID, which is its fully qualified class name.
     */
    public static final String FIXER_ID = ParamViewEditor.class.getName();

    /**
     * Short aliases that keep each ROWS entry on one line.
     */
    private static final String S = IAttributeDescriptor.CLASS_STRING, B = IAttributeDescriptor.CLASS_BOOLEAN;
    /** Attribute, label, class and help text of each row. */
    private static final String[][] ROWS = {
        {"oid", "Parameter OID", S, "The OID of the parameter; may contain %baseoid%"},
        {"element", "Elements", S, "Array elements to show, e.g. 0 or 0,2,5 (all when empty)"},
        {"widget", "Widget", S, "A widget name (e.g. slider, combo, toggle, text) or hint number"},
        {"name", "Label Text", S, "Replaces the parameter name in the label"},
        {"showlabel", "Show Label", B, null},
        {"expand", "Fill Available Space", B, null},
        {"editable", "Editable", B, "When unchecked the value is only displayed"},
        {"style", "Style", S, "Style commands, e.g. bg#000000;fg#FFFFFF"},
        {"contextid", "Context ID", S, "Read the parameter from the opengear context with this ID"},
        {"mid", "Menu ID", S, "The device menu whose access rules apply"},
        {"gpi", "GPI Trigger", S, "Run the tasks when this GPI trigger fires"}};

    /**
     * Created with the editor; init adds its rows to this panel.
     */
    private final JPanel panel = new JPanel(new GridBagLayout());
    private AttributeForm form;
    private String name;

    /** Throws when the param cannot be resolved, so the caller falls back to a placeholder. */
    public void init(IStyledElementContext ctx, ObjectID oid, Param<?> param, Element existing) throws OGLMLException {
        // A missing param and a missing element give the same error, which names the OID.
        if ((param == null) || (existing == null))
            throw new OGLMLException("Parameter " + oid + " not found");
        name = "Parameter " + param.getName();
        form = new AttributeForm(existing, ctx);
        // The ROWS columns are passed reordered, help text (r[3]) before class (r[2]). Only
        // "editable" gets a default, "true"; every other row gets null.
        for (String[] r : ROWS)
            form.add(panel, new SimpleAttributeDescriptor(r[0], r[1], r[3], r[2], "editable".equals(r[0]) ? "true" : null));
    }

    public String getName() {
        return name;
    }

    public Component getComponent() {
        return panel;
    }

    public String getFixerID() {
        return FIXER_ID;
    }

    /**
     * Writes the form's current values onto the replacement and returns that same element.
     */
    public Element fixReplacement(IOGLMLEditor editor, Element replacement) throws OGLMLException {
        form.writeTo(replacement);
        return replacement;
    }
}
