package com.tallarix.common.graphnav.ui;

import com.tallarix.common.graphnav.ui.editor.tags.ITagEditorProvider;
import com.tallarix.common.oglml.context.IStyledElementContext;

import java.io.File;
import java.util.Map;

import javax.swing.JComponent;

import org.w3c.dom.Element;

/**
 * A context factory that the page editor can also configure: its data source, its toolbar and
 * the context element's own attributes (through the tag editor methods).
 */
public interface IEditableContextFactory<T> extends ITagEditorProvider {
    /**
     * Lets the user pick the context's data source. Returns true if element changed; map entries
     * set to null mean "remove the attribute".
     */
    boolean editContextType(IStyledElementContext<T> current, JComponent owner, Element element,
                            Map<String, String> contextAttributeMap);

    /** Row 0: insert toggles carrying an "InsertHandler" client property; row 1: edit buttons. */
    JComponent[][] getToolbarComponents(ISelectionAcceptor acceptor);

    boolean showDataSourceEditorDialog(ISelectionAcceptor acceptor);

    String getName(String type);

    String getDescription(IStyledElementContext<T> parent, String type, String objectID);

    /** The directory the editor last used, for file choosers. */
    void setSelectedDirectory(File selected);
}
