/*
 * Builds dynamic proxies for every port of a WSDL document, which is read either from a URL or
 * from an open stream. WSDLGleaner parses the document, and connect then creates one JSR172Proxy
 * per port. For each port it stores the proxy, the interface class name resolved from the port's
 * QName and the port location in three parallel arrays that share one index. getInterface finds a
 * proxy by class name, and the static getProxy runs the whole sequence, turning any failure into a
 * logged error and a null result.
 */
package com.ibm.pvcws.internal.proxy;

import com.ibm.pvcws.gleaner.WSDLGleaner;
import com.ibm.pvcws.internal.trace.Logger;
import com.ibm.pvcws.internal.trace.Tracer;
import com.ibm.pvcws.internal.wsdl.Port;
import com.ibm.pvcws.proxy.wsj2me.DefaultMarshalFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Dictionary;
import java.util.Enumeration;

import javax.net.ssl.SSLSocketFactory;
import javax.xml.rpc.Stub;

import org.xml.sax.SAXException;

/**
 * This class puts up a very basic dynamic proxy given a specific WSDL definition.
 */
public class WSDLProxy {

    WSDLGleaner gleaner=null;
    Object[] proxies=null;
    String[] interfaceNames=null;
    String[] locations=null;
    
    ClassLoader cl=null;
    String response_timeout = null;
    
    /**
     * Constructor
     * @throws ClassNotFoundException
     */
    public WSDLProxy(ClassLoader aClassLoader, String location, Dictionary props) throws SAXException, IOException,NoSuchFieldException, ClassNotFoundException {
    	Tracer.log(4, "WSDLProxy:Instantiating WSDLProxy for " + location);
    	SSLSocketFactory ssf  = null;
    	if (props != null) {
    		// The SSL factory, the credentials and the timeout read from props configure only this
    		// WSDL fetch; props itself is passed on to init as well.
    		ssf = SocketFactoryProvider.getSocketFactory(props.get(SocketFactoryProvider.SSL_SOCKET_FACTORY_KEY));
    		this.response_timeout = (String)props.get("response_timeout");
    	}
    	
		// Fetch from location
		InputStream is=null;
		com.ibm.pvcws.internal.jaxrpc.net.URL serverUrl = null;
		try {
			serverUrl = new com.ibm.pvcws.internal.jaxrpc.net.URL(location);
		}catch (Exception e){
			throw new IOException(e.getMessage());
		}
		
		com.ibm.pvcws.internal.jaxrpc.net.EndpointTransport et = serverUrl.getEndpointTransport();
		if (props != null) {
			et.setSSLSocketFactory(ssf);
			et.setUserPasswd((String)props.get(Stub.USERNAME_PROPERTY),(String)props.get(Stub.PASSWORD_PROPERTY));
			
			// The timeout must be a numeric string, or new Integer throws NumberFormatException
			// out of the constructor.
			if (this.response_timeout != null) et.setReadTimeout(new Integer(this.response_timeout));
		}
		byte[] response = et.makeGetRequest();
		// Convert to InputStream
		is = new ByteArrayInputStream(response);
		// The decoded text is used only for this check, and the raw bytes are what gets parsed; a
		// reply that doesn't start with an XML declaration is reported with its full text.
		String sResponse = new String(response, "utf-8");
		if (!sResponse.startsWith("<?xml")) throw new IOException(sResponse + ": " + location);
    		
    	init(aClassLoader,is, props);
    }
    
    /**
     * Parses an already open WSDL stream; this constructor fetches nothing and sets up no
     * transport from props.
     */
    public WSDLProxy(ClassLoader aClassLoader,InputStream configFile, Dictionary props) throws IOException, SAXException, NoSuchFieldException, ClassNotFoundException {
        init(aClassLoader,configFile, props);
    }
    
    private void init(ClassLoader aClassLoader, InputStream configFile, Dictionary props) throws IOException,SAXException, NoSuchFieldException, ClassNotFoundException {
        
    	this.cl=aClassLoader;
    	gleaner=new WSDLGleaner();
       	gleaner.glean(configFile);
       	connect(props);
    }
    
    /**
	 * 
	 * @param cl		class of proxy to be returned.
	 * @param wsdl_location	location of the WSDL document
	 * @return			proxy object, or null if it could not be created
	 */
	public static Object getProxy(Class cl, String wsdl_location, Dictionary props) {
		Tracer.log(4, "WSDLProxy:getProxy() method creating proxy for "+ cl.getName());
		try{
			WSDLProxy wsdl = new WSDLProxy (cl.getClassLoader(), wsdl_location, props);
			return wsdl.getInterface(cl);
		} catch (Exception e) {
			Logger.log(1, e.getMessage(), e);
			return null;
		}
	}
    
    
    private void connect(Dictionary props) throws NoSuchFieldException, ClassNotFoundException {
    	Tracer.log(4, "WSDLProxy:In connect() method");
    	// The arrays take the order of gleaner.ports.keys(), so one index i refers to the same
    	// port in proxies, interfaceNames and locations.
    	int len=gleaner.ports.size();
    	proxies=new Object[len];
    	interfaceNames=new String[len];
    	locations=new String[len];
    	Enumeration e=gleaner.ports.keys();
    	for(int i=0;i<len;i++) {
    		Port p=(Port)gleaner.ports.get(e.nextElement());
    		interfaceNames[i]=DefaultMarshalFactory.getClass(cl, p.qname).getName();
    		proxies[i]=new JSR172Proxy(cl,p,props).getProxyObject();
    		locations[i]=p.location;
    	}
    }
    
    /**
     * GetProxies
     */
    public Object[] getProxies() { return proxies;}
    
    /**
     * GetInterfaceNames
     */
    public String[] getInterfaceNames() {return interfaceNames;}
    
    /**
     * GetLocations
     */
    public String[] getLocations() { return locations;}
    
    /**
     * GetInterface
     */
    public Object getInterface(Class cl) {
    	String name=cl.getName();
    	// Returns the first proxy whose resolved interface name exactly equals the class name, or
    	// null when no port matches.
    	for(int i=0;i<interfaceNames.length;i++) {
    		if (name.equals(interfaceNames[i])) {
    			return proxies[i];
    			
    		}
    	}
    	return null;
    }
}
