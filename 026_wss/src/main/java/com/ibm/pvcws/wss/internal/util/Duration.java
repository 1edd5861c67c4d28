/*
 * Parses duration strings of the form "-P1Y2M3DT4H5M6.789S" into seven signed integer fields, and
 * adds such durations to a Calendar. parse walks the string one character at a time through a
 * state machine in which each state fixes which designators may come next; it uses lookupDigit to
 * measure each run of digits and stores the signed number in the field named by the designator
 * that follows. addTo adds each field to the matching Calendar field, carries overflow upward from
 * milliseconds to years, then steps days across month ends using common-year or leap-year month
 * lengths. No method changes the fields after construction or parse.
 */
package com.ibm.pvcws.wss.internal.util;

import com.ibm.pvcws.internal.trace.Logger;
import com.ibm.pvcws.internal.trace.Messages;
import com.ibm.pvcws.wss.WSSException;

import java.util.Calendar;

/**
 * This class represents the Duration data type
 */

public class Duration {

    /**
     * Class name passed to Logger.log as the source of debug messages.
     */
    private static final String clsName = Duration.class.getName();

    /**
     * Parser states; the ones that may end the input are ST_T, ST_YEAR, ST_MONTH, ST_DAY, ST_HOUR,
     * ST_MINUTE and ST_SECOND, each reached right after T or a designator letter, while every
     * state that has just read a number sits below 1000 and so needs more input.
     */
    private static final int ST_START = 0000;

    private static final int ST_NEG = 0001;

    private static final int ST_P = 0002;

    /**
     * A number has been read right after P and may be closed by Y, M or D.
     */
    private static final int ST_DIGIT_YMD = 0003;

    private static final int ST_T = 1004;

    private static final int ST_YEAR = 1005;

    private static final int ST_MONTH = 1006;

    private static final int ST_DAY = 1007;

    /**
     * A number has been read after the year, so only M or D may follow.
     */
    private static final int ST_DIGIT_MD = 0x08;

    private static final int ST_DIGIT_D = 0x09;

    /**
     * A number has been read after T and may be closed by H, M, S, or by a period that starts a
     * fraction of seconds.
     */
    private static final int ST_DIGIT_HMS = 0x0a;

    private static final int ST_HOUR = 1011;

    private static final int ST_MINUTE = 1012;

    private static final int ST_PERIOD = 0x0d;

    private static final int ST_SECOND = 1014;

    /**
     * A number has been read after the hours; M, S or a period may follow.
     */
    private static final int ST_DIGIT_MS = 0x0f;

    private static final int ST_DIGIT_S = 0x10;

    /**
     * Fraction digits have been converted to milliseconds; only S may follow.
     */
    private static final int ST_DIGIT_MILLI = 0x11;

    /**
     * Milliseconds per second, used by addTo for carrying and by parse to scale one or two
     * fraction digits.
     */
    private static final int ONE_SECOND = 1000;

    /**
     * Carry limits used by addTo: seconds per minute here, then minutes per hour and hours per day
     * below.
     */
    private static final int ONE_MINUTE = 60;

    private static final int ONE_HOUR = 60;

    private static final int ONE_DAY = 24;

    /**
     * Days in each month of a common year, indexed by the zero-based Calendar.MONTH value.
     */
    private static final int[] ONE_MONTH1 =
                    { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };

    /**
     * The same table for leap years, differing only in February.
     */
    private static final int[] ONE_MONTH2 =
                    { 31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };

    /**
     * Each field holds a signed count; parse multiplies every component by the same sign, so
     * "-P1DT2H" gives day -1 and hour -2.
     */
    private int _year = 0;

    private int _month = 0;

    private int _day = 0;

    private int _hour = 0;

    private int _minute = 0;

    private int _second = 0;

    private int _millisecond = 0;

    /**
     * Used only by parse, which starts from all-zero fields; components absent from the string
     * stay 0.
     */
    private Duration()
    {
    }

    /**
     * Duration Constructor with parameters
     *
     * @param year the Duration year value
     * @param month the Duration month value
     * @param day the Duration day value
     * @param hour the Duration hour value
     * @param minute the Duration minute value
     * @param second the Duration second value
     * @param millisecond the Duration millisecond value
     *
     */
    public Duration(int year, int month, int day, int hour, int minute,
            int second, int millisecond) {
        // Values are stored as given, with no sign or range checks, so a month of 14 or a negative
        // hour is kept and only resolved later by addTo.
        _year = year;
        _month = month;
        _day = day;
        _hour = hour;
        _minute = minute;
        _second = second;
        _millisecond = millisecond;
        return;
    }

    /**
     * Returns a Duration instance for the given String
     *
     * parse(String s)
     *
     * @param s Duration String representation
     *
     * @return the Duration instance from the given String
     *
     * @exception WSSException if there is an error in Duration parsing process
     */
    public static Duration parse(String s) throws WSSException {

        // For "P1Y2M3DT4H5M6.5S" the states run P, DIGIT_YMD, YEAR, DIGIT_MD, MONTH, DIGIT_D, DAY,
        // T, DIGIT_HMS, HOUR, DIGIT_MS, MINUTE, DIGIT_S, PERIOD, DIGIT_MILLI, SECOND, giving
        // fields 1, 2, 3, 4, 5, 6 and 500 milliseconds.
        int state = ST_START;
        // A null s throws NullPointerException here; an empty string leaves ST_START below 1000,
        // so the loop runs once with ch -1 and throws the first WSSException.
        int sign = 1, len = s.length(), num = Integer.MAX_VALUE, i = 0;
        Duration result = new Duration();

        // states of 1000 and above may end the input
        while (state < 1000 || i < len) {
            // Past the end, ch becomes -1, which matches no expected character, so a state that
            // needs more input throws its WSSException instead of reading beyond the string; the
            // 0xff mask keeps only the low byte of each char.
            int ch = (i < len ? s.charAt(i) & 0xff : -1);

            switch (state) {
            case ST_START:
                // A leading minus sets sign to -1, which is then applied to every component parsed
                // later.
                if (ch == '-') {
                    sign = -1;
                    i++;
                    state = ST_NEG;
                }
                else if (ch == 'P') {
                    i++;
                    state = ST_P;
                }
                else {
                    String msg = Messages.getString("8710", new Object[] {
                                                    s, new Integer(i) });
                    throw new WSSException(msg);
                }
                break;

            case ST_NEG:
                if (ch == 'P') {
                    i++;
                    state = ST_P;
                }
                else {
                    String msg = Messages.getString("8711", new Object[] {
                                                    s, new Integer(i) });
                    throw new WSSException(msg);
                }
                break;

            // Both a date number and T are allowed here, so "PT5M" skips the date part entirely.
            case ST_P:
                if ('0' <= ch && ch <= '9') {
                    int offset = lookupDigit(s, i);
                    // lookupDigit returns at least 1 because ch is a digit; a digit run too long
                    // for an int makes Integer.parseInt throw NumberFormatException rather than
                    // WSSException.
                    num = Integer.parseInt(s.substring(i, i + offset));
                    i += offset;
                    state = ST_DIGIT_YMD;
                }
                else if (ch == 'T') {
                    i++;
                    state = ST_T;
                }
                else {
                    String msg = Messages.getString("8712", new Object[] {
                                                    s, new Integer(i) });
                    throw new WSSException(msg);
                }
                break;

            // M means months here but minutes in ST_DIGIT_HMS; whether T has been passed is what
            // tells the two apart.
            case ST_DIGIT_YMD:
                if (ch == 'Y') {
                    result._year = sign * num;
                    i++;
                    state = ST_YEAR;
                }
                else if (ch == 'M') {
                    result._month = sign * num;
                    i++;
                    state = ST_MONTH;
                }
                else if (ch == 'D') {
                    result._day = sign * num;
                    i++;
                    state = ST_DAY;
                }
                else {
                    String msg = Messages.getString("8713", new Object[] {
                                                    s, new Integer(i) });
                    throw new WSSException(msg);
                }
                break;

            // After Y, only another date number or T is accepted, which enforces year, month, day
            // order: a year can never follow a month.
            case ST_YEAR:
                if ('0' <= ch && ch <= '9') {
                    int offset = lookupDigit(s, i);
                    num = Integer.parseInt(s.substring(i, i + offset));
                    i += offset;
                    state = ST_DIGIT_MD;
                }
                else if (ch == 'T') {
                    i++;
                    state = ST_T;
                }
                else {
                    String msg = Messages.getString("8714", new Object[] {
                                                    s, new Integer(i) });
                    throw new WSSException(msg);
                }
                break;

            case ST_DIGIT_MD:
                if (ch == 'M') {
                    result._month = sign * num;
                    i++;
                    state = ST_MONTH;
                }
                else if (ch == 'D') {
                    result._day = sign * num;
                    i++;
                    state = ST_DAY;
                }
                else {
                    String msg = Messages.getString("8715", new Object[] {
                                                    s, new Integer(i) });
                    throw new WSSException(msg);
                }
                break;

            case ST_MONTH:
                if ('0' <= ch && ch <= '9') {
                    int offset = lookupDigit(s, i);
                    num = Integer.parseInt(s.substring(i, i + offset));
                    i += offset;
                    state = ST_DIGIT_D;
                }
                else if (ch == 'T') {
                    i++;
                    state = ST_T;
                }
                else {
                    String msg = Messages.getString("8716", new Object[] {
                                                    s, new Integer(i) });
                    throw new WSSException(msg);
                }
                break;

            case ST_DIGIT_D:
                if (ch == 'D') {
                    result._day = sign * num;
                    i++;
                    state = ST_DAY;
                }
                else {
                    String msg = Messages.getString("8717", new Object[] {
                                                    s, new Integer(i) });
                    throw new WSSException(msg);
                }
                break;

            // Only T may follow D; reaching the end of input here also ends parsing, since the
            // loop stops before the switch.
            case ST_DAY:
                if (ch == 'T') {
                    i++;
                    state = ST_T;
                }
                else {
                    String msg = Messages.getString("8718", new Object[] {
                                                    s, new Integer(i) });
                    throw new WSSException(msg);
                }
                break;

            // When T is the last character the loop exits before reaching this case, and parse
            // returns with the date fields alone.
            case ST_T:
                if ('0' <= ch && ch <= '9') {
                    int offset = lookupDigit(s, i);
                    num = Integer.parseInt(s.substring(i, i + offset));
                    i += offset;
                    state = ST_DIGIT_HMS;
                }
                else {
                    String msg = Messages.getString("8719", new Object[] {
                                                    s, new Integer(i) });
                    throw new WSSException(msg);
                }
                break;

            // A period closes the whole-seconds number, so "PT6.25S" stores 6 seconds before the
            // fraction is read.
            case ST_DIGIT_HMS:
                if (ch == 'H') {
                    result._hour = sign * num;
                    i++;
                    state = ST_HOUR;
                }
                else if (ch == 'M') {
                    result._minute = sign * num;
                    i++;
                    state = ST_MINUTE;
                }
                else if (ch == '.') {
                    result._second = sign * num;
                    i++;
                    state = ST_PERIOD;
                }
                else if (ch == 'S') {
                    result._second = sign * num;
                    i++;
                    state = ST_SECOND;
                }
                else {
                    String msg = Messages.getString("8720", new Object[] {
                                                    s, new Integer(i) });
                    throw new WSSException(msg);
                }
                break;

            // After H, only a number may follow; minutes and seconds are read in the states below.
            case ST_HOUR:
                if ('0' <= ch && ch <= '9') {
                    int offset = lookupDigit(s, i);
                    num = Integer.parseInt(s.substring(i, i + offset));
                    i += offset;
                    state = ST_DIGIT_MS;
                }
                else {
                    String msg = Messages.getString("8719", new Object[] {
                                                    s, new Integer(i) });
                    throw new WSSException(msg);
                }
                break;

            case ST_DIGIT_MS:
                if (ch == 'M') {
                    result._minute = sign * num;
                    i++;
                    state = ST_MINUTE;
                }
                else if (ch == '.') {
                    result._second = sign * num;
                    i++;
                    state = ST_PERIOD;
                }
                else if (ch == 'S') {
                    result._second = sign * num;
                    i++;
                    state = ST_SECOND;
                }
                else {
                    String msg = Messages.getString("8721", new Object[] {
                                                    s, new Integer(i) });
                    throw new WSSException(msg);
                }
                break;

            case ST_MINUTE:
                if ('0' <= ch && ch <= '9') {
                    int offset = lookupDigit(s, i);
                    num = Integer.parseInt(s.substring(i, i + offset));
                    i += offset;
                    state = ST_DIGIT_S;
                }
                else {
                    String msg = Messages.getString("8719", new Object[] {
                                                    s, new Integer(i) });
                    throw new WSSException(msg);
                }
                break;

            case ST_DIGIT_S:
                if (ch == '.') {
                    result._second = sign * num;
                    i++;
                    state = ST_PERIOD;
                }
                else if (ch == 'S') {
                    result._second = sign * num;
                    i++;
                    state = ST_SECOND;
                }
                else {
                    String msg = Messages.getString("8722", new Object[] {
                                                    s, new Integer(i) });
                    throw new WSSException(msg);
                }
                break;

            // Fraction digits are scaled to milliseconds by their count: ".5" gives 5*100=500,
            // ".25" gives 25*10=250, and three or more digits use only the first three, so ".1239"
            // gives 123 while i still skips all four digits.
            case ST_PERIOD:
                if ('0' <= ch && ch <= '9') {
                    int offset = lookupDigit(s, i);
                    switch (offset) {
                    case 1:
                        num = Integer.parseInt(s.substring(i, i + offset))
                                * (ONE_SECOND / 10);
                        break;
                    case 2:
                        num = Integer.parseInt(s.substring(i, i + offset))
                                * (ONE_SECOND / 100);
                        break;
                    default:
                        num = Integer.parseInt(s.substring(i, i + 3));
                        break;
                    }
                    i += offset;
                    state = ST_DIGIT_MILLI;
                }
                else if (ch == 'S') {
                    i++;
                    state = ST_SECOND;
                }
                else {
                    String msg = Messages.getString("8719", new Object[] {
                                                    s, new Integer(i) });
                    throw new WSSException(msg);
                }
                break;

            // Milliseconds are stored before S is checked; if S is missing, the thrown
            // WSSException means result is never returned.
            case ST_DIGIT_MILLI:
                result._millisecond = sign * num;
                if (ch == 'S') {
                    i++;
                    state = ST_SECOND;
                }
                else {
                    String msg = Messages.getString("8723", new Object[] {
                                                    s, new Integer(i) });
                    throw new WSSException(msg);
                }
                break;

            // S must be the last character, so any further input reaches this case and fails.
            case ST_SECOND:
                String msg = Messages.getString("8724", new Object[] {
                                                s, new Integer(i) });
                throw new WSSException(msg);
            default:
                break;
            }
        }

        return result;
    }

    /**
     * This method finds the end of a given string of digits
     *
     * lookupDigit(String s, int start)
     *
     * @param s the string to look for the end of the digits numbers
     * @param start the starting position in the string to look for the digits
     * @return the number of digits in the string
     */
    private static final int lookupDigit(String s, int start) {

        // Counts consecutive ASCII digits starting at start and returns that count, 0 if start is
        // at the end or not on a digit; parse uses start plus the count as the substring end.
        int len = s.length();
        int i = start;

        for (; i < len; i++) {
            char ch = s.charAt(i);

            if (ch < '0' || '9' < ch) {
                break;
            }
        }

        return i - start;
    }

    /**
     * This method returns the year value
     *
     * @return the year
     */
    public int getYear() {
        return _year;
    }

    /**
     * This method returns the month value
     *
     * @return the month
     */
    public int getMonth() {
        return _month;
    }

    /**
     * This method returns the day value
     *
     * @return the day
     */
    public int getDay() {
        return _day;
    }

    /**
     * This method returns the hour value
     *
     * @return the hour
     */
    public int getHour() {
        return _hour;
    }

    /**
     * This method returns the minute value
     *
     * @return the minute
     */
    public int getMinute() {
        return _minute;
    }

    /**
     * This method returns the second value
     *
     * @return the second
     */
    public int getSecond() {
        return _second;
    }

    /**
     * This method returns the millisecond value
     *
     * @return the millisecond
     */
    public int getMillisecond() {
        return _millisecond;
    }

    /**
     * This method adds current duration to the given calendar value
     *
     * addTo(Calendar cal)
     *
     * @param cal Calendar to add the duration to
     */
    public void addTo(Calendar cal) {
        // Debug tracing is guarded so the message string is built only when debug logging is on.
        if (Logger.isDebugLogged()) {
            StringBuffer sbuf_1 = new StringBuffer("> ");
            sbuf_1.append("add(");
            sbuf_1.append("Calendar cal[").append(cal).append("])");
            Logger.log(4, clsName, sbuf_1.toString());
        }

        // Every field is summed with its Calendar value before any carrying, so carries cascade:
        // 14:59:59.900 plus PT0.2S gives milliseconds 1100, which becomes 100 with second 60, then
        // second 0 with minute 60, then minute 0 and hour 15.
        int millisecond = cal.get(Calendar.MILLISECOND) + _millisecond;
        int second = (cal.get(Calendar.SECOND) + _second);
        int minute = (cal.get(Calendar.MINUTE) + _minute);
        int hour = (cal.get(Calendar.HOUR_OF_DAY) + _hour);
        int day = (cal.get(Calendar.DAY_OF_MONTH) + _day);
        int month = (cal.get(Calendar.MONTH) + _month);
        int year = (cal.get(Calendar.YEAR) + _year);

        // Only upward carries are handled for the time and day fields, so negative values there
        // from a negative duration are left unnormalized.
        while (millisecond >= ONE_SECOND) {
            millisecond -= ONE_SECOND;
            second++;
        }

        while (second >= ONE_MINUTE) {
            second -= ONE_MINUTE;
            minute++;
        }

        while (minute >= ONE_HOUR) {
            minute -= ONE_HOUR;
            hour++;
        }

        while (hour >= ONE_DAY) {
            hour -= ONE_DAY;
            day++;
        }

        // Calendar.MONTH is zero-based, so 0 to 11 is the valid range; month 10 plus P3M gives 13,
        // which becomes 1 of the next year.
        while (month >= 12) {
            month -= 12;
            year++;
        }

        // A negative month duration can take the sum below 0; adding 12 per borrowed year keeps
        // month usable as an index into the day tables.
        while (month < 0) {
            month += 12;
            year--;
        }

        int[] oneMonth = null;

        // Gregorian leap-year rule: divisible by 400 is leap (2000), otherwise divisible by 100 is
        // not (1900), otherwise divisible by 4 is leap (2024).
        if (year % 400 == 0) {
            oneMonth = ONE_MONTH2;
        }
        else if (year % 100 == 0) {
            oneMonth = ONE_MONTH1;
        }
        else if (year % 4 == 0) {
            oneMonth = ONE_MONTH2;
        }
        else {
            oneMonth = ONE_MONTH1;
        }

        // Excess days roll into following months one month length at a time, using the month and
        // year already normalized above; for 31 January 2023 plus P1D, day 32 exceeds 31, so it
        // becomes 1 February.
        while (day > oneMonth[month]) {
            day -= oneMonth[month];
            // Past December, month wraps to January and the table is chosen again for the new
            // year, because February's length depends on it.
            if (++month < 12) {
                continue;
            }
            month = 0;
            year++;
            if (year % 400 == 0) {
                oneMonth = ONE_MONTH2;
            }
            else if (year % 100 == 0) {
                oneMonth = ONE_MONTH1;
            }
            else if (year % 4 == 0) {
                oneMonth = ONE_MONTH2;
            }
            else {
                oneMonth = ONE_MONTH1;
            }
        }

        // Each field is set separately on the caller's Calendar, so the passed object is changed
        // in place and nothing is returned.
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, day);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, second);
        cal.set(Calendar.MILLISECOND, millisecond);

        if (Logger.isDebugLogged()) {
            StringBuffer sbuf_2 = new StringBuffer("< ");
            sbuf_2.append("add(Calendar, Calendar)");
            Logger.log(4, clsName, sbuf_2.toString());
        }

        return;
    }

    /**
     * This method returns the String representation of this Duration instance
     *
     * @return the String representation of this Duration instance
     */
    public String toString() {

        // Lists the raw stored fields, signs included, rather than the string syntax that parse
        // reads.
        StringBuffer sb = new StringBuffer();
        sb.append("Duration[");
        sb.append("year=").append(_year);
        sb.append(", month=").append(_month);
        sb.append(", day=").append(_day);
        sb.append(", hour=").append(_hour);
        sb.append(", minute=").append(_minute);
        sb.append(", second=").append(_second);
        sb.append(", millisecond=").append(_millisecond);
        sb.append("]");
        return sb.toString();
    }

    /**
     * This method indicates whether the given object is equal to this object.
     * @return <code>true</code> if the given object is equal to this object,
     *         or <code>false</code> otherwise
     */
    public boolean equals(Object obj) {
        // Equality compares all seven stored fields exactly, so P1Y and P12M are unequal even
        // though addTo moves a Calendar by the same span for both.
        if (obj != null && obj instanceof Duration) {
            Duration duration = (Duration)obj;
            return (_year == duration._year && _month == duration._month &&
                    _day == duration._day && _hour == duration._hour &&
                    _minute == duration._minute &&
                    _second == duration._second &&
                    _millisecond == duration._millisecond);
        }
        return false;
    }

    /**
     * This method returns the hash code for this object.
     * @return the hash code for this object
     */
    public int hashCode() {
        return super.hashCode();
    }
}
