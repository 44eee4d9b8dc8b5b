package com.tallarix.common.oglml.elementfactories.swing;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.elementfactories.IStyledElementFactory;
import com.tallarix.common.util.stringfixers.StringFixerRegistry;

import java.awt.Component;

import javax.swing.JComponent;

import org.w3c.dom.Element;

/**
 * Base of the Swing element factories: applies the attributes every element shares.
 */
public abstract class AbstractElementFactory implements IStyledElementFactory<Component> {

    public AbstractElementFactory() {
    }

    /**
     * Marks the component with its context ("populatedContext") and element ("XMLElement",
     * skipped inside a widget root container) unless already set, gives it the element's fixed
     * id ("id", unless it equals "skipid") and registers it under that id, names it after the
     * element's name, and applies the element's style.
     */
    protected Component applyContainerAttributes(Element element, IStyledElementContext<Component> context, Component comp) {
        if (!(comp instanceof JComponent) || element == null || context == null) {
            return comp;
        }
        JComponent jc = (JComponent) comp;
        if (jc.getClientProperty("populatedContext") == null) {
            jc.putClientProperty("populatedContext", context);
        }
        if (jc.getClientProperty("XMLElement") == null && !Boolean.TRUE.equals(context.getAttribute("WidgetRootContainer"))) {
            jc.putClientProperty("XMLElement", element);
        }
        Object id = jc.getClientProperty("id");
        if (id == null && element.hasAttribute("id")) {
            String fixed = StringFixerRegistry.getSingleton().fixID(element.getAttribute("id"), context);
            if (fixed != null && !fixed.equals(jc.getClientProperty("skipid"))) {
                jc.putClientProperty("id", fixed);
                id = fixed;
            }
        }
        if (id != null) {
            context.putElementById(id.toString(), comp);
        }
        if (comp.getName() == null && element.hasAttribute("name")) {
            comp.setName(StringFixerRegistry.getSingleton().fixID(element.getAttribute("name"), context));
        }
        fixComponentStyle(element, context, comp);
        return comp;
    }

    /** Applies {@link #applyContainerAttributes(Element, IStyledElementContext, Component)} to each component. */
    protected Component[] applyContainerAttributes(Element element, IStyledElementContext<Component> context, Component[] comps) {
        if (comps != null) {
            for (int i = 0; i < comps.length; i++) {
                comps[i] = applyContainerAttributes(element, context, comps[i]);
            }
        }
        return comps;
    }

    /** Applies the element's {@code style} attribute through the context's formatter. */
    protected void fixComponentStyle(Element element, IStyledElementContext<Component> context, Component comp) {
        if (comp != null && element.hasAttribute("style")) {
            String style = StringFixerRegistry.getSingleton().fixID(element.getAttribute("style"), context);
            if (style != null && !style.trim().isEmpty()) {
                context.getControlFormatter().formatControl("<" + style + ">", comp);
            }
        }
    }
}
