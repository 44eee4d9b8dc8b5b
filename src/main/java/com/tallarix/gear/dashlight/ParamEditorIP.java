package com.tallarix.gear.dashlight;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.gear.dashlight.contexts.IParamViewManager;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamInt;
import com.tallarix.gear.param.ParameterEncodingException;
import com.tallarix.gear.uitools.EntryFieldIPAddressText;

import java.util.Map;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Edits one element of an int parameter as an IP address. Each change from the field is requested
 * on the parameter immediately.
 */
public class ParamEditorIP extends ParamEditor
{
	private EntryFieldIPAddressText entryIP;
	private int fillHint;

	public ParamEditorIP(IStyledElementContext context,
						 IParamViewManager dvOwner,
						 ParamInt param,
						 int index,
						 Map<String,String> configOverrides) throws ParamViewException
	{
		super(context, dvOwner, param, index, configOverrides);

		// Status views get fill hint 1 and all other views get 0.
		if (!dvOwner.isStatus(context))
			fillHint=0;
		else
			fillHint=1;

		entryIP = new EntryFieldIPAddressText(param.getValue(index).intValue());
		setEntryField(entryIP);

		entryIP.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				Param<?> param = getParam();
				if (param instanceof ParamInt) {
					try {
						((ParamInt)param).requestChange(entryIP.getValue(), getIndex());
					} catch (ParameterEncodingException pee) {
						// Encoding failures are printed and the field is put back to the
						// parameter's value.
						pee.printStackTrace();
						displayParamValue(param);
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
		if (param instanceof ParamInt)
			entryIP.setValue(((ParamInt)param).getValue(getIndex()).intValue());
	}

	public JComponent getControl() {
		return entryIP.getControl();
	}

	public int getWidgetHint() {
		return 14;
	}

	/*
	 * Get the ideal fill behavior.
	 */
	public int getFillHint() {
		return fillHint;
	}
}
