/*
 * Bundle activator that publishes the web management servlet on each HttpService it tracks and
 * keeps the servlet's shared data across restarts. start reads the alias from wsman.properties in
 * the bundle data area, restores the argument map and WSDL URI list from wsman.state, fills in
 * defaults, then opens a ServiceTracker. The tracker's callbacks register the servlet when an
 * HttpService appears and unregister it when that service goes away. stop writes the same two
 * objects back to wsman.state and closes the tracker. Each Servlet receives the UIState objects by
 * reference, so changes made while serving requests are what stop saves.
 */
package com.ibm.pvcws.internal.osgi.ui;

import com.ibm.osgi.util.logtracker.LogServiceTracker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.http.HttpContext;
import org.osgi.service.http.HttpService;
import org.osgi.service.log.LogService;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class UIActivator implements BundleActivator, ServiceTrackerCustomizer {
   
    private LogServiceTracker logger;
   
    /**
     * Alias under which the servlet is registered and later unregistered. readProperties sets it
     * before the tracker opens.
     */
    private String baseURL;
   
    /**
     * Holds the two persisted objects. start creates it before tracking begins, addingService
     * reads it, and stop saves it.
     */
    private UIState state;
       
    private ServiceTracker tracker;
    private BundleContext context;
   
    private void registerUI(
            BundleContext ctx, UIState state, HttpService service) {
           
        // create the context
        HttpContext context = new HttpContext() {
            public String getMimeType(String s)  {
                return null;
            }
               
            public boolean handleSecurity(
                    HttpServletRequest req, HttpServletResponse resp) 
                throws IOException {
                    return true;
            }
               
            public URL getResource(String s)  {
                return getClass().getResource(s);
            }
           
        };
       
        // register the ui
        try {
            Servlet servlet = new Servlet(ctx, state.argHash, state.wsdlUriList);
            // Registered with null init parameters. A registration failure, such as the alias
            // already being taken, is only printed, and the UI stays unregistered on that service.
            service.registerServlet(baseURL, servlet, null, context);
           
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
   
    private void unregisterUI(HttpService service) {
        service.unregister(baseURL);
    }
                           
   
    private void writeState(BundleContext ctx, UIState state) {
        // An empty name gives the bundle's private data directory, where both wsman.state and
        // wsman.properties are kept.
        String dd = ctx.getDataFile("").getAbsolutePath();
        File file =
                    new File(dd + File.separatorChar + "wsman.state");
       
        try {
            FileOutputStream fout = new FileOutputStream(file);
            ObjectOutputStream oout = new ObjectOutputStream(fout);
           
            // The write order matters: readState reads the map first and the list second.
            oout.writeObject(state.argHash);
            oout.writeObject(state.wsdlUriList);
           
            oout.close();
            fout.close();
           
        } catch (IOException ioe) {
			this.logger.log(LogService.LOG_WARNING,
							WSOSGiMessages.getString("UIActivator.Warning__Unable_to_write_state_file."),
							ioe);
        }
    }
   
    private UIState readState(BundleContext ctx) {
        String dd = ctx.getDataFile("").getAbsolutePath();
        File file = new File(dd + File.separatorChar + "wsman.state");
       
        UIState state = null;
       
        try {
            FileInputStream fin = new FileInputStream(file);
            ObjectInputStream oin = new ObjectInputStream(fin);
           
            state = new UIState();
            // Objects are read in the order writeState wrote them. A missing or unreadable file
            // leaves state null, and start then replaces it with defaults.
            state.argHash = (Hashtable)oin.readObject();
            state.wsdlUriList = (Vector)oin.readObject();
           
            oin.close();
            fin.close();
                           
        } catch (ClassNotFoundException e) {
            this.logger.log(LogService.LOG_WARNING, WSOSGiMessages.getString("UIActivator.Error__Unable_to_find_class_for_state_data."),
                            e);
            state = null;
        } catch (IOException ioe) {
            // no usable saved state
            state = null;
        }
       
       
        return state;
    }
   
    private void readProperties(BundleContext ctx) {
        Properties p = new Properties();
        String dd = ctx.getDataFile("").getAbsolutePath();
        File file;
           
        // defaults
        baseURL = "/wsman";
           
        try {
            file = new File(dd + File.separatorChar + "wsman.properties");
            FileInputStream fin = new FileInputStream(file);
            p.load(fin);
            fin.close();
           
            // The file is optional. If it is missing or unreadable, or has no baseURL entry, the
            // /wsman default set above stays.
            baseURL = p.getProperty("baseURL", baseURL);
               
        } catch (IOException ioe) {}
           
    }
       
       
    // implementation of BundleActivator interface
    public void start(BundleContext ctx) {
       
        this.logger = new LogServiceTracker(ctx);
       
        // keep the context for the tracker callbacks
        this.context = ctx;
       
        // read properties
        readProperties(ctx);
               
        // read the state
        this.state = readState(ctx);
        // Each part is checked separately, so a state whose objects came back null still gets
        // usable replacements.
        if (this.state == null) {
            state = new UIState();
        }
        if (this.state.argHash == null)
            this.state.argHash = new Hashtable();
        // A fresh list starts with the localized "none" entry, followed by two sample WSDL
        // addresses.
        if (this.state.wsdlUriList == null) {
            this.state.wsdlUriList = new Vector();
            state.wsdlUriList.add(WSOSGiMessages.getString("UIActivator.None"));
            state.wsdlUriList.add("http://services.example/wsdk5/DistanceDoc/services/DistanceDoc?wsdl");
            state.wsdlUriList.add("http://services.example/wsdk5/StockQuoteDoc/services/StockQuoteDoc?wsdl");
        }
       
        // get the http service reference
        String name = "org.osgi.service.http.HttpService";
        // context and state are set before open because open calls addingService for HttpServices
        // that are already registered, and that callback needs both.
        this.tracker = new ServiceTracker(ctx, name, this);
        tracker.open();
       
    }
       
    /**
     * The state is written before the tracker closes. Closing calls removedService for each
     * tracked HttpService, which unregisters the servlet.
     */
    public void stop(BundleContext ctx) {
            
        // write out the state
        writeState(ctx, state);
       
        // close the tracker
        this.tracker.close();
    }
   
    // implementation of ServiceTrackerCustomizer   
    public Object addingService(ServiceReference reference) {
       
        HttpService service = (HttpService)
            this.context.getService(reference);
       
        registerUI(this.context, this.state, service);
       
        // The returned service becomes the tracked object that the tracker later hands to
        // removedService.
        return service;
    }
   
    public void modifiedService(ServiceReference ref, Object service) {
        // ignore
    }
   
    public void removedService(ServiceReference ref, Object service) {
        // Uses the object that addingService returned to remove the alias from that same
        // HttpService.
        unregisterUI((HttpService)service);
    }
    
    /**
     * Non-static inner class, so each instance belongs to an activator. Its fields are plain
     * references that the servlet shares.
     */
    class UIState {
        public Hashtable argHash;
        public Vector wsdlUriList;
    }
   
}
