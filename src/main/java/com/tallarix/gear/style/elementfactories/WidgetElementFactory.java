/*
 * Builds a Widget panel for each <widget> element, or reads the widget descriptors of any other
 * element it is given and registers them in a registry belonging to the current context. Each such
 * registry has as its parent the registry the context inherits. When an existing <widget> is
 * edited, it collects the config params named by the widget's descriptor. It then hands them to
 * the WidgetParamHelper of the widget's populated context to build param views. A replacement
 * fixer then writes the edited values into the element that replaces the old one.
 */
package com.tallarix.gear.style.elementfactories;

import com.tallarix.common.graphnav.serializer.dnd.event.ISelectionDropEvent;
import com.tallarix.common.graphnav.ui.ISelectionAcceptor;
import com.tallarix.common.graphnav.ui.editor.IOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.IReplacementFixer;
import com.tallarix.common.graphnav.ui.editor.tags.ITagEditorProvider;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.elementfactories.IStyledElementFactory;
import com.tallarix.common.util.ISimpleContext;
import com.tallarix.gear.dashlight.ParamViewException;
import com.tallarix.gear.ogscript.ParamScriptable;
import com.tallarix.gear.param.Param;

import java.awt.Component;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Builds &lt;widget&gt; elements as Widget panels, registers the descriptors of &lt;widgets&gt;
 * and &lt;widgetdescriptor&gt; elements in the context's local widget registry, and edits the
 * config params of an existing widget.
 */
public class WidgetElementFactory implements IStyledElementFactory<Component>, ITagEditorProvider {
    public static final String TAG_WIDGET = "widget";

    @Override
    public Component[] getStyledElement(Element element, IStyledElementContext<Component> context) throws OGLMLException {
        if (TAG_WIDGET.equals(element.getTagName())) {
            Widget w = new Widget(element, context);
            context.addElementToCleanUp(w);
            w.init();
            return new Component[] { w };
        }
        // The document root's "srcurl" user data serves as the base only when it is a URL.
        // Otherwise the base is null, so relative icon and src locations are left as written.
        Object src = element.getOwnerDocument().getDocumentElement().getUserData("srcurl");
        // A <widgetdescriptor> element yields just itself, and any other element yields every
        // descriptor below it. Descriptors with an empty id are dropped.
        List<WidgetDescriptor> descs = WidgetDescriptor.fromElement(element, src instanceof URL ? src.toString() : null);
        getLocalRegistry(context).registerDescriptors(descs.toArray(new WidgetDescriptor[descs.size()]));
        return new Component[0];
    }

    /** The registry of this very context, created over the inherited one when missing. */
    private static WidgetRegistry getLocalRegistry(IStyledElementContext<Component> context) {
        String key = IDeviceContextAttributes.KEY_LOCAL_WIDGET_REGISTRY;
        // The fetch is local only, so a registry inherited from a parent context is never reused
        // here. Reusing it would register these descriptors in the parent's registry instead.
        Object local = context.getAttribute(ISimpleContext.FetchScope.FETCH_SCOPE_LOCAL_ONLY, key);
        if (local instanceof WidgetRegistry) {
            return (WidgetRegistry) local;
        }
        WidgetRegistry reg = new WidgetRegistry();
        // The default fetch may find a registry further up the contexts, which becomes the parent.
        // Null means there is none.
        Object inherited = context.getAttribute(key);
        reg.setParentRegistry(inherited instanceof WidgetRegistry ? (WidgetRegistry) inherited : null);
        // Storing the registry locally lets a later descriptor element in the same context reuse
        // it rather than start a fresh one.
        context.putAttribute(ISimpleContext.AttributeScope.SCOPE_LOCAL, key, reg);
        return reg;
    }

    @Override
    public boolean canEdit(IOGLMLEditor editor, ISelectionAcceptor target, ISelectionDropEvent event) {
        Element e = editor.getExistingElement();
        return e != null && TAG_WIDGET.equals(e.getTagName()) && editor.getComponentBeingEdited() instanceof Widget;
    }

    /** Adds the widget's config param views; their values are stored in the edited element. */
    @Override
    public boolean addAttributesToEditor(IOGLMLEditor editor, ISelectionAcceptor target, ISelectionDropEvent event) {
        if (!canEdit(editor, target, event)) {
            return false;
        }
        Widget widget = (Widget) editor.getComponentBeingEdited();
        WidgetDescriptor desc = widget.getDescriptor();
        // The populated context is read from the first child, so a widget without a JComponent
        // there cannot be edited.
        if (desc == null || desc.getParams() == null || widget.getComponentCount() == 0
            || !(widget.getComponent(0) instanceof JComponent)) {
            return false;
        }
        Object ctxObj = ((JComponent) widget.getComponent(0)).getClientProperty("populatedContext");
        if (!(ctxObj instanceof IStyledElementContext)) {
            return false;
        }
        @SuppressWarnings("unchecked")
        IStyledElementContext<Component> ctx = (IStyledElementContext<Component>) ctxObj;
        final Object helper = ctx.getAttribute("widgetParamHelper");
        if (!(helper instanceof WidgetParamHelper)) {
            return false;
        }
        List<Param<?>> params = new ArrayList<Param<?>>();
        // Only direct <param> children of the descriptor's params element are used, each looked up
        // by its oid at index 0. Params that have no raw param are skipped.
        for (Node n = desc.getParams().getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && "param".equals(((Element) n).getTagName())) {
                ParamScriptable<Component> ps = widget.getConfigParam(((Element) n).getAttribute("oid"), 0);
                if (ps != null && ps.getRawParam() != null) {
                    params.add(ps.getRawParam());
                }
            }
        }
        try {
            // Returns false when no param was found or the helper adds no views. An exception is
            // printed and also gives false, so no fixer is installed.
            if (params.isEmpty()
                || !((WidgetParamHelper) helper).simpleAddParamsToEditor(editor, ctx, params.toArray(new Param<?>[params.size()]))) {
                return false;
            }
        } catch (OGLMLException | ParamViewException e) {
            e.printStackTrace();
            return false;
        }
        editor.addReplacementFixer(new IReplacementFixer() {
            @Override
            public String getFixerID() {
                return null;
            }

            @Override
            public Element fixReplacement(IOGLMLEditor ed, Element replacement) throws OGLMLException {
                // A null replacement is passed through unchanged. Any other replacement receives
                // the helper's current values before it is returned.
                if (replacement != null) {
                    ((WidgetParamHelper) helper).storeValuesTo(replacement);
                }
                return replacement;
            }
        });
        return true;
    }
}
