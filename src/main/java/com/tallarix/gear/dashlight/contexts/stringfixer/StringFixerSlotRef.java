/*
 * Replaces %slot N% placeholders with the primary identifier of the device in slot N. The slot is
 * looked up in the frame that holds the context's device. A context that is not a styled element,
 * or any missing frame, table or device along that chain, gives null.
 */
package com.tallarix.gear.dashlight.contexts.stringfixer;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.util.ISimpleContext;
import com.tallarix.common.util.stringfixers.StringFixerRegex;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.dashlight.contexts.DeviceContextMatcher;
import com.tallarix.gear.device.DeviceTable;
import com.tallarix.gear.device.GearFrame;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This is used to replace <i>%slot#%</i> placeholders
 * with the <b>device id</b> for that node.<br>
 *
 */
public class StringFixerSlotRef extends StringFixerRegex {

	/**
	 * Spaces may sit between slot and the digits, so %slot 3% and %slot3% both capture 3.
	 */
	private static final String SLOT_REF = "\\Q%slot\\E *(\\d+)\\Q%\\E";
	private DeviceContextMatcher contextMatcher = new DeviceContextMatcher();

	public StringFixerSlotRef() {
		super(Pattern.compile(SLOT_REF));
	}

	@SuppressWarnings("resource")
	@Override
	protected String getReplacementValue(ISimpleContext context, Matcher match) {
		if(context instanceof IStyledElementContext) {

			int slot = Integer.parseInt(match.group(1));

			Device dev;
			// The frame comes from the device matched to this context, so slot numbers count
			// within that frame.
			GearFrame frame = contextMatcher.getDevice((IStyledElementContext) context).getFrame();
			if(frame == null) {
				return null;
			}

			DeviceTable dt = frame.getDevices();
			if(dt == null) {
				return null;
			}

			dev = dt.get(slot);
			if(dev == null) {
				return null;
			}

			return dev.getPrimaryIdentifier();
		}

		return null;
	}

}
