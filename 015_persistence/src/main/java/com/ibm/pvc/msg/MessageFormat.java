package com.ibm.pvc.msg;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Messages of one resource bundle, looked up through the owner class's loader. A missing bundle
 * or key gives back the key itself.
 */
public class MessageFormat {

	private final Locale locale;
	private ResourceBundle bundle;

	public MessageFormat(String baseName, Locale locale, Class owner) {
		this.locale = locale;
		try {
			// Searched through the owner's class loader, so resources in the owner's bundle are
			// found.
			bundle = ResourceBundle.getBundle(baseName, locale, owner.getClassLoader());
		} catch (MissingResourceException e) {
			bundle = null;
		}
	}

	public Locale getLocale() {
		return locale;
	}

	public String getString(String key) {
		if (bundle != null) {
			try {
				return bundle.getString(key);
			} catch (MissingResourceException e) {
				// fall back to the key
			}
		}
		return key;
	}

	/**
	 * The key is looked up first; text that is no key is used as the pattern itself.
	 */
	public String getString(String key, Object[] args) {
		// With no key "Hello {0}" and args {"x"}, the text itself is the pattern, giving Hello x.
		return format(getString(key), args);
	}

	public static String format(String pattern, Object[] args) {
		try {
			return java.text.MessageFormat.format(pattern, args);
		} catch (IllegalArgumentException e) {
			// A malformed pattern, such as an unclosed brace, is returned unformatted.
			return pattern;
		}
	}
}
