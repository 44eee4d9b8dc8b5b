package com.tallarix.common.oglml;

import org.w3c.dom.Element;

/**
 * Error while building components from an OGLML layout; may name the offending element.
 */
public class OGLMLException extends Exception {

    private static final long serialVersionUID = 1L;

    private Element badElement;

    public OGLMLException() {
    }

    public OGLMLException(String message) {
        super(message);
    }

    public OGLMLException(Throwable cause) {
        super(cause);
    }

    public OGLMLException(String message, Throwable cause) {
        super(message, cause);
    }

    public OGLMLException(String message, Throwable cause, Element badElement) {
        super(message, cause);
        this.badElement = badElement;
    }

    /** The element that failed to build, or null. */
    public Element getBadElement() {
        return badElement;
    }
}
