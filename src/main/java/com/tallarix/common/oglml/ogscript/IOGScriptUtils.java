package com.tallarix.common.oglml.ogscript;

/**
 * Host-application callbacks for ogScript, stored in a context under the attribute
 * "OGScriptUtils" and reached through the {@code ogscript} global.
 */
public interface IOGScriptUtils
{
    void debug(String str);

    String getCurrentUser();
}
