package com.tallarix.common.oglml.ogscript;

import com.tallarix.common.oglml.context.IStyledElementContext;

import org.w3c.dom.Element;

/**
 * Installs an ogScript handler attribute (the processor's key in the context's processor map,
 * e.g. "onchange") found on an OGLML element.
 */
public interface IOGScriptHandlerProcessor
{
    /**
     * @param context the context the element is built in
     * @param element the element carrying the handler attribute
     * @param target the component built for the element, or null
     * @param script the handler script text
     * @return true if the handler was installed
     */
    boolean installHandler(IStyledElementContext<?> context, Element element, Object target, String script);
}
