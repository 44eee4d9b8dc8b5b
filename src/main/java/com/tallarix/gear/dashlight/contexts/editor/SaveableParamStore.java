package com.tallarix.gear.dashlight.contexts.editor;

import com.tallarix.common.graphnav.ui.ISelectionAcceptor;
import com.tallarix.common.oglml.context.IProductRootContext;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.swing.context.AbstractSwingStyledElementContext;
import com.tallarix.gear.dashlight.contexts.DeviceContextMatcher;
import com.tallarix.gear.datasafe.ISaveableDevice;
import com.tallarix.gear.datasafe.XMLDevice;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * The param definitions of a saveable (internal) device, in the XMLDevice form: the
 * {@code <param>} children of the {@code <params>} children of the panel's context element.
 * Changes are applied to the live device at once; save() marks the panel changed.
 */
public class SaveableParamStore {
    private final Device device;
    private final Element root;
    private final IStyledElementContext<?> ctx;

    private SaveableParamStore(Device device, Element root, IStyledElementContext<?> ctx) {
        this.device = device;
        this.root = root;
        this.ctx = ctx;
    }

    /** The store of the device shown in ctx; throws when the device is not saveable. */
    public static SaveableParamStore open(IStyledElementContext<?> ctx, Device device) throws IOException {
        if (!(device instanceof ISaveableDevice))
            throw new IOException(device + " does not hold editable parameters");
        IProductRootContext<?> owner = new DeviceContextMatcher().getNearestRoot(ctx);
        Object e = (owner == null) ? null : owner.getAttribute(AbstractSwingStyledElementContext.XML_ELEMENT);
        if (!(e instanceof Element))
            throw new IOException("The data source of this panel has no element to store parameters in");
        return new SaveableParamStore(device, (Element) e, ctx);
    }

    public List<Element> getParams() {
        List<Element> list = new ArrayList<>();
        for (Element params : XMLDevice.children(root, "params"))
            list.addAll(XMLDevice.children(params, "param"));
        return list;
    }

    /** A new, not yet added definition with an OID the device does not use. */
    public Element createParam(String name, String type) {
        int n = 0x100;
        while (device.hasParam(OIDUtils.getFrom("0x" + Integer.toHexString(n))))
            n++;
        Element e = root.getOwnerDocument().createElement("param");
        e.setAttribute("oid", "0x" + Integer.toHexString(n));
        e.setAttribute("name", name);
        e.setAttribute("type", type);
        return e;
    }

    /**
     * Stores the definition (replacing old, which may be null) and gives the device the param it
     * defines.
     */
    public void put(Element old, Element definition) throws IOException {
        Param<?> p = XMLDevice.loadParam(device, definition, null, device);
        if (old != null) {
            old.getParentNode().replaceChild(definition, old);
            forget(old);
        } else {
            List<Element> params = XMLDevice.children(root, "params");
            (params.isEmpty() ? root.appendChild(root.getOwnerDocument().createElement("params")) : params.get(0)).appendChild(definition);
        }
        device.deleteParam(device.getParam(p.getOid()));
        device.putParam(p);
    }

    public void remove(Element definition) {
        definition.getParentNode().removeChild(definition);
        forget(definition);
    }

    /** Removes the param a definition gave the device. */
    private void forget(Element definition) {
        ObjectID oid = OIDUtils.getFrom(definition.getAttribute("oid"));
        if (oid != null)
            device.deleteParam(device.getParam(oid));
    }

    /**
     * The definitions are part of the panel: marks it changed and rebuilds it through the page
     * editor (which remakes its tools for the rebuilt device), else tells the device's views.
     */
    public void save() {
        Object acceptor = ctx.getAttribute(ISelectionAcceptor.KEY_DROP_ACCEPTOR);
        if (acceptor instanceof ISelectionAcceptor) {
            ((ISelectionAcceptor) acceptor).markContextDirty();
            ((ISelectionAcceptor) acceptor).triggerRebuild(false);
        } else
            device.fireDeviceChanged();
    }
}
