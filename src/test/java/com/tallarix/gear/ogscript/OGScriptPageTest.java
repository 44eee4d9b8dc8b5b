/*
 * Builds pages from small layouts over a device with three params (int 3, int 0, empty string) and
 * drives ogScript through param tasks, onchange, button onclick and top-level ogscript blocks.
 * Scripts report their results by writing into params. Those writes arrive asynchronously, so each
 * check polls. The page context of each test is kept so it can be closed on the event thread
 * afterwards, and the components the build collects are searched to click buttons or to find
 * views.
 */
package com.tallarix.gear.ogscript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tallarix.common.oglml.ogscript.IOGScriptUtils;
import com.tallarix.common.util.ISimpleContext;
import com.tallarix.gear.TestSupport;
import com.tallarix.gear.dashlight.contexts.DevicePageContext;
import com.tallarix.gear.datasafe.XMLDevice;
import com.tallarix.gear.param.MultiSetRequest;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParameterEncodingException;

import java.awt.Component;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/** ogScript on a built page: param tasks, the params global, the param wrapper, multi-set, helpers, errors. */
public class OGScriptPageTest {

    private static final String PARAMS = "<param oid=\"0x1\" type=\"INT32\" value=\"3\"/>"
            + "<param oid=\"0x2\" type=\"INT32\" value=\"0\"/>"
            + "<param oid=\"0x3\" type=\"STRING\" value=\"\"/>";

    private final List<Component> built = new ArrayList<Component>();
    private DevicePageContext ctx;

    @After
    public void close() throws Exception {
        if (ctx != null) {
            SwingUtilities.invokeAndWait(ctx::close);
        }
    }

    private DevicePageContext page(XMLDevice device, String layout) throws Exception {
        ctx = TestSupport.build(device, TestSupport.parse("<abs>" + layout + "</abs>"), built);
        return ctx;
    }

    private static Param<?> param(XMLDevice d, int oid) {
        return d.getParam(OIDUtils.getFrom(oid));
    }

    /**
     * Clicks every button whose text equals name, on the event thread, and waits until the clicks
     * have run.
     */
    private void click(String name) throws Exception {
        SwingUtilities.invokeAndWait(() -> TestSupport.find(built, AbstractButton.class, b -> name.equals(b.getText()))
                .forEach(AbstractButton::doClick));
    }

    /**
     * Polls up to 100 times at 50 ms, flushing the UI between tries, then asserts, so a timeout
     * fails showing the last value seen.
     */
    private static void await(XMLDevice d, int oid, Object expected) throws Exception {
        for (int i = 0; i < 100 && !Objects.equals(expected, param(d, oid).getValue(0)); i++) {
            Thread.sleep(50);
            TestSupport.flushUI();
        }
        assertEquals(expected, param(d, oid).getValue(0));
    }

    @Test
    public void paramTasksRunOnLoadAndOnEveryChangeWithThisTheParam() throws Exception {
        XMLDevice d = TestSupport.device(PARAMS);
        // With runtasksonload the task runs once at build time and puts 3 * 2 = 6 into 0x2. The
        // onchange on 0x2 then writes "onchange 6" into 0x3, and a later change to 5 repeats the
        // chain with 10.
        page(d, "<param oid=\"0x1\" runtasksonload=\"true\"><task>params.setValue(0x2, 0, this.getValue() * 2);</task></param>"
                + "<param oid=\"0x2\" onchange=\"params.setValue(0x3, 0, 'onchange ' + this.getValue());\"/>");
        await(d, 0x2, 6);
        await(d, 0x3, "onchange 6");
        param(d, 0x1).requestChange(5, 0);
        await(d, 0x2, 10);
        await(d, 0x3, "onchange 10");
    }

    @Test
    public void paramsGlobalReadsWritesAndRetargetsAView() throws Exception {
        XMLDevice d = TestSupport.device(PARAMS + "<param oid=\"0x4\" type=\"INT32\" value=\"9\"/>");
        // The click reads 0x1 through a string oid (3 + 1 = 4) and reads the undefined oid 0x99 as
        // null. Pointing view v at 0x4 returns true, so 0x3 becomes "null true".
        page(d, "<param oid=\"0x2\" id=\"v\"/>"
                + "<button name=\"go\" onclick=\"params.setValue(0x2, 0, params.getValue('0x1', 0) + 1);"
                + " params.setValue(0x3, 0, '' + params.getValue(0x99, 0) + ' ' + params.updateParamView('v', 0x4, 0, null));\"/>");
        click("go");
        await(d, 0x2, 4);
        await(d, 0x3, "null true");
        // The retargeted view is found through its DataView client property and must now be bound
        // to 0x4.
        Object view = TestSupport.find(built, javax.swing.JComponent.class, c -> c.getClientProperty("DataView") != null)
                .get(0).getClientProperty("DataView");
        assertEquals(OIDUtils.getFrom(0x4), ((com.tallarix.gear.dashlight.ParamView) view).getParam().getOid());
    }

    @Test
    public void aReplacedViewConstraintIsReadBack() throws Exception {
        XMLDevice d = TestSupport.device(PARAMS
                + "<param oid=\"0x5\" type=\"INT32\" constrainttype=\"INT_RANGE\" min=\"0\" max=\"10\" value=\"3\"/>");
        // The spinner view's constraint is replaced by a 0..50 range; the script must read back
        // true and a max of 50, not the param's own 10.
        page(d, "<param oid=\"0x5\" id=\"rngView\" widget=\"spinner\"/>"
                + "<button name=\"go\" onclick=\"var ok = params.replaceViewConstraint('rngView', new com.tallarix.gear.param.ConstraintIntRange(0, 50));"
                + " params.setValue(0x3, 0, ok + ' ' + params.getViewConstraint('rngView').getMaxval());\"/>");
        click("go");
        await(d, 0x3, "true 50");
    }

    @Test
    public void paramListenerCallsBackOnTheUIThreadUntilRemoved() throws Exception {
        XMLDevice d = TestSupport.device(PARAMS);
        // The listener copies 0x1 into 0x2 and records whether it ran on the event dispatch
        // thread.
        page(d, "<ogscript>var l = params.getParam(0x1, 0).addParamListener(function (p, i) {"
                + " params.setValue(0x2, 0, p.getValue());"
                + " params.setValue(0x3, 0, 'ui ' + java.awt.EventQueue.isDispatchThread()); });</ogscript>"
                + "<button name=\"stop\" onclick=\"params.getParam(0x1, 0).removeParamListener(l);\"/>");
        param(d, 0x1).requestChange(7, 0);
        await(d, 0x2, 7);
        await(d, 0x3, "ui true");
        click("stop");
        // After removal the change to 8 must not reach 0x2; the sleep and flushes give a stray
        // callback time to show up.
        param(d, 0x1).requestChange(8, 0);
        TestSupport.flushUI();
        Thread.sleep(200);
        TestSupport.flushUI();
        assertEquals(7, param(d, 0x2).getValue(0));
    }

    @Test
    public void multiSetReachesTheDeviceAsOneRequest() throws Exception {
        TestSupport.device("");
        File f = Files.createTempFile("multi", ".xml").toFile();
        Files.write(f.toPath(), ("<device name=\"M\" id=\"m\"><params>" + PARAMS + "</params></device>").getBytes(StandardCharsets.UTF_8));
        AtomicInteger executes = new AtomicInteger();
        List<Integer> sizes = new ArrayList<Integer>();
        // Counts each execute call and records how many changes every request carried, then hands
        // the request on to XMLDevice.
        XMLDevice d = new XMLDevice(f) {
            @Override
            public boolean execute(MultiSetRequest multiSet) throws ParameterEncodingException {
                executes.incrementAndGet();
                sizes.add(multiSet.getChanges().size());
                return super.execute(multiSet);
            }
        };
        // Two setValue calls on one multi-set must reach execute as a single request of two
        // changes, and m.execute() reports true into 0x3.
        page(d, "<button name=\"both\"><task>var m = params.createMultiSetRequest();"
                + " m.setValue(0x1, 0, 11); m.setValue(0x2, 0, 12); params.setValue(0x3, 0, '' + m.execute());</task></button>");
        click("both");
        await(d, 0x3, "true");
        assertEquals(1, executes.get());
        assertEquals(List.of(2), sizes);
        assertEquals(11, param(d, 0x1).getValue(0));
        assertEquals(12, param(d, 0x2).getValue(0));
    }

    @Test
    public void currentUserComesFromTheContextHelpers() throws Exception {
        XMLDevice d = TestSupport.device(PARAMS);
        page(d, "<ogscript>params.setValue(0x3, 0, ogscript.getCurrentUser());</ogscript>");
        // Expects the default helpers to report the JVM's user.name.
        await(d, 0x3, System.getProperty("user.name"));
    }

    @Test
    public void scriptErrorsAreReportedAndThePageKeepsWorking() throws Exception {
        XMLDevice d = TestSupport.device(PARAMS);
        // Sets up three failures: a missing method in the first task of 0x1, a syntax error in the
        // task of 0x3 and an undefined name in the button's onclick. The second task of 0x1 must
        // still set 0x2 to 1.
        page(d, "<param oid=\"0x1\"><task>this.noSuchMethod();</task><task>params.setValue(0x2, 0, 1);</task></param>"
                + "<param oid=\"0x3\"><task>if (</task></param>"
                + "<button name=\"bad\" onclick=\"noSuchThing.call();\"/>");
        List<String> debug = new ArrayList<String>();
        // Replaces the page's OGScriptUtils in local scope so that the error messages land in the
        // debug list.
        ctx.putAttribute(ISimpleContext.AttributeScope.SCOPE_LOCAL, "OGScriptUtils", new IOGScriptUtils() {
            @Override
            public void debug(String str) {
                debug.add(str);
            }

            @Override
            public String getCurrentUser() {
                return "tester";
            }
        });
        click("bad");
        param(d, 0x1).requestChange(4, 0);
        param(d, 0x3).requestChange("x", 0);
        await(d, 0x2, 1);
        // Errors are reported asynchronously, so this waits up to about 5 s for three messages;
        // the button is clicked first, so its error is expected first in the list.
        for (int i = 0; i < 100 && debug.size() < 3; i++) {
            Thread.sleep(50);
            TestSupport.flushUI();
        }
        assertEquals(debug.toString(), 3, debug.size());
        assertTrue(debug.toString(), debug.stream().allMatch(m -> m.startsWith("ogScript error")));
        assertTrue(debug.get(0).contains("noSuchThing"));
    }
}
