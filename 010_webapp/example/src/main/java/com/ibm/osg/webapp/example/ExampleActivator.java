package com.ibm.osg.webapp.example;

import java.util.Hashtable;

import com.ibm.osg.webapp.AbstractWebApplicationActivator;
import com.ibm.osg.webapp.AbstractWebApplicationService;
import com.ibm.osg.webapp.WebApplicationService;

/**
 * A web application bundle: start registers its WebApplicationService with the properties of
 * /WEB-INF/wab.properties, and the web container deploys it at webapp.context.
 */
public class ExampleActivator extends AbstractWebApplicationActivator {

	protected WebApplicationService getWebApplicationService () {
		// No properties are given here, and the anonymous subclass adds nothing to
		// AbstractWebApplicationService.
		return new AbstractWebApplicationService (context, new Hashtable ()) {
		};
	}
}
