package com.tallarix.gear.device;

import com.tallarix.common.connection.util.StringParseUtils;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.util.ISimpleContext;
import com.tallarix.gear.datasafe.DeviceSaver;
import com.tallarix.gear.datasafe.XMLDevice;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in for a card, built from a panel's context element: its params, menus and name are read
 * as {@link XMLDevice} reads a device file, its external objects are declared by {@code <eo oid>}
 * children, and edited values are written back into the element. It is always online.
 */
public abstract class AbstractDummyDevice extends Device {
    private static final Logger logger = LoggerFactory.getLogger(AbstractDummyDevice.class);

    protected Element contextElement;
    protected IStyledElementContext context;
    protected boolean widgetsChecked;
    /** The declaring {@code <eo>} element of each external object OID. */
    protected Map<Integer, Element> eoElementMap = new ConcurrentHashMap<>();
    private Map<ObjectID, Element> paramElements = Collections.emptyMap();

    protected AbstractDummyDevice(Element contextElement) {
        super(contextElement.hasAttribute("id") ? contextElement.getAttribute("id") : "internal",
              contextElement.hasAttribute("name") ? contextElement.getAttribute("name") : "Internal Device");
        this.contextElement = contextElement;
        putInOwnFrame("Internal", "internal", getPrimaryIdentifier());
    }

    /**
     * Records the {@code <eo oid="...">} children; entries with an unreadable oid are skipped.
     */
    protected void processExternalObjects(Element contextElement) {
        for (Node n = contextElement.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && "eo".equals(n.getNodeName())) {
                try {
                    eoElementMap.put(StringParseUtils.parseInt(((Element) n).getAttribute("oid")), (Element) n);
                } catch (NumberFormatException e) {
                    logger.warn("Skipping <eo> with oid \"{}\"", ((Element) n).getAttribute("oid"));
                }
            }
        }
    }

    /**
     * Reads the params and menus and brings the device online.
     */
    protected void doInitDevice() {
        paramElements = XMLDevice.readDevice(this, contextElement);
        setState(true, true);
    }

    public Device getDevice() {
        return this;
    }

    /** The element the device was built from; its own {@code <params>} are this device's params. */
    public Element getContextElement() {
        return contextElement;
    }

    /**
     * Writes the param's value into its declaring element and marks the window's data changed.
     */
    protected void updateBackingXML(Param<?> p) {
        Element e = paramElements.get(p.getOid());
        if (e != null) {
            DeviceSaver.dumpParamValue(e, p, false);
            if (context != null) {
                context.putAttribute(ISimpleContext.AttributeScope.SCOPE_WINDOW, "dirty-data", Boolean.TRUE, true);
            }
        }
    }
}
