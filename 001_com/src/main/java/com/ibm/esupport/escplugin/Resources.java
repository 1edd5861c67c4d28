package com.ibm.esupport.escplugin;

import java.text.MessageFormat;

/**
 * Message texts of the plugin, read from its resource bundle; a missing text is its key.
 */
public class Resources {

    private Resources() {
    }

    public static String getString(String key) {
        return EscPlugin.getResourceString(key);
    }

    /**
     * Returns the text for key with {0} replaced by arg.
     */
    public static String getString(String key, String arg) {
        // MessageFormat reads apostrophes in the text as quotes, so a literal one must be written
        // twice.
        return MessageFormat.format(getString(key), new Object[] { arg });
    }
}
