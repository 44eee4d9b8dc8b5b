package com.tallarix.common.oglml.context;

import org.w3c.dom.Element;

/**
 * The elements currently being built, innermost on top; stops recursive builds.
 */
public interface IExclusionStack {

    /** True when the element is already being built further up. */
    boolean isExcluded(Element element);

    void push(ExclusionInfo info);

    /** The top entry, or null when empty. */
    ExclusionInfo peek();

    ExclusionInfo pop();
}
