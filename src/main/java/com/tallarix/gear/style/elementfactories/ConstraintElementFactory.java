/*
 * Reads a constraint element that carries an id into the context's constraint table, keyed by that
 * id, using the context's device; it always returns null, so it adds no component.
 */
package com.tallarix.gear.style.elementfactories;

import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.gear.datasafe.XMLDevice;
import com.tallarix.gear.device.ContextConstraintUtils;
import com.tallarix.gear.param.Constraint;

import java.awt.Component;
import java.io.IOException;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Loads a constraint element into the context's constraint table.
 */
public class ConstraintElementFactory extends AbstractDeviceElementFactory
{

    public static final String TAG_NAME = "constraint";

    @Override
    public Component[] getStyledElement(Element element, IStyledElementContext<Component> context)
            throws OGLMLException
    {
        // Without an id there is no key to store the constraint under, so the element is skipped.
        if (!element.hasAttribute("id"))
        {
            return null;
        }

        Map<String, Constraint> cTable = ContextConstraintUtils.getConstraintTable(context, true);
        try
        {
            Constraint c = XMLDevice.loadConstraint(getDevice(context), element, cTable,
                    getDevice(context));
            if (c != null)
            {
                cTable.put(element.getAttribute("id"), c);
            }

        }
        catch (IOException e)
        {
            // Only I/O failures while loading are wrapped here; a missing device already surfaces
            // as an OGLMLException from getDevice.
            throw new OGLMLException(e);
        }

        return null;
    }

}
