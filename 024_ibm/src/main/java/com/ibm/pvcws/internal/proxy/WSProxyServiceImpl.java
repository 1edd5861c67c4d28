/*
 * Turns a WSDL URI into a generated virtual bundle, installs or updates it at location "ws:" plus
 * the URI, and starts it. list, unregister and unregisterAll work only from bundle locations,
 * picking out those that carry the "ws:" prefix. register also records the interface, URI and
 * properties in shared fields, and getProxy reads them, so a proxy always reflects the most recent
 * register call.
 */
package com.ibm.pvcws.internal.proxy;

import com.ibm.pvcws.internal.trace.Logger;
import com.ibm.pvcws.internal.trace.Messages;
import com.ibm.pvcws.internal.trace.Tracer;
import com.ibm.pvcws.proxy.WSProxyService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.packageadmin.PackageAdmin;
import org.xml.sax.SAXException;

// Note that list() returns an array of strings, each string is the URI of a registered WSDL file,
// with the "ws:" bundle location prefix stripped.

public class WSProxyServiceImpl implements WSProxyService,
com.ibm.pvcws.osgi.proxy.WSProxyService {

	BundleContext bc;
	String WSDLUri = "";
	Dictionary props = new Hashtable();
	Class iface = null;

	public WSProxyServiceImpl(BundleContext bc) {
		this.bc = bc;
	}
 
	  /* (non-Javadoc)
	   * @see com.ibm.pvcws.proxy.WSProxyService#register(java.lang.String, java.util.Dictionary)
	   */
	public boolean register(String uri, Dictionary properties) throws Exception {
		return this.register(null, uri, properties);
	}
	
	  /* (non-Javadoc)
	   * @see com.ibm.pvcws.proxy.WSProxyService#register(java.lang.Class, java.lang.String, java.util.Dictionary)
	   */
	public boolean register(Class iface, String uri, Dictionary props)
		throws Exception {
		Tracer.log(4,
			   "WSProxyServiceImpl:In register() registering for " + uri);
		WSDLUri = uri;
		this.iface = iface;
		// A null argument becomes an empty table for bundle generation only; the props field keeps
		// whatever it held before.
		if (props == null)
			props = new Hashtable();
		else
			this.props = props;

		Bundle vb = null;
		try {
			ServiceReference pkgAdminSR = bc.getServiceReference(PackageAdmin.class
					.getName());
			// Without a PackageAdmin service, nothing is generated and the call reports false.
			if (pkgAdminSR == null)
				return false;
			PackageAdmin pkgAdmin = (PackageAdmin) bc
					.getService(pkgAdminSR);
			// Generation runs with genclass false unless the properties ask for it; a "genclass"
			// entry is removed from the table during generation.
			byte[] bytes = createVirtualBundle(uri, props, pkgAdmin);
			bc.ungetService(pkgAdminSR);
			String location = "ws:" + uri;
			ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
			Bundle[] bundles = bc.getBundles();
			// An existing bundle at the same location is updated in place, so registering the same
			// URI twice replaces the bundle's contents rather than installing a second copy.
			for (int i = 0; i < bundles.length; i++) {
				if (bundles[i].getLocation().equals(location)) {
					vb = bundles[i];
					break;
				}
			}
			if (vb != null) {
				vb.update(bais);
			} else
				vb = bc.installBundle(location, bais);

			if (vb == null)
				return false;

			// A transient start is not remembered across framework restarts.
			vb.start(Bundle.START_TRANSIENT);

		} catch (Exception ioe) {
			// Failures are logged with the URI and then rethrown to the caller.
			Logger.log(1, Messages.getString("4002",
								    new Object[] {uri}), ioe);
			throw ioe;
		}
		return true;
	}

	public static byte[] createVirtualBundle(String uri, Dictionary properties)
		throws IOException, SAXException {
		Tracer.log(4, "WSProxyServiceImpl:creating virtual bundle "
			   + uri);

		WSDLToBundle wsToBundle = new WSDLToBundle();
		// With no PackageAdmin, no package counts as exported by another bundle when deciding what
		// to import.
		return wsToBundle.generateBundle(uri, properties, false, null);

	}

	public static byte[] createVirtualBundle(String uri, Dictionary properties,
			PackageAdmin pAdmin) throws IOException,
			SAXException {
		Tracer.log(4, "WSProxyServiceImpl:creating virtual bundle "
			   + uri);

		WSDLToBundle wsToBundle = new WSDLToBundle();
		return wsToBundle.generateBundle(uri, properties, false, pAdmin);

	}
	
	  /* (non-Javadoc)
	   * @see com.ibm.pvcws.proxy.WSProxyService#register(java.lang.Class, java.lang.String)
	   */
	public boolean register(Class iface, String uri) throws Exception {

		return this.register(iface, uri, null);
	}

	  /* (non-Javadoc)
	   * @see com.ibm.pvcws.proxy.WSProxyService#register(java.lang.String)
	   */
	public boolean register(String uri) throws Exception {

		return this.register(null, uri, null);
	}

	  /* (non-Javadoc)
	   * @see com.ibm.pvcws.proxy.WSProxyService#list()
	   */
	public String[] list() {
		Bundle[] bundles = bc.getBundles();
		int length = bundles.length;
		Vector v = new Vector();
		for (int i = 0; i < length; i++) {
			String location = bundles[i].getLocation();
			if (location.startsWith("ws:")) {
				// The three-character "ws:" prefix is cut off, so "ws:file.wsdl" is listed as
				// "file.wsdl".
				v.add(location.substring(3));
			}
		}
		return (String[]) v.toArray(new String[v.size()]);
	}

	  /* (non-Javadoc)
	   * @see com.ibm.pvcws.proxy.WSProxyService#unregister(java.lang.String)
	   */
	public void unregister(String uri) {

		Tracer.log(3,
			   "WSProxyServiceImpl:In unregister() unregistering for "
			   + uri);

		Bundle[] bundles = bc.getBundles();
		int length = bundles.length;
		String location = "ws:" + uri;
		for (int i = 0; i < length; i++) {
			// Every bundle at exactly this location is uninstalled; a failure is logged at level 4
			// and the loop goes on.
			if (bundles[i].getLocation().equals(location)) {
				try {
					bundles[i].uninstall();

				} catch (Exception re) {
					String[] a = { bundles[i].getLocation() };
					Logger.log(4, Messages.getString("4003", a));

				}
			}
		}
	}

	  /* (non-Javadoc)
	   * @see com.ibm.pvcws.proxy.WSProxyService#unregisterAll()
	   */
	public void unregisterAll() {
		Tracer.log(4,
			   "WSProxyServiceImpl:In unregister() unregistering all WSDL's ");

		Bundle vb[] = bc.getBundles();
		int vbLength = vb.length;
		for (int i = 0; i < vbLength; i++) {
			// Any bundle whose location starts with "ws:" is removed, with failures logged at
			// level 1.
			if (vb[i].getLocation().startsWith("ws:")) {
				try {
					vb[i].uninstall();

				} catch (Exception re) {
					String[] a = { vb[i].getLocation() };
					Logger.log(1, Messages.getString("4003", a));

				}
			}
		}
	}


	public Object getProxy() {
		// Before any register call, iface is null and the URI is the empty string.
		return WSDLProxy.getProxy(iface, WSDLUri, props);
	}

}
