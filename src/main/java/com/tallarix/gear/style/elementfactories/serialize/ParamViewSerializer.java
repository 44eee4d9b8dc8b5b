package com.tallarix.gear.style.elementfactories.serialize;

import com.tallarix.common.graphnav.serializer.dnd.IDropSerializer;
import com.tallarix.gear.dashlight.ParamView;

import java.awt.Component;

import javax.swing.JComponent;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Drop serializer for param views: a view built from a param element is copied as that element;
 * any other param view (for example on a standard menu page) becomes a new param element.
 */
public class ParamViewSerializer implements IDropSerializer {
    private static final ParamViewSerializer DEFAULT = new ParamViewSerializer();

    public static ParamViewSerializer getDefault() {
        return DEFAULT;
    }

    public Element serialize(Component dragged, Document doc) {
        for (Component c = dragged; c instanceof JComponent; c = c.getParent()) {
            JComponent jc = (JComponent) c;
            Object xml = jc.getClientProperty("XMLElement");
            if ((xml instanceof Element) && "param".equals(((Element) xml).getTagName()))
                return (Element) doc.importNode((Element) xml, true);
            Object view = jc.getClientProperty("DataView");
            if ((view instanceof ParamView) && (((ParamView) view).getParam() != null)) {
                Element e = doc.createElement("param");
                e.setAttribute("oid", ((ParamView) view).getParam().getOid().toString());
                e.setAttribute("element", Integer.toString(((ParamView) view).getIndex()));
                e.setAttribute("showlabel", "true");
                return e;
            }
        }
        return null;
    }
}
