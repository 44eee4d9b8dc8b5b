package com.tallarix.gear.style.elementfactories;

import java.io.File;
import java.io.IOException;

import org.slf4j.LoggerFactory;

/**
 * The application-wide registry of generic widgets, the last one searched. Its descriptors are
 * read from the directory named by the system property "gear.widgets", when set.
 */
public class GlobalWidgetRegistry extends WidgetRegistry {
    public static final String DIR_PROPERTY = "gear.widgets";

    private static GlobalWidgetRegistry shared;

    public static synchronized WidgetRegistry getSharedRegistry() {
        if (shared == null) {
            shared = new GlobalWidgetRegistry();
            String dir = System.getProperty(DIR_PROPERTY);
            if (dir != null && new File(dir).isDirectory()) {
                try {
                    shared.registerDescriptors(WidgetDescriptor.getDescriptors(new File(dir)));
                } catch (IOException e) {
                    LoggerFactory.getLogger(GlobalWidgetRegistry.class).warn("Cannot read widgets in " + dir, e);
                }
            }
        }
        return shared;
    }
}
