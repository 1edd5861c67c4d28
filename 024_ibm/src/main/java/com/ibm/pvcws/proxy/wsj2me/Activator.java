package com.ibm.pvcws.proxy.wsj2me;

import com.ibm.osgi.util.logtracker.LogReader;
import com.ibm.osgi.util.logtracker.LogServiceTracker;
import com.ibm.osgi.util.logtracker.WSRFLogService;
import com.ibm.pvcws.internal.osgi.proxy.wsj2me.WSProxyServiceImpl;
import com.ibm.pvcws.internal.util.soap.UtilsSOAP;
import com.ibm.pvcws.proxy.Logger;
import com.ibm.pvcws.proxy.WsosgiMessages;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.Vector;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.http.HttpService;
import org.osgi.service.log.LogService;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Bundle activator for WS-Man. It registers the proxy service and tracks the
 * HTTP service on which the servlet processing SOAP requests is registered.
 */
public class Activator implements BundleActivator, ServiceTrackerCustomizer {
	
	private ServiceRegistration WSManService = null;
	private WSProxyServiceImpl	wsManImpl = null;
	LogService log;
	
	LogReader  logreader = null;
	
	Vector servletList =  new Vector();
	ServiceTracker httpST;
	BundleContext bc;
	final String urlPrefix = "/ws";
	WebSvrRegBridge bridge;
	
	public void start(BundleContext context) {
		this.bc = context;
		// The tracker is cast to LogService here and to Logger further down, so it must implement
		// both.
		log = (LogService)new LogServiceTracker(context);
		
		//For webservices bundle trace messages
	    WSRFLogService.initialize(bc);	
		//For writer bundle 
		logreader = new LogReader(bc,null,LogService.LOG_INFO);
				
		// The properties loaded there are local to readProperties and are discarded after it
		// returns.
		readProperties(context);

		log.log(LogService.LOG_INFO, WsosgiMessages.getString("Activator.Registering_service")); //$NON-NLS-1$
	 	
		// register service
		wsManImpl = new WSProxyServiceImpl(context,(Logger)log);
		Properties props = new Properties();
		props.put("author", "pat");
		props.put("description", WsosgiMessages.getString("Activator.JSR172_Web_Services_for_OSGI_Manager")); //$NON-NLS-1$ //$NON-NLS-2$
	
		ServiceTracker t = new ServiceTracker(this.bc,ClassDescriberMarshalFactory.class.getName(),null);
		t.open();
	
		// Registered under the interface name as a string, so consumers look it up as
		// WSProxyService.
		WSManService = context.registerService("com.ibm.pvcws.osgi.proxy.WSProxyService", wsManImpl, props);
		

		// Look up the Web Server Service
		bridge = new WebSvrRegBridge(context, log);
		// The bridge has to exist before the HTTP tracker opens, because addingService hands it to
		// each servlet.
		context.addServiceListener(bridge);

		
		// This activator is the tracker customizer, so every HttpService that appears gets the
		// SOAP servlet at "/ws".
		httpST = new ServiceTracker(context, HttpService.class.getName(), this);
		httpST.open();
		SOAPMessageLogger.openStream();
		// initialize the UtilsSOAP object to get the singleton UtilsSOAP instance
		UtilsSOAP.getInstance(context, (Logger)log);
		log.log (LogService.LOG_INFO, "Bundle :: " + context.getBundle().getHeaders().get(Constants.BUNDLE_SYMBOLICNAME) + " has been started successfully");
	}

	public void stop(BundleContext context) {
		log.log(LogService.LOG_INFO, WsosgiMessages.getString("Activator.Unregistering_service.")); //$NON-NLS-1$
		// The HTTP tracker is not closed here.
		if ( WSManService != null )
			WSManService.unregister();

		if (bridge != null){
			bridge.close();
		}
		
		//For writer bundle close the stream
		if(logreader !=  null){
			logreader.closeWriter();			
		}
		SOAPMessageLogger.closeStream();
		log.log (LogService.LOG_INFO, "Bundle :: " + context.getBundle().getHeaders().get(Constants.BUNDLE_SYMBOLICNAME) + " has been stopped successfully");
	}
	
    private void readProperties(BundleContext c)
    {
        Properties props = new Properties();
        // An empty name resolves to the bundle's private data directory.
        String basePath = c.getDataFile("").getAbsolutePath();	//$NON-NLS-1$
        try
        {
            File propertyFile = new File(
                basePath + File.separatorChar + "wsman.properties");
            FileInputStream in = new FileInputStream(propertyFile);
            props.load(in);
            in.close();
        } catch (IOException e)
        {
            // if the property file doesn't exist, not a problem
        }
    }

	
	/**
	 * We found a WebServer httpService, start listening on it 
	 */
	public Object addingService(ServiceReference sr) {
		HttpService hsvc = (HttpService)bc.getService(sr);
		try {
			// A failed registration is logged, and the service is still returned so that it stays
			// tracked.
			hsvc.registerServlet(urlPrefix, new WebSvcHttpServlet(bridge,(Logger)log,bc), null,null);
		} catch (Exception e) {
			log.log(LogService.LOG_ERROR, WsosgiMessages.getString("Activator.couldnt_register") + urlPrefix, e);  //$NON-NLS-1$
		}
		return hsvc;		
	}

	/**
	 * Don't need to do anything for modifications 
	 */
	public void modifiedService(ServiceReference sr, Object service) {
	}

	/**
	 * Service is going away, clean up 
	 */
	public void removedService(ServiceReference sr, Object service) {
		HttpService hsvc = (HttpService)service;
		// Removes the servlet registered under the same prefix in addingService.
		hsvc.unregister(urlPrefix);				
	}

}
