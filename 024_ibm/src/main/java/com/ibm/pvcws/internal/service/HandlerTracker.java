package com.ibm.pvcws.internal.service;

import com.ibm.pvcws.soap.handler.Handler;
import com.ibm.pvcws.soap.handler.HandlerDescriber;

import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

/**
 * HandlerTracker tracks the service registry for services from type
 * Handler. It instantiates an instance of ServiceTracker which tracks
 * the service registry. This class is a singleton.
 * 
 */
public class HandlerTracker {

   private ServiceTracker tracker = null;
   
   private static HandlerTracker handlerTracker = null;
   
   private HandlerTracker(BundleContext bc) {
      tracker = new ServiceTracker(bc, Handler.class.getName(), null);
      tracker.open();
   }

   /**
    * Instantiates the HandlerTracker class.
    * @param bc the bundle context
    */
   public static void instantiate(BundleContext bc) {
      // Only the first call builds the tracker; the context passed to any later call is ignored.
      // This check is not synchronized.
      if(handlerTracker == null) {
         handlerTracker = new HandlerTracker(bc);
      }
   }
   
   /**
    * Returns the instance of the HandlerTracker.
    * @return returns the HandlerTracker instance
    */
   public static HandlerTracker getInstance() {
      // Returns null until instantiate has been called.
      return handlerTracker;
   }
   
   /**
    * Gets the handler instance that matches the description given.
    * 
    * @param description the description string
    * @return Handler object
    */
   public Handler getHandler(String description) {
      Object[] services =tracker.getServices();
      
      if(services != null){
    	  for (int i = 0; i < services.length; i++) {
    		  // Each tracked service must also implement HandlerDescriber, or this cast throws
    		  // ClassCastException.
    		  HandlerDescriber handler = (HandlerDescriber)services[i];

    		  if (handler.descriptionMatches(description)) {
    			  // A service that matches but is not a Handler is skipped and the search goes on;
    			  // the first match in the order of getServices wins.
    			  if (services[i] instanceof Handler){
    				  return (Handler)handler; 
    			  }
    		  }
    	  }
    	  return null;
      }
      else
    	  return null;
   }
}
