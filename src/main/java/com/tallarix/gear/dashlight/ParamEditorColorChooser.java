package com.tallarix.gear.dashlight;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.gear.dashlight.contexts.IParamViewManager;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamInt;
import com.tallarix.gear.param.ParamNumber;
import com.tallarix.gear.param.ParamString;
import com.tallarix.gear.param.ParameterEncodingException;
import com.tallarix.gear.uitools.EntryFieldColorChooser;

import java.util.Map;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A parameter editor for colors.
 */
public class ParamEditorColorChooser extends ParamEditor {

	public static final String PROP_SHOW_COLOR_STRING = "w.showstring";

	//=======================================================================================================

	// Associated entry field
	private EntryFieldColorChooser colorField;
	private int fillHint;
	private int widgetHint;

	//=======================================================================================================

	public ParamEditorColorChooser(IStyledElementContext context, IParamViewManager dvOwner, Param<?> param, int index, boolean asPopup, Map<String, String> configOverrides) throws ParamViewException {
		super(context, dvOwner, param, index, configOverrides);

		if (asPopup) {
			// Hint 33 is reported for the popup form and hint 23 for the inline form.
			widgetHint = 33;
		} else {
			widgetHint = 23;
		}

		// fillHint depends on whether the owner reports a status for this context.
		if (!dvOwner.isStatus(context)) {
			fillHint = 0;
		} else {
			fillHint = 1;
		}

		Object paramValue = param.getValue(index);

		int precision = 0;
		boolean showStr = true;
		boolean asString = true;
		if (param instanceof ParamNumber) {
			// Numeric params are edited as an int with the param's precision and never show the
			// colour string.
			asString = false;
			showStr = false;
			precision = ((ParamNumber)param).getPrecisionFieldValue();
		} else {
			// For string params, the colour string is shown unless w.showstring is exactly
			// "false", so an absent property shows it.
			showStr = !"false".equals(this.getConfigProperty(PROP_SHOW_COLOR_STRING));
		}

		// Immediate mode is enabled only when w.immediate is exactly "true". The same w.format is
		// used again when displaying string values.
		colorField = new EntryFieldColorChooser(paramValue, precision, asPopup, showStr, asString, "true".equals(getConfigProperty("w.immediate")), getConfigProperty("w.format"));
		setEntryField(colorField);

		colorField.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				Param<?> param = getParam();
				try {
					// The chooser's value is sent to the param without a type check. Encoding
					// failures are printed, the edit is not applied and the chooser is put back to
					// the param's value.
					param.requestChange(colorField.getValue(), getIndex());
				} catch (ParameterEncodingException ex) {
					// TODO: Might want to add an error dialog here
					ex.printStackTrace();
					displayParamValue(param);
				}
			}
		});
	}


	//=======================================================================================================


	/**
	 * Redisplay the parameter value from the associated param. This maybe needed if another source
	 * has changed the param value.
	 */
	protected void displayParamValue(Param<?> param) {
		// A null value leaves the display unchanged, and param types other than ParamInt and
		// ParamString are ignored.
		if (colorField != null && param != null && param.getValue(this.getIndex()) != null) {
			if (param instanceof ParamInt) {
				colorField.setValue(Integer.valueOf(((ParamInt)param).getValue(this.getIndex()).intValue()));
			} else if (param instanceof ParamString) {
				String format = this.getConfigProperty("w.format");
				// String values are converted using the same w.format given to the chooser, so the
				// display and the editor agree on the format.
				colorField.setValue(Integer.valueOf(EntryFieldColorChooser.stringToInt(((ParamString)param).getValue(this.getIndex()), format)));
			}
		}
	}

	public JComponent getControl() {
		return colorField.getControl();
	}



	public int getFillHint() {
		return fillHint;
	}

	public int getWidgetHint() {
		return widgetHint;
	}
}
