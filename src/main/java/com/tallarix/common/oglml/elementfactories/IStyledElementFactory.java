package com.tallarix.common.oglml.elementfactories;

import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;

import org.w3c.dom.Element;

/**
 * Builds the components for one OGLML element.
 */
public interface IStyledElementFactory<T> {

    /**
     * Returns the built components (index 0 is the principal one), an empty array when the
     * element was handled without a component, or null when this factory does not handle it.
     */
    T[] getStyledElement(Element element, IStyledElementContext<T> context) throws OGLMLException;
}
