/*
 * Supplies the HTTP context for the web service servlet: resources come from the owning bundle,
 * and a request passes only if every registered WebServiceSecurityChecker service accepts it. The
 * constructor opens a tracker of checker services, handleSecurity reads it on each request, and
 * close shuts it, after which handleSecurity throws IllegalStateException.
 */
package com.ibm.pvcws.internal.service;

import com.ibm.pvcws.service.WebServiceSecurityChecker;

import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.BundleContext;
import org.osgi.service.http.HttpContext;
import org.osgi.util.tracker.ServiceTracker;

/**
 * HTTP Context for the web services server.
 */
public class SecureHttpContext implements HttpContext {

    /** BundleContext */
    private final BundleContext ctx;
    /**
     * Set to null by close, which is how handleSecurity detects a closed context.
     */
    private ServiceTracker tracker;
    
    /**
     * Constructs an SecureHttpContext for the given bundle context.
     * @param ctx the bundle context
     */
    public SecureHttpContext(BundleContext ctx) {
      this.ctx = ctx;
      tracker = new ServiceTracker(ctx, WebServiceSecurityChecker.class.getName(), null);
      tracker.open();
    }

   /**
    * @see org.osgi.service.http.HttpContext#getMimeType(java.lang.String)
    */
    public String getMimeType(String name) {
       //don't care
       return null;
    }
    
    /**   
     * @see org.osgi.service.http.HttpContext#getResource(java.lang.String)
     */
    public URL getResource(String name) {
       return ctx.getBundle().getResource(name);
    }

    /**
     * @see org.osgi.service.http.HttpContext#handleSecurity(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    public boolean handleSecurity(HttpServletRequest req, HttpServletResponse res) {
      if (tracker == null) {
        throw new IllegalStateException("SecureHttpContext is closed.");
      }
      Object[] security_checkers = tracker.getServices();
      // With no checker registered there is nothing to restrict, so the request is allowed.
      if (security_checkers == null) return true;
      for (int i = 0; i < security_checkers.length; i++) {      
        // Checkers are asked in tracker order and the loop stops at the first refusal, so later
        // checkers are not consulted.
        if (!((WebServiceSecurityChecker)security_checkers[i]).handleSecurity(req, res)){
          return false;
        }
      }
      return true;
    }
   
    public void close() {
      tracker.close();
      tracker = null;
    }
}
