/*
 * Parses a WSDL from a URL or an InputStream with WSDLGleaner, then builds one JSR172Proxy for
 * each gleaned port. It keeps three parallel arrays indexed alike: the proxy object, the fully
 * qualified interface name and the endpoint location. Callers fetch a proxy by interface class
 * with getInterface, or use the static getProxy in a single step.
 */
package com.ibm.pvcws.proxy.wsj2me;

import com.ibm.pvcws.proxy.Logger;
import com.ibm.pvcws.wsdlgleaner.WSDLGleaner;
import com.ibm.pvcws.wsdlgleaner.WSDLPort;

import java.io.IOException;
import java.io.InputStream;
import java.util.Dictionary;
import java.util.Enumeration;

import org.xml.sax.SAXException;

/**
 * This class parses a WSDL and creates, for each of its ports, a proxy object
 * that acts as the stub. The stub objects can be cast to the interface that
 * the WSDL defines.
 */

public class WSDLProxy {

  WSDLGleaner gleaner;

  Object proxies[] = null;

  String interfaceNames[] = null;

  String[] locations = null;

  ClassLoader cl;

  /**
   * Uses qport's class loader and replaces a null logger with a new Logger. Any exception while
   * parsing or building the proxies yields null, so a null result can mean either a failure or no
   * port for qport.
   */
  public static Object getProxy(Class qport, String wsdlURL, Dictionary properties, Logger log) {
    try {
      if (log == null) log = new Logger();
      WSDLProxy wsdlProxy = new WSDLProxy(qport.getClassLoader(), wsdlURL, properties, log);
      return wsdlProxy.getInterface(qport);
    }
    catch (Exception ex) {
      return null;
    }
  }

  public WSDLProxy(ClassLoader cl, String wsdlURL, Dictionary properties, Logger log) throws SAXException,
      IOException, NoSuchFieldException, ClassNotFoundException {
    this.cl = cl;
    gleaner = new WSDLGleaner();
    gleaner.glean(wsdlURL);
    connect(properties, log);

  }

  public WSDLProxy(ClassLoader cl, InputStream is, Dictionary properties, Logger log) throws java.io.IOException,
      SAXException, NoSuchFieldException, ClassNotFoundException {
    this.cl = cl;
    gleaner = new WSDLGleaner();
    gleaner.glean(is);
    connect(properties, log);
  }

  /**
   * The same index i fills all three arrays. Port order follows the Hashtable key enumeration, so
   * an index does not track the port's position in the WSDL.
   */
  void connect(Dictionary properties, Logger log) throws NoSuchFieldException, ClassNotFoundException {
    int size = gleaner.ports.size();
    proxies = new Object[size];
    interfaceNames = new String[size];
    locations = new String[size];
    Enumeration e = gleaner.ports.keys();
    for (int i = 0; i < size; i++) {
      WSDLPort port = (WSDLPort) gleaner.ports.get(e.nextElement());
      interfaceNames[i] = WSDLGleaner.getFullClassName(port.qname);
      proxies[i] = new JSR172Proxy(cl, port, properties, log).getProxyObject();
      locations[i] = port.location;
    }
  }

  public Object[] getProxies() {
    return proxies;
  }

  public String[] getInterfaceNames() {
    return interfaceNames;
  }

  public String[] getLocations() {
    return locations;
  }

  /**
   * If proxies are available for clazz, answer a proxy object, otherwise
   * answer null.
   */
  public Object getInterface(Class clazz) {
    // Compares fully qualified class names; the first matching index wins, and null is returned
    // when no port matches.
    String interfaceName = clazz.getName();
    for (int i = 0; i < interfaceNames.length; i++) {
      if (interfaceName.equals(interfaceNames[i])) return proxies[i];
    }
    return null;
  }
}
