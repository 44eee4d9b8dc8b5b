package com.tallarix.gear.dashlight;

import com.tallarix.common.connection.util.StringParseUtils;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.util.NamedChoice;
import com.tallarix.common.util.stringfixers.StringFixerRegistry;
import com.tallarix.gear.dashlight.contexts.IParamViewManager;
import com.tallarix.gear.device.IExternalObjectFetcher;
import com.tallarix.gear.param.Constraint;
import com.tallarix.gear.param.ConstraintIntChoice;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamInt;
import com.tallarix.gear.param.ParamNumber;
import com.tallarix.gear.param.ParamOwner;
import com.tallarix.gear.param.ParameterEncodingException;
import com.tallarix.gear.uitools.EntryField;
import com.tallarix.gear.uitools.EntryFieldChoice;
import com.tallarix.gear.uitools.EntryFieldChoiceSlider;
import com.tallarix.gear.uitools.EntryFieldList;
import com.tallarix.gear.uitools.EntryFieldRadio;
import com.tallarix.gear.uitools.EntryFieldToggleButton;
import com.tallarix.gear.uitools.EntryFieldTouchTree;
import com.tallarix.gear.uitools.EntryFieldTree;
import com.tallarix.gear.uitools.ICanUpdateChoices;
import com.tallarix.gear.uitools.SliderConfiguration;

import java.util.Map;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A parameter editor that is based around using controls that have multiple choices. This covers
 * some of the simple choice param controls, like binary toggles, as well as things like trees
 * and lists.
 */
public class ParamEditorChoice extends ParamEditor {

	/**
	 * Usual factory-type method for getting a parameter view. If the constraint in use
	 * is not a choice constraint, this will return null.
	 */
	public static DataView getDataView(IStyledElementContext context, IParamViewManager dvOwner, ParamInt param, int index, int orientation, int widgetHint, ConstraintIntChoice constraintOverride, Map<String, String> configProperties) throws ParamViewException {
		// An override constraint, when given, takes precedence over the param's own constraint.
		Constraint pConstraint =  constraintOverride == null ? param.getConstraint() : constraintOverride;
		if (!(pConstraint instanceof ConstraintIntChoice)) {
			return null;
		}
		ConstraintIntChoice choiceConstraint = (ConstraintIntChoice)pConstraint;
		NamedChoice[] choices = choiceConstraint.getChoices();

		// This must run before the tests below: it resolves -1 to the param's own hint and turns
		// unsupported hints into 0, or throws under strict validation.
		widgetHint = fixWidgetHint(param, index, widgetHint);

		// A button is used when hint 0 has at most one choice, or when hint 11 or 12 has at most
		// two choices.
		if (((widgetHint==0) && (choices.length<= 1)) ||
			(((widgetHint==12) || (widgetHint==11)) && (choices.length<=2)) ||
			(widgetHint==39))
		{
			// Use a button for these cases, but choose the nearest style of button to what we are given
			// (unless hint was none, in which case just use a standard button)
			return new ParamEditorButton(context, dvOwner, param, index, widgetHint, constraintOverride, configProperties);
		}
		// Popup needs at least one value in the choice range
		else if (widgetHint == 20 && choices.length > 0) {
			// With hint 20 and no choices, control falls through to the generic ParamEditorChoice
			// below.
			return new ParamEditorPopupMenu(context, dvOwner, param, index, widgetHint, constraintOverride, configProperties);
		}
		// If we're editing a number, but with file hint, then we're really doing a file download link
		else if(widgetHint == 18) {
			// The fetcher stays null unless the param's owner can fetch external objects, and
			// ParamEditorFileDownload receives it that way.
			IExternalObjectFetcher fetcher = null;
			ParamOwner owner = param.getParamOwner();
			if(owner instanceof IExternalObjectFetcher) {
				fetcher = (IExternalObjectFetcher)owner;
			}
			return new ParamEditorFileDownload(context, dvOwner, fetcher, param, index, orientation, constraintOverride, configProperties);
		} else {
			// This receives the already-fixed hint, so the constructor never sees -1 from this
			// path.
			return new ParamEditorChoice(context, dvOwner, param, index, orientation, widgetHint, constraintOverride, configProperties);
		}
	}

	/**
	 * Check if the widget hint is okay for an choice param, and fix up if not.
	 *
	 * @throws ParamViewException
	 */
	public static int fixWidgetHint(ParamNumber param, int index, int hint) throws ParamViewException {
		// A hint of -1 means "use the param's own widget hint".
		if (hint == -1) {
			hint = param.getWidgetHint();
		}
		switch (hint) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 15:
			case 16:
			case 18:
			case 20:
			case 22:
			case 24:
			case 25:
			case 26:
			case 27:
			case 31:
			case 32:
			case 35:
			case 39:
				return hint;

			// The following are not valid for choice parameters. When running in test mode,
			// these will throw an exception, when running for real, just fall back to hint 0.
			default:
				// Strict validation turns a bad hint into an error. Otherwise 0 is returned, which
				// the constructor maps to the default choice control.
				if (DashUtils.isStrictValidation()) {
					throw new ParamViewException("Invalid widget hint for choice parameter " + param.getOid() + ": " + hint);
				}
				return 0;
		}
	}


	//=======================================================================================================

	private EntryField<Integer> editor; // Particular editor control
	private int widgetHint;
	private int fillHint = 0;
	private int previousIndex = 0;
	private ConstraintIntChoice constraintOverride = null;
	//=======================================================================================================

	/**
	 * Construct a parameter editor for a particular parameter.
	 *
	 * @throws ParamViewException
	 */
	public ParamEditorChoice(IStyledElementContext context, IParamViewManager dvOwner, ParamInt param, int index, int orientation, int hintOverride, ConstraintIntChoice constraintOverride, Map<String, String> configProperties) throws ParamViewException {
		super(context, dvOwner, param, index, configProperties);
		// Starting from the construction index means displayParamValue only re-applies choices
		// after the index actually changes.
		this.previousIndex = index;
		this.constraintOverride = constraintOverride;

		Constraint constraint = constraintOverride == null ? param.getConstraint() : constraintOverride;
		// Get out if there are not choices to work with
		if (!(constraint instanceof ConstraintIntChoice)) {
			throw new ParamViewException("Choice constraints are required for this type of parameter editor");
		}
		ConstraintIntChoice pconstraint = (ConstraintIntChoice)constraint;

		// The hint is not passed through fixWidgetHint here, so an unlisted hint ends up at the
		// default EntryFieldChoice branch.
		int widgetToUse = hintOverride != -1 ? hintOverride: param.getWidgetHint();

		// If we're creating an editor for a checkbox or toggle, let's see if we can reduce
		// the list of choices to a single choice of two options
		NamedChoice trueValue = null, falseValue = null;

		NamedChoice [] choices = pconstraint.getChoices();
		if (widgetToUse == 8 || widgetToUse == 13) {
			// Ideal case - just two choices
			if (choices.length == 2) {
				falseValue = choices[0];
				trueValue = choices[1];
			}
			// Single choice - construct custom false value if we can
			else if (choices.length == 1) {
				// The synthetic false value is one below the single choice and reuses its name.
				// For example, choice 5 gives false value 4.
				falseValue = new NamedChoice(choices[0].getValue() - 1, choices[0].getName());
				trueValue = choices[0];
			}
			// If we have more than two choices, then we must choose the corresponding
			// pair of choices according to which column of the multi-select this is
			else if (choices.length > 2 && choices.length % 2 ==0 && choices.length >= (index + 1) * 2) {
				falseValue = choices[index * 2];
				trueValue = choices[index * 2 + 1];
			}

			// A toggle needs two choices with different values. Without them, strict validation
			// throws; otherwise the hint drops to 0.
			if (trueValue == null || falseValue == null || trueValue.getValue() == falseValue.getValue()) {
				if (DashUtils.isStrictValidation()) {
					throw new ParamViewException("Invalid widget hint for parameter " + param.getOid() + ": 2 different choices required for checkbox/toggle hints");
				} else {
					widgetToUse = 0;
				}
			}
		}

		// We might build a monitor on the structure to listen for a constraint change
		monitorConstraint(constraintOverride);

		// Without a usable hint, fall back to the default choice control
		if (widgetToUse == 0 || (widgetToUse == 8 && (trueValue == null || falseValue == null))) {
			// Hint 7 has no case in the switch below, so it lands on the default EntryFieldChoice.
			widgetToUse = 7;
		}

		// This records the hint after all fallbacks, so getWidgetHint can differ from the hint
		// requested.
		widgetHint = widgetToUse;

		// Every branch reads the param's value at getIndex() as a Number to set the initial
		// selection, so that value must be non-null.
		switch (widgetToUse) {
			case 3:	// Horizontal Slider
				fillHint = 4;
				editor = EntryFieldChoiceSlider.createIntegerEntry(param.getValue(getIndex()).intValue(), pconstraint.getChoices(), SliderConfiguration.SliderType.HorizontalSlider, this.getContext().getControlFormatter(), this.copyConfigProperties(SliderConfiguration.SLIDER_PROPS));
				break;
			case 4:			// Vertical Slider
				fillHint = 8;
				editor = EntryFieldChoiceSlider.createIntegerEntry(param.getValue(getIndex()).intValue(), pconstraint.getChoices(), SliderConfiguration.SliderType.VerticalSlider, this.getContext().getControlFormatter(), this.copyConfigProperties(SliderConfiguration.SLIDER_PROPS));
				break;
			case 5:			// Spinner
				fillHint = 0;
				editor = EntryFieldChoiceSlider.createIntegerEntry(param.getValue(getIndex()).intValue(), pconstraint.getChoices(), SliderConfiguration.SliderType.Spinner, this.getContext().getControlFormatter(), this.copyConfigProperties(SliderConfiguration.SLIDER_PROPS));
				break;
			case 8:			// Binary Toggle
				fillHint = 0;
				// The fourth argument is the only difference between hint 8 (true) and hint 13
				// (false). The instant-off mode is enabled only when w.instantoff is exactly
				// "true".
				editor = EntryFieldToggleButton.createIntToggle(param.getValue(getIndex()).intValue(), trueValue, falseValue, this.getContext().getControlFormatter(), true, "true".equals(getConfigProperty("w.instantoff")));
				break;
			case 13:		// Toggle Checkbox
				fillHint = 0;
				editor = EntryFieldToggleButton.createIntToggle(param.getValue(getIndex()).intValue(), trueValue, falseValue, this.getContext().getControlFormatter(), false, "true".equals(getConfigProperty("w.instantoff")));
				break;
			case 22:			// Radio Buttons
				fillHint = 1;
				editor = EntryFieldRadio.createIntRadio(pconstraint.getChoices(), param.getValue(getIndex()).intValue(), true, true, this.getContext().getControlFormatter());
				break;
			case 24:	// Horizontal slider with no number label
				fillHint = 4;
				editor = EntryFieldChoiceSlider.createIntegerEntry(param.getValue(getIndex()).intValue(), pconstraint.getChoices(), SliderConfiguration.SliderType.HorizontalSliderNoLabel, this.getContext().getControlFormatter(), this.copyConfigProperties(SliderConfiguration.SLIDER_PROPS));
				break;
			case 25:	// Vertical slider with no number label
				fillHint = 8;
				editor = EntryFieldChoiceSlider.createIntegerEntry(param.getValue(getIndex()).intValue(), pconstraint.getChoices(), SliderConfiguration.SliderType.VerticalSliderNoLabel, this.getContext().getControlFormatter(), this.copyConfigProperties(SliderConfiguration.SLIDER_PROPS));
				break;
			case 27:
				fillHint = 0;
				editor = EntryFieldChoiceSlider.createIntegerEntry(param.getValue(getIndex()).intValue(), pconstraint.getChoices(), SliderConfiguration.SliderType.TouchWheel, this.getContext().getControlFormatter(), this.copyConfigProperties(SliderConfiguration.SLIDER_PROPS));
				break;
			case 31:
				fillHint = 3;
				// When w.touchtree is "true", the touch variant is used. Hints 31 and 32 differ
				// only in fillHint and the final flag.
				if ("true".equals(getConfigProperty("w.touchtree"))) {
					editor = EntryFieldTouchTree.createIntTree(this.getID(), pconstraint.getChoices(), param.getValue(getIndex()).intValue(), this.getContext().getControlFormatter(), false);
				} else {
					editor = EntryFieldTree.createIntTree(getID(), pconstraint.getChoices(), param.getValue(getIndex()).intValue(), this.getContext().getControlFormatter(), false);
				}
				break;
			case 32:
				fillHint = 0;
				if ("true".equals(getConfigProperty("w.touchtree"))) {
					editor = EntryFieldTouchTree.createIntTree(this.getID(), pconstraint.getChoices(), param.getValue(getIndex()).intValue(), this.getContext().getControlFormatter(), true);
				} else {
					editor = EntryFieldTree.createIntTree(getID(), pconstraint.getChoices(), param.getValue(getIndex()).intValue(), this.getContext().getControlFormatter(), true);
				}
				break;
			case 35:
				fillHint = 0;
				// Get optional row height info if available
				Integer rowHeight = null;
				String rh = getConfigProperty("w.rowheight");
				if (rh != null) {
					// The row height text is passed through the string fixer for this context
					// before parsing. If w.rowheight is absent, rowHeight stays null.
					rowHeight = StringParseUtils.parseIntSafe(StringFixerRegistry.getSingleton().fixID(rh, context));
				}
				editor = EntryFieldList.createIntList(pconstraint.getChoices(), param.getValue(getIndex()).intValue(), this.getContext().getControlFormatter(), rowHeight, "true".equals(getConfigProperty("w.hgrid")));
				break;
			case 9:			// Radio Buttons
				fillHint = 1;
				editor = EntryFieldRadio.createIntRadio(pconstraint.getChoices(), param.getValue(getIndex()).intValue(), true, false, this.getContext().getControlFormatter());
				break;
			case 10:			// Radio Buttons
				fillHint = 0;
				editor = EntryFieldRadio.createIntRadio(pconstraint.getChoices(), param.getValue(getIndex()).intValue(), false, false, this.getContext().getControlFormatter());
				break;
			case 26:	// Fader bar
				fillHint = 0;
				editor = EntryFieldChoiceSlider.createIntegerEntry(param.getValue(getIndex()).intValue(), pconstraint.getChoices(), SliderConfiguration.SliderType.FaderBar, this.getContext().getControlFormatter(), this.copyConfigProperties(SliderConfiguration.SLIDER_PROPS));
				break;
			default:
				fillHint = 0;
				editor = new EntryFieldChoice(pconstraint.getChoices(), param.getValue(getIndex()).intValue(), this.getContext().getControlFormatter());
				break;
		}

		setEntryField(editor);

		editor.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// The param is looked up on every change rather than captured, and only a ParamInt
				// is updated. Encoding failures are printed, the edit is not applied and the control
				// is put back to the param's value.
				Param<?> param = getParam();
				if (param instanceof ParamInt) {
					try {
						((ParamInt)param).requestChange(editor.getValue(), getIndex());
					} catch (ParameterEncodingException ex) {
						// FIXME: Consider error dialog here?
						ex.printStackTrace();
						displayParamValue(param);
					}
				}
			}
		});
	}

	/**
	 * Attempt to update the list of choices for whatever control this is backed by.
	 * If the current control this uses is capable of updating, we'll update it
	 * and return true, otherwise return false.
	 */
	protected boolean updateChoices(ConstraintIntChoice choices) {
		// A null constraint is reported as "not updated" so that callers fall back to their own
		// handling.
		if(choices == null) {
			return false;
		}

		EntryField<?> ef = getEntryField();
		// Attempt to update the list of choices for this edit field
		if (ef instanceof ICanUpdateChoices && ((ICanUpdateChoices)ef).updateChoices(choices.getChoices(), getIndex())) {
			// The new constraint is stored only when an override was in use. Without an override,
			// the choices follow the param's constraint and the field stays null.
			if (constraintOverride != null) {
				constraintOverride = choices;
			}
			return true;
		}

		return false;
	}

	/**
	 * Get the current constraint associated with this control
	 */
	public Constraint getConstraint() {
		// This returns only the override, and null when the editor follows the param's own
		// constraint.
		return constraintOverride;
	}

	/**
	 * Redisplay the parameter value from the associated param. This maybe needed if another source
	 * has changed the param value.
	 */
	protected void displayParamValue(Param<?> param) {
		if (param instanceof ParamInt) {
			Number number = ((ParamInt)param).getValue(this.getIndex());
			// A null value or a missing editor leaves the display unchanged.
			if (number != null && editor != null) {
				editor.setValue(Integer.valueOf(number.intValue()));
			}

			// If the param index has changed, then re-obtain constraint
			if(previousIndex != this.getIndex()) {
				previousIndex = this.getIndex();
				// Only an override constraint is re-applied on an index change. With no override,
				// getConstraint returns null and the choices are left as they are.
				Constraint c = getConstraint();
				if(c instanceof ConstraintIntChoice) {
					updateChoices((ConstraintIntChoice)getConstraint());
				}
			}
		}
	}

	public JComponent getControl() {
		if (editor == null) {
			return null;
		}
		return editor.getControl();
	}

	public int getFillHint() {
		return fillHint;
	}

	/**
	 * Called to track on-the-fly param choice changes.
	 */
	public boolean paramStructureChanged(Param<?> param, String propertyName, Object oldValue, Object newValue) {
		// Perhaps new list of choices? If so, check if we can just use the existing widget
		Param<?> myParam = this.getParam();
		// This reacts only to a "Choices" change on this editor's own param, compared by identity.
		if (param == myParam && "Choices".equals(propertyName)) {
			Constraint oldC = (Constraint)oldValue;
			Constraint newC = (Constraint)newValue;
			// A result of 0 means the new choices were applied to the existing control. False
			// reports that they were not.
			if (replaceConstraint(oldC, newC) == 0) {
				return true;
			}
			return false;
		}
		return super.paramStructureChanged(param, propertyName, oldValue, newValue);
	}

	@Override
	public int replaceConstraint(Constraint oldConstraint, Constraint newConstraint) {
		// Useful if the param here had a global update, or if this is a temporary override constraint that has changed
		if ((constraintOverride == null || constraintOverride == oldConstraint || (oldConstraint instanceof ConstraintIntChoice && (constraintOverride instanceof ConstraintIntChoice && ((ConstraintIntChoice)oldConstraint).isSameChoices(constraintOverride)))) && newConstraint instanceof ConstraintIntChoice) {
			// Monitoring moves to the new constraint before the control is updated.
			monitorConstraint(newConstraint);
			if (updateChoices((ConstraintIntChoice)newConstraint)) {
				// Off the event thread, request a size check once the control has been updated
				if (!SwingUtilities.isEventDispatchThread()) {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							JComponent comp = editor.getEditingControl();
							if (comp != null) {
								propertySupport.firePropertyChange("SizeCheckNeeded", false, true);
							}
						}
					});
				}
				// Set the current value again, for the new ranges
				paramChanged(this.getParam());
				return 0;
			}
		}
		// Cases not handled above are delegated to ParamEditor.
		return super.replaceConstraint(oldConstraint, newConstraint);
	}

	public int getWidgetHint() {
		return widgetHint;
	}
}
