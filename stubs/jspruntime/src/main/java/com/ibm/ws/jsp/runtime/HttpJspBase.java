/*
 * Stand-in for the web container's JSP page base class (com.ibm.ws.jsp.runtime.HttpJspBase),
 * which no registry serves. It hands on to jasper-runtime's HttpJspBase, whose static
 * initializer installs jasper's JspFactory as JspFactory.getDefaultFactory().
 */
package com.ibm.ws.jsp.runtime;

public abstract class HttpJspBase extends org.apache.jasper.runtime.HttpJspBase {
}
