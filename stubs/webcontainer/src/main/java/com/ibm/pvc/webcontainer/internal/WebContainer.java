/*
 * Stand-in for the web container bundle com.ibm.pvc.webcontainer, which no registry serves. It runs
 * on the HttpService: for each HttpService it tells every HttpSettingListener service the HTTP
 * listener (http.scheme, http.port, http.address), and it deploys web applications at their
 * webapp.context: the com.ibm.osg.webapp.WebApplicationService services that web application
 * bundles register, and the started bundles whose manifest names a Webapp-Context (content
 * only, no activator of their own). Deploying is the work of WebApplicationActivator, run for
 * the web application's bundle (its /WEB-INF/web.xml, /WEB-INF/wab.properties, /WEB-DATA files).
 */
package com.ibm.pvc.webcontainer.internal;

import com.ibm.pvc.webcontainer.listeners.HttpSettingListener;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.service.http.HttpService;
import org.osgi.service.webapplication.WebApplication;
import org.osgi.service.webapplication.WebApplicationActivator;
import org.osgi.util.tracker.BundleTracker;
import org.osgi.util.tracker.ServiceTracker;

public class WebContainer implements BundleActivator {

	static final String HTTP_PORT = "org.osgi.service.http.port";
	static final String HTTP_HOST = "org.apache.felix.http.host";
	static final String WEBAPP_SERVICE = "com.ibm.osg.webapp.WebApplicationService";
	/** (not the OSGi Web-ContextPath header: the HttpService's Jetty deploys those bundles itself) */
	static final String WEBAPP_CONTEXT_HEADER = "Webapp-Context";

	private BundleContext context;
	private ServiceTracker httpServices;
	private ServiceTracker listeners;
	private ServiceTracker webApplications;
	private BundleTracker webBundles;
	/** setting id -> the setting told to the listeners */
	private final Map settings = new HashMap();

	public void start(BundleContext context) throws Exception {
		this.context = context;
		listeners = new ServiceTracker(context, HttpSettingListener.class.getName(), null) {
			public Object addingService(ServiceReference reference) {
				HttpSettingListener listener = (HttpSettingListener) super.addingService(reference);
				synchronized (settings) {
					for (Iterator i = settings.entrySet().iterator(); i.hasNext();) {
						Map.Entry e = (Map.Entry) i.next();
						listener.settingsAdded((String) e.getKey(), copy((Dictionary) e.getValue()));
					}
				}
				return listener;
			}
		};
		listeners.open();
		httpServices = new ServiceTracker(context, HttpService.class.getName(), null) {
			public Object addingService(ServiceReference reference) {
				Object http = super.addingService(reference);
				settingsAdded(sid(reference), httpSetting(reference));
				return http;
			}

			public void removedService(ServiceReference reference, Object service) {
				settingsRemoved(sid(reference));
				super.removedService(reference, service);
			}
		};
		httpServices.open();
		webApplications = new ServiceTracker(context, WEBAPP_SERVICE, null) {
			public Object addingService(ServiceReference reference) {
				return deploy(reference.getBundle(), (WebApplication) context.getService(reference));
			}

			public void removedService(ServiceReference reference, Object deployment) {
				undeploy(reference.getBundle(), deployment);
				context.ungetService(reference);
			}
		};
		webApplications.open();
		webBundles = new BundleTracker(context, Bundle.ACTIVE, null) {
			public Object addingBundle(final Bundle bundle, BundleEvent event) {
				if (bundle.getHeaders().get(WEBAPP_CONTEXT_HEADER) == null)
					return null;
				return deploy(bundle, new WebApplication() {
					public Dictionary getServletContextAttributes() {
						return null;
					}

					public void deploymentException(Exception e) {
						System.err.println("Web application " + bundle.getSymbolicName() + " not deployed: " + e);
					}
				});
			}

			public void removedBundle(Bundle bundle, BundleEvent event, Object deployment) {
				undeploy(bundle, deployment);
			}
		};
		webBundles.open();
	}

	public void stop(BundleContext context) throws Exception {
		webBundles.close();
		webApplications.close();
		httpServices.close();
		listeners.close();
		this.context = null;
	}

	/** Deploys the web application of a bundle; the deployment, or null when it failed to start. */
	static WebApplicationActivator deploy(Bundle bundle, final WebApplication application) {
		WebApplicationActivator deployment = new WebApplicationActivator() {
			protected WebApplication getWebApplication() {
				return application;
			}
		};
		try {
			deployment.start(bundle.getBundleContext());
			return deployment;
		} catch (Exception e) {
			application.deploymentException(e);
			return null;
		}
	}

	static void undeploy(Bundle bundle, Object deployment) {
		try {
			((WebApplicationActivator) deployment).stop(bundle.getBundleContext());
		} catch (Exception e) {
			// the HttpService went first
		}
	}

	/** The listener an HttpService runs: the port and host it was given (none: all addresses). */
	Dictionary httpSetting(ServiceReference reference) {
		Object port = reference.getProperty(HTTP_PORT);
		if (port == null)
			port = context.getProperty(HTTP_PORT);
		String host = context.getProperty(HTTP_HOST);
		Dictionary setting = new Hashtable();
		setting.put("http.scheme", "http");
		setting.put("http.port", Integer.valueOf(port == null ? "80" : port.toString().trim()));
		setting.put("http.address", host == null || host.length() == 0 || host.equals("0.0.0.0") ? "ALL" : host);
		return setting;
	}

	private static String sid(ServiceReference reference) {
		return "http." + reference.getProperty(Constants.SERVICE_ID);
	}

	private void settingsAdded(String sid, Dictionary setting) {
		synchronized (settings) {
			settings.put(sid, setting);
		}
		Object[] all = listeners.getServices();
		for (int i = 0; all != null && i < all.length; i++)
			((HttpSettingListener) all[i]).settingsAdded(sid, copy(setting));
	}

	private void settingsRemoved(String sid) {
		synchronized (settings) {
			settings.remove(sid);
		}
		Object[] all = listeners.getServices();
		for (int i = 0; all != null && i < all.length; i++)
			((HttpSettingListener) all[i]).settingsRemoved(sid);
	}

	private static Dictionary copy(Dictionary d) {
		Hashtable copy = new Hashtable();
		for (Enumeration e = d.keys(); e.hasMoreElements();) {
			Object key = e.nextElement();
			copy.put(key, d.get(key));
		}
		return copy;
	}
}
