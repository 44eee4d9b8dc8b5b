/*
 * Keeps each attribute's starting value apart from its edited value and writes back only the
 * attributes whose value changed. add reads the element's current value into both maps and hands
 * the values map to the editor factory; the editor writes each edit into that map. writeTo then
 * compares the two maps name by name, in the order the rows were added.
 */
package com.tallarix.common.graphnav.ui.editor.attributes;

import com.tallarix.common.graphnav.ui.editor.ExistingElementOGLMLEditor;
import com.tallarix.common.oglml.IAttributeDescriptor;
import com.tallarix.common.oglml.context.IStyledElementContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.swing.JPanel;

import org.w3c.dom.Element;

/**
 * A set of attribute editor rows over one element. writeTo copies the attributes the user changed
 * onto a replacement; an emptied value removes the attribute.
 */
public class AttributeForm {
    /**
     * initial is never changed after add, while values is the map the editors write into. An
     * attribute absent from the element has no entry in either map until the user edits it.
     */
    private final Map<String, String> initial = new HashMap<>();
    private final Map<String, String> values = new HashMap<>();
    private final List<String> names = new ArrayList<>();
    private final Element existing;
    private final IStyledElementContext ctx;
    private final StandardEditorFactory factory = new StandardEditorFactory();

    public AttributeForm(Element existing, IStyledElementContext ctx) {
        this.existing = existing;
        this.ctx = ctx;
    }

    /** Adds the editor row for one attribute to panel. */
    public IAttributeEditor add(JPanel panel, IAttributeDescriptor d) {
        names.add(d.getName());
        if ((existing != null) && existing.hasAttribute(d.getName())) {
            initial.put(d.getName(), existing.getAttribute(d.getName()));
            values.put(d.getName(), existing.getAttribute(d.getName()));
        }
        IAttributeEditor ed = factory.getEditorFor(panel, d, values, ctx);
        ExistingElementOGLMLEditor.addParameter(panel, ed);
        return ed;
    }

    public void writeTo(Element replacement) {
        for (String name : names) {
            String v = values.get(name);
            // An untouched attribute is skipped because both sides match, including both being
            // null. For example, an absent attribute that is typed into and then cleared holds ""
            // against null, so it is not skipped and removeAttribute runs.
            if (Objects.equals(v, initial.get(name)))
                continue;
            if ((v == null) || v.isEmpty())
                replacement.removeAttribute(name);
            else
                replacement.setAttribute(name, v);
        }
    }
}
