package com.ibm.pvcws.jaxp.util;

import com.ibm.pvcws.jaxrpc.encoding.PrimitiveSerializer;

import java.util.Date;

/**
 * Syslog-style logging facility.
 *
 * The following message model is used:
 * date time severity message
 *
 */
public class Logger {

    // log levels according to SYSLOG
    public static final byte EMERGENCY=0;
    public static final byte ALERT=1;
    public static final byte CRITICAL=2;
    public static final byte ERROR=3;
    public static final byte WARNING=4;
    public static final byte NOTICE=5;
    public static final byte INFO=6;
    public static final byte DEBUG=7;

    private static byte _level=Logger.ERROR;

    /**
     * Set message severity threshold. Only messages with a severity
     * lower or equal to <code>level</code> will be logged.
     *
     * @param level log level (log messages with level lower or equal are logged)
     */
    public static void setLevel(byte level) {
        _level=level;
    }

    /**
     * Get currently maximum log level.
     *
     * @return maximum log level
     */
    public static byte getLevel() {
        return _level;
    }

    /**
     * Return string representation for log level.
     * @param level logging level
     * @return string representation of logging level
     */
    private static String levelString(byte level) {
        switch(level) {

        case EMERGENCY:
            return WSMsg.getString("Logger.EMERG");

        case ALERT:
            return WSMsg.getString("Logger.ALERT");

        case CRITICAL:
            return WSMsg.getString("Logger.CRIT");

        case ERROR:
            return WSMsg.getString("Logger.ERR");

        case WARNING:
            return WSMsg.getString("Logger.WARN");

        case NOTICE:
            return WSMsg.getString("Logger.NOTICE");

        case INFO:
            return WSMsg.getString("Logger.INFO");

        case DEBUG:
            return WSMsg.getString("Logger.DEBUG");

        default:
            return WSMsg.getString("Logger.UNKNOWN");
        }
    }

    /**
     * One Date is shared by all calls and reset on each log, so log is not thread-safe.
     */
    private static Date date=new Date();
    /**
     * Perform logging.
     *
     * @param level log level
     * @param msg log message
     */
    public static void log(byte level, String msg) {

        // A lower number means a higher severity, so a message is dropped when its level is
        // numerically above the threshold. At the default ERROR level, levels 0 to 3 are logged.
        if (level>_level)
            return; // do nothing

        final StringBuffer sb = new StringBuffer();

        // The timestamp is taken when the message is written, after the level check.
        date.setTime(System.currentTimeMillis());
        sb.append(PrimitiveSerializer.date2Str(date));
        sb.append(": "); sb.append(levelString(level)); sb.append(": "); sb.append(msg);
        System.err.println(sb.toString());
    }
}
