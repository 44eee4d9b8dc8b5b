package com.tallarix.common.oglml;

import org.w3c.dom.Element;

/**
 * A layout given as an OGLML document.
 */
public interface IXMLLayoutDescriptor extends ILayoutDescriptor {

    /**
     * Returns the layout element (loading it first if needed; safe off the UI thread), or null
     * when it cannot be read. Its document element carries the user data "srcurl" when the
     * layout came from a URL.
     */
    Element getLayoutElement();
}
