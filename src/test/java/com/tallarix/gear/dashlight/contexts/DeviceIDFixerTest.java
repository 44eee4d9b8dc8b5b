package com.tallarix.gear.dashlight.contexts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.tallarix.common.util.ISimpleContext;
import com.tallarix.common.util.stringfixers.StringFixerRegistry;
import com.tallarix.gear.TestSupport;
import com.tallarix.gear.datasafe.XMLDevice;

import java.util.ArrayList;

import org.junit.Test;

/** Placeholder expansion and attribute scopes of a device page context. */
public class DeviceIDFixerTest {

    @Test
    public void placeholdersExpandFromTheContextsDevice() throws Exception {
        XMLDevice device = TestSupport.device("<param oid='0x10' name='Gain' type='INT32' value='42'/>"
                + "<param oid='0x11' name='Levels' type='INT32_ARRAY'><value>5</value><value>6</value></param>");
        DevicePageContext ctx = TestSupport.build(device, TestSupport.parse("<abs baseoid='0x11'/>"), new ArrayList<>());
        StringFixerRegistry fixers = StringFixerRegistry.getSingleton();
        assertEquals("Gain=42", fixers.fixID("Gain=%value[0x10][0]%", ctx));
        assertEquals("second=6", fixers.fixID("second=%value[0x11][1]%", ctx));
        assertEquals(device.getPrimaryIdentifier(), fixers.fixID("%device%", ctx));
        assertEquals("x %value[0x99][0]% y", fixers.fixID("x %value[0x99][0]% y", ctx));
        assertNull(fixers.fixID(null, ctx));
    }

    @Test
    public void localAttributesStayLocalAndWindowAttributesAreShared() throws Exception {
        XMLDevice device = TestSupport.device("<param oid='0x10' name='Gain' type='INT32' value='1'/>");
        DevicePageContext parent = TestSupport.build(device, TestSupport.parse("<abs/>"), new ArrayList<>());
        DevicePageContext child = new DevicePageContext(parent, device, TestSupport.parse("<abs/>"));
        parent.putAttribute(ISimpleContext.AttributeScope.SCOPE_LOCAL, "k", "parent");
        assertEquals("parent", child.getAttribute("k"));
        assertNull(child.getAttribute(ISimpleContext.FetchScope.FETCH_SCOPE_LOCAL_ONLY, "k"));
        child.putAttribute(ISimpleContext.AttributeScope.SCOPE_LOCAL, "k", "child");
        assertEquals("child", child.getAttribute("k"));
        assertEquals("parent", parent.getAttribute("k"));
        child.putAttribute(ISimpleContext.AttributeScope.SCOPE_WINDOW, "w", 7);
        assertEquals(7, parent.getAttribute("w"));
    }
}
