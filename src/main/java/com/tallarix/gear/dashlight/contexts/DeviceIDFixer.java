/*
 * Fills a MultiStringFixer with replacements for placeholders such as "%widget%", "%widget-path%",
 * "%baseoid%", "%frame%" and "%device%". The constructor registers three separate fixer classes
 * plus anonymous AbstractStringFixer subclasses, each keyed by its token. Each reads its value
 * from the ISimpleContext it is given and returns null when the context does not supply one.
 * "%frame%" and "%device%" work only on styled element contexts, through a DeviceContextMatcher.
 */
package com.tallarix.gear.dashlight.contexts;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.util.ISimpleContext;
import com.tallarix.common.util.stringfixers.AbstractStringFixer;
import com.tallarix.common.util.stringfixers.MultiStringFixer;
import com.tallarix.gear.dashlight.contexts.stringfixer.StringFixerParamValue;
import com.tallarix.gear.dashlight.contexts.stringfixer.StringFixerSlotRef;
import com.tallarix.gear.dashlight.contexts.stringfixer.StringFixerWidgetRel;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.dashlight.contexts.DeviceContextMatcher;
import com.tallarix.gear.style.elementfactories.Widget;

import java.net.MalformedURLException;
import java.net.URISyntaxException;

/**
 * DeviceIDFixer
 *
 * This is a StringFixer subclass that replaces the device-scope-specific IDs that Dashlight uses
 * in its internal widget ids.
 */
public class DeviceIDFixer extends MultiStringFixer
{
    /**
     * Used by the "%frame%" and "%device%" fixers to find the device for a styled element context.
     */
    private DeviceContextMatcher contextMatcher = new DeviceContextMatcher();

    /**
     * Every instance registers its own fresh set of fixers.
     */
    public DeviceIDFixer()
    {
        registerDefaults();
    }

    private void registerDefaults()
    {
        registerFixer(new StringFixerParamValue());
        registerFixer(new StringFixerSlotRef());
        registerFixer(new StringFixerWidgetRel());
        // %widget%: This isn't really a device-specific thing.
        registerFixer(new AbstractStringFixer("%widget%")
        {
            @Override
            protected Object getReplacement(ISimpleContext context)
            {
                Object widget = context.getAttribute("widget");
                if (widget instanceof Widget)
                {
                    return ((Widget)widget).getElementId();
                }
                return null;
            }
        });
        // Replaced with the widget's relative URL computed from an empty argument. A malformed URL
        // or URI is swallowed and yields null.
        registerFixer(new AbstractStringFixer("%widget-path%")
        {
            @Override
            protected Object getReplacement(ISimpleContext context)
            {
                Object widget = context.getAttribute("widget");
                if (widget instanceof Widget)
                {
                    try
                    {
                        return ((Widget)widget).getWidgetRelativeURL("");
                    }
                    catch (MalformedURLException | URISyntaxException e)
                    {}
                }
                return null;
            }
        });
        // Returns the raw "baseOID" attribute object, which may be null or a non-string value.
        registerFixer(new AbstractStringFixer("%baseoid%")
        {
            @Override
            protected Object getReplacement(ISimpleContext context)
            {
                return context.getAttribute("baseOID");
            }
        });
        // Only a styled element context can be matched to a device; other contexts, or no matching
        // device, give null. Otherwise the replacement is the primary identifier of the device's
        // frame.
        registerFixer(new AbstractStringFixer("%frame%")
        {
            @Override
            protected Object getReplacement(ISimpleContext context)
            {
                if (context instanceof IStyledElementContext)
                {
                    Device device = contextMatcher.getDevice((IStyledElementContext) context);
                    if (device != null)
                    {
                        return device.getFrame().getPrimaryIdentifier();
                    }
                }
                return null;
            }
        });
        // Same device lookup as "%frame%", but the replacement is the device's own primary
        // identifier rather than its frame's.
        registerFixer(new AbstractStringFixer("%device%")
        {
            @Override
            protected Object getReplacement(ISimpleContext context)
            {
                if (context instanceof IStyledElementContext)
                {
                    Device device = contextMatcher.getDevice((IStyledElementContext) context);
                    if (device != null)
                    {
                        return device.getPrimaryIdentifier();
                    }
                }
                return null;
            }
        });
    }
}
