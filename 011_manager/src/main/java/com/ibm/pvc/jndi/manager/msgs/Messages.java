/*
 * Looks up localized UI strings from one resource bundle, which is loaded when the class is first
 * used.
 */
package com.ibm.pvc.jndi.manager.msgs;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {

	private static final String BUNDLE_NAME = "com.ibm.pvc.jndi.manager.msgs.JNDIManager"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
			.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A missing key comes back wrapped, so "BindingDetailView.Name" becomes
			// "!BindingDetailView.Name!" and the gap shows in the UI.
			return '!' + key + '!';
		}
	}
}
