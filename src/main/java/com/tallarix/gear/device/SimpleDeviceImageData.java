/*
 * Wraps an already resolved image URL as device image data. getFrom turns a URL string into an
 * instance, trying the context's own path lookup first and then the device's base URL. Equality
 * and hashing both compare the URL's string form.
 */
package com.tallarix.gear.device;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.util.ContextUtils;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Image data at a plain URL.
 */
public class SimpleDeviceImageData implements IDeviceImageData {
    private final URL url;

    public SimpleDeviceImageData(URL url) {
        this.url = url;
    }

    /**
     * Resolves the URL string against the context, else against the base URL of its device.
     */
    public static IDeviceImageData getFrom(String imageUrl, IStyledElementContext ctx) throws MalformedURLException {
        URL url = ContextUtils.getFromPath(ctx, imageUrl);
        // This fallback runs only when the context lookup found nothing and the context belongs to
        // a device; a null from toURLStr leaves url null, so the throw below fires.
        if (url == null && ctx instanceof IDeviceContext) {
            String s = ConnectionSettings.toURLStr(((IDeviceContext<?>) ctx).getDevice().getBaseURL(), imageUrl);
            url = s == null ? null : new URL(s);
        }
        if (url == null) {
            throw new MalformedURLException(imageUrl);
        }
        return new SimpleDeviceImageData(url);
    }

    public URL getURL() {
        return url;
    }

    @Override
    public boolean equals(Object o) {
        // Compares string forms so that this agrees with hashCode below.
        return o instanceof SimpleDeviceImageData && ((SimpleDeviceImageData) o).url.toString().equals(url.toString());
    }

    @Override
    public int hashCode() {
        return url.toString().hashCode();
    }
}
