package com.tallarix.gear.dashlight;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.format.GenericControlFormatter;
import com.tallarix.gear.dashlight.contexts.IParamViewManager;
import com.tallarix.gear.param.Constraint;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.uitools.EntryFieldString;

import java.awt.Component;
import java.util.Map;

import javax.swing.JComponent;

/**
 * Read-only text view of one param element, with formatting tags removed from the value.
 */
public class ParamViewDisplay extends ParamView {

    private EntryFieldString field;
    private GenericControlFormatter<Component> cf;

    /**
     * This constructor creates a param view for a readonly control.
     *
     * @param context the context in which to display the control.
     * @param dvOwner the tool in which the view is contained.
     * @param param the parameter to display.
     * @param index the index of the parameter.
     * @param configOverrides the property overrides.
     */
    public ParamViewDisplay(IStyledElementContext<Component> context, IParamViewManager dvOwner, Param<?> param, int index, Map<String, String> configOverrides) throws ParamViewException {
        super(context, dvOwner, param, index, configOverrides);

        cf = context.getControlFormatter();

        field = new EntryFieldString(-1, cf.removeAllTags(param.getValueAsString(getIndex())));
        field.setEditable(false);
        installClientProperties(new JComponent[] {field.getControl()}, field);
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
     * This method will display the changed value of the parameter.
     *
     * @param param the parameter that changed.
     */
    @Override
    public void displayParamValue(Param<?> param) {
        if (param == null) {
            return;
        }

        // Null until the constructor has built the field, although value events can already arrive
        // once setParam has registered the listeners.
        if (field == null) {
            return;
        }

        String value = param.getValueAsString(getIndex());
        // A null value is shown as an empty string.
        if (value != null) {
            field.setValue(cf.removeAllTags(value));
        } else {
            field.setValue("");
        }
    }

    @Override
    public JComponent getControl() {
        return field.getControl();
    }

    /**
     * Returns the fill hint for this view.
     */
    @Override
    public int getFillHint() {
        return 5;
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
        return 1;
    }

    /**
     * Gets the constraint on the dataview.
     */
    @Override
    public Constraint getConstraint() {
        // With no constraint, the base replaceConstraint ignores any non-null old constraint. Only
        // a change from null to a constraint triggers a rebuild.
        return null;
    }
}
