package com.tallarix.common.oglml.context;

import org.w3c.dom.Element;

/**
 * Creates the context for an element whose {@code contexttype} names this factory.
 */
public interface IContextFactory<T> {

    /** Returns the new context (possibly a placeholder), or null when none can be made. */
    IStyledElementContext<T> createContext(IStyledElementContext<T> parent, Element contextElement);
}
