/*
 * Stand-in for org.osgi.service.webapplication.WebApplication, the web container's view of a
 * web application bundle; no registry serves it.
 */
package org.osgi.service.webapplication;

import java.util.Dictionary;

public interface WebApplication {
    /** Attributes the deployed servlets find in their ServletContext. */
    Dictionary getServletContextAttributes();

    /** Told when the web application cannot be deployed. */
    void deploymentException(Exception e);
}
