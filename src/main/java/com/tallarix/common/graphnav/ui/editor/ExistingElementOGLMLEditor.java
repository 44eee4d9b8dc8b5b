package com.tallarix.common.graphnav.ui.editor;

import com.tallarix.common.graphnav.serializer.dnd.event.ISelectionDropEvent;
import com.tallarix.common.graphnav.ui.ISelectionAcceptor;
import com.tallarix.common.graphnav.ui.editor.attributes.IAttributeEditor;
import com.tallarix.common.graphnav.ui.editor.tags.DefaultTagEditorRegistry;
import com.tallarix.common.graphnav.ui.editor.tags.ITagEditorProvider;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.swingbean.dialog.StateValidatingDialog;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.w3c.dom.Element;

/**
 * Editor for one element (an existing one, or a new base tag before it is inserted): asks every
 * registered provider for panels, shows them and builds the replacement on OK.
 */
public class ExistingElementOGLMLEditor extends AbstractOGLMLEditor {

    public ExistingElementOGLMLEditor(ISelectionAcceptor acceptor, Element existing, Component beingEdited) {
        super(acceptor, existing, beingEdited);
    }

    /** Adds an attribute editor's label and component as one row. */
    public static void addParameter(JPanel panel, IAttributeEditor editor) {
        JComponent comp = editor.getComponent();
        addParameter(panel, editor.getLabel(), comp, !(comp instanceof JCheckBox), false);
    }

    /**
     * Fills the editor from the registered providers and the extra ones given, shows it and
     * returns the fixed replacement. Returns the element itself when no provider applies, and null
     * on cancel or rejection. The editor is closed afterwards.
     */
    public Element showEditor(ISelectionDropEvent event, ITagEditorProvider... extra) {
        try {
            DefaultTagEditorRegistry.getDefault().addAttributesToEditor(this, acceptor, event, extra);
            if (!hasContent())
                return existing;
            String title = "Edit <" + existing.getTagName() + ">";
            while (StateValidatingDialog.showDialog(acceptor.getComponent(), createEditorComponent(), title,
                                                    "Cancel", "OK", null, this::getStateMessage)) {
                try {
                    Element replacement = createReplacement();
                    if (replacement != null)
                        return replacement;
                    JOptionPane.showMessageDialog(acceptor.getComponent(), "The edited values are incomplete.", title, JOptionPane.WARNING_MESSAGE);
                } catch (OGLMLException e) {
                    JOptionPane.showMessageDialog(acceptor.getComponent(), e.getMessage(), title, JOptionPane.ERROR_MESSAGE);
                }
            }
            return null;
        } finally {
            close();
        }
    }
}
