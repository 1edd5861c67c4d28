package com.ibm.pvcws.internal.virtualbundle;

import com.ibm.pvcws.internal.proxy.WSDLProxy;
import com.ibm.pvcws.internal.trace.Messages;
import com.ibm.pvcws.internal.trace.Tracer;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.net.URL;
import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/** The Activator class for the Proxy bundle.
 * 
 * This generic class will be used in all proxy bundles
 * it handles the start of the bundle and reads the external
 * configuration that governs the generation of the proxies.
 * 
 * The external configuration is passed in via a serialized
 * properties object.  This can be provided as a resource within
 * the bundle or as a bundle Entry.
 * This configuration file name is governed by the const wsdlProperties.

 * The WSDL to drive the generation is also needed.  This is the
 * WSDL document that is used to create the proxy for the web
 * service.  It can also be provided via a resource or as a bundle
 * Entry. The name of the bundle entry or the resource if wsdl.
 *
 * If the wsdl document is not provided as a resource then it can
 * be accessed via a URL. The bundle must have a header named
 * WSDL-URL which indicates the URL to use.
 * 
 * For each service interface found an instance of the proxy is created
 * and registered as a service.
 *
 */
public class Activator implements BundleActivator {

	/** The name of the WSDL Document within the bundle */
	public static final String wsdlResource = "wsdl";

	/** The name of the property file within a bundle */
	public static final String wsdlProperties = "wsdl-props";

	/** The header indicating the WSDL URL if the wsdl is not bunded*/
	public static final String wsdlHeader = "WSDL-URL";

    /** The OSGi Registry .Location key used when registering the Proxy */
    public static final String uriKey   =  "ws.location";
    
	//Place code here that you want to run when the bundle is started
	public void start(BundleContext bc) throws Exception {
        
        Tracer.log(3,"Activator:Starting activator for proxy bundle");
		Dictionary props = null;

		//First lets read the properties from a resource
		InputStream propStream = Activator.class.getResourceAsStream("/" + wsdlProperties);
		// Bundle entries are only consulted when the class loader has no resource of that name, so
		// a resource always wins over an entry.
		if( propStream == null ) {
			URL propEntry = bc.getBundle().getEntry(wsdlProperties);
			if( propEntry != null ) {
				propStream = propEntry.openConnection().getInputStream();
			}
		}
		// With no properties file, props stays null and is passed to WSDLProxy as null.
		if( propStream != null ) {
			ObjectInputStream propIS = new ObjectInputStream( propStream);
			// The file must hold a serialized object that is a Dictionary; any other type fails
			// here with a ClassCastException and the bundle does not start.
			props = (Dictionary) propIS.readObject();
		}
		
		//Load the wsdl stream
		InputStream wsdl = Activator.class.getResourceAsStream("/" + wsdlResource);
		// The same resource-then-entry order as for the properties applies to the WSDL document.
		if( wsdl == null ) {
			URL wsdlEntry = bc.getBundle().getEntry(wsdlResource);
			if( wsdlEntry != null ) {
				wsdl = wsdlEntry.openConnection().getInputStream();
			}
		}
		
		WSDLProxy proxy;
		ClassLoader classLoader = Activator.class.getClassLoader();
		// The WSDL-URL header is used only when neither a resource nor an entry named wsdl exists.
		if( wsdl == null ) {
 		
			String url = (String) bc.getBundle().getHeaders().get(wsdlHeader);
			if( url == null ){
				// Without any WSDL source the start fails and no service is registered.
				throw new Exception(Messages.getString("4001"));

			}

			proxy = new WSDLProxy(classLoader,url,props);
		} else {
			proxy = new WSDLProxy(classLoader,wsdl,props);
		}

		//Get the proxy objects
		Object[] proxies = proxy.getProxies();
		String interfaces[] = proxy.getInterfaceNames();
		String locations[] = proxy.getLocations();

		//Create a proxy instance per service interface
		int length = proxies.length;


		// One table is reused for every registration, so only the location key changes between
		// services; each call gets the current contents.
		Hashtable regServiceProps = new Hashtable(6);

		// The three arrays are read by the same index, so getInterfaceNames and getLocations must
		// be at least as long as getProxies and in the same order.
		for(int j=0;j<length;j++){
			//Set the location. This is the end point of the service
			regServiceProps.put(uriKey,locations[j]);
			// Each proxy is registered under its interface name with its endpoint as the
			// ws.location property.
			bc.registerService(interfaces[j],proxies[j],regServiceProps);
		}
	

	
	}
	//Place code here that you want to run when the bundle is stopped
	public void stop(BundleContext bc) throws Exception {
		//Nothing here yet
	}

}
