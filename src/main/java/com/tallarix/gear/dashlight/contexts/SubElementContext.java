package com.tallarix.gear.dashlight.contexts;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.swing.context.AbstractSwingStyledElementContext;

import java.awt.Component;

import org.w3c.dom.Element;

/**
 * Child context for a nested element of a device page. It takes device, params, scopes and
 * formatting from its parents and holds its own local attributes (such as a base OID).
 */
public class SubElementContext extends AbstractSwingStyledElementContext {

    public SubElementContext(IStyledElementContext<Component> parent) {
        super(parent);
    }

    /** Nested elements get sub-element contexts as well, each with its own base OID if given. */
    @Override
    public IStyledElementContext<Component> createSubContext(Element element) {
        SubElementContext sub = new SubElementContext(this);
        if (element != null) {
            sub.putAttribute(AttributeScope.SCOPE_LOCAL, XML_ELEMENT, element, false);
        }
        return OpenGearContextFactory.checkBaseOID(sub, element);
    }
}
