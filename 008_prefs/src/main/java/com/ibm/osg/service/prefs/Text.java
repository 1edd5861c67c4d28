/*
 * Holds English log message texts of the preferences service as constants; the class cannot be
 * instantiated.
 */
package com.ibm.osg.service.prefs;

/**
 * Log messages of the preferences service.
 */
public class Text {
	public static final String REMOVE_NODE_ERROR_EXCEPTION = "Error removing or flushing a preferences node";
	public static final String NAMES_READ_EXCEPTION = "Error reading the user names of a preferences node";

	private Text() {
	}
}
