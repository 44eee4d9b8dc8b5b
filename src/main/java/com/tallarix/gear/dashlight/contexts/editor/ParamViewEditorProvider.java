/*
 * Builds the attribute editor for a "param" element that does not sit directly inside a "params"
 * element. addAttributesToEditor resolves the element's oid, and an optional contextid, through
 * the string fixer registry against a styled context. It then looks the parameter up in the
 * default param source. On success it registers three pieces in the shared editor: a
 * ParamViewEditor, a task list editor offering value commands, and a "Run Tasks Onload" boolean
 * attribute editor. When there is no param source, or setup throws an OGLMLException, it instead
 * adds a sub-editor that only shows a missing-parameter message under the same fixer ID.
 */
package com.tallarix.gear.dashlight.contexts.editor;

import com.tallarix.common.graphnav.serializer.dnd.event.ISelectionDropEvent;
import com.tallarix.common.graphnav.ui.ISelectionAcceptor;
import com.tallarix.common.graphnav.ui.editor.AbstractOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.IOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.ISubOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.tags.GeneralTagEditor;
import com.tallarix.common.graphnav.ui.editor.tags.ITagEditorProvider;
import com.tallarix.common.graphnav.ui.editor.tags.tasks.CommandComboOption;
import com.tallarix.common.graphnav.ui.editor.tags.tasks.TaskListEditor;
import com.tallarix.common.oglml.IAttributeDescriptor;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.ContextMatcher;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.util.stringfixers.StringFixerRegistry;
import com.tallarix.gear.dashlight.contexts.DefaultParamSource;
import com.tallarix.gear.dashlight.contexts.DeviceContextMatcher;
import com.tallarix.gear.dashlight.contexts.IParamSource;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 *
 * Provides a custom param editor for param elements
 */
public class ParamViewEditorProvider implements ITagEditorProvider {
    /**
     * Used only to log, at debug level, a failed attempt to set up the parameter editor.
     */
    private static Logger cat =
        LoggerFactory.getLogger(ParamViewEditorProvider.class);

    /**
     * Returns false without touching the editor when a ParamViewEditor fixer is already registered
     * or canEdit rejects the element. Otherwise it returns true, whether the full editor or the
     * fallback message was added.
     */
    public boolean addAttributesToEditor(final IOGLMLEditor editor,
        ISelectionAcceptor target, ISelectionDropEvent event) {
        // The fallback sub-editor reports the same FIXER_ID, so either outcome of an earlier call
        // blocks a second set of panels and fixers here.
        if (editor.isFixerRegistered(ParamViewEditor.FIXER_ID)) {
            return false;
        }

        if (!canEdit(editor, target, event)) {
            return false;
        }

        IStyledElementContext ctx = target.getContext();
        Element existing = editor.getExistingElement();
        Component edited = editor.getComponentBeingEdited();

        // A "ViewContext" client property on the edited Swing component overrides the target's
        // context, but only when it holds an IStyledElementContext. The overriding context is then
        // used for fixing IDs and for the param lookup.
        if ((edited != null) && (edited instanceof JComponent)) {
            Object myCtx =
                ((JComponent) edited).getClientProperty("ViewContext");

            if (myCtx instanceof IStyledElementContext) {
                ctx = (IStyledElementContext) myCtx;
            }
        }

        String oidStr =
            StringFixerRegistry.getSingleton()
                .fixID(existing.getAttribute("oid"), ctx);
        // A null or empty fixed oid is replaced by "0", so OIDUtils.getFrom is never handed null
        // or an empty string here.
        ObjectID oid = OIDUtils.getFrom(
            ((oidStr == null) || oidStr.isEmpty()) ? "0" : oidStr);
        IParamSource source = DefaultParamSource.getParamSource();

        if (source != null) {
            String contextStr = null;
            if ((existing != null) && existing.hasAttribute("contextid")) {
                contextStr =
                    StringFixerRegistry.getSingleton()
                        .fixID(existing.getAttribute("contextid"), ctx);
            }

            // With a contextid attribute, DeviceContextMatcher maps it to a root context from ctx,
            // and that root replaces ctx for the param lookup and the view editor. Without the
            // attribute, ctx is used as is.
            IStyledElementContext myCtx = ctx;
            ContextMatcher contextMatcher = new DeviceContextMatcher();
            if (contextStr != null) {
                myCtx = contextMatcher.getRoot(ctx, contextStr);
            }

            Param<?> param = source.getParam(myCtx, oid);
            ParamViewEditor pve = new ParamViewEditor();
            try {
                pve.init(myCtx, oid, param, editor.getExistingElement());
                editor.addReplacementFixer(pve);
                JPanel panel =
                    editor.getComponentForCategory("Tag Attributes",
                        pve.getName());

                AbstractOGLMLEditor.addText(panel, "Parameter Settings", true);
                AbstractOGLMLEditor.addParameter(panel, null,
                    pve.getComponent(), true, true);

                // Choices offered to the task list editor: the parameter value, and the same value
                // as text, via getValue and getValueAsString on "this".
                CommandComboOption[] paramCommands =
                    new CommandComboOption[] {
                        new CommandComboOption("Parameter Value",
                            "this.getValue()", null, null, null),
                        new CommandComboOption(
                            "Parameter Value (as text)",
                            "this.getValueAsString()", null, null, null) };

                TaskListEditor tle =
                    new TaskListEditor("task", paramCommands, true);
                // The task list editor is initialised with ctx, not with the contextid-resolved
                // myCtx used for the param.
                tle.init(ctx, editor.getExistingElement());
                AbstractOGLMLEditor.addParameter(panel, null,
                    tle.getComponent(), true, true);
                editor.addReplacementFixer(tle);

                // Adds the runtasksonload boolean attribute by delegating to GeneralTagEditor's
                // own addAttributesToEditor with the same editor, target and event.
                GeneralTagEditor execTasksOnLoad = new GeneralTagEditor(null, new String[] {"Run Tasks Onload"}, new String[] {"runtasksonload"}, new String[] {IAttributeDescriptor.CLASS_BOOLEAN}, GeneralTagEditor.TextContentType.None);
                execTasksOnLoad.addAttributesToEditor(editor, target, event);
                return true;
            } catch (OGLMLException e) {
                cat.debug("Unable to add parameter editor for " + oid, e);
            }
        }

        // Fallback sub-editor: fixReplacement returns the replacement unchanged, so its only
        // effect is the message naming the oid.
        editor.addSubEditor(new ISubOGLMLEditor() {
            public Element fixReplacement(IOGLMLEditor editor,
                Element replacement) throws OGLMLException {
                return replacement;
            }

            public Component getComponent() {
                return new JLabel(
                    "Unable to locate parameter.  Please verify that paramter "
                        + oid.toString() + " exists.", JLabel.CENTER);
            }

            public String getName() {
                return "Missing Parameter " + oid.toString();
            }

            public String getFixerID() {
                return ParamViewEditor.FIXER_ID;
            }
        });

        return true;
    }

    /**
     * Accepts only an existing element tagged "param" whose parent is not a "params" element. For
     * example, <params><param/></params> is rejected, while a param under any other parent, or
     * with a non-Element parent, is accepted. A null existing element is rejected.
     */
    public boolean canEdit(IOGLMLEditor editor, ISelectionAcceptor target,
        ISelectionDropEvent event) {
        Element existing = editor.getExistingElement();

        if (existing != null) {
            boolean isParam = "param".equals(existing.getTagName());
            if (!isParam) {
                return false;
            } else {
                Node parentNode = existing.getParentNode();
                if ((parentNode instanceof Element)
                    && ((Element) parentNode).getTagName().equals("params")) {
                    return false;
                }
                return true;
            }
        } else {
            return false;
        }
    }
}
