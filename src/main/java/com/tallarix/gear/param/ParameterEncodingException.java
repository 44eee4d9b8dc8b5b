package com.tallarix.gear.param;

/**
 * Raised when a param value cannot be encoded, set or located.
 */
public class ParameterEncodingException extends Exception
{
    private static final long serialVersionUID = 1L;

    public ParameterEncodingException(String message)
    {
        super(message);
    }
}
