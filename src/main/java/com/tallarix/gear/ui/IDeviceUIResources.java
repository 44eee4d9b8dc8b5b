/*
 * Contract for per-owner UI resources. Listeners learn of image changes through property-change
 * events, and clearResources and rebuildResources drop and recreate param-bound state. The getters
 * return image data, widgets and layouts, and close comes from IMustBeClosed.
 */
package com.tallarix.gear.ui;

import com.tallarix.common.oglml.ILayoutDescriptor;
import com.tallarix.common.util.IMustBeClosed;
import com.tallarix.gear.device.IDeviceImageData;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.style.elementfactories.WidgetRegistry;

import java.beans.PropertyChangeListener;

public interface IDeviceUIResources extends IMustBeClosed {
    void addPropertyChangeListener(String name, PropertyChangeListener listener);
    void removePropertyChangeListener(String name, PropertyChangeListener listener);
    void addPropertyChangeListener(PropertyChangeListener listener);
    void removePropertyChangeListener(PropertyChangeListener listener);

    void clearResources();
    void rebuildResources();

    IDeviceImageData getDeviceImageData();
    IDeviceImageData getDeviceImageData(ObjectID eoID);
    IDeviceImageData getDeviceImageData(Param<?> iconsParam);
    WidgetRegistry   getDeviceWidgets();
    
    /**
     * Both layout lookups return null by default; only implementations that override them supply a
     * layout.
     */
    default ILayoutDescriptor getLayoutDescriptor(String oglmlURL) {
        return null;
    }

    default ILayoutDescriptor getLayoutDescriptor(String oglmlURL, String type, boolean fallbackIfNull) {
        return null;
    }
}
