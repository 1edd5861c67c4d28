package com.ibm.pvc.osgiagent.core;

import java.util.EventObject;

/**
 * An agent session event; its message starts with the event kind (for example SESSION_STARTED,
 * SESSION_COMPLETE, INSTALLED_BUNDLE or ERROR_...).
 */
public class OSGiEventObject extends EventObject {
    private final String message;

    public OSGiEventObject(Object source, String message) {
        super(source);
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Only the message, so a printed event begins with its kind.
     */
    public String toString() {
        return message;
    }
}
