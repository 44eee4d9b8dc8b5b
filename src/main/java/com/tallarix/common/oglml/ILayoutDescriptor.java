package com.tallarix.common.oglml;

/**
 * A page layout of some kind; only {@link IXMLLayoutDescriptor}s yield an OGLML document.
 */
public interface ILayoutDescriptor {
}
