package com.tallarix.gear.dashlight.contexts;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.swing.context.AbstractSwingStyledElementContext;

import com.tallarix.gear.ogscript.ParamGlobalObjectFactory;

import java.awt.Component;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Child context for a nested element of a device page. It takes device, params, scopes and
 * formatting from its parents and holds its own local attributes (such as a base OID).
 */
public class SubElementContext extends AbstractSwingStyledElementContext {

    public SubElementContext(IStyledElementContext<Component> parent) {
        super(parent);
    }

    /** An id root (a widget) gets its own {@code params}, which resolves relative OIDs against its base OID. */
    @Override
    protected void installOGScriptGlobals(Map<String, Object> globalsMap) {
        globalsMap.put("params", new ParamGlobalObjectFactory());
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
