/*
 * Shows a numeric value as a read-only LED level meter: the constructor configures a LevelMeter
 * from optional string properties, then builds a DisplayVsControlUtils that maps the constraint's
 * real range onto the meter's LED count. updateControls converts the current value to an LED
 * level, and getSetting converts the level back to a real value. There is no editing control and
 * commitEdit does nothing. updateRangeData rebuilds the mapping on the event dispatch thread and
 * pushes the new current value.
 */
package com.tallarix.gear.uitools;

import com.tallarix.common.connection.util.StringParseUtils;
import com.tallarix.common.oglml.format.GenericControlFormatter;
import com.tallarix.gear.param.ConstraintNumberRange;
import com.tallarix.gear.util.DisplayVsControlUtils;
import com.tallarix.swingbean.meter.LevelMeter;

import java.awt.Component;
import java.awt.Dimension;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class EntryFieldAudioMeter extends EntryField<Double> implements IUpdatableRangeUI {
	/**
	 * Keys looked up in the constructor's props map; PROPS groups all eight of them.
	 */
	public static final String PROP_RED_COUNT = "w.redcount";
	public static final String PROP_YELLOW_COUNT = "w.yellowcount";
	public static final String PROP_GREEN_COUNT = "w.greencount";
	public static final String PROP_RED_COLOR = "w.redcolor";
	public static final String PROP_YELLOW_COLOR = "w.yellowcolor";
	public static final String PROP_GREEN_COLOR = "w.greencolor";
	public static final String PROP_ORIENTATION = "w.orientation";
	public static final String PROP_REVERSE = "w.reverse";

	public static final String[] PROPS = new String[] { PROP_RED_COUNT, PROP_YELLOW_COUNT, PROP_GREEN_COUNT,
			PROP_RED_COLOR, PROP_YELLOW_COLOR, PROP_GREEN_COLOR, PROP_ORIENTATION, PROP_REVERSE };

	private LevelMeter control;
	private DisplayVsControlUtils dvcUtil = null;

	/**
	 * Creates a audio meter entry field.
	 * 
	 * @param constraint ConstraintNumberRange that holds the min max value range.
	 * @param val Floating point value to set the meter to.
	 * @param props Map of string options for the LevelMeter class.
	 * @param cf GenericControlFormatter class.
	 */
	public EntryFieldAudioMeter(final ConstraintNumberRange constraint, double val, Map<String, String> props,
			GenericControlFormatter<Component> cf) {
		this.control = new LevelMeter();

		if (props != null) {
			String v;
			// A key that is absent or mapped to null leaves the LevelMeter default in place.
			if ((v = props.get(PROP_RED_COUNT)) != null) {
				this.control.setRedLEDCount(StringParseUtils.parseInt((v)));
			}

			if ((v = props.get(PROP_GREEN_COUNT)) != null) {
				this.control.setGreenLEDCount(StringParseUtils.parseInt((v)));
			}

			if ((v = props.get(PROP_YELLOW_COUNT)) != null) {
				this.control.setYellowLEDCount(StringParseUtils.parseInt((v)));
			}

			if ((v = props.get(PROP_RED_COLOR)) != null) {
				this.control.setRedLevelColor(cf.parseColor((v)));
			}

			if ((v = props.get(PROP_GREEN_COLOR)) != null) {
				this.control.setGreenLevelColor(cf.parseColor((v)));
			}

			if ((v = props.get(PROP_YELLOW_COLOR)) != null) {
				this.control.setYellowLevelColor(cf.parseColor((v)));
			}

			if ((v = props.get(PROP_ORIENTATION)) != null) {
				// Any value other than exactly "horizontal" selects vertical orientation.
				this.control.setHorizontal("horizontal".equals(v));
			}

			if ((v = props.get(PROP_REVERSE)) != null) {
				// Only the exact string "true" turns reversal on.
				this.control.setReverse("true".equals(v));
			}
		}

		// Built after the LED counts are applied, because getTotalLEDs sets the upper end of the
		// display range, whose lower end is 0.
		this.dvcUtil = new DisplayVsControlUtils(constraint.getMinval().doubleValue(), constraint.getMaxval()
				.doubleValue(), 0, this.control.getTotalLEDs(), constraint.getRealPrecision());
		this.control.setOpaque(false);
		// The meter is opaque only when the system property "efficient" is "true"; otherwise it
		// stays transparent.
		if ("true".equals(System.getProperty("efficient"))) {
			this.control.setOpaque(true);
		}
		this.control.setMinimumSize(new Dimension(10, 75));
		// The meter keeps its own maximum width, but its height may grow without limit.
		this.control.setMaximumSize(new Dimension((int) control.getMaximumSize().getWidth(), Integer.MAX_VALUE));
		this.control.setPreferredSize(new Dimension(15, 100));
		// Editing is switched on only around the initial setValue, so the field stays read-only
		// afterwards.
		setEditable(true);
		setValue(val);
		setEditable(false);
	}

	@Override
	public JComponent getControl() {
		return control;
	}

	@Override
	public JComponent getEditingControl() {
		return null;
	}

	@Override
	public void commitEdit() {
	}

	@Override
	public String getSetting() {
		// Returns the value rebuilt from the integer LED level, not the exact stored value.
		return String.valueOf(dvcUtil.displayToRealValue(control.getLevel()));
	}

	@Override
	protected void setAppropriateBorder() {
	}

	@Override
	public void updateControls() {
		// The cast to int drops the fractional part of the display value.
		control.setLevel((int) dvcUtil.realValueToDisplay(this.getValue()));
	}

	/**
	 * Method to update EntryFieldAudioMeter's min and max values with the given ConstraintNumberRange
	 * constraints.
	 */
	@Override
	public boolean updateRangeData(final ConstraintNumberRange constraints, final Number currentValue,
			final String[] labelOverride) {
		// re-run on the event dispatch thread
		if (!SwingUtilities.isEventDispatchThread()) {
			// Off the event dispatch thread, the same call is queued to run later and true is
			// returned at once.
			SwingUtilities.invokeLater(new Runnable() {

				/**
				 * Method run from Runnable interface
				 */
				@Override
				public void run() {
					updateRangeData(constraints, currentValue, labelOverride);
				}
			});

			return true;
		}
		// Only the real range and precision change; the LED count comes from the existing meter.
		this.dvcUtil = new DisplayVsControlUtils(constraints.getMinval().doubleValue(), constraints.getMaxval()
				.doubleValue(), 0, this.control.getTotalLEDs(), constraints.getRealPrecision());
		setEditable(true);
		setValue(currentValue.doubleValue());
		setEditable(false);
		// force an update
		updateControls();
		return true;
	}

}
