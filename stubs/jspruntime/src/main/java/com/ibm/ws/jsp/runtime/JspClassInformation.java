/*
 * Stand-in for the web container's JspClassInformation (com.ibm.ws.jsp.runtime), which no
 * registry serves: what a compiled page tells about itself.
 */
package com.ibm.ws.jsp.runtime;

public interface JspClassInformation {
    String[] getDependants();

    String getVersionInformation();

    boolean isDebugClassFile();
}
