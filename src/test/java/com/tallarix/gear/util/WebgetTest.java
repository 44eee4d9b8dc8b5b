/*
 * Tests the webget element: a WebView page that calls its own API script, ogScript that changes
 * the page, config values, callbacks, debug output and closing. `page` builds a fresh device and
 * page context and waits until the webget with id "w" has loaded. `js` runs script inside the page
 * on the JavaFX thread; `ogScript` runs ogScript on the Swing UI thread. `await` polls both kinds
 * of result until they match the expected value. The shared `ctx` is closed after each test unless
 * a test has already closed it.
 */
package com.tallarix.gear.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.tallarix.gear.TestSupport;
import com.tallarix.gear.dashlight.contexts.DevicePageContext;
import com.tallarix.gear.datasafe.XMLDevice;
import com.tallarix.gear.param.OIDUtils;

import java.awt.Component;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;
import org.mozilla.javascript.Context;

/** {@code <webget>}: a WebView page talking to its {@code <api>} script and to ogScript. */
public class WebgetTest {

    private final List<Component> built = new ArrayList<Component>();
    private DevicePageContext ctx;
    private XMLDevice device;

    @After
    public void close() throws Exception {
        if (ctx != null) {
            SwingUtilities.invokeAndWait(ctx::close);
        }
    }

    /** Builds the webgets on a device page and waits until the one with id "w" has loaded. */
    private FXWidgetSwing page(String webgets) throws Exception {
        // Param 0x10 starts at 42, which the button test changes.
        device = TestSupport.device("<param oid=\"0x10\" type=\"INT32\" value=\"42\"/>");
        ctx = TestSupport.build(device, TestSupport.parse("<abs>" + webgets + "</abs>"), built);
        FXWidgetSwing w = (FXWidgetSwing) ctx.getElementsById("w").iterator().next();
        // Waits until the page reports it has loaded, so page script sees the installed API.
        await(w::isLoaded, true);
        return w;
    }

    private static Object js(FXWidgetSwing w, String script) throws Exception {
        // The WebView engine is used on the JavaFX thread; the FutureTask carries the result or
        // the exception back to the test thread.
        FutureTask<Object> t = new FutureTask<Object>(() -> w.getEngine().executeScript(script));
        Platform.runLater(t);
        // Waits at most 30 seconds for the page script to run.
        return t.get(30, TimeUnit.SECONDS);
    }

    private Object ogScript(String script) throws Exception {
        Object[] r = new Object[1];
        SwingUtilities.invokeAndWait(() -> {
            // A Rhino context is entered on the UI thread for each call and exited in finally.
            Context cx = Context.enter();
            try {
                // Evaluated in the page context's scope, so ogscript and params are defined; the
                // result is converted to a plain Java object.
                r[0] = Context.jsToJava(cx.evaluateString(ctx.getContextScope(), script, "test", 1, null), Object.class);
            } finally {
                Context.exit();
            }
        });
        return r[0];
    }

    private static void await(Callable<Object> value, Object expected) throws Exception {
        // At most 300 polls of 100 ms each, about 30 seconds, with UI work drained between polls.
        for (int i = 0; i < 300 && !Objects.equals(expected, value.call()); i++) {
            Thread.sleep(100);
            TestSupport.flushUI();
        }
        // The final assertion reports the last value seen if it never matched.
        assertEquals(expected, value.call());
    }

    @Test
    public void aPageButtonCallsAnApiFunctionThatSetsAParam() throws Exception {
        FXWidgetSwing w = page("<webget id=\"w\"><api>function setGain(v) { params.setValue(0x10, 0, v); }</api>"
                + "<html cdata=\"true\"><![CDATA[<button id=\"b\" onclick=\"oglml.call('setGain', 77)\">Go</button>]]></html></webget>");
        js(w, "document.getElementById('b').click()");
        // The click reaches setGain through oglml.call, moving 0x10 from 42 to 77.
        await(() -> device.getParam(OIDUtils.getFrom(0x10)).getValue(0), 77);
    }

    @Test
    public void ogScriptSetContentReplacesWhatThePageHolds() throws Exception {
        FXWidgetSwing w = page("<webget id=\"w\"><html cdata=\"true\"><![CDATA[<p id=\"m\">old</p>]]></html></webget>");
        ogScript("ogscript.getElementsById('w')[0].setContent('<p id=\"m\">new</p>')");
        // Returns '' while the element is absent during the replacement, so polling goes on
        // instead of failing.
        await(() -> js(w, "var m = document.getElementById('m'); m ? m.textContent : ''"), "new");
    }

    /**
     * Stored config values reach the page even with another webget in the same container; the
     * page's 3-argument callWithCallback reaches the api; an ogScript addOnLoad after the load runs
     * at once (returning false is fine); a second API install keeps one config param; closing one
     * webget keeps the drag-and-drop block while the other is open, closing the page ends it.
     */
    @Test
    public void configValuesCallbacksOnLoadsAndClose() throws Exception {
        // The page offers a default step of 5, the stored config sets 9, and a second webget
        // "other" sits in the same container.
        FXWidgetSwing w = page("<webget id=\"w\"><api>function twice(v) { return v * 2; }</api>"
                + "<html cdata=\"true\"><![CDATA[<script>window.webget = {"
                + " getConfigOptions: function() { return {params: {step: {oid: 'step', type: 'INT32', value: '5'}}}; },"
                + " setConfigValues: function(v) { window.step = v.step; }, dbLoad: function() {} };</script>]]></html>"
                + "<config><params><param oid=\"step\" value=\"9\"/></params></config></webget>"
                + "<webget id=\"other\"><html cdata=\"true\">other</html></webget>");
        // The stored 9 replaced the page's default of 5.
        assertEquals(9, ((Number) js(w, "window.step")).intValue());
        assertEquals("9", String.valueOf(w.getConfigParams()[0].getValue(0)));
        js(w, "oglml.installWebgetAPI()");
        // Installing the API again still leaves one config param.
        assertEquals(1, w.getConfigParams().length);
        // twice(21) gives 42, passed as the callback's this, so '' + this becomes "42".
        js(w, "oglml.callWithCallback('twice', 21, function() { window.got = '' + this; })");
        // Until the callback runs, window.got is undefined and the text is "undefined".
        await(() -> js(w, "'' + window.got"), "42");
        ogScript("var ran = 0; ogscript.getElementsById('w')[0].addOnLoad(function(x) { ran = x.isLoaded() ? 1 : 2; return false; });");
        // ran is 1 because the function ran at once on an already loaded webget.
        assertEquals(1, ((Number) ogScript("ran")).intValue());
        assertEquals("true", System.getProperty("DISABLE_DRAG_AND_DROP"));
        SwingUtilities.invokeAndWait(((FXWidgetSwing) ctx.getElementsById("other").iterator().next())::close);
        assertEquals("true", System.getProperty("DISABLE_DRAG_AND_DROP"));
        SwingUtilities.invokeAndWait(ctx::close);
        // Cleared so the @After method does not close the context again.
        ctx = null;
        assertEquals("false", System.getProperty("DISABLE_DRAG_AND_DROP"));
    }

    /** The page's oglml.debug prints its message once. */
    @Test
    public void aPageDebugMessageIsPrintedOnce() throws Exception {
        FXWidgetSwing w = page("<webget id=\"w\"><api>function f() {}</api><html cdata=\"true\">x</html></webget>");
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // An autoflush stream captures each print as it happens.
        System.setOut(new PrintStream(buf, true));
        try {
            js(w, "oglml.debug('hello page')");
        } finally {
            // Restored in finally so later output goes to the real console.
            System.setOut(out);
        }
        // split with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // number of matches: "hello page\n" gives 2 pieces, so 1.
        assertEquals(1, buf.toString().split("hello page", -1).length - 1);
    }

    /** A webget built while its device was offline has no page; a call once it is online gives null. */
    @Test
    public void aCallOnAWebgetBuiltOfflineGivesNull() throws Exception {
        boolean[] online = {false};
        // isOnline reads the array, so the device can go online after the webget is built.
        device = new XMLDevice(TestSupport.deviceFile("")) {
            @Override
            public boolean isOnline() {
                return online[0];
            }
        };
        ctx = TestSupport.build(device, TestSupport.parse("<abs><webget id=\"w\"><html cdata=\"true\">x</html></webget></abs>"), built);
        FXWidgetSwing w = (FXWidgetSwing) ctx.getElementsById("w").iterator().next();
        // The device goes online only after the webget was built while offline.
        online[0] = true;
        // call runs on the JavaFX thread; the webget, built offline, has no page to answer it.
        FutureTask<Object> t = new FutureTask<Object>(() -> w.call("f", null));
        Platform.runLater(t);
        assertNull(t.get(30, TimeUnit.SECONDS));
    }
}
