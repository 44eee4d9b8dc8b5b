/*
 * Builds a task element for a task list. createTask takes a param and an index from ParamChooser,
 * then asks for a new value, and writes one ogScript line that calls params.setValue with the
 * param's OID, the index and the value. Cancelling either dialog returns null, and no element is
 * created.
 */
package com.tallarix.gear.dashlight.contexts.editor;

import com.tallarix.common.graphnav.ui.editor.tags.tasks.ITaskEditor;
import com.tallarix.common.graphnav.ui.editor.tags.tasks.TaskListEditor;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.gear.param.BasicParamInfo;

import java.awt.Component;

import javafx.util.Pair;

import javax.swing.JOptionPane;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Task editor for a parameter change: the user picks a param and a value, and gets an ogScript
 * task that sets it.
 */
public class ParamModTaskEditor implements ITaskEditor {

    public String getName() {
        return "Parameter Change";
    }

    public Element createTask(Component parent, IStyledElementContext<?> ctx, Document doc, String tagName) {
        Pair<BasicParamInfo, Integer> choice = ParamChooser.choose(parent, ctx, getName());
        if (choice == null)
            return null;
        BasicParamInfo info = choice.getKey();
        String value = JOptionPane.showInputDialog(parent, "New value for " + info.getName() + ":", getName(), JOptionPane.QUESTION_MESSAGE);
        if (value == null)
            return null;
        // String values are quoted for ogScript. Backslashes are doubled first, so the backslashes
        // added for quotes are not doubled again; for example it's becomes 'it\'s'. Other values
        // go in exactly as typed.
        if (info.isStringParameter())
            value = "'" + value.replace("\\", "\\\\").replace("'", "\\'") + "'";
        Element task = doc.createElement(tagName);
        task.setAttribute("tasktype", TaskListEditor.OGSCRIPT);
        // Math.max clamps a negative index from the chooser to 0.
        task.setTextContent("params.setValue(" + info.getOid().toOGScriptString() + ", " + Math.max(0, choice.getValue()) + ", " + value + ");");
        return task;
    }
}
