package com.tallarix.gear.device;

/**
 * Reports a failure to fetch an external object.
 */
public class ExternalObjectException extends Exception {
    public ExternalObjectException(String message, Throwable cause) {
        super(message, cause);
    }
}
