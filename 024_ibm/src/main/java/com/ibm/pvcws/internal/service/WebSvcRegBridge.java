/*
 * Makes OSGi services reachable as web services at paths such as /ws/pid/<pid> or /ws/sid/<id>,
 * but only for services that carry a WSDL property or whose pid or id has been exported. A request
 * path is resolved by getService, then getWSDL returns cached WSDL text (taken from the property
 * or generated from the service's first interface), and the getOperations overloads build and
 * cache the invocable operations. The nested WebSvrTracker tells WebServiceProviderListener
 * services when such services come and go, once per registered URL prefix, while the outer
 * serviceChanged flushes the caches when a service unregisters. The constructor installs a
 * registry-backed class-describer factory into static hooks, and the shared wsrfprop flag, set by
 * the getOperations overloads and reset in getWSDL, decides which tracked factories that factory
 * consults. Exported pids are saved to a bundle data file and restored at construction; exported
 * sids are kept only in memory.
 */
package com.ibm.pvcws.internal.service;

import com.ibm.pvcws.gleaner.WSDLGleaner;
import com.ibm.pvcws.internal.jaxrpc.security.MessageContext;
import com.ibm.pvcws.internal.marshal.InterfaceToPort;
import com.ibm.pvcws.internal.marshal.PortToWSDL;
import com.ibm.pvcws.internal.marshal.nwrap.ExtendedInterfaceToPort;
import com.ibm.pvcws.internal.marshal.nwrap.NWrapException;
import com.ibm.pvcws.internal.marshal.nwrap.NWrapPort;
import com.ibm.pvcws.internal.marshal.nwrap.NWrappedWSDLPortFactory;
import com.ibm.pvcws.internal.trace.Logger;
import com.ibm.pvcws.internal.trace.Messages;
import com.ibm.pvcws.internal.trace.Tracer;
import com.ibm.pvcws.internal.wsdl.Port;
import com.ibm.pvcws.proxy.wsj2me.ClassDescriberMarshalFactory;
import com.ibm.pvcws.proxy.wsj2me.DefaultMarshalFactory;
import com.ibm.pvcws.proxy.wsj2me.Marshal;
import com.ibm.pvcws.service.WebServiceProvider;
import com.ibm.pvcws.wsdlgleaner.CustomClassDescriber;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.xml.namespace.QName;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.xml.sax.SAXException;

public class WebSvcRegBridge implements WebSvcRegistry, ServiceListener, WebServiceProvider, com.ibm.pvcws.osgi.proxy.WebServiceProvider {

	/**
	 * Binding URL prefixes added through addURLPrefix; notifyListeners sends one notification per
	 * entry, so while this list is empty no listener hears anything.
	 */
	private Vector prefixList = new Vector();
	private Hashtable wsdlCache = new Hashtable(10);
	private Hashtable srvcCache = new Hashtable(10);
	/**
	 * Invocable operations keyed by the path alone (for example "/ws/pid/p1"), so one entry serves
	 * requests arriving through any binding URL.
	 */
	private Hashtable iopsCache = new Hashtable(10);
  /**
   * Maps each exported pid to itself; written out by persistPids after every change and replaced
   * wholesale by restorePids.
   */
  private Hashtable exportedPids = new Hashtable(10);
  /**
   * Maps each exported sid to itself; never written to disk, so sid exports last only as long as
   * this object.
   */
  private Hashtable exportedSids = new Hashtable(10);

	private BundleContext bc;

	private WebSvrTracker wst;

	// tracks WebServiceProviderListener services
	private ServiceTracker tracker;
	/**
	 * Tracks ClassDescriberMarshalFactory services; OSGiClassDescriberMarshalFactory walks its
	 * references on every lookup.
	 */
	private ServiceTracker factoryTracker;
  /**
   * The describer that was in InterfaceToPort.cd before the constructor replaced it; used when no
   * tracked factory can describe a class.
   */
  private CustomClassDescriber defaultCD;

	private static final String prefix = "/ws/";
  private static final int prefixLen=prefix.length();
  private static final String pidPrefix = "pid/";
  /**
   * 4 + 4 = 8, so "/ws/pid/abc".substring(8) yields "abc".
   */
  private static final int pidPrefixLen= prefixLen + pidPrefix.length();
  private static final String sidPrefix = "sid/";
  /**
   * Also 8, so "/ws/sid/42".substring(8) yields "42".
   */
  private static final int sidPrefixLen= prefixLen + sidPrefix.length();


	/**
	 * Service property holding WSDL text; its presence alone makes a service reachable without any
	 * export.
	 */
	public static final String WSDL_PROPERTY = "com.ibm.pvcws.wsdl";


	/**
	 * Message-context property that getLocation returns when there is no servlet request.
	 */
	private static final String BINDING_URL = "BindingURL";
  
	/**
	 * False restricts factory lookups to tracked factories without a WSDL_STYLE property; true
	 * restricts them to those whose WSDL_STYLE is DOCUMENT_NON_WRAP_STYLE. One flag serves all
	 * threads and requests.
	 */
	private boolean wsrfprop = false;
    
  WebSvcRegBridge(BundleContext bc) {
    Tracer.log(4, "WebSvcRegBridge: Instantiating OSGi-Web Service bridge");
		this.bc = bc;

		//
		// track class-describer_marshaller factories
		//
		factoryTracker = new ServiceTracker(bc, ClassDescriberMarshalFactory.class.getName(), null);
		// Opened before the static hooks are replaced, so the new factory finds already-registered
		// custom factories on its first lookup.
		factoryTracker.open();

		//
		// plug my new factory into all the static CD_M entry points
		//

		OSGiClassDescriberMarshalFactory factory = new OSGiClassDescriberMarshalFactory();
    // Saved before being overwritten; had the new factory been saved here instead, canDescribe
    // would call back into itself through defaultCD and never end when no custom factory matched.
    defaultCD = InterfaceToPort.cd;
		InterfaceToPort.cd = factory;
		ExtendedInterfaceToPort.cd = factory;
		DefaultMarshalFactory.customFactory = factory;


		// Restored before the listener is added, so pids exported in an earlier run already count
		// when the first REGISTERED events arrive.
		restorePids();

		
    // Its constructor opens the listener tracker, so the tracker field is set before
    // serviceChanged can run.
    wst = new WebSvrTracker();
		bc.addServiceListener(wst);

	}


  /**
   * Registers this same object under both WebServiceProvider interface names, without service
   * properties.
   */
  void exposeWebServiceProviderService() {

    String osgi_name = com.ibm.pvcws.osgi.proxy.WebServiceProvider.class.getName(); 
    String java_name = WebServiceProvider.class.getName(); 


    Tracer.log(4, "WebSvcRegBridge: registering WebServiceProvider as OSGi service");
    bc.registerService(osgi_name, this, null);
		bc.registerService(java_name, this, null); 

  }


	/**
	 * Tears down only the listener side; factoryTracker and the static hooks set by the
	 * constructor are left as they are.
	 */
	void close() {

		bc.removeServiceListener(wst);
		wst.close();

	}

  //##############################################################
  //
  // OSGi listener for WSDL properties; notifies the
  // WebServiceProviderListener services
  //
  // track services with WSDL on publish/unpublish
	//
  // @see ServiceListener
  //
	//##############################################################

  class WebSvrTracker implements ServiceListener {

	  /**
	   * Assigns the outer class's tracker field, which notifyListeners checks for null.
	   */
	  WebSvrTracker() {
      tracker = new ServiceTracker(bc, WebServiceProviderListener.class.getName(), null);
      tracker.open();
	  }

	  void close() {
      tracker.close();
	  }

	 
	/**
	 * Turns registry events into listener notifications; MODIFIED events return early, so a WSDL
	 * property added by a property change alone is not announced.
	 */
	public void serviceChanged(ServiceEvent event) {

    ServiceReference serviceref;
		boolean isExposed;

    //
    // only care about service exposed/unexposed
    // messages. ignore the modified events
    //
		switch (event.getType()) {
		case ServiceEvent.REGISTERED:
			isExposed = true;
			break;
		case ServiceEvent.UNREGISTERING:
			isExposed = false;
			break;
		default:
			return;
		}

   
    //
    // track pid registrations. wsdl's exposed/unexposed for services
    // with wdsl properties
    //
     
		serviceref = event.getServiceReference();
    String pid = (String) serviceref.getProperty(Constants.SERVICE_PID);
    // Every OSGi service has a service.id, so sid is not null and sid.toString() can be called
    // safely.
    Long sid = (Long) serviceref.getProperty(Constants.SERVICE_ID);
		String wsdlprop = (String) serviceref.getProperty(WSDL_PROPERTY );


    //
    // provide support for service id based lookup of wsdl'ed services
    //
    if ( wsdlprop != null || isSidExported(sid.toString()) ) {
      notifyListeners(serviceref, sid, isExposed);
    }

    //
    // provide support for pid based lookup of wsdl'ed services
    //
    if ( pid != null && (wsdlprop != null || isPidExported(pid)) ) {
      notifyListeners(serviceref, pid, isExposed);
    }
  }
    
    
  }

  /**
   * For each prefix, getWSDL(prefix, "/ws/pid/"+pid) is evaluated and its result (the WSDL text,
   * or null when getService rejects the path) is what each listener receives as its url argument.
   * The call also fills wsdlCache. After unexportPid has removed a pid that has no WSDL property,
   * getService rejects the path, so listeners are told with null.
   */
  void notifyListeners(ServiceReference serviceref, String pid, boolean isExposed) {

    // notify every listener once per registered URL prefix
    if (tracker != null) {
      Object[] listeners = tracker.getServices();

		  for (int i = 0; i < prefixList.size(); i++) {

        // Registry UNREGISTERING events arrive while the service is still registered, so
        // getService can still find it at this point.
        String url = getWSDL((String) prefixList.get(i), "/ws/pid/"+ pid); 

        if (listeners != null) {
          for (int j = 0; j < listeners.length; j++) {
            if (isExposed) {
              ((WebServiceProviderListener) listeners[j]).serviceExposed(serviceref, url);
            }
            else {
              ((WebServiceProviderListener) listeners[j]).serviceNotExposed(serviceref, url);
            }
          }
        }
      }
    }
  }

  /**
   * Same as the pid overload; the Long concatenates as decimal, so sid 42 gives the path
   * "/ws/sid/42".
   */
  void notifyListeners(ServiceReference serviceref, Long sid, boolean isExposed) {

    // notify every listener once per registered URL prefix
    if (tracker != null) {
      Object[] listeners = tracker.getServices();

		  for (int i = 0; i < prefixList.size(); i++) {

        String url = getWSDL((String) prefixList.get(i), "/ws/sid/"+ sid); 

        if (listeners != null) {
          for (int j = 0; j < listeners.length; j++) {
            if (isExposed) {
              ((WebServiceProviderListener) listeners[j]).serviceExposed(serviceref, url);
            }
            else {
              ((WebServiceProviderListener) listeners[j]).serviceNotExposed(serviceref, url);
            }
          }
        }
      }
    }
  }


	//##############################################################
  // 										  	  	
  // ClassDescriber factory - searches for custom cd_m in the OSGi 
  // service registry
	//
	//##############################################################


	class OSGiClassDescriberMarshalFactory 
    implements ClassDescriberMarshalFactory {


		/**
		 * Walks tracked factory references in the tracker's order and returns the first eligible
		 * factory whose canDescribe accepts the class. Eligibility depends on wsrfprop, as
		 * described at that field. Returns null when nothing matches or no factory is tracked.
		 */
		private ClassDescriberMarshalFactory lookupFactory(Class javaclass) {
			
			ServiceReference[] fsrs ;
			ClassDescriberMarshalFactory factory = null;

			// The for loop below has no braces; its body is only the if, so the return null after
			// it runs once after all references have been tried.
			if(! wsrfprop){ //for jaxrpc service
				fsrs = factoryTracker.getServiceReferences();
				if (fsrs != null ){
					if (fsrs.length > 0) {
						for (int i=0; i<fsrs.length; i++) 
							if(( (String) fsrs[i].getProperty("WSDL_STYLE")) == null ){
								factory = (ClassDescriberMarshalFactory) factoryTracker.getService(fsrs[i]);
								if (factory.canDescribe(javaclass) ) {
									return factory;
								}
							}

						// the factory that can describe this class is not found
						return null;
					}
				}
			}else{ //for wsrf service
				fsrs = factoryTracker.getServiceReferences();
				if (fsrs != null ){
					if (fsrs.length > 0) {
						for (int i=0; i<fsrs.length; i++){ 
							String wsdl_style = (String) fsrs[i].getProperty("WSDL_STYLE");
							if(wsdl_style != null && wsdl_style.equals("DOCUMENT_NON_WRAP_STYLE") ) {
								factory = (ClassDescriberMarshalFactory) factoryTracker.getService(fsrs[i]);
								if (factory.canDescribe(javaclass) ) {
									return factory;
								}
							}
						}
						// the factory that can describe this class is not found
						return null;
					}
				}
			}
			// the factory that can describe this class is not found
			return factory;
		}	

		/**
		 * True when a custom factory or the saved default describer accepts the class.
		 */
		public boolean canDescribe(Class javaclass) {
			ClassDescriberMarshalFactory factory;
			factory = lookupFactory(javaclass);
			if (factory != null) {
				return true;
			}
			

      // the custom factories can not describe this class,
      // try the default class-describer_marshaller factory

      return
				defaultCD.canDescribe(javaclass);
		}

		/**
		 * Uses the same lookup as canDescribe, so a class a custom factory accepts gets both its
		 * type descriptor and its parts from that factory.
		 */
		public CustomClassDescriber.ClassDescriptor getQType(Class javaclass) {

			ClassDescriberMarshalFactory factory = lookupFactory(javaclass);

			return factory != null
				? factory.getQType(javaclass)
				: defaultCD.getQType(javaclass);
		}


		public CustomClassDescriber.PartsDescriptor getParts(Class javaclass) {

			ClassDescriberMarshalFactory factory = lookupFactory(javaclass);

			return factory != null
				? factory.getParts(javaclass)
				: defaultCD.getParts(javaclass);
		}


		/**
		 * Chooses by QName, not by class: each eligible factory is asked in turn and the first
		 * non-null marshaller wins. Unlike the class-based methods, there is no fallback to
		 * defaultCD, so an unknown QName yields null.
		 */
		public Marshal getMarshaller(QName qname) {

			ClassDescriberMarshalFactory factory;

			if(! wsrfprop ){ 					//for jaxrpc service
				ServiceReference fsrs[] = factoryTracker.getServiceReferences();
				if (fsrs == null || fsrs.length == 0)  return null;

				Marshal marsh;
				for (int i=0; i<fsrs.length; i++) {

				String wsdl_style = (String) fsrs[i].getProperty("WSDL_STYLE");
				
				if(wsdl_style == null) {
					factory = (ClassDescriberMarshalFactory) 
						factoryTracker.getService(fsrs[i]);
					
					// if the qname is supported by this factory, 
					// then get marshaller from this factory
					
					marsh = factory.getMarshaller(qname);
					if (marsh != null ) {
						return marsh;
					}
				}
			}
		}else{ 					//for wsrf service
			ServiceReference fsrs[] = factoryTracker.getServiceReferences();

			if (fsrs == null || fsrs.length == 0)  return null;

			Marshal marsh;
			for (int i=0; i<fsrs.length; i++) {
				String wsdl_style = (String) fsrs[i].getProperty("WSDL_STYLE");
				if(wsdl_style != null && wsdl_style.equals("DOCUMENT_NON_WRAP_STYLE")){

					factory = (ClassDescriberMarshalFactory) 
						factoryTracker.getService(fsrs[i]);

					// if the qname is supported by this factory, 
					// then get marshaller from this factory
					marsh = factory.getMarshaller(qname);

					if (marsh != null) return marsh;
				}
			}
			}
			return null;
		}

		/**
		 * Same selection as getMarshaller: the class loader is passed unchanged to each eligible
		 * factory, and the first non-null class is returned, otherwise null.
		 */
		public Class getClassForQName(ClassLoader c,QName qname) {

			ClassDescriberMarshalFactory factory;
			Class myclass = null;
			if(! wsrfprop ){ 					//for jaxrpc service
				ServiceReference fsrs[] = factoryTracker.getServiceReferences();
				if (fsrs == null || fsrs.length == 0)  return null;

				for (int i=0; i<fsrs.length; i++) {

				String wsdl_style = (String) fsrs[i].getProperty("WSDL_STYLE");
				
				if(wsdl_style == null) {
					factory = (ClassDescriberMarshalFactory) 
						factoryTracker.getService(fsrs[i]);
					
					// if the qname is supported by this factory, 
					// then get the class from this factory
					
					myclass = factory.getClassForQName(c,qname);
					if (myclass != null ) {
						return myclass;
					}
				}
			}
		}else{ 					//for wsrf service
			ServiceReference fsrs[] = factoryTracker.getServiceReferences();

			if (fsrs == null || fsrs.length == 0)  return null;

			for (int i=0; i<fsrs.length; i++) {
				String wsdl_style = (String) fsrs[i].getProperty("WSDL_STYLE");
				if(wsdl_style != null && wsdl_style.equals("DOCUMENT_NON_WRAP_STYLE")){

					factory = (ClassDescriberMarshalFactory) 
						factoryTracker.getService(fsrs[i]);

					// if the qname is supported by this factory, 
					// then get the class from this factory
					myclass= factory.getClassForQName(c,qname);

					if (myclass != null) return myclass;
				}
			}
			}
			return null;
		}

	}



	//#############################
  //
  // utility methods 
  //
  //#############################
  
	String constructURL(Long sid) {
    // For example, sid 42 gives "/ws/sid/42", the same string constructSIDURL("42") builds.
    return prefix + sidPrefix + sid.toString();
  }

  String constructSIDURL(String sid) {
    return prefix + sidPrefix + sid;
  }

	String constructURL(String pid) {
    return prefix + pidPrefix + pid;
  }

   

  //#########################
  //
  // export/persist pid list
  //
  //#########################

	void restorePids() {

    // Replaces exportedPids with the serialized Hashtable stored in the bundle's "pids" data file.
    // When the file is missing, as on a first start, the empty table is kept; any other failure is
    // logged and the current table is kept.
    File file = bc.getDataFile("pids");
		
    try {
			FileInputStream fis = new FileInputStream(file);
			ObjectInputStream ois = new ObjectInputStream(fis);
			exportedPids = (Hashtable) ois.readObject();
			ois.close(); 

    } catch ( FileNotFoundException fnf) {
      Logger.log(3, Messages.getString("4019"));
    } catch (Exception e) {
      Logger.log(2, Messages.getString("4021"), e);
    }
	}

	void persistPids() {

    // Rewrites the whole table each time, so the file always holds the complete current set of
    // exported pids.
    File file = bc.getDataFile("pids");
		
    try {
			FileOutputStream fos = new FileOutputStream(file);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(exportedPids); 
			oos.close(); 

    } catch (Exception e) {
      Logger.log(2, Messages.getString("4020"), e);
    }
	}

  
  //#########################
  //
  // interface methods for exposing/unexposing
  // on the fly the pid-based services
  //
  //#########################

  public boolean isPidExported(String pid) {
    // The null check is needed because Hashtable.get throws on a null key.
    return pid == null ? false : exportedPids.get(pid) != null;
  }

  public boolean isSidExported(String sid) {
    return sid == null ? false : exportedSids.get(sid) != null;
  }

  /**
   * Records the sid, then announces the service with that id as exposed. service.id is unique, so
   * at most one reference matches and only refs[0] is used.
   */
  public void exportSid(String sid){

    Tracer.log(3, "WebSvcRegBridge: exporting sid "+sid);
    exportedSids.put(sid,sid);

    try {
      // The value is escaped so that an id containing parentheses, '*' or '\' cannot change the
      // structure of the LDAP filter.
      ServiceReference[] refs = bc.getServiceReferences(null, '('+Constants.SERVICE_ID+'='+escapeFilterValue(sid)+')');
			if(refs != null && refs.length > 0) {
        ServiceReference ref=refs[0]; 
        notifyListeners(ref,Long.valueOf(sid),true);
			}

		} catch  (InvalidSyntaxException ips) {
			Logger.log(1, ips.getMessage(), ips);
		}

  }

  /**
   * Removes the export first and then drops the cached WSDL and operations for that path, so later
   * requests cannot reach the service through stale cache entries.
   */
  public void unexportSid(String sid){

    Tracer.log(3, "WebSvcRegBridge: unexporting sid "+sid);
    exportedSids.remove(sid);
    flushWSDL(constructSIDURL(sid));
    iopsCache.remove(constructSIDURL(sid));

    try {
      ServiceReference[] refs = bc.getServiceReferences(null, '('+Constants.SERVICE_ID+'='+escapeFilterValue(sid)+')');
			if(refs != null && refs.length > 0) {
        ServiceReference ref=refs[0]; 
        notifyListeners(ref,Long.valueOf(sid),false);
			}

		} catch  (InvalidSyntaxException ips) {
			Logger.log(1, ips.getMessage(), ips);
		}

  }

  public Enumeration listExportedSids(){
    return exportedSids.keys();
  }

  /**
   * Persists the pid before notifying. Several services can share one pid, so every matching
   * reference is announced.
   */
  public void exportPid(String pid) {

    Tracer.log(3, "WebSvcRegBridge: exporting pid "+pid);
    exportedPids.put(pid,pid);

    persistPids();
    //
    // walk currently-registered services with this pid and 
    // notify the listeners (if any)
    //
    try {
      ServiceReference[] refs = bc.getServiceReferences(null, '('+Constants.SERVICE_PID+'='+escapeFilterValue(pid)+')');
			if(refs != null && refs.length > 0) {
        for (int i = 0; i < refs.length; i++) {
          ServiceReference ref=refs[i]; 
          notifyListeners(ref, pid, true); //true means isExported
        }
			}

		} catch  (InvalidSyntaxException ips) {
			Logger.log(1, ips.getMessage(), ips);
		}
  }

  public void unexportPid(String pid) {

    Tracer.log(3, "WebSvcRegBridge: unexporting pid "+pid);
    // Removed before flushing, so a concurrent getWSDL cannot refill the cache for this path
    // because the export has already gone.
    exportedPids.remove(pid);
    flushWSDL(constructURL(pid));
    iopsCache.remove(constructURL(pid));

    // persist changes
    persistPids();
    //
    // walk currently-registered services with this pid and 
    // notify the listeners (if any)
    //
    try {
      ServiceReference[] refs = bc.getServiceReferences(null, '('+Constants.SERVICE_PID+'='+escapeFilterValue(pid)+')');
			if(refs != null && refs.length > 0) {
        for (int i = 0; i < refs.length; i++) {
          ServiceReference ref=refs[i]; 
          notifyListeners(ref, pid, false); //false for unexported
        }
			}

		} catch  (InvalidSyntaxException ips) {
			Logger.log(1, ips.getMessage(), ips);
		}

  }

  public Enumeration listExportedPids(){
    return exportedPids.keys();
  }

  //##########################
  //
  // Service lookup - provides support for
  //  
  //      o service.pid based URLs
  //      o service.id based URLs
  //
  //##########################

  public ServiceReference getService(String url) {

    if (!url.startsWith(prefix)) return null;

		ServiceReference[] ref = null;
		// only services that are exported or carry a WSDL are returned
		boolean exposed = false;

    // lookup using the service.pid property
    if (url.startsWith(pidPrefix,prefixLen) ) {
			String pid = url.substring(pidPrefixLen);
      try {
        ref = bc.getAllServiceReferences(null, '('+Constants.SERVICE_PID+'='+escapeFilterValue(pid)+')');
        if (ref != null) {
          // The registry returns null rather than an empty array when nothing matches, so ref[0]
          // exists here. Only the first match decides whether the service is exposed.
          exposed = isPidExported(pid) || ref[0].getProperty(WSDL_PROPERTY) != null;
        }
			} catch  (InvalidSyntaxException e) {
				Logger.log(1, e.getMessage(), e);
          
			}

    //
    // lookup using the service.id property
    //
    } else if (url.startsWith(sidPrefix,prefixLen) ) {
			String sid = url.substring(sidPrefixLen);
      try {
        ref = bc.getAllServiceReferences(null, '('+Constants.SERVICE_ID+'='+escapeFilterValue(sid)+')');
        if (ref != null) {
          exposed = isSidExported(sid) || ref[0].getProperty(WSDL_PROPERTY) != null;
        }
			} catch  (InvalidSyntaxException e) {
				Logger.log(1, e.getMessage(), e);
			}
    }

    //
    // return null or the first exposed one
    //
		if (ref == null || !exposed) {
			return null;
		}
		
		if (ref.length > 0) {
			return ref[0];

		}
			return null;		
		
  }
	
  /**
   * Returns the WSDL for a path as seen from one binding URL, or null when the path resolves to no
   * exposed service. When the service carries a WSDL property, that text is rewritten to the full
   * binding address. Otherwise a port is generated from the service's first objectClass interface.
   * DOCUMENT_NON_WRAP_STYLE results from the property are never cached and are rebuilt on every
   * call, and that style yields null when there is no WSDL property.
   */
  public synchronized String getWSDL(String bindingURL, String url) {

		String wsdl,style;
		ServiceReference sr;
		Tracer.log(4,"WebSvcRegBridge:Entering getWSDL method");
		// look in the cache
		wsdl = (String) this.wsdlCache.get(getFullURL(bindingURL, url));

		
		// cache miss, your turn
		if (wsdl == null) {

			sr = getService(url);

			//URL of webservice must be valid
			if(sr == null) {
				return null;
			}
			
			//wsdl style is one of the properties in service registry
			Object styleObj = sr.getProperty("WSDL_STYLE");
			if(styleObj != null) {
				style = (String) styleObj;
			} else {
				// Services without a WSDL_STYLE property count as wrapped, and the factory lookups
				// are switched back to the plain (jaxrpc) factories.
				style="DOCUMENT_WRAP_STYLE";
				// getOperations(String) sets wsrfprop and getOperations(String, String) resets it
				// for each request; the factory lookups read it.
				wsrfprop = false;
			}

			if (sr != null) {		
				wsdl = (String) sr.getProperty(WSDL_PROPERTY);
				if (wsdl != null && wsdl.length() > 0 ) {
					//construct wsdl from a wsdl file
					String new_bindingURL = getFullURL(bindingURL, url);
					// The text is trimmed before being encoded as UTF-8 bytes, so leading
					// whitespace before the XML declaration does not reach the parser.
					try{
						if(style.equalsIgnoreCase("DOCUMENT_NON_WRAP_STYLE")){
							wsdl=WebSvcServerImpl.fixDocumentStyleNonWrappedWSDL( 
								new ByteArrayInputStream(wsdl.trim().getBytes("UTF8")),
								new_bindingURL);
							
						}else{
							wsdl = WebSvcServerImpl.fixWSDL( 
								new ByteArrayInputStream(wsdl.trim().getBytes("UTF8")),
								new_bindingURL);
						}
						
						if(wsdl != null && !style.equalsIgnoreCase("DOCUMENT_NON_WRAP_STYLE")){
							// keyed by the full binding URL, as the WSDL holds that address
							this.wsdlCache.put(getFullURL(bindingURL, url), wsdl);
						}



					} catch(IOException ioex) {
						Logger.log(2, Messages.getString("4022",ioex) );
					}
				} else {
					// no wsdl file, construct WSDL from Interface of the service
					Class iface = null;
					String[] ifaces = (String[]) sr.getProperty(Constants.OBJECTCLASS);
						
					try {
						// These parser-factory interfaces are loaded through the thread's context
						// class loader. Every other interface is loaded through the class loader
						// of the service object, which gets the service as a side effect.
						if (ifaces[0].equals("javax.xml.parsers.SAXParserFactory") ||
							ifaces[0].equals("javax.xml.parsers.DocumentBuilderFactory") ){
										
							ClassLoader webcontainer = Thread.currentThread().getContextClassLoader();

							iface = webcontainer.loadClass(ifaces[0]);

						}else{
							iface = bc.getService(sr).getClass().getClassLoader().loadClass(ifaces[0]); 
						}

					} catch (ClassNotFoundException cnfe) {
						Logger.log(2, Messages.getString("4023", ifaces[0] ), cnfe);
						return null;
					}

							
					Tracer.log(4,"WebSvchttpServlet:generating WSDL from Interface class");

					if(!style.equalsIgnoreCase("DOCUMENT_NON_WRAP_STYLE")){
						// Any value other than exactly "false", including "true", selects
						// makePortWithFault; a missing property counts as "false".
						String javaToWSFlag = (String) sr.getProperty("com.ibm.pvcws.wsdlfault");
						if (javaToWSFlag == null) javaToWSFlag="false";
						
						Port port = null;
                                                if (javaToWSFlag.equals("false"))
                                                        port = InterfaceToPort.
                                                        makePort(getFullURL(bindingURL, url), iface, null);
                                                else {
                                                        try {
                                                port = InterfaceToPort.
                                                makePortWithFault(getFullURL(bindingURL, url), iface, null);
                                                         }
                                                        catch (IOException ex) { return ex.toString();
						}
                                                        }
                                                // The same full URL serves both as the port address
                                                // and as the WSDL location, so the cache key and the
                                                // address inside the document agree.
                                                wsdl = PortToWSDL.generateWSDL(port,
                                                                                getFullURL(bindingURL, url));
                                                       
						
						if (wsdl != null ) {
							this.wsdlCache.put(getFullURL(bindingURL, url), wsdl);
						}
					}
				}
			}
		} 
		
		Tracer.log(4,"WebSvchttpServlet:Exiting getWSDL method");

      return wsdl;
  }


  /**
   * Returns the service object for an exposed path, or null; each call goes through
   * BundleContext.getService.
   */
  public synchronized Object getSvc(String url) {

		ServiceReference sr = getService(url);
		Object svc = null;

		if (sr != null) { 
		  svc = bc.getService(sr);
		}
		return svc;
	} 

	/**
	 * Resets wsrfprop to jaxrpc mode, then returns cached operations for the path or builds them
	 * from the WSDL text. Any failure is logged and null is returned; nothing is cached on
	 * failure, so the next call tries again.
	 */
	public synchronized InvocableOperation[] getOperations(String bindingURL,String url) {
		// a jaxrpc request: its factory lookups and marshalling use the jaxrpc factories
		wsrfprop = false;
		InvocableOperation[] iops = (InvocableOperation[]) iopsCache.get(url);



		if (iops == null) {
			try {
			String wsdl = getWSDL(bindingURL, url);
			if (wsdl == null) return null;
			Object svc = getSvc(url);
			WSDLGleaner gleaner = new WSDLGleaner();
			// A null wsdl from getWSDL means no operations are returned.
			gleaner.glean(new ByteArrayInputStream( wsdl.trim().getBytes("UTF8") ));
			// Only the first port found in the WSDL is used.
			Port port = (Port) gleaner.ports.elements().nextElement();

			// The service's own class loader is passed in so the marshal factory can load the
			// service's parameter classes.
			DefaultMarshalFactory dmf = new DefaultMarshalFactory(svc.getClass().getClassLoader(), port, gleaner.types);
			iops = WebSvcServerImpl.getOperations(svc, port.ops, dmf);
			this.iopsCache.put(url, iops);
			
			} catch (UnsupportedEncodingException e ){
				Logger.log(4, Messages.getString("4024"), e);
			} catch (IOException e) {
				Logger.log(4, Messages.getString("4024"), e);
			} catch (SAXException e ) {
				Logger.log(4, Messages.getString("4024"), e);
			} catch (NoSuchFieldException e) {
				Logger.log(4, Messages.getString("4024"), e);
			} catch (ClassNotFoundException e) {
				Logger.log(4, Messages.getString("4024"), e);
			} catch (SecurityException e){
				Logger.log(4, Messages.getString("4024"), e);
			} catch (NoSuchMethodException e){
				Logger.log(4, Messages.getString("4024"), e);
			}
		
		}

		return iops;
	}

	///////////////////////////////////////////////////
  //
  // ServiceListener interface
  //
	///////////////////////////////////////////////////

	public void serviceChanged(ServiceEvent event) {

    // flush the cache on unregistering services
		if (event.getType() == ServiceEvent.UNREGISTERING) {
			synchronized (this) {
				ServiceReference serviceref = event.getServiceReference();
        Long service_id = (Long) serviceref.getProperty(Constants.SERVICE_ID);
				String service_pid = (String) serviceref.getProperty(Constants.SERVICE_PID);

        // check pid, if exists

        String url;
        
        //
        // flush service.pid incarnation's entries
        //
        if ( service_pid != null ) {
          url = constructURL(service_pid);
          iopsCache.remove(url);
          flushWSDL(url);
          srvcCache.remove(url);
        }

        //
        // flush service.id incarnation's entries
        //
        url = constructURL(service_id);
        iopsCache.remove(url);
        flushWSDL(url);
        srvcCache.remove(url);

			}
		}
	}

  // drops the WSDL cached for the path under every binding URL
  private void flushWSDL(String url) {
    for (Enumeration e = wsdlCache.keys(); e.hasMoreElements(); ) {
      String key = (String) e.nextElement();
      if (key.endsWith(url)) wsdlCache.remove(key);
    }
  }

  /**
   * Backslash-escapes the characters that are special in LDAP filter values; for example "a(b)*"
   * becomes "a\(b\)\*".
   */
  private static String escapeFilterValue(String value) {
    StringBuffer sb = new StringBuffer(value.length());
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      if (c == '\\' || c == '*' || c == '(' || c == ')') sb.append('\\');
      sb.append(c);
    }
    return sb.toString();
  }

  private String getFullURL(String bindingURL, String url) {
    if (bindingURL.endsWith("/")) bindingURL = bindingURL.substring(0, bindingURL.length()-1);
    return bindingURL + url;
  }


	public void addURLPrefix(String url) {
		// Duplicates are kept, so a prefix added twice makes each listener get two notifications;
		// removeURLPrefix removes only one occurrence at a time.
		prefixList.add(url);
	}

	public void removeURLPrefix(String url) {
		prefixList.remove(url);
	}

	/**
	 * Lists the exported pids first and then the exported sids, each joined to the binding URL.
	 * Services that are reachable only through a WSDL property are not listed, and a listed URL
	 * may have no registered service behind it.
	 */
	public String [] getSvcURLs(String bindingURL) {
		Vector v = new Vector();
		for (Enumeration e = listExportedPids(); e.hasMoreElements(); )
			v.add(getFullURL(bindingURL, constructURL(e.nextElement().toString())));
		for (Enumeration e = listExportedSids(); e.hasMoreElements(); )
			v.add(getFullURL(bindingURL, constructSIDURL(e.nextElement().toString())));
		return (String []) v.toArray(new String[v.size()]);
	}

	/**
	 * Builds operations from an unwrapped port instead of WSDL text. The cache is checked before
	 * the style is read, so cached operations are returned as they are. wsrfprop is only ever set
	 * to true here, never cleared. Returns null when no exposed service matches or when building
	 * fails.
	 */
	public synchronized InvocableOperation[] getOperations(String url) {
		Tracer.log(4,"WebSvcRegBridge:Entering getOperations method");
		InvocableOperation[] iops = (InvocableOperation[]) iopsCache.get(url);
			MessageContext msgContext = MessageContext.getCurrentThreadsContext();

			// A DOCUMENT_NON_WRAP_STYLE message switches the factory lookups to wsrf mode until a
			// jaxrpc request switches them back.
			if(msgContext!=null && msgContext.getProperty("WSDL_STYLE") != null){
				String wsdl_style = (String) msgContext.getProperty("WSDL_STYLE");
				if (wsdl_style != null && 
					wsdl_style.equals("DOCUMENT_NON_WRAP_STYLE")){
					wsrfprop = true;
				}
			}

		if (iops == null) {
			try {
			Object svc = getSvc(url);
			if (svc == null) return null;
			Class cls= svc.getClass();

			// The port location comes from the current request, or from the context's binding URL,
			// as computed by getLocation.
			NWrapPort port = NWrappedWSDLPortFactory.getNWrapPort(getLocation(url),cls);

			DefaultMarshalFactory dmf = new DefaultMarshalFactory(svc.getClass().getClassLoader(), port, port.getTypeMap());
			iops = WebSvcServerImpl.getOperations(svc, port.getWSDLOperations(), dmf);
			this.iopsCache.put(url, iops);
			
			} catch (NWrapException e ){
				Logger.log(4, Messages.getString("4024"), e);
			} catch (NoSuchFieldException e) {
				Logger.log(4, Messages.getString("4024"), e);
			} catch (ClassNotFoundException e) {
				Logger.log(4, Messages.getString("4024"), e);
			} catch (SecurityException e){
				Logger.log(4, Messages.getString("4024"), e);
			} catch (NoSuchMethodException e){
				Logger.log(4, Messages.getString("4024"), e);
			}
		
		}
		Tracer.log(4,"WebSvcRegBridge:Exiting getOperations method");
		return iops;
	}

	private String getLocation(String url) {
		MessageContext context = MessageContext.getCurrentThreadsContext();
		HttpServletRequest req = (HttpServletRequest)
			context.getProperty("transport.http.servletRequest");

		if (req == null) // no servlet request, use the binding URL
			return (String) context.getProperty(BINDING_URL); 
		  //else  construct response from the request it self
		String scheme = req.getScheme();
		String result;
		if(req.getServerPort()!= -1){
			result=scheme+"://"+req.getServerName()+':'+req.getServerPort();
		}else{
			result=scheme+"://"+req.getServerName();
		}
		result += url;
		return result;
	}
}
