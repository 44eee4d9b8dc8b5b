package com.tallarix.gear.dashlight.paramgraph;

import com.tallarix.common.util.IMustBeClosed;
import com.tallarix.gear.param.Param;
import com.tallarix.swingbean.graph.AbstractGraphPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;

/**
 * Links a graph view's panel to its param: updateLineData moves the points to the param's
 * values, and a point dragged on the panel is written back to the param.
 *
 * @param <G> the graph panel type
 */
public abstract class AbstractParamGraphModel<G extends AbstractGraphPanel> implements ActionListener, IMustBeClosed {
    protected final AbstractParamViewGraph view;
    private G listening;

    protected AbstractParamGraphModel(AbstractParamViewGraph view) {
        this.view = view;
    }

    @SuppressWarnings("unchecked")
    protected G getGraph() {
        return (G) view.getGraph();
    }

    /** The point shown for point index, or null to leave it. */
    protected abstract Point2D.Double readPoint(Param<?> param, int index, G graph);

    /** Requests the param change for a point moved by the user. */
    protected abstract void writePoint(Param<?> param, int index, Point2D.Double point);

    /** Moves every point to the param's current values (and starts following user moves). */
    public void updateLineData() {
        G g = getGraph();
        Param<?> p = view.getParam();
        if (g == null || p == null) {
            return;
        }
        if (listening != g) {
            close();
            g.addActionListener(this);
            listening = g;
        }
        for (int i = 0; i < g.getPointCount(); i++) {
            Point2D.Double pt = readPoint(p, i, g);
            if (pt != null) {
                g.setPoint(i, pt.x, pt.y);
            }
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        G g = getGraph();
        Param<?> p = view.getParam();
        if (g != null && p != null && e.getID() >= 0 && e.getID() < g.getPointCount()) {
            writePoint(p, e.getID(), g.getPoint(e.getID()));
        }
    }

    @Override
    public void close() {
        if (listening != null) {
            listening.removeActionListener(this);
            listening = null;
        }
    }
}
