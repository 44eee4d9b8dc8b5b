package com.tallarix.common.connection.util.cache;

import java.io.IOException;
import java.io.InputStream;

/**
 * An opened connection to a resource: gives the stream to read its content from.
 */
public class ConnectionInfo
{
    private final InputStream in;

    public ConnectionInfo(InputStream in)
    {
        this.in = in;
    }

    public InputStream getInputStream() throws IOException
    {
        return in;
    }
}
