/*
 * Checks a device page context three ways. First, the shared string fixer registry expands
 * %value%, %device% and %widget-path% placeholders against the context's device. Second, the test
 * counts how often a page context rebuilds when its device's Lock param changes or the device
 * fires a change. Third, it checks how local and window attribute scopes are seen between a parent
 * and a child context. Each test builds its own device from inline param XML through TestSupport
 * and shares no state with the others.
 */
package com.tallarix.gear.dashlight.contexts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.tallarix.common.oglml.IReloadableContainer;
import com.tallarix.common.oglml.RebuildEvent;
import com.tallarix.common.util.ISimpleContext;
import com.tallarix.common.util.stringfixers.StringFixerRegistry;
import com.tallarix.gear.TestSupport;
import com.tallarix.gear.datasafe.XMLDevice;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.Param;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/** Placeholder expansion, attribute scopes and rebuilds of a device page context. */
public class DeviceIDFixerTest {

    @Test
    public void placeholdersExpandFromTheContextsDevice() throws Exception {
        // One scalar param at 0x10 and a two-element array at 0x11, so the index in
        // %value[oid][i]% is checked on both kinds.
        XMLDevice device = TestSupport.device("<param oid='0x10' name='Gain' type='INT32' value='42'/>"
                + "<param oid='0x11' name='Levels' type='INT32_ARRAY'><value>5</value><value>6</value></param>");
        // The empty list only receives the built components, which this test does not look at.
        DevicePageContext ctx = TestSupport.build(device, TestSupport.parse("<abs baseoid='0x11'/>"), new ArrayList<>());
        StringFixerRegistry fixers = StringFixerRegistry.getSingleton();
        assertEquals("Gain=42", fixers.fixID("Gain=%value[0x10][0]%", ctx));
        // Index 1 of the array at 0x11 is its second value, 6.
        assertEquals("second=6", fixers.fixID("second=%value[0x11][1]%", ctx));
        assertEquals(device.getPrimaryIdentifier(), fixers.fixID("%device%", ctx));
        // A placeholder naming an oid the device lacks (0x99) is left in the string unchanged
        // instead of becoming empty.
        assertEquals("x %value[0x99][0]% y", fixers.fixID("x %value[0x99][0]% y", ctx));
        // Each %widget-path[...]% is replaced on its own, so two in one string both expand, here
        // to file: URLs.
        assertEquals("file:/a.png and file:/b.png", fixers.fixID("%widget-path[/a.png]% and %widget-path[/b.png]%", ctx));
        // A null input gives null back rather than an exception.
        assertNull(fixers.fixID(null, ctx));
    }

    @Test
    public void aPageContextRebuildsOncePerLockChangeAndWatchesTheDeviceOnce() throws Exception {
        XMLDevice device = TestSupport.device("<param oid='0xFF0D' name='Lock' type='INT32' value='0'/>");
        AtomicInteger rebuilds = new AtomicInteger();
        // The anonymous subclass counts rebuild calls instead of rebuilding, so the test sees how
        // often the context asks for one; null parent and layout are enough for that.
        DevicePageContext ctx = new DevicePageContext(null, device, null) {
            @Override
            public void rebuild(Object target, RebuildEvent evt) {
                rebuilds.incrementAndGet();
            }
        };
        // A root container that accepts every rebuild, so the context has a root to rebuild
        // against.
        ctx.setRootContainer(new IReloadableContainer() {
            public boolean rebuild(RebuildEvent evt) {
                return true;
            }

            public Object getParentObject() {
                return null;
            }
        });
        Param<?> lock = device.getParam(OIDUtils.getFrom(0xFF0D));
        // The value goes 0 to 1, then back to 0. Each change must count as its own rebuild,
        // including the one that restores the first value.
        for (int value : new int[] {1, 0}) {
            lock.requestChange(value, 0);
            CountDownLatch heard = new CountDownLatch(1);
            // Queues a task on the device's notification thread behind the change, so the wait
            // ends only after the work queued before it has run; the wait is bounded at ten
            // seconds.
            device.getUpdateNotificationThread().invokeLater(heard::countDown);
            heard.await(10, TimeUnit.SECONDS);
        }
        assertEquals("the lock returning to its first value rebuilds too", 2, rebuilds.get());

        // Three sub-contexts must not each add their own device listener: after the reset, one
        // device change should rebuild twice, not once per sub-context more.
        rebuilds.set(0);
        for (int i = 0; i < 3; i++) {
            ctx.createSubContext(TestSupport.parse("<abs/>"));
        }
        device.fireDeviceChanged();
        assertEquals("its own device listener and one observer", 2, rebuilds.get());
        ctx.close();
    }

    @Test
    public void localAttributesStayLocalAndWindowAttributesAreShared() throws Exception {
        XMLDevice device = TestSupport.device("<param oid='0x10' name='Gain' type='INT32' value='1'/>");
        DevicePageContext parent = TestSupport.build(device, TestSupport.parse("<abs/>"), new ArrayList<>());
        // The child names the parent, so a lookup without a fetch scope falls back to the parent's
        // attributes.
        DevicePageContext child = new DevicePageContext(parent, device, TestSupport.parse("<abs/>"));
        parent.putAttribute(ISimpleContext.AttributeScope.SCOPE_LOCAL, "k", "parent");
        assertEquals("parent", child.getAttribute("k"));
        // A local-only fetch skips the parent, and the child has no k of its own yet.
        assertNull(child.getAttribute(ISimpleContext.FetchScope.FETCH_SCOPE_LOCAL_ONLY, "k"));
        // The child's own local k shadows the parent's and leaves the parent's value as it was.
        child.putAttribute(ISimpleContext.AttributeScope.SCOPE_LOCAL, "k", "child");
        assertEquals("child", child.getAttribute("k"));
        assertEquals("parent", parent.getAttribute("k"));
        // A window-scope put from the child is visible from the parent, unlike the local put
        // above.
        child.putAttribute(ISimpleContext.AttributeScope.SCOPE_WINDOW, "w", 7);
        assertEquals(7, parent.getAttribute("w"));
    }
}
