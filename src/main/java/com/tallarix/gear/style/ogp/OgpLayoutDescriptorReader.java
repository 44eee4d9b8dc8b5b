package com.tallarix.gear.style.ogp;

import com.tallarix.common.connection.util.cache.ConnectionInfo;
import com.tallarix.common.connection.util.cache.ICacheableInfo;
import com.tallarix.common.oglml.ILayoutDescriptor;
import com.tallarix.common.oglml.XMLLayoutDescriptor;
import com.tallarix.common.oglml.utils.EncPanelUtils;
import com.tallarix.common.util.XMLUtils;
import com.tallarix.gear.device.Device;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Reads a device layout: inline OGLML, or a location ("eo://hex" external object or URL) fetched
 * through the device's cache.
 */
public class OgpLayoutDescriptorReader {
    private final Device.URLCache cache;

    public OgpLayoutDescriptorReader(Device.URLCache cache) throws IOException {
        if (cache == null) {
            throw new IOException("The device has no resource cache");
        }
        this.cache = cache;
    }

    /**
     * Returns an XML descriptor of the layout, or null when there is none (empty reference or
     * resource not available); content that is not readable XML throws IOException.
     */
    public ILayoutDescriptor getLayoutDescriptor(String layout) throws IOException {
        if (layout == null || layout.trim().isEmpty()) {
            return null;
        }
        String ref = layout.trim();
        if (ref.startsWith("<")) {
            return new XMLLayoutDescriptor(parse(new InputSource(new StringReader(ref)), null).getDocumentElement());
        }
        ICacheableInfo info = cache.getCacheableInfo(ref);
        ConnectionInfo conn = info == null ? null : info.attemptConnection(true);
        if (conn == null) {
            return null;
        }
        try (InputStream in = EncPanelUtils.getDefault().initInputStream(conn.getInputStream())) {
            URL src = null;
            if (!ref.startsWith("eo:/")) {
                try {
                    src = new URL(ref);
                } catch (MalformedURLException e) {
                    // relative to the device; no source URL is recorded
                }
            }
            InputSource is = new InputSource(in);
            Document doc = parse(is, src);
            if (src != null) {
                doc.getDocumentElement().setUserData("srcurl", src, null);
            }
            return new XMLLayoutDescriptor(doc.getDocumentElement());
        }
    }

    private static Document parse(InputSource source, URL src) throws IOException {
        if (src != null) {
            source.setSystemId(src.toString());
        }
        try {
            return XMLUtils.getSecuredDocumentBuilder().parse(source);
        } catch (Exception e) {
            throw new IOException("Cannot read layout: " + e.getMessage(), e);
        }
    }
}
