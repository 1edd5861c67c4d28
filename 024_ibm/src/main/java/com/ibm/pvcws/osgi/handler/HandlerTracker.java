/*
 * From construction on, keeps a ServiceTracker open on services registered under the Handler class
 * name. getHandler scans those tracked services and returns the first one whose description
 * matches.
 */
package com.ibm.pvcws.osgi.handler;

import com.ibm.pvcws.util.Handler;
import com.ibm.pvcws.util.HandlerDescriber;

import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

public class HandlerTracker
{
  private ServiceTracker handlerTracker = null;
  
  public HandlerTracker(BundleContext bundleContext)
  {
    this.handlerTracker = new ServiceTracker(bundleContext, Handler.class.getName(), null);
    this.handlerTracker.open();
  }
  
  public Handler getHandler(String handlerDescription)
  {
    Object[] handlers = this.handlerTracker.getServices();
    // getServices gives null when nothing is tracked, so null is returned both then and when no
    // service matches.
    if (handlers != null)
    {
      for (int i = 0; i < handlers.length; ++i)
      {
        HandlerDescriber handlerDescriber = (HandlerDescriber)handlers[i];
        if (handlerDescriber.descriptionMatches(handlerDescription) &&
            (handlers[i] instanceof Handler))
        {
          return (Handler)handlerDescriber;
        }
      }
      return null;
    }
    return null;
  }
}
