package com.tallarix.gear.style.elementfactories;

import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.gear.datasafe.XMLDevice;
import com.tallarix.gear.device.AbstractDummyDevice;
import com.tallarix.gear.device.ContextConstraintUtils;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.widget.IWidgetParamHelper;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParameterEncodingException;

import java.awt.Component;
import java.io.IOException;

import org.w3c.dom.Element;

/**
 * Handles &lt;params&gt;: each &lt;param&gt; child (in the XMLDevice param form) defines a param
 * local to the context, taking the value stored for it by the context's widget, if any. It builds
 * no components.
 */
public class ParamContextElementFactory extends AbstractDeviceElementFactory {
    public static final String TAG_NAME = "params";

    @Override
    public Component[] getStyledElement(Element element, IStyledElementContext<Component> context) throws OGLMLException {
        Device device = getDevice(context);
        // An internal data source's own <params> are its device's params, not local ones.
        if (device instanceof AbstractDummyDevice && ((AbstractDummyDevice) device).getContextElement() == element.getParentNode()) {
            return new Component[0];
        }
        ContextParamOwner<Component> owner = ContextParamOwner.getLocalOwner(context, true);
        IWidgetParamHelper<Component> helper = owner.getStorageHelper();
        for (Element e : XMLDevice.children(element, "param")) {
            try {
                Param<?> p = XMLDevice.loadParam(device, e, ContextConstraintUtils.getConstraintTable(context), owner);
                Object stored = helper == null ? null : helper.getStoredValue(p);
                if (stored != null) {
                    p.setValue(owner, stored, Param.UpdateType.Init);
                }
                owner.putLocalParam(p);
            } catch (IOException | ParameterEncodingException ex) {
                throw new OGLMLException("Bad local param " + e.getAttribute("oid") + ": " + ex.getMessage(), ex, e);
            }
        }
        return new Component[0];
    }
}
