package com.ibm.pvcws.internal.service;

import com.ibm.pvcws.internal.proxy.WSProxyServiceImpl;
import com.ibm.pvcws.internal.trace.Logger;
import com.ibm.pvcws.internal.trace.Messages;
import com.ibm.pvcws.internal.trace.Tracer;
import com.ibm.pvcws.internal.wsrf.UtilsSOAP;
import com.ibm.pvcws.proxy.wsj2me.ClassDescriberMarshalFactory;
import com.ibm.pvcws.service.WebSvcServer;
import com.ibm.rcp.internal.util.BundleManager;

import java.util.Properties;

import javax.servlet.ServletException;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.http.HttpService;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * The activator class.
 *
 */
public class Activator implements BundleActivator, ServiceTrackerCustomizer {

	/**
	 * Both registrations share wsManImpl and props and are exposed under two interface names; stop
	 * unregisters each one separately.
	 */
	private ServiceRegistration wsManSrvc1 = null;
	private ServiceRegistration wsManSrvc2 = null;
	private WSProxyServiceImpl wsManImpl = null;
	private WebSvcRegBridge bridge = null;
    private WebSvcServerImpl svr = null;
	
	private ServiceTracker httpST = null;
	
	private BundleContext bc = null;
    private SecureHttpContext secureCtx = null;

	private static final String urlPrefix = "/ws";
	
	/**
	 * Start the bundle.
	 * Registers the WS proxy and web service server services and tracks the
	 * HTTP service to expose the web service servlet.
	 */
	public void start(BundleContext bc) throws Exception {

		//start web container bundle first
		
		try { 
			// Failing to start the web container is logged only, so activation carries on and
			// relies on the HTTP service tracker below to register the servlet once an HttpService
			// appears.
			BundleManager.start("com.ibm.pvc.webcontainer"); 
		} catch (BundleException e) { 
		   Logger.log(4, "Problem starting com.ibm.pvc.webcontainer bundle. Please try to start the web container bundle before starting com.ibm.pvcws.osgi bundle.", e);
		}
		
		Tracer.log(3, "Activator:starting com.ibm.pvcws.osgi bundle");
		this.bc = bc;
		
		Logger.log(4, Messages.getString("4007"));
		// Register the WS Proxy service
		//
        secureCtx = new SecureHttpContext(this.bc);
		wsManImpl = new WSProxyServiceImpl(bc);
		Properties props = new Properties();
		props.put("service.vendor", Messages.SERVICE_VENDOR);
		props.put("description", Messages.getString("4009"));
		
		// make sure all ClassDescriberMarshalFactory implementations are ready
		ServiceTracker classDescriberT = new ServiceTracker(this.bc, ClassDescriberMarshalFactory.class.getName(), null);
		// The tracker is opened and never closed or kept, so it only keeps the
		// ClassDescriberMarshalFactory services tracked; it has to be opened before the proxy
		// service is registered.
		classDescriberT.open();
		
		Tracer.log(3, "Activator:registering WSProxyService");
		wsManSrvc1 = bc.registerService("com.ibm.pvcws.proxy.WSProxyService", wsManImpl, props);
		wsManSrvc2 = bc.registerService("com.ibm.pvcws.osgi.proxy.WSProxyService", wsManImpl, props);
		
		// Register the WebSvcServer impl as an OSGI service
		//
		bridge = new WebSvcRegBridge(bc); 
		// The servlet built later gets its server through WebSvcServerImpl.getInstance(), so this
		// instance has to exist before httpST is opened.
		svr = WebSvcServerImpl.createInstance(bridge);
		bc.registerService(WebSvcServer.class.getName(), svr, null);
		// Existing provider services are exposed before the listener is added; a provider
		// registered between these two calls is not seen by either step.
		bridge.exposeWebServiceProviderService(); //expose existing webservice provider impls
		bc.addServiceListener(bridge);

		// Track the HTTP service
		//
		
		httpST = new ServiceTracker(bc, HttpService.class.getName(), this);
		// Opening the tracker can call addingService straight away for an HttpService that is
		// already registered, so secureCtx and bc have to be set first.
		httpST.open();
		
		UtilsSOAP.getInstance(bc).setBundleContext(bc);
    	// instantiate does nothing if the tracker already exists, so a restart within the same
    	// class loader keeps the tracker from the first start.
    	HandlerTracker.instantiate(this.bc);
	}

	/**
	 * Stop the bundle
	 * Unregisters the WSProxy services and closes the bridge and the
	 * security context.
	 */
	public void stop(BundleContext bc) {
		Tracer.log(3, "Activator:stopping com.ibm.pvcws.osgi bundle");
		
		// Unregister services
		//
		if (wsManSrvc1 != null)
			wsManSrvc1.unregister();
		if (wsManSrvc2 != null)
			wsManSrvc2.unregister();
		// Neither the WebSvcServer registration nor httpST is unregistered or closed here.
		if (bridge != null)
			bridge.close();
		if (secureCtx != null)
			secureCtx.close();
	}

	/**
	 * This method is called when an HTTP service is found. We register
	 * the web service servlet under the URL prefix.
	 */
	public Object addingService(ServiceReference serviceref) {
	
		HttpService refhttpService = (HttpService) bc.getService(serviceref);
		
		try {
			// getService returns null when the service went away after it was tracked; that case
			// is logged and null is returned, so the tracker does not keep the reference.
			if(refhttpService != null)
				refhttpService.registerServlet(urlPrefix, new WebSvcHttpServlet(), null, secureCtx);
			else {
				Logger.log(1, Messages.getString("4038"));
			}
		} catch (ServletException e) {
			Logger.log(1, Messages.getString("4010", new Object[] { urlPrefix })
					+ ": " + e.getMessage(), e);
		} catch (Exception e) {
			Logger.log(1, Messages.getString("4010", new Object[] { urlPrefix })
					+ ": " + e.getMessage(), e);
		}
		// The returned object is what removedService later gets as httpserv, and it must be an
		// HttpService for the cast there.
		return refhttpService;
	}

	public void modifiedService(ServiceReference arg0, Object arg1) {}

	public void removedService(ServiceReference arg0, Object httpserv) {
		((HttpService)httpserv).unregister(urlPrefix);
	}
}
