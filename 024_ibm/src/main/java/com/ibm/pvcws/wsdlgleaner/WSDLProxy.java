/*
 * Reads a WSDL document from a URL or a stream and builds one dynamic proxy for each port it
 * describes. The three arrays run in parallel: index i holds the proxy, the interface class name
 * and the endpoint location of the same port. getInterface finds a proxy by matching a class name
 * against the stored interface names.
 */
package com.ibm.pvcws.wsdlgleaner;

import com.ibm.pvcws.proxy.Logger;
import com.ibm.pvcws.proxy.wsj2me.DefaultMarshalFactory;
import com.ibm.pvcws.proxy.wsj2me.JSR172Proxy;

import java.io.IOException;
import java.io.InputStream;
import java.net.FileNameMap;
import java.net.UnknownHostException;
import java.util.Dictionary;
import java.util.Enumeration;

import org.xml.sax.SAXException;

/** A convenient aggregator of the service proxies described by a WSDL document.
 *
 */
public class WSDLProxy {

    WSDLGleaner gleaner;
    
    Object[] proxies = null;
    String[] interfaceNames = null;
    String[] locations = null;

    ClassLoader cl;

    /**
     * Every exception is swallowed, so a null result covers both a failed parse or connect and an
     * interface not found in the document.
     */
    public static Object getProxy(Class clazz, String url, Dictionary props, Logger log) {
        WSDLProxy proxy;
        try {
          if(log==null){
            log = new Logger(); // make one if missing.
          }
          // The interface's own class loader is the one used to load the port classes.
          proxy = new WSDLProxy(clazz.getClassLoader(), url, props, log);
          return proxy.getInterface(clazz);
        } catch (Exception e) {
          // any failure yields no proxy
        }
	return null;
    }

    public WSDLProxy(ClassLoader cl, String url, Dictionary props, Logger log) 
      throws SAXException, IOException, NoSuchFieldException, ClassNotFoundException
    {
        this.cl = cl;
        gleaner = new WSDLGleaner();
        gleaner.glean(url);
        connect(props, log);
    }

    public WSDLProxy(ClassLoader cl, InputStream is, Dictionary props, Logger log) 
      throws IOException, SAXException, NoSuchFieldException, ClassNotFoundException
    {
        this.cl = cl;
        gleaner = new WSDLGleaner();
        gleaner.glean(is);
        connect(props, log);
    }

    void connect(Dictionary props, Logger log) throws NoSuchFieldException, ClassNotFoundException {
       Enumeration keys;
       WSDLPort port; 
       // Arrays are sized to the port count before filling, so the loop relies on the key
       // enumeration giving exactly that many keys.
       int size = gleaner.ports.size();
       proxies = new Object[size];
       interfaceNames = new String[size];
       locations = new String[size];

       keys = gleaner.ports.keys();
       for (int i = 0; i < size; i++) {
           port = (WSDLPort)gleaner.ports.get(keys.nextElement());

           // make proxy
           interfaceNames[i] = DefaultMarshalFactory.getClass(cl, port.qname).getName();

           proxies[i] = new JSR172Proxy(cl, port, props, log).getProxyObject();
           locations[i] = port.location;
       }
    }

   public Object[] getProxies() { return proxies; }
   public String[] getInterfaceNames() { return interfaceNames; }
   public String[] getLocations() { return locations; }

   /**
    * Linear search by class name; returns null when no port matches.
    */
   public Object getInterface(Class clazz) {
       String interfaceName = clazz.getName();
       for (int i = 0; i < interfaceNames.length; i++) 
           if (interfaceName.equals(interfaceNames[i])) return proxies[i];

       return null;
   }

  /**
   * Sample call that asks for a proxy of a platform interface at a sample address and discards the
   * result.
   */
  public static void main(String[] s ) throws UnknownHostException, IOException {
    Class c = null;
    
    try{
      c = Class.forName("java.net.FileNameMap");
    }catch(ClassNotFoundException e){
          throw new NoClassDefFoundError(e.getMessage());
    }
    FileNameMap m = (FileNameMap)WSDLProxy.getProxy(c , "xmppsoap://user@host.example/websvc/foo", null, null);
  }
}
