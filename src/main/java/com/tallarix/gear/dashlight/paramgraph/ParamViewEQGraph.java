/*
 * Shows a number array param as points on a graph panel and writes dragged points back to it.
 * getNumPoints takes the point count from the point-amount property, or else from the element
 * count. isPairs then decides whether elements are levels at x = 1, 2, … or interleaved (x, y)
 * pairs. The model's readPoint and writePoint map between elements and points. The panel's axis
 * bounds come from the param's range constraint unless the config gives at least two axis entries.
 * displayParamValue moves itself onto the event thread before refreshing the points.
 */
package com.tallarix.gear.dashlight.paramgraph;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.gear.dashlight.ParamViewException;
import com.tallarix.gear.dashlight.contexts.IParamViewManager;
import com.tallarix.gear.param.Constraint;
import com.tallarix.gear.param.ConstraintNumberRange;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamInt;
import com.tallarix.gear.param.ParameterEncodingException;
import com.tallarix.swingbean.graph.AbstractGraphPanel;
import com.tallarix.swingbean.graph.GraphPanelConfig;

import java.awt.Dimension;
import java.awt.geom.Point2D;
import java.util.Map;

import javax.swing.SwingUtilities;

/**
 * EQ curve editor of a number array param. Each element is the level of one point, spaced evenly
 * along x; when "w.pointamount" is set and the param holds twice as many elements, they are
 * (x, y) pairs. Without axis entries the value range comes from the param's range constraint.
 */
public class ParamViewEQGraph extends AbstractParamViewGraph {

    public ParamViewEQGraph(IStyledElementContext context, IParamViewManager dvOwner, Param<?> param, int index,
                            Constraint constraintOverride, Map<String, String> configOverrides) throws ParamViewException {
        super(context, dvOwner, param, index, constraintOverride, configOverrides);
    }

    @Override
    public int getWidgetHint() {
        // The widget hint number this view reports.
        return 46;
    }

    @Override
    protected int getNumPoints(Constraint c) {
        try {
            // A missing or non-numeric property throws and falls back to the element count, and so
            // does a zero or negative value.
            int n = Integer.parseInt(getConfigProperty(PROP_POINT_AMOUNT));
            if (n > 0) {
                return n;
            }
        } catch (NumberFormatException e) {
            // default below
        }
        return getParam().getElementCount();
    }

    /** True when the elements are (x, y) pairs. */
    private boolean isPairs() {
        // With 5 points, 10 elements are read as pairs, while 5 or 9 elements are read as levels.
        // With 0 points it is never pairs.
        return numGraphPoints > 0 && getParam().getElementCount() >= 2 * numGraphPoints;
    }

    private double rangeMin(double dflt) {
        Constraint c = getConstraint();
        // Without a range constraint the caller's default is used; the panel passes 0 for min and
        // 1 for max.
        return c instanceof ConstraintNumberRange ? ((ConstraintNumberRange) c).getMinval().doubleValue() : dflt;
    }

    private double rangeMax(double dflt) {
        Constraint c = getConstraint();
        return c instanceof ConstraintNumberRange ? ((ConstraintNumberRange) c).getMaxval().doubleValue() : dflt;
    }

    @Override
    protected void displayParamValue(final Param<?> p) {
        if (!SwingUtilities.isEventDispatchThread()) {
            // Re-posts the same call on the event thread and returns, so the graph is only touched
            // there.
            SwingUtilities.invokeLater(() -> displayParamValue(p));
            return;
        }
        if (p == null || getGraph() == null) {
            return;
        }
        super.displayParamValue(p);
        try {
            // The finally sets DO_NOT_UPDATE back to FALSE even when moving the points throws.
            getModel().updateLineData();
        } finally {
            getGraph().putClientProperty(AbstractGraphPanel.DO_NOT_UPDATE, Boolean.FALSE);
        }
    }

    @Override
    protected AbstractParamGraphModel<AbstractGraphPanel> createGraphModel() {
        return new AbstractParamGraphModel<AbstractGraphPanel>(this) {
            @Override
            protected Point2D.Double readPoint(Param<?> param, int i, AbstractGraphPanel graph) {
                boolean pairs = isPairs();
                // In pair mode, point 2 takes x from element 4 and y from element 5. In level
                // mode, point 2 takes y from element 2 and sits at x = 3.
                int yIndex = pairs ? 2 * i + 1 : i;
                // A missing or non-numeric y element returns null, which leaves that point where
                // it is.
                if (yIndex >= param.getElementCount() || !(param.getValue(yIndex) instanceof Number)) {
                    return null;
                }
                double x = pairs ? ((Number) param.getValue(2 * i)).doubleValue() : i + 1;
                return new Point2D.Double(x, ((Number) param.getValue(yIndex)).doubleValue());
            }

            @Override
            protected void writePoint(Param<?> param, int i, Point2D.Double pt) {
                try {
                    if (isPairs()) {
                        // x is requested before y as two separate changes. In level mode a point
                        // past the element count is not written.
                        param.requestChange(toValue(param, pt.x), 2 * i);
                        param.requestChange(toValue(param, pt.y), 2 * i + 1);
                    } else if (i < param.getElementCount()) {
                        param.requestChange(toValue(param, pt.y), i);
                    }
                } catch (ParameterEncodingException e) {
                    // An encoding failure is printed and stops the write, so a failed x request
                    // also skips the y request.
                    e.printStackTrace();
                }
            }
        };
    }

    private static Number toValue(Param<?> p, double v) {
        // Int params get the value rounded, so 3.6 becomes 4; other params get the double
        // unchanged.
        return p instanceof ParamInt ? (Number) Integer.valueOf((int) Math.round(v)) : (Number) Double.valueOf(v);
    }

    @Override
    protected AbstractGraphPanel createGraphControl(GraphPanelConfig config) {
        // Fewer than two axis entries count as no config axis, so this class supplies that axis's
        // bounds.
        final boolean ownX = config.getXAxisEntries() == null || config.getXAxisEntries().length < 2;
        final boolean ownY = config.getYAxisEntries() == null || config.getYAxisEntries().length < 2;
        AbstractGraphPanel panel = new AbstractGraphPanel(config) {
            private static final long serialVersionUID = 1L;

            @Override
            protected double minX() {
                return !ownX ? super.minX() : isPairs() ? rangeMin(0) : 0;
            }

            @Override
            protected double maxX() {
                // In level mode x spans 0 to count + 1, keeping points 1..count off the edges. In
                // pair mode x uses the range constraint, 0 to 1 without one.
                return !ownX ? super.maxX() : isPairs() ? rangeMax(1) : numGraphPoints + 1;
            }

            @Override
            protected double minY() {
                return ownY ? rangeMin(0) : super.minY();
            }

            @Override
            protected double maxY() {
                return ownY ? rangeMax(1) : super.maxY();
            }

            @Override
            protected Point2D.Double constrain(int index, double x, double y) {
                // In level mode a drag can only change y, because x snaps back to index + 1.
                return new Point2D.Double(isPairs() ? x : index + 1, y);
            }
        };
        // Preferred size in pixels.
        panel.setPreferredSize(new Dimension(400, 250));
        return panel;
    }
}
