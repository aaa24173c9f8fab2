// Stand-in for the node runtime's logging helpers.
package com.tibco.ep.dtm.logging;

import org.slf4j.Logger;

public final class LoggingHelpers {
    private LoggingHelpers() {
    }

    /**
     * The throwable's message (its class name when it has none), after the prefix when one is
     * given, followed with its causes' messages when asked.
     */
    public static String throwableToString(Throwable throwable, boolean withCauses, String prefix) {
        StringBuilder text = new StringBuilder((prefix == null) ? "" : prefix);
        text.append(messageOf(throwable));
        for (Throwable cause = throwable.getCause(); withCauses && cause != null; cause = cause.getCause()) {
            text.append(": ").append(messageOf(cause));
        }
        return text.toString();
    }

    private static String messageOf(Throwable throwable) {
        return (throwable.getMessage() != null) ? throwable.getMessage() : throwable.getClass().getName();
    }

    public static void debug(Logger logger, Throwable throwable) {
        logger.debug(throwableToString(throwable, true, null), throwable);
    }

    public static void warn(Logger logger, Throwable throwable) {
        logger.warn(throwableToString(throwable, true, null), throwable);
    }
}
