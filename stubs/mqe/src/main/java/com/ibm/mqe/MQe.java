/*
 * Stand-in for com.ibm.mqe.MQe (MQe messaging, which no registry serves): the static helpers
 * the order-entry transport uses.
 */
package com.ibm.mqe;

import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicLong;

public class MQe {

    private static final Hashtable aliases = new Hashtable();
    private static final AtomicLong unique = new AtomicLong(System.currentTimeMillis() << 12);

    public MQe() {
    }

    public static byte[] asciiToByte(String s) {
        if (s == null) {
            return null;
        }
        byte[] b = new byte[s.length()];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) s.charAt(i);
        }
        return b;
    }

    public static String byteToAscii(byte[] b) {
        if (b == null) {
            return null;
        }
        char[] c = new char[b.length];
        for (int i = 0; i < b.length; i++) {
            c[i] = (char) (b[i] & 0xff);
        }
        return new String(c);
    }

    /** Records an alias (a short name for a class name); the class is not loaded. */
    public static void alias(String name, String className) {
        aliases.put(name, className);
    }

    /** A value no other call in this JVM returns, growing with time across runs. */
    public static long uniqueValue() {
        return unique.incrementAndGet();
    }
}
