package com.tallarix.gear.dashlight.contexts.editor;

import com.tallarix.common.graphnav.ui.ISelectionAcceptor;
import com.tallarix.gear.param.BasicParamInfo;

import javafx.util.Pair;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.w3c.dom.Element;

/**
 * Inserts a view of a device parameter: the user picks the param (or one element of an array
 * param) and gets a labelled param element for it.
 */
public class ParamInsertHandler extends DeviceInsertHandler {
    private final Icon icon = new ImageIcon(ParamInsertHandler.class.getResource("insert-param.png"));

    public Icon getIcon() {
        return icon;
    }

    public String getTypeDescription() {
        return "Insert a parameter from your data source";
    }

    public String getName() {
        return "Insert Parameter";
    }

    /** Asks for the param; returns null when the user cancels. */
    public Element createBaseTag(ISelectionAcceptor target) {
        Pair<BasicParamInfo, Integer> choice = ParamChooser.choose(target.getComponent(), target.getContext(), getName());
        if (choice == null)
            return null;
        Element param = target.getElement().getOwnerDocument().createElement("param");
        param.setAttribute("oid", choice.getKey().getOid().toString());
        if (choice.getValue() >= 0)
            param.setAttribute("element", Integer.toString(choice.getValue()));
        param.setAttribute("showlabel", "true");
        param.setAttribute("expand", "true");
        return param;
    }
}
