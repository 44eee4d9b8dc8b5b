package com.tallarix.gear.dashlight;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.format.GenericControlFormatter;
import com.tallarix.gear.dashlight.contexts.IParamViewManager;
import com.tallarix.gear.param.Constraint;
import com.tallarix.gear.param.ConstraintIntChoice;
import com.tallarix.gear.param.ConstraintNumberRange;
import com.tallarix.gear.param.ConstraintStringStringChoice;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamNumber;
import com.tallarix.gear.param.ParamString;
import com.tallarix.gear.uitools.HeaderLabel;
import com.tallarix.swingbean.RossLabel;

import java.awt.Component;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * Label view of one param element, shown as a header or a plain label. An optional override
 * constraint maps values to display text.
 */
public class ParamViewLabel extends ParamView {

    private JLabel label;
    private boolean suppressLabel;
    private LabelInfo emptyLabel;
    private GenericControlFormatter<Component> cf;
    private Constraint constraintOverride;

    /**
     * This constructor creates a param view for a label component.
     *
     * @param context the context in which to display the control.
     * @param dvOwner the tool in which the view is contained.
     * @param param the parameter to display.
     * @param index the index of the parameter.
     * @param suppressLabel a boolean to indicate whether to suppress the label corresponding to this view.
     * @param header a boolean which determines whether the label is shown as a header.
     * @param constraintOverride the constraint which replaces the constraint on the param.
     * @param configOverrides the property overrides.
     */
    public ParamViewLabel(IStyledElementContext<Component> context, IParamViewManager dvOwner, Param<?> param, int index, boolean suppressLabel, boolean header, Constraint constraintOverride, Map<String, String> configOverrides) throws ParamViewException {
        super(context, dvOwner, param, index, configOverrides);

        // The override is monitored only when it is not the param's own constraint.
        this.constraintOverride = constraintOverride; // override the constraint
        if (constraintOverride != null && constraintOverride != param.getConstraint()) {
            monitorConstraint(constraintOverride);
        }

        this.suppressLabel = suppressLabel;
        // The text shows the value with format info removed. formatControl then applies that
        // format info to the label.
        String val = getParam().getValueAsString(getIndex());
        cf = getContext().getControlFormatter();
        label = header ? new HeaderLabel(cf.removeFormatInfo(val)) : new RossLabel(cf.removeFormatInfo(val));
        label.putClientProperty("elementIndex", Integer.valueOf(index));
        cf.formatControl(val, label);

        // Returned instead of the param name when the label is suppressed.
        emptyLabel = new LabelInfo("");

        installClientProperties(new JComponent[] {label}, null);
    }

    /**
     * This method will retrieve the label, or an empty label when the label is suppressed.
     *
     * @return the label corresponding to the parameter label.
     */
    @Override
    public LabelInfo getLabelText() {
        if (suppressLabel) {
            return emptyLabel;
        }

        return super.getLabelText();
    }

    /**
     * This method does nothing because the readonly control cannot be made editable.
     *
     * @param editable whether the control should be editable of not.
     */
    @Override
    public void setEditable(boolean editable) {
        // do nothing uneditable
    }

    /**
     * Displays the parameter value on the label, mapped through the override constraint if set.
     */
    @Override
    protected void displayParamValue(final Param<?> param) {
        // Label updates must run on the event dispatch thread, so a call from another thread is
        // re-posted and returns.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    displayParamValue(param);
                }
            });

            return;
        }

        if (param != null) {
            String val = null;
            // The override maps the value only when it differs from the param's own constraint.
            // Otherwise, or when no mapping is found, the raw value string is shown.
            if (constraintOverride != null && constraintOverride != param.getConstraint()) {
                // using new constraint to map value
                if (param instanceof ParamNumber) {
                    Number numberVal = ((ParamNumber) param).getValue(getIndex());
                    if (numberVal != null) {
                        if (constraintOverride instanceof ConstraintIntChoice) {
                            val = ((ConstraintIntChoice) constraintOverride).getStringOf(numberVal.intValue());
                        } else if (constraintOverride instanceof ConstraintNumberRange) {
                            val = String.format(java.util.Locale.ROOT, "%." + ((ConstraintNumberRange) constraintOverride).getRealPrecision() + "f", numberVal.doubleValue());
                        }
                    }
                } else if (param instanceof ParamString) {
                    if (constraintOverride instanceof ConstraintStringStringChoice) {
                        String strVal = ((ParamString) param).getValue(getIndex());
                        val = ((ConstraintStringStringChoice) constraintOverride).getStringOf(strVal);
                    }
                }
            }

            if (val == null) {
                val = param.getValueAsString(getIndex());
            }

            label.setText(cf.removeFormatInfo(val));
            cf.formatControl(val, label);
        }
    }

    /**
     * Replaces the override constraint on the label and monitors the change
     *
     * @param oldConstraint the old constraint to replace.
     * @param newConstraint the new constraint to replace with.
     */
    @Override
    public int replaceConstraint(Constraint oldConstraint, Constraint newConstraint) {
        // The new constraint is adopted when there is no override or the old one is the current
        // override. With no override, even the param's own constraint is adopted. It is then
        // neither monitored nor used for mapping, because it matches the param's constraint. This
        // never rebuilds the view and always returns 0.
        if (constraintOverride == null || constraintOverride == oldConstraint) {
            constraintOverride = newConstraint;
            monitorConstraint(newConstraint);
            // Redisplays the value under the new constraint and notifies listeners with index -1.
            paramChanged(getParam());
        }
        return 0;
    }

    /**
     * Fetches the GUI control for this view.
     */
    @Override
    public JComponent getControl() {
        return label;
    }

    /**
     * Returns the fill hint for this view.
     */
    @Override
    public int getFillHint() {
        return 1;
    }

    /**
     * Returns false as the views are not locked from rights.
     */
    @Override
    public boolean isRightsLocked() {
        return false;
    }

    /**
     * Returns the widget hint for this view.
     */
    @Override
    public int getWidgetHint() {
        return 100;
    }

    /**
     * Gets the constraint on the dataview.
     */
    @Override
    public Constraint getConstraint() {
        return constraintOverride;
    }
}
