/*
 * Registers one OrderEntryServiceImpl object with the OSGi framework under two interface names,
 * OrderEntryService and ManagedService, and then gives it the bundle context and the
 * ManagedService registration. The stop method reverses this: it withdraws both registrations and
 * only then shuts the implementation down.
 */
package com.ibm.pvc.samples.orderentry.service.impl;

import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 *  Bundle activator that registers the order entry service and its managed service.
 **/
public class OrderEntryServiceBundle implements BundleActivator {
  
  protected BundleContext context;
  protected ServiceRegistration registration = null;
  protected ServiceRegistration msRegistration = null;
  protected OrderEntryServiceImpl serviceImpl = null;
  
  // cache for reuse by reflection
  static Class cachedOrderEntryServiceClass; 
  static Class cachedManagedServiceClass; 

  /**
   * Bundle start method
   * @param context the bundle context
   */
  public void start(BundleContext context) throws Exception {
    this.context = context;
    Hashtable properties = new Hashtable();
    Class class1;
	// Each Class lookup checks its static cache first and loads the class by name only when the
	// cache is empty, rethrowing ClassNotFoundException as NoClassDefFoundError; the later
	// OrderEntryService lookup in this method therefore reuses the class cached here.
	if((class1 = cachedOrderEntryServiceClass) == null)
	{
		try
		{
			class1 = Class.forName("com.ibm.pvc.samples.orderentry.service.OrderEntryService");
		}
		catch(ClassNotFoundException classnotfoundexception)
		{
			throw new NoClassDefFoundError(classnotfoundexception.getMessage());
		}
		cachedOrderEntryServiceClass = class1;
	}
    // The persistent identifier is the OrderEntryService interface name, and these properties are
    // attached only to the ManagedService registration.
    properties.put("service.pid", class1.getName());
    serviceImpl = new OrderEntryServiceImpl();
    Class class2;
	if((class2 = cachedOrderEntryServiceClass) == null)
	{
		try
		{
			class2 = Class.forName("com.ibm.pvc.samples.orderentry.service.OrderEntryService");
		}
		catch(ClassNotFoundException classnotfoundexception1)
		{
			throw new NoClassDefFoundError(classnotfoundexception1.getMessage());
		}
		cachedOrderEntryServiceClass = class2;
	}
    // The service registration carries no properties, so consumers find it by interface name
    // alone.
    this.registration = this.context.registerService(class2.getName(),
        this.serviceImpl, null);
    Class class3;
	if((class3 = cachedManagedServiceClass) == null)
	{
		try
		{
			class3 = Class.forName("org.osgi.service.cm.ManagedService");
		}
		catch(ClassNotFoundException classnotfoundexception2)
		{
			throw new NoClassDefFoundError(classnotfoundexception2.getMessage());
		}
		cachedManagedServiceClass = class3;
	}
    this.msRegistration = this.context.registerService(class3.getName(),
        this.serviceImpl, properties);
    this.serviceImpl.setBundleContext(this.context);
    // The implementation receives the ManagedService registration, not the OrderEntryService one.
    this.serviceImpl.setRegistration(this.msRegistration);
  }
  
  /**
   * Bundle stop method
   * @param context the bundle context
   */
  public void stop(BundleContext context) throws Exception {
    // Each field is nulled after it is released, so a repeated stop skips it instead of
    // unregistering twice.
    if (this.msRegistration != null) {
      this.msRegistration.unregister();
      this.msRegistration = null;
    }
    if (this.registration != null) {
      this.registration.unregister();
      this.registration = null;
    }
    if (this.serviceImpl != null) {
      this.serviceImpl.shutdown();
      this.serviceImpl = null;
    }
  }
}
