package com.ibm.pvc.samples.orderentry.common;

import com.ibm.pvc.samples.orderentry.service.OrderEntryService;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Service tracker for the OrderEntryService.
 *
 */
public class OrderEntryServiceTracker extends ServiceTracker implements OrderEntryService {
  /**
   * Caches the service Class after its first lookup; shared by all trackers.
   */
  static Class serviceClass;

  /**
   * Constructor that takes the bundle context and constructs a tracker.
   *
   * @param context The context in which the service tracked is being created.
   */
  public OrderEntryServiceTracker(BundleContext context) {
    // Tracks by interface name with no customizer, so getService returns the raw service object.
    super(context, serviceClassName(), null);
    // Tracking must be open before waiting, otherwise waitForService cannot see the service
    // arrive.
    open();
    // Wait up to five seconds for the service to become available
    try{
      // Blocks construction for at most 5000 ms; if the service has not appeared the tracker is
      // still returned and the calls below degrade as described.
      this.waitForService(5000);
    }catch (Throwable e) {
        //Ignore the exception and continue
    }
  }

  /**
   * Retrieve the service class name.
   *
   * @return The class name.
   */
  private static String serviceClassName() {
    Class c = serviceClass;
    if (c == null) {
      try {
        c = Class.forName("com.ibm.pvc.samples.orderentry.service.OrderEntryService");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      serviceClass = c;
    }

    return c.getName();
  }

  /**
   * Submit an order.
   *
   * @param cust_id The customer id.
   * @param cans The number of cans ordered.
   * @param bottles The number of bottles ordered.
   */
  public void submitOrder(String cust_id, String cans, String bottles) {
    // With no service present the order is silently dropped.
    OrderEntryService s = (OrderEntryService) getService();
    if (s != null)
      s.submitOrder(cust_id,cans,bottles);
  }

  /**
   * @see OrderEntryService#getCustomer(String)
   */
  public Customer getCustomer(String custId) {

    OrderEntryService s = (OrderEntryService) getService();
    if(s != null){
      return s.getCustomer(custId);
    }

    // Callers must handle null when no service is tracked.
    return null;
  }

  /**
   * @see OrderEntryService#getCustomerOrders(String)
   */
  public Vector getCustomerOrders(String custId) {
    Vector v = null;
    OrderEntryService s = (OrderEntryService) getService();
    if(s != null){
      v = s.getCustomerOrders(custId);
    }else{
      // Returns an empty Vector instead of null so callers can iterate without a check.
      v = new Vector();
    }
    return v;
  }

  /**
   * @see OrderEntryService#getCustomerList()
   */
  public Vector getCustomerList() {
    Vector v = null;
    OrderEntryService s = (OrderEntryService) getService();
    if(s != null){
     v = s.getCustomerList();
    }else{
      v = new Vector();
    }
    return v;
  }

  /**
   * @see OrderEntryService#setConfig(Dictionary)
   */
   public void setConfig(Dictionary newConfig){
       OrderEntryService s = (OrderEntryService) getService();
       if(s != null)
         s.setConfig(newConfig);

   }
  /**
   * @see OrderEntryService#getConfig()
   */
   public Dictionary getConfig(){
       Dictionary d = null;
       OrderEntryService s = (OrderEntryService) getService();
       if(s != null){
         d = s.getConfig();
       }else{
         // An empty Hashtable stands in for the configuration when no service is tracked.
         d = new Hashtable();
       }
       return d;
   }
}
