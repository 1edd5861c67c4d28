package com.ibm.pvcws.internal.trace;

/**
 * Trace of the web-services runtime; written through {@link Logger} with the same levels
 * (1 error ... 4 debug) and threshold.
 */
public class Tracer {

    public static boolean isLoggable(int level) {
        // This uses the same rule as Logger: a level is loggable when it is numerically at or
        // below the threshold.
        return level<=Logger.getLevel();
    }

    public static void log(int level, String msg) {
        Logger.log(level, msg);
    }

    public static void debug(String msg) {
        Logger.log(Logger.DEBUG, msg);
    }
}
