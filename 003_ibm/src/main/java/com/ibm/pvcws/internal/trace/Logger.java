package com.ibm.pvcws.internal.trace;

import com.ibm.pvcws.internal.jaxrpc.encoding.PrimitiveSerializer;

import java.util.Date;

/**
 * Syslog-style logging facility.
 *
 * The following message model is used:
 * date time severity [class] message
 *
 * Levels are those of the OSGi LogService. The threshold is read from the system property
 * <code>com.ibm.pvcws.trace.level</code> (1 to 4, default 1: errors only).
 */
public class Logger {

    // log levels according to the OSGi LogService
    public static final int ERROR=1;
    public static final int WARNING=2;
    public static final int INFO=3;
    public static final int DEBUG=4;

    private static int _level=Integer.getInteger("com.ibm.pvcws.trace.level", ERROR).intValue();

    /**
     * Set message severity threshold. Only messages with a severity
     * lower or equal to <code>level</code> will be logged.
     *
     * @param level log level (log messages with level lower or equal are logged)
     */
    public static void setLevel(int level) {
        _level=level;
    }

    /**
     * Get currently maximum log level.
     *
     * @return maximum log level
     */
    public static int getLevel() {
        return _level;
    }

    public static boolean isDebugLogged() {
        return _level>=DEBUG;
    }

    public static boolean isInfoLogged() {
        return _level>=INFO;
    }

    /**
     * Return string representation for log level.
     * @param level logging level
     * @return string representation of logging level
     */
    private static String levelString(int level) {
        switch(level) {

        case ERROR:
            return Messages.getString("Logger.ERR");

        case WARNING:
            return Messages.getString("Logger.WARN");

        case INFO:
            return Messages.getString("Logger.INFO");

        case DEBUG:
            return Messages.getString("Logger.DEBUG");

        default:
            return Messages.getString("Logger.UNKNOWN");
        }
    }

    /**
     * One Date is shared by all calls and reset on each log.
     */
    private static Date date=new Date();
    /**
     * Perform logging.
     *
     * @param level log level
     * @param msg log message
     */
    public static void log(int level, String msg) {
        log(level, msg, (Throwable) null);
    }

    public static void log(int level, String cls, String msg) {
        log(level, cls+": "+msg, (Throwable) null);
    }

    public static void log(int level, String msg, Throwable t) {

        // A lower number means a higher severity, so a message is dropped when its level is
        // numerically above the threshold. At the default ERROR level, only level 1 is logged.
        if (level>_level)
            return; // do nothing

        final StringBuffer sb = new StringBuffer();

        // The timestamp is taken when the message is written, after the level check.
        synchronized (date) {
            date.setTime(System.currentTimeMillis());
            sb.append(PrimitiveSerializer.date2Str(date));
        }
        sb.append(": "); sb.append(levelString(level)); sb.append(": "); sb.append(msg);
        System.err.println(sb.toString());
        if (t!=null)
            t.printStackTrace();
    }
}
