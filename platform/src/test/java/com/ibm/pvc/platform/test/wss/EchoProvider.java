package com.ibm.pvc.platform.test.wss;

import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * The activator of the bundle WssTest installs: registers the Echo service with the properties
 * that make 024 run 026's WSSHandler on its messages, with the configuration of this bundle.
 */
public class EchoProvider implements BundleActivator, Echo {

	/**
	 * These properties must match the ones WssTest.echo sets on the client side.
	 */
	public void start(BundleContext context) {
		Hashtable props = new Hashtable();
		props.put("com.ibm.pvcws.jaxrpc.soap.handler", "com.ibm.pvcws.wss.WSSHandler");
		// The prefix makes the configuration load from this bundle.
		props.put("com.ibm.pvcws.wss.config.ext", context.getBundle().getSymbolicName() + "::/wss/server-ext.xml");
		props.put("com.ibm.pvcws.wss.config.bnd", "/wss/server-bnd.xml");
		props.put("com.ibm.pvcws.wss.config.sdesc", "Echo");
		props.put("com.ibm.pvcws.wss.config.sport", "EchoPort");
		// WssTest reads this as the bundle's only registered service.
		context.registerService(Echo.class.getName(), this, props);
	}

	/**
	 * The framework unregisters the service on stop, so nothing is left to undo here.
	 */
	public void stop(BundleContext context) {
	}

	public String echo(String text) {
		return text;
	}
}
