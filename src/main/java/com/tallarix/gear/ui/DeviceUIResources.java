/*
 * Supplies a device's UI resources from its params: widget descriptors from the param at 65300,
 * layouts from a caller URL or from the device's indexed touch params, and image data from icon
 * params holding an object ID number or a string. The constructor and rebuildResources clear all
 * state, install a handler that marks the widget registry stale whenever the widget param changes,
 * and register the param at 0xff0c as the default image source. Widgets load lazily:
 * getDeviceWidgets reloads the registry only when the stale flag is set.
 */
package com.tallarix.gear.ui;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.common.connection.util.cache.CacheableHttpInfo;
import com.tallarix.common.connection.util.cache.ConnectionInfo;
import com.tallarix.common.connection.util.cache.ICacheableInfo;
import com.tallarix.common.oglml.ILayoutDescriptor;
import com.tallarix.common.oglml.NullLayoutDescriptor;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.utils.EncPanelUtils;
import com.tallarix.gear.dashlight.contexts.DevicePageContext;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.ExternalObjectImageData;
import com.tallarix.gear.device.IDeviceImageData;
import com.tallarix.gear.device.SimpleDeviceImageData;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamNumber;
import com.tallarix.gear.param.ParamString;
import com.tallarix.gear.style.elementfactories.WidgetDescriptor;
import com.tallarix.gear.style.elementfactories.WidgetRegistry;
import com.tallarix.gear.style.ogp.OgpLayoutDescriptorReader;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;

public class DeviceUIResources extends AbstractUIResources {
    private Device                    d;
    private DeviceParamHandler        widgetHandler;
    private DeviceParamHandler        imageHandler;
    private DevicePageContext         internal = null;
    /**
     * Starts true so that the first getDeviceWidgets call loads the registry.
     */
    private boolean                   widgetInitNeeded = true;
    private WidgetRegistry            widgetRegistry = new WidgetRegistry();

    public DeviceUIResources(Device d) {
        this.d = d;
        rebuildResources();
    }

    @Override
    public void clearResources() {
        // The registry is marked stale before the handler is dropped, so the next getDeviceWidgets
        // call reloads from the param's current value.
        widgetInitNeeded = true;
        widgetRegistry.clearRegistry();
        imageHandler = null;
        // This class closes the widget handler itself because the handler is kept outside the
        // superclass's handler list.
        if (null!=widgetHandler) {
            widgetHandler.close();
            widgetHandler = null;
        }
        super.clearResources();
    }

    private void installWidgetHandler() {
        // Without this param no handler is installed and widget changes go untracked, although
        // initWidgets still reads the param value.
        Param<?> widgetParameter = d.getParam(OIDUtils.getFrom(65300));
        if (null!=widgetParameter) {
            widgetHandler = new DeviceParamHandler(widgetParameter) {
                @Override
                public void paramChanged(Param<?> param) {
                    // Only the flag is set here; the reload waits for the next getDeviceWidgets
                    // call.
                    widgetInitNeeded = true;
                }
            };
        }
    }
    
    protected void initWidgets() {
        // The flag is cleared first, so a failed or empty load is not retried until the param
        // changes or the resources are cleared.
        widgetInitNeeded = false;
        widgetRegistry.clearRegistry();
        String regInfo = d.getParamValue(OIDUtils.getFrom(65300), 0, null);
        // A missing or empty value leaves the registry empty.
        if (null!=regInfo && !regInfo.isEmpty()) {
            WidgetDescriptor[] descriptors = null;
            // A value starting with "<?" is parsed as inline descriptor markup. Any other value is
            // a location: it is resolved against the device base URL and fetched through the
            // device cache.
            if (!regInfo.startsWith("<?")) {
                try {
                    regInfo = ConnectionSettings.toURLStr(d.getBaseURL(), regInfo);
                    if (null==regInfo || regInfo.isEmpty()) return;
                    ICacheableInfo info = d.getCache(true)
                                           .getCacheableInfo(regInfo);
                    ConnectionInfo connInfo = null;
                    if (info instanceof CacheableHttpInfo) {
                        // HTTP cache entries are passed an explicit 5000 limit argument; other
                        // entries use the plain attempt.
                        connInfo = ((CacheableHttpInfo)info).attemptConnection(5000, true);
                    } else {
                        connInfo = info.attemptConnection(true);
                    }
                    if (null!=connInfo) {
                        // The location is passed as the first argument only when it is not an
                        // "eo:/" reference.
                        descriptors = WidgetDescriptor.getDescriptors(regInfo.startsWith("eo:/") ? null : regInfo, 
                                                                      EncPanelUtils.getDefault().initInputStream(connInfo.getInputStream()));
                    }
                } catch (MalformedURLException e) {
                    // Fetch failures are printed and leave the registry empty.
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                descriptors = WidgetDescriptor.getDescriptors(null, regInfo);
            }
            if (null!=descriptors) {
                widgetRegistry.registerDescriptors(descriptors);
            }
        }
    }

    
    @Override
    public WidgetRegistry getDeviceWidgets() {
        if (widgetInitNeeded) initWidgets();
        return this.widgetRegistry;
    }

    @Override
    public ILayoutDescriptor getLayoutDescriptor(String oglmlURL) {
        // The one-argument form always falls back to the device's layout params when the URL is
        // null or empty.
        return getLayoutDescriptor(oglmlURL, null, true);
    }
    
    @Override
    public ILayoutDescriptor getLayoutDescriptor(String oglmlURL, String type, boolean fallbackIfNull) {
        ILayoutDescriptor  layoutDescriptor = null;
        String             layoutURL        = oglmlURL;

        // The fallback applies only when it is enabled and no URL was given; a non-empty URL is
        // used as is.
        if (fallbackIfNull && (layoutURL==null || layoutURL.isEmpty())) {
            int oidTouch;
            int oid;
            // The "wizard" type reads the index pair 65306/65307. Any other type, including null,
            // reads 65294/65534.
            if ("wizard".equals(type)) {
                oidTouch = 65307;
                oid      = 65306;
            } else {
                oidTouch = 65534;
                oid      = 65294;
            }
            layoutURL = d.getIndexedTouchParameterValue(oid, oidTouch);
            if (null!=layoutURL && layoutURL.matches("^[a-fA-F0-9]+$")) layoutURL = "eo://"+layoutURL;
            else layoutURL = resolveAgainstDevice(layoutURL);
        }
        
        try {
            OgpLayoutDescriptorReader ldReader = new OgpLayoutDescriptorReader(d.getCache());
            layoutDescriptor = ldReader.getLayoutDescriptor(layoutURL);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // A missing descriptor or a read failure yields a NullLayoutDescriptor, so this method
        // never returns null.
        if (null==layoutDescriptor) layoutDescriptor = new NullLayoutDescriptor();
        return layoutDescriptor;
    }
    
    /**
     * A layout location from the device's params, resolved against the device base URL as 0xFF14
     * is; a file name is quoted (e.g. a space as %20) so the result is a well-formed URL. Inline
     * OGLML and locations that name a scheme stay.
     */
    private String resolveAgainstDevice(String location) {
        if (null==location || location.trim().startsWith("<") || null==d.getBaseURL()) return location;
        try {
            URI relative = new URI(null, null, location.trim(), null);
            return relative.isAbsolute() ? location.trim() : ConnectionSettings.toURLStr(d.getBaseURL(), relative.toString());
        } catch (MalformedURLException | URISyntaxException e) {
            // On a parse or URL failure the untrimmed input is returned.
            return location;
        }
    }

    @Override
    public void rebuildResources() {
        // Clearing first closes the old widget and image handlers, so stale listeners do not keep
        // firing alongside the new ones.
        clearResources();
        installWidgetHandler();
        registerImageHandler("node-image-url", d.getParam(OIDUtils.getFrom(0xff0c)), true);
    }
    
    public IStyledElementContext getInternalContext(boolean create) {
        if (internal==null && create) {
            internal = new DevicePageContext(null, d, null);
        }
        return internal;
    }

    @Override
    public IDeviceImageData getDeviceImageData(ObjectID eoID) {
        return new ExternalObjectImageData(eoID, d, d.getBaseURL());
    }

    @Override
    public IDeviceImageData getDeviceImageData(Param<?> iconsParam) {
        // A number param names an object by its first value, so [7] gives the object with ID 7. An
        // empty array, or a first value of 0 or below, gives null.
        if (iconsParam instanceof ParamNumber) {
            Number[] nums = ((ParamNumber)iconsParam).getValue();
            if (null!=nums && nums.length>0) {
                int value = nums[0].intValue();
                if (value>0) {
                    return getDeviceImageData(OIDUtils.getFrom(value));
                }
            }
        } else if (iconsParam instanceof ParamString) {
            String imageString = ((ParamString)iconsParam).getValue(0);
            if (null!=imageString) {
                if (imageString.startsWith("eo://")) {
                    return getDeviceImageData(OIDUtils.getFrom(imageString.substring(5)));
                } else {
                    try {
                        return SimpleDeviceImageData.getFrom(imageString, getInternalContext(true));
                    } catch (MalformedURLException e) {
                        // A malformed image string yields no image data instead of an exception.
                        return null;
                    }
                }
            }
        }
        // Params of any other type, or a null param, give null.
        return null;
    }
}
