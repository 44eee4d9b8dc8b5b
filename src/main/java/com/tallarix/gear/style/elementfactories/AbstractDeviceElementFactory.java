package com.tallarix.gear.style.elementfactories;

import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.elementfactories.swing.AbstractElementFactory;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.dashlight.contexts.DeviceContextMatcher;

import java.awt.Component;

/**
 * Base for factories that need the device behind a styled element context. Subclasses call
 * getDevice, which turns a failed lookup into an OGLMLException instead of returning null.
 */
public abstract class AbstractDeviceElementFactory extends AbstractElementFactory
{

    private DeviceContextMatcher contextMatcher = new DeviceContextMatcher();

    /**
     * Finds the device that belongs to the given context.
     * @param context the styled element context
     * @return the matching device, never null
     * @throws com.tallarix.common.oglml.OGLMLException if no device is found
     */
    protected Device getDevice(IStyledElementContext<Component> context) throws OGLMLException
    {
        Device d = contextMatcher.getDevice(context);
        if (d != null)
        {
            return d;
        }

        throw new OGLMLException("Unable to loacate device");
    }

}
