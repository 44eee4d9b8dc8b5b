/*
 * Chooses which DataView to build for one element of a number parameter, based on the widget hint,
 * the constraint and whether the owner shows the view as editable or as status. getDataView first
 * checks a ParamInt label case and the whole-parameter table, EQ and script views. It then
 * resolves the constraint, normalises the hint through fixWidgetHint and walks a chain of alarm,
 * IP, colour, range, display and choice editors. fixWidgetHint keeps only the hints allowed for
 * the constraint kind, hands choice constraints to ParamEditorChoice and turns other hints into 0,
 * or throws under strict validation.
 */
package com.tallarix.gear.dashlight;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.gear.dashlight.contexts.IParamViewManager;
import com.tallarix.gear.dashlight.paramgraph.ParamViewEQGraph;
import com.tallarix.gear.dashlight.paramtable.NewParamViewTable;
import com.tallarix.gear.dashlight.paramtable.ParamViewScriptTable;
import com.tallarix.gear.param.AlarmTable;
import com.tallarix.gear.param.Constraint;
import com.tallarix.gear.param.ConstraintIntChoice;
import com.tallarix.gear.param.ConstraintNumber;
import com.tallarix.gear.param.ConstraintNumberNull;
import com.tallarix.gear.param.ConstraintNumberRange;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamInt;
import com.tallarix.gear.param.ParamNumber;

import java.util.Map;

/**
 * Factory for getting a DataView for a number parameter (ParamInt or another ParamNumber).
 * 
 * @see DataView
 */
public class ParamEditorFactoryNumber
{
	/**
	 * Chooses the view for one element of a number parameter, or returns null when none applies. A
	 * hintOverride of -1 means the parameter's own widget hint is used (see fixWidgetHint).
	 */
	public static DataView
	getDataView(IStyledElementContext context,
				IParamViewManager dvOwner,
				ParamNumber param,
				int index,
				int orientation,
				int hintOverride,
				ConstraintNumber constraintOverride,
				Map<String,String> configOverrides
				) throws ParamViewException
	{
		// This uses the parameter's own hint, not hintOverride, and runs before the override
		// switch. A ParamInt with hint 15 or 16 and a choice constraint always gets a label,
		// whatever override is passed.
		if (param instanceof ParamInt) {
			switch (param.getWidgetHint()) {
				case 15: //fall thru
				case 16: {
					if (param.getConstraint() instanceof ConstraintIntChoice)
						return new ParamViewLabel(context, dvOwner, param, index, false, true, constraintOverride, configOverrides);
				} break;
			}
		}
		// Hints 36, 46 and 101 are matched against hintOverride before any constraint check. They
		// build a view only for index 0, and every other index gets null, so those elements get no
		// view of their own.
		switch (hintOverride) {
			case 36: //table editor
				if (index == 0)
					return new NewParamViewTable(context, dvOwner, param, index, constraintOverride, configOverrides);
				return null;
			case 46: //EQ editor
				if (index == 0)
					return new ParamViewEQGraph(context, dvOwner, param, index, constraintOverride, configOverrides);
				return null;
			case 101: //script table
				if (index == 0)
					return new ParamViewScriptTable(context, dvOwner, param, index, constraintOverride, configOverrides);
				return null;
		}
		// From here on the override fully replaces the parameter's constraint, including in the
		// hint check below.
		ConstraintNumber constraint = param.getConstraint();
		if (constraintOverride != null)
			constraint = constraintOverride;
		// Example with hintOverride -1: a parameter whose own hint is 14 and whose constraint is
		// ConstraintNumberNull keeps 14. Hint 7 with the same constraint becomes 0 when validation
		// is not strict.
		int hint = fixWidgetHint(param, index, hintOverride, constraint);
		// The alarm table is checked before editability and hint, so an int parameter with an
		// AlarmTable constraint always gets the alarm view.
		if (constraint instanceof AlarmTable && (param instanceof ParamInt))
			return new ParamViewAlarm(context, dvOwner, (ParamInt)param, index, (AlarmTable)constraint, configOverrides);
		// The only way to fail this test is a view that is not editable or is in status mode, with
		// hint 0 and a choice constraint of at most one choice. Short-circuiting means the cast
		// runs only when the constraint is a ConstraintIntChoice.
		if ((dvOwner.isParamViewEditable(context, param) && !dvOwner.isStatus(context)) || hint != 0 || !(constraint instanceof ConstraintIntChoice) || ((ConstraintIntChoice)constraint).getChoiceCount() > 1) {
			// When this fails, for example a read-only parameter with hint 0 and a range
			// constraint, control drops to the plain ParamViewDisplay below.
			if ((dvOwner.isParamViewEditable(context, param) && !dvOwner.isStatus(context)) || hint != 0) {
				// TYPE_INT32 + TYPE_ARRAY is the int32 array type, so hints 14, 23 and 33 apply to
				// a single int32 and to an int32 array alike.
				if ((param.getType() == Param.TYPE_INT32  || param.getType() == Param.TYPE_INT32 + Param.TYPE_ARRAY) && hint == 14) { //ipaddr
					return new ParamEditorIP(context, dvOwner, (ParamInt)param, index, configOverrides);
				} else
				if ((param.getType() == Param.TYPE_INT32  || param.getType() == Param.TYPE_INT32 + Param.TYPE_ARRAY) && hint == 23) {
					// Hints 23 and 33 both build the colour chooser and differ only in the boolean
					// flag passed.
					return new ParamEditorColorChooser(context, dvOwner, (ParamInt)param, index, false, configOverrides);
				} else
				if ((param.getType() == Param.TYPE_INT32  || param.getType() == Param.TYPE_INT32 + Param.TYPE_ARRAY) && hint == 33) {
					return new ParamEditorColorChooser(context, dvOwner, (ParamInt)param, index, true, configOverrides);
				} else
				if ((!dvOwner.isStatus(context) || hint == 21) && constraint instanceof ConstraintNumberRange) {
					return new ParamEditorNumberRange(context, dvOwner, param, index, (ConstraintNumberRange)constraint, hint, configOverrides);
				}
				// A ConstraintNumberNull has no bounds to pass, so the range editor's constructor
				// without a constraint is used.
				if (constraint instanceof ConstraintNumberNull && !dvOwner.isStatus(context))
					return new ParamEditorNumberRange(context, dvOwner, param, index, hint, configOverrides);
				else
				if (dvOwner.isStatus(context) && ((param instanceof ParamInt) || constraint instanceof ConstraintNumberRange || constraint instanceof ConstraintNumberNull))
					return new ParamViewDisplay(context, dvOwner, param, index, configOverrides);
				else
				if (constraint instanceof ConstraintIntChoice && (param instanceof ParamInt))
					return ParamEditorChoice.getDataView(context, dvOwner, (ParamInt)param, index, orientation, hint, (ConstraintIntChoice)constraint, configOverrides);
				// Any other editable combination, such as a non-int parameter with a choice
				// constraint, gets no view.
				return null;
			}
			return new ParamViewDisplay(context, dvOwner, param, index, configOverrides);
		}
		return null;
	}

	/**
	 * Returns the hint to use for a parameter and constraint; -1 means the parameter's own hint.
	 * Hints 0 to 2 always pass, and the rest pass only if listed for the constraint kind. Example:
	 * an INT16 parameter with ConstraintNumberNull and hint 3 passes the first list and keeps 3,
	 * though the second list lacks it.
	 */
	public static int
	fixWidgetHint(ParamNumber param, int index, int hint, Constraint constraint) throws ParamViewException
	{
		if (hint == -1)
			hint = param.getWidgetHint();
		switch(hint) {
			case 0:
			case 1:
			case 2:
				return hint;
		}
		// The first list applies to range constraints and to INT16 values or arrays with no
		// constraint or a ConstraintNumberNull.
		if (  (constraint instanceof ConstraintNumberRange)
			|| (((param.getType() == Param.TYPE_INT16 + Param.TYPE_ARRAY
			|| param.getType() == Param.TYPE_INT16)
				&& (constraint == null || (constraint instanceof ConstraintNumberNull))))) {
			switch(hint) {
				case 3:
				case 4:
				case 5:
				case 6:
				case 14: //ipaddr
				case 17:
				case 19:
				case 21:
				case 23:
				case 24:
				case 25:
				case 26:
				case 27:
				case 28:
				case 29:
				case 30:
				case 33: //color chooser
				case 34:
				case 37:
				case 38:
				case 40:
				case 43:
					return hint;
				default:
					// Without strict validation the switch breaks, and later checks decide; a
					// range constraint then ends at the final return 0.
					if (DashUtils.isStrictValidation())
						throw new ParamViewException("Invalid widget hint for range parameter " + param.getOid() + ": " + hint);
					break;
			}
		}
		// The second list is narrower: hints 3, 4, 19 and 24 to 27 are allowed only in the range
		// case above.
		if (constraint instanceof ConstraintNumberNull) {
			switch(hint) {
				case 5:
				case 6:
				case 14: //ipaddr
				case 17:
				case 21:
				case 23:
				case 28:
				case 29:
				case 30:
				case 33: //color chooser
				case 34:
				case 37:
				case 38:
				case 40:
				case 43:
					return hint;
				default:
					if (DashUtils.isStrictValidation())
						throw new ParamViewException("Invalid widget hint for number parameter " + param.getOid() + ": " + hint);
					break;
			}
			return 0;
		} else
		if (constraint instanceof ConstraintIntChoice)
			return ParamEditorChoice.fixWidgetHint(param, index, hint);
		// Any other constraint, including a null one on a non-INT16 parameter, resets the hint to
		// 0.
		return 0;
	}
}
