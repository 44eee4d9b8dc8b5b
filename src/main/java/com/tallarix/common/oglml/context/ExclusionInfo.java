package com.tallarix.common.oglml.context;

import org.w3c.dom.Element;

/**
 * One entry of an exclusion stack: an element being built, chained to the enclosing entry.
 */
public class ExclusionInfo {

    private final ExclusionInfo parent;
    private final Element element;

    public ExclusionInfo(ExclusionInfo parent, Element element) {
        this.parent = parent;
        this.element = element;
    }

    public ExclusionInfo getParent() {
        return parent;
    }

    public Element getElement() {
        return element;
    }

    /** True when this entry or an enclosing one holds the element. */
    public boolean contains(Element e) {
        for (ExclusionInfo i = this; i != null; i = i.parent) {
            if (i.element == e) {
                return true;
            }
        }
        return false;
    }
}
