/*
 * Looks up localized UI text in a resource bundle loaded once; a missing key returns the key
 * wrapped in exclamation marks, such as "!Test.Test!", instead of throwing.
 */
package com.ibm.wsosgi.ui;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class WSOSGiMessages {
    private static final String BUNDLE_NAME = "com.ibm.wsosgi.ui.wsosgiuimessages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE =
		ResourceBundle.getBundle(BUNDLE_NAME);

	private WSOSGiMessages() {
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
