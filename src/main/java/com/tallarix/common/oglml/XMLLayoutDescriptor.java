/*
 * Supplies an OGLML layout element, either given directly or parsed from a URL on the first
 * getLayoutElement call. The initialized flag marks the load as done, so later calls return the
 * stored element without reopening the URL.
 */
package com.tallarix.common.oglml;

import com.tallarix.common.oglml.utils.EncPanelUtils;
import com.tallarix.common.util.XMLUtils;

import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An OGLML layout given as an element, or read lazily from a file or URL on first use.
 */
public class XMLLayoutDescriptor implements IXMLLayoutDescriptor {

    private final URL url;
    private Element layoutElement;
    /**
     * Volatile so isInitialized can read it without taking the lock that getLayoutElement holds
     * while loading.
     */
    private volatile boolean initialized;

    public XMLLayoutDescriptor(Element layoutElement) {
        this.url = null;
        this.layoutElement = layoutElement;
        this.initialized = true;
    }

    public XMLLayoutDescriptor(URL url) {
        this.url = url;
    }

    public XMLLayoutDescriptor(File file) throws MalformedURLException {
        this(file.toURI().toURL());
    }

    /** True once the layout was given or a load attempt has finished. */
    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public synchronized Element getLayoutElement() {
        if (!initialized) {
            try (InputStream in = EncPanelUtils.getDefault().initInputStream(url.openStream())) {
                Document doc = XMLUtils.getSecuredDocumentBuilder().parse(in, url.toString());
                doc.getDocumentElement().setUserData("srcurl", url, null);
                layoutElement = doc.getDocumentElement();
            } catch (Exception e) {
                System.err.println("Unable to read layout " + url + ": " + e);
            }
            // Set even when loading failed, so a bad URL is tried only once and later calls return
            // null without retrying.
            initialized = true;
        }
        return layoutElement;
    }
}
