/*
 * Builds a page holding one EQ graph for a three-element int array param ranged -12..12, and
 * checks the binding in both directions. A synthetic mouse press and drag on the Swing event
 * thread moves one point and must rewrite only that element of the param. A device-side
 * requestChange must later move the matching graph point. The graph is looked up among the
 * components the build collected, after the UI queue is flushed.
 */
package com.tallarix.gear.dashlight.paramgraph;

import static org.junit.Assert.assertEquals;

import com.tallarix.gear.TestSupport;
import com.tallarix.gear.datasafe.XMLDevice;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.Param;
import com.tallarix.swingbean.graph.AbstractGraphPanel;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.Test;

/** The EQ graph (widget 46): one point per element of an int array param. */
public class ParamViewEQGraphTest {

    @Test
    public void draggingAPointChangesItsElementAndDeviceChangesMovePoints() throws Exception {
        XMLDevice device = TestSupport.device("<param oid='0x60' type='INT32_ARRAY' widget='46' constrainttype='INT_RANGE' "
            + "min='-12' max='12' w.pointnames='Lo,Mid,Hi'><value>3</value><value>0</value><value>-2</value></param>");
        List<Component> built = new ArrayList<Component>();
        TestSupport.build(device, TestSupport.parse("<abs><param oid='0x60'/></abs>"), built);
        TestSupport.flushUI();
        AbstractGraphPanel graph = TestSupport.find(built, AbstractGraphPanel.class, g -> true).get(0);
        assertEquals(3, graph.getPointCount());
        assertEquals(-2, graph.getPoint(2).y, 1e-9);

        // 400x250 panel, plot inset 45 left / 30 top / 15 right / 35 bottom: x 0..4, y -12..12.
        // Point 2 (x 3, y -2) is at (300, 138); dragging it to y 76 is a level of 6.
        Param<?> eq = device.getParam(OIDUtils.getFrom(0x60));
        SwingUtilities.invokeAndWait(() -> {
            // The panel needs this size for the event coordinates to hit. The plot is 400-45-15 =
            // 340 wide and 250-30-35 = 185 tall, so x 3 maps to 45 + 3/4·340 = 300 and y -2 maps
            // to 30 + 14/24·185 ≈ 138. y 76 reads back as 12 - (76-30)/185·24 ≈ 6.03, which gives
            // 6.
            graph.setSize(400, 250);
            graph.dispatchEvent(new MouseEvent(graph, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, 300, 138, 1, false));
            graph.dispatchEvent(new MouseEvent(graph, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_DOWN_MASK, 300, 76, 0, false));
        });
        assertEquals(6, ((Number) eq.getValue(2)).intValue());
        assertEquals(3, ((Number) eq.getValue(0)).intValue());

        eq.requestChange(-9, 0);
        // The device change reaches the graph asynchronously, so this polls up to 100 times at 50
        // ms, about 5 s, before asserting.
        for (int i = 0; i < 100 && graph.getPoint(0).y != -9; i++) {
            Thread.sleep(50);
            TestSupport.flushUI();
        }
        assertEquals(-9, graph.getPoint(0).y, 1e-9);
    }
}
