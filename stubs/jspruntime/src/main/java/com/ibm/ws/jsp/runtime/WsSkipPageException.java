/*
 * Stand-in for the web container's WsSkipPageException (com.ibm.ws.jsp.runtime), which no
 * registry serves: a SkipPageException whose trace is printed only when the system property
 * com.ibm.ws.jsp.trace is true.
 */
package com.ibm.ws.jsp.runtime;

import javax.servlet.jsp.SkipPageException;

public class WsSkipPageException extends SkipPageException {

    public WsSkipPageException(String message) {
        super(message);
    }

    public void printStackTraceIfTraceEnabled() {
        if (Boolean.getBoolean("com.ibm.ws.jsp.trace")) {
            printStackTrace();
        }
    }
}
