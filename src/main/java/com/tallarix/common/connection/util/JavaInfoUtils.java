package com.tallarix.common.connection.util;

/**
 * Facts about the running JVM.
 */
public final class JavaInfoUtils
{
    private JavaInfoUtils()
    {
    }

    /** True when running on a Java 5 (1.5) JVM. */
    public static boolean isJava5()
    {
        return System.getProperty("java.specification.version", "").equals("1.5");
    }
}
