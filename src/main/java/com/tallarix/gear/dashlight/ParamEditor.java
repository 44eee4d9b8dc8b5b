package com.tallarix.gear.dashlight;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.gear.dashlight.contexts.IParamViewManager;
import com.tallarix.gear.param.Constraint;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.uitools.EntryField;
import com.tallarix.gear.uitools.IControlArrayEntryField;

import java.util.Map;

import javax.swing.JComponent;

/**
 * A param view that edits its element through an EntryField; subclasses create the field and
 * forward its changes to the param.
 */
public abstract class ParamEditor extends ParamView {
    private EntryField<?> entryField;

    protected ParamEditor(IStyledElementContext context, IParamViewManager dvOwner, Param<?> param, int index,
                          Map<String, String> configOverrides) throws ParamViewException {
        super(context, dvOwner, param, index, configOverrides);
    }

    /** Sets the field and marks its controls so scripts and the page can find this editor. */
    protected void setEntryField(EntryField<?> field) {
        this.entryField = field;
        if (field == null) {
            return;
        }
        JComponent[] comps = field instanceof IControlArrayEntryField
                ? ((IControlArrayEntryField) field).getControls() : new JComponent[] { field.getControl() };
        JComponent edit = field.getEditingControl();
        if (edit != null && edit != field.getControl()) {
            JComponent[] all = new JComponent[comps.length + 1];
            System.arraycopy(comps, 0, all, 0, comps.length);
            all[comps.length] = edit;
            comps = all;
        }
        installClientProperties(comps, field);
    }

    public EntryField<?> getEntryField() {
        return entryField;
    }

    @Override
    public void setEditable(boolean editable) {
        if (entryField != null) {
            entryField.setEditable(editable);
        }
    }

    /** The constraint the editor uses: by default the param's own. */
    @Override
    public Constraint getConstraint() {
        Param<?> p = getParam();
        return p == null ? null : p.getConstraint();
    }
}
