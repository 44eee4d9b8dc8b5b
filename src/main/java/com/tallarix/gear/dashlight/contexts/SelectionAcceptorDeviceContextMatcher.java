/*
 * Finds the device for a selection acceptor by passing its context to the inherited lookup; a null
 * acceptor gives null.
 */
package com.tallarix.gear.dashlight.contexts;

import com.tallarix.common.graphnav.ui.ISelectionAcceptor;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.dashlight.contexts.DeviceContextMatcher;

public class SelectionAcceptorDeviceContextMatcher extends DeviceContextMatcher
{
  public Device getDevice(ISelectionAcceptor acceptor)
  {
    if(acceptor == null) return null;
    return getDevice(acceptor.getContext());
  }
}
