package com.tallarix.gear.uitools;

import com.tallarix.common.oglml.format.GenericControlFormatter;
import com.tallarix.gear.param.AlarmTable;

import java.awt.Component;

import javax.swing.JComponent;

/**
 * EntryFieldAlarm class is for entry fields that have alarms
 * 
 * 
 */
public class EntryFieldAlarm extends EntryField<Integer> implements IUpdatableAlarmUI {
	private AlarmTable alarms;
	/**
	 * All drawing is left to this display; this class only turns the value into text and a color
	 * tag.
	 */
	private EntryFieldIconDisplay internal = null;

	/**
	 * Allows an Entry Field to have alarms.
	 * 
	 * @param cf GenericControlFormatter.
	 * @param length Length of the display.
	 * @param at AlarmTable.
	 * @param useLabel Whether the display uses a label.
	 */
	public EntryFieldAlarm(GenericControlFormatter<Component> cf, int length, AlarmTable at,
			boolean useLabel) {
		this(cf, length, at, useLabel, -1);
	}

	/**
	 * Allows an Entry Field to have alarms.
	 * 
	 * @param cf GenericControlFormatter.
	 * @param length Length of the display.
	 * @param at AlarmTable.
	 * @param useLabel Whether the display uses a label.
	 * @param iconSize Size of the displayed icon.
	 */
	public EntryFieldAlarm(GenericControlFormatter<Component> cf, int length, AlarmTable at,
			boolean useLabel, int iconSize) {
		this.alarms = at;
		this.internal = new EntryFieldIconDisplay(cf, length, "", useLabel, iconSize);
	}

	@Override
	public JComponent getEditingControl() {
		return this.internal.getEditingControl();
	}

	@Override
	public JComponent getControl() {
		return this.internal.getControl();
	}

	@Override
	public void updateControls() {
		// Unboxed, so a null value throws here.
		int data = this.getValue();
		String text = alarms.getStringOf(data);
		int level = alarms.getSeverityOf(data);
		String color = null;
		// Severity 3 and any value outside 0, 1, 2 and 4 fall to the default grey.
		switch (level) {
			case 0:
				color = "00FF00";
				break; // green
			case 1:
				color = "FFFF00";
				break; // yellow
			case 2:
				color = "FF0000";
				break; // red
			case 4:
				color = "FFA500";
				break; // orange
			default:
				color = "888888";
		}

		// The tag goes before the text, as the formatter reads only a leading tag, so severity 2
		// gives "<#FF0000>" followed by the text.
		this.internal.setValue("<#" + color + ">" + text, true, false);

	}

	@Override
	public String getSetting() {
		return this.internal.getSetting();
	}

	/**
	 * Method to set the alarm table and the current value of this UI element.
	 */
	@Override
	public boolean updateAlarmData(AlarmTable alarms, Number data) {
		// Stored before setValue so any update it triggers reads the new table. data must not be
		// null.
		this.alarms = alarms;
		// force an update
		setValue(data.intValue(), true, false);
		return true;
	}

}
