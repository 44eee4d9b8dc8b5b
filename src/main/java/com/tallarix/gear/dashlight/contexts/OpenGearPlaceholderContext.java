/*
 * Placeholder context that rebuilds itself when the device it stands for becomes available. It
 * listens for global device events from construction and removes its listener in close before the
 * parent's close runs. Only deviceChanged acts, rebuilding for an initialized device that matches
 * the primary identifier.
 */
package com.tallarix.gear.dashlight.contexts;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.swing.context.PlaceholderContext;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.DeviceListener2;

import java.awt.Component;

import org.w3c.dom.Element;

public class OpenGearPlaceholderContext extends PlaceholderContext implements DeviceListener2
{

  public OpenGearPlaceholderContext(IStyledElementContext<Component> parentContext,
                                    String primaryIdentifier,
                                    Element definingElement,
                                    PlaceholderContext.RestoreDataSourceAction dataSourceAction)
  {
    super(parentContext, primaryIdentifier, definingElement, dataSourceAction);
    Device.getGlobalDeviceListenerManager().addGlobalDeviceListener(this);
  }

  /**
   * Gets called when context gets closed.
   */
  @Override
  public void close()
  {
    Device.getGlobalDeviceListenerManager().removeGlobalDeviceListener(this);
    super.close();
  }

  // Rebuilds the placeholder once its device is available.
  private void restoreDevice(Device d)
  {
    doRebuild(null);
  }

  /**
   * Status, closing and property events need no action here.
   */
  public void statusChanged(Device device)
  {
  }

  /**
   * Uninitialized devices are ignored, and so is every device when no primary identifier is set.
   */
  public void deviceChanged(Device device)
  { // new device appeared or device status changed
    if (device.isInitialized())
    {
      final String neededID = getPrimaryIdentifier();
      if (neededID != null && device.matchesIdentifier(neededID))
      {
        restoreDevice(device);
      }
    }
  }

  public void deviceClosed(Device device)
  {
  }

  public void propertyUpdated(String propertyName, Object oldValue, Object newValue)
  {
  }

}
