package com.tallarix.common.util.debug;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared access point for the application's debug message listener, to which ogScript's
 * debug(str) output is routed. By default messages go to the log.
 */
public class DebugReporterFactory {
    /** Receives debug messages. */
    public interface DebugMessageListener {
        void reportMessage(String message);
    }

    private static final Logger logger = LoggerFactory.getLogger(DebugReporterFactory.class);

    private static final DebugReporterFactory shared = new DebugReporterFactory();

    private final DebugMessageListener listener = message -> logger.info("{}", message);

    public static DebugReporterFactory getShared() {
        return shared;
    }

    public DebugMessageListener getDebugMessageListener() {
        return listener;
    }
}
