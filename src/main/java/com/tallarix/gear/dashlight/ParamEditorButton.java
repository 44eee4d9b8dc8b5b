package com.tallarix.gear.dashlight;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.gear.dashlight.contexts.IParamViewManager;
import com.tallarix.gear.param.ConstraintIntChoice;
import com.tallarix.gear.param.ParamInt;

import java.util.Map;

/**
 * A choice param edited with a push button: a click sets the next choice (toggles between two).
 */
public class ParamEditorButton extends ParamEditorButtonAbstract {
    public ParamEditorButton(IStyledElementContext context, IParamViewManager dvOwner, ParamInt param, int index, int widgetHint,
                             ConstraintIntChoice constraintOverride, Map<String, String> configProperties) throws ParamViewException {
        super(context, dvOwner, param, index, constraintOverride != null ? constraintOverride : param.getConstraint(), widgetHint,
              configProperties);
    }
}
