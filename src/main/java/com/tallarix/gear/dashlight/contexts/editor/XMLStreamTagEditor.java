/*
 * Configures a generic tag editor with three port attributes, each an integer bounded from 0 to
 * 65535. canEdit offers it only for existing elements whose contexttype is "opengear".
 */
package com.tallarix.gear.dashlight.contexts.editor;

import com.tallarix.common.graphnav.serializer.dnd.event.ISelectionDropEvent;
import com.tallarix.common.graphnav.ui.ISelectionAcceptor;
import com.tallarix.common.graphnav.ui.editor.IOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.tags.GeneralTagEditor;
import com.tallarix.common.oglml.IAttributeDescriptor;

import org.w3c.dom.Element;

/**
 * Edits the ports on which an opengear context shares its device: the DataLinq stream, the JSON
 * and the openGear protocol servers.
 */
public class XMLStreamTagEditor extends GeneralTagEditor {

    public XMLStreamTagEditor() {
        super("Data Sharing", null, null, new String[] {"DataLinq Stream Port", "JSON Server Port", "openGear Server Port"},
              new String[] {"dblinqport", "jsonport", "ogpport"},
              new String[] {IAttributeDescriptor.CLASS_INT + ":0:65535", IAttributeDescriptor.CLASS_INT + ":0:65535", IAttributeDescriptor.CLASS_INT + ":0:65535"},
              new String[] {"Stream the parameter values as XML to clients connecting on this TCP/IP port",
                            "Share the data source with JSON clients on this TCP/IP port",
                            "Share the data source as an openGear device on this TCP/IP port"},
              TextContentType.None);
    }

    @Override
    public boolean canEdit(IOGLMLEditor editor, ISelectionAcceptor target, ISelectionDropEvent event) {
        // With no existing element to inspect, the editor is not offered.
        Element e = editor.getExistingElement();
        return (e != null) && "opengear".equals(e.getAttribute("contexttype"));
    }
}
