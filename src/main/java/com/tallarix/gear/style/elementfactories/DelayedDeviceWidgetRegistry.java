/*
 * Widget registry bound to one device that resolves its parent lazily: each descriptor or
 * widget-list lookup first calls initParent, which, until a non-null parent has been set, fetches
 * the device widgets from the device's UI resources and installs them as parent.
 */
package com.tallarix.gear.style.elementfactories;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.ui.impl.DeviceUIResourceService;

/**
 * Widget registry that looks up the device's widget registry as its parent on first use.
 */
public class DelayedDeviceWidgetRegistry extends WidgetRegistry
{

    private boolean parentSet = false;
    private Device d;

    public DelayedDeviceWidgetRegistry(Device d)
    {
        this.d = d;
    }

    @Override
    protected void setParentRegistry(WidgetRegistry parentRegistry)
    {
        // Only a non-null parent counts as set, so passing null, or getting a null device widget
        // registry in initParent, makes the next lookup try again.
        if (parentRegistry != null)
        {
            parentSet = true;
        }
        super.setParentRegistry(parentRegistry);
    }

    protected void initParent()
    {
        if (!parentSet)
        {
            setParentRegistry(DeviceUIResourceService.getSingleton().getUIResources(d)
                    .getDeviceWidgets());
        }
    }

    @Override
    public WidgetDescriptor getWidgetDescriptor(String widgetID)
    {
        initParent();
        return super.getWidgetDescriptor(widgetID);
    }

    @Override
    public WidgetDescriptor getWidgetDescriptor(String widgetID, String version)
    {
        initParent();
        return super.getWidgetDescriptor(widgetID, version);
    }

    @Override
    public WidgetDescriptor[] getAvailableWidgets(IStyledElementContext ctx,
            boolean includeGenerics)
    {

        initParent();
        return super.getAvailableWidgets(ctx, includeGenerics);
    }

}
