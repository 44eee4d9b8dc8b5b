/*
 * Checked exception that IUnloadable's unload and reload declare; it carries only a message.
 */
package com.tallarix.common.oglml.utils;

/**
 * Unloading or reloading content failed.
 */
public class UnloadableException extends Exception {

    private static final long serialVersionUID = 1L;

    public UnloadableException(String message) {
        super(message);
    }
}
