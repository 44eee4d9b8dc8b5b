/*
 * Edits one element of a string parameter through an EntryFieldLicensing, built from the
 * parameter's name and its value at the given index. Changes in the field go to requestChange on
 * the parameter through a change listener. displayParamValue pushes the parameter's value back
 * into the field.
 */
package com.tallarix.gear.dashlight;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.gear.dashlight.contexts.IParamViewManager;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamString;
import com.tallarix.gear.param.ParameterEncodingException;
import com.tallarix.gear.uitools.EntryFieldLicensing;

import java.util.Map;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ParamEditorLicensing extends ParamEditor
{
	private EntryFieldLicensing entryField;

	public ParamEditorLicensing(IStyledElementContext context,
								IParamViewManager dvOwner,
								ParamString param,
								int index,
							    Map<String,String> configOverrides) throws ParamViewException
	{
		super(context, dvOwner, param, index, configOverrides);

		entryField = new EntryFieldLicensing(param.getName(), param.getValue(getIndex()));
		setEntryField(entryField);

		entryField.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				Param<?> param = getParam();
				if (param instanceof ParamString) {
					try {
						((ParamString)param).requestChange(entryField.getValue(), getIndex());
					} catch (ParameterEncodingException pee) {
						// An encoding failure is only printed; unlike ParamEditorIP, the field is
						// not reset here to the parameter's value.
						pee.printStackTrace();
					}
				}
			}
		});
	}

	/*
	 * When the context changes, it can be necessary to view a different value
	 * of the same parameter.  This shows the correct value for the new context.
	 */
	protected void displayParamValue(Param<?> param) {
		if (param instanceof ParamString) {
			entryField.setValue(((ParamString)param).getValue(getIndex()));
		}
	}

	public JComponent getControl() {
		return entryField.getControl();
	}

	public int getWidgetHint() {
		return 9;
	}

	/*
	 * Get the ideal fill behavior.
	 */
	public int getFillHint() {
		return 0;
	}
}
