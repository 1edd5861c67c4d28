package com.ibm.pvcws.internal.util;

/**
 * Character classes of XML and HTTP text.
 */
public class CharUtils {

    /** XML white space: space, tab, carriage return, line feed. */
    public static boolean isSpace(char c) {
        // Form feed and non-breaking space are not counted as white space.
        return c==' ' || c=='\t' || c=='\r' || c=='\n';
    }
}
