/*
 * Hands callers a WSProxyService built as WSProxyServiceImpl from the given bundle context and
 * logger.
 */
package com.ibm.pvcws.osgi.proxy;

import com.ibm.pvcws.internal.osgi.proxy.wsj2me.WSProxyServiceImpl;
import com.ibm.pvcws.proxy.Logger;

import org.osgi.framework.BundleContext;

public class WSProxyServiceFactory {
	public static WSProxyService newInstance (BundleContext context, Logger logger) {
		return new WSProxyServiceImpl(context, logger);
	}
}
