/*
 * Starts the web UI: at bundle start it takes baseURL from an optional wsman.properties file in
 * the bundle data area, defaulting to "/wsman". It also restores the serialized argument table and
 * WSDL URI list from wsman.state, filling defaults for anything absent. It then opens a
 * ServiceTracker on HttpService, registering a Servlet at baseURL for each service that appears
 * and unregistering it when that service goes away. At stop the state is written back before the
 * tracker closes. readProperties must run before the tracker opens because registration uses
 * baseURL.
 */
package com.ibm.wsosgi.ui;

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

/**
 * UIActivator - registers the web management UI servlet whenever an HTTP service is available.
 *
 */
public class UIActivator implements BundleActivator, ServiceTrackerCustomizer {
  private LogServiceTracker logger;
  private String baseURL;
  private UIState state;
  private ServiceTracker tracker;
  private BundleContext context;

  /**
   * Holds the two objects that are serialized to disk; the same instances are handed to the
   * servlet, so changes made while serving are what stop saves.
   */
  class UIState {
    public Hashtable argHash;
    public Vector wsdlUriList;
  }

  public void start(BundleContext context) {
    logger = new LogServiceTracker(context);
    this.context = context;
    readProperties(context);
    state = readState(context);
    if (state == null) {
      state = new UIState();
    }

    if (state.argHash == null) {
      state.argHash = new Hashtable();
    }

    // A new list starts with a localized "None" entry followed by two sample WSDL URLs.
    if (state.wsdlUriList == null) {
      state.wsdlUriList = new Vector();
      state.wsdlUriList.add(WSOSGiMessages.getString("UIActivator.None")); //$NON-NLS-1$
      state.wsdlUriList.add("http://demo.example/wsdk5/DistanceDoc/services/DistanceDoc?wsdl"); //$NON-NLS-1$
      state.wsdlUriList.add("http://demo.example/wsdk5/StockQuoteDoc/services/StockQuoteDoc?wsdl"); //$NON-NLS-1$
    }

    // After open, the tracker calls addingService on this object for each HttpService already
    // present and for each one that appears later.
    tracker = new ServiceTracker(context, HttpService.class.getName(), this);
    tracker.open();
  }

  private void registerUI(BundleContext context, final UIState state, HttpService http) {
    // A null MIME type leaves the choice to the HTTP service, handleSecurity lets every request
    // through, and resources resolve relative to this anonymous class.
    HttpContext hc = new HttpContext() {
        public String getMimeType(String name) {
          return null;
        }

        public boolean handleSecurity(HttpServletRequest req, HttpServletResponse resp) throws IOException {
          return true;
        }

        public URL getResource(String name) {
          return getClass().getResource(name); 
        } 
    };

    // A failed registration, such as an alias already in use, is only printed; the HttpService
    // stays tracked.
    try {
      http.registerServlet(baseURL,
                           new Servlet(context, state.argHash, state.wsdlUriList),
                           null,
                           hc);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void unregisterUI(HttpService http) {
    http.unregister(baseURL);
  }

  public void stop(BundleContext context) {
    // Closing the tracker calls removedService for each tracked service, which unregisters the
    // servlet.
    writeState(context, state);
    tracker.close();
  }

  private void writeState(BundleContext context, UIState state) {
    // Figure out where to save settings
    String basePath = context.getDataFile("").getAbsolutePath(); //$NON-NLS-1$
    File stateFile = new File(basePath + File.separatorChar + "wsman.state"); //$NON-NLS-1$

    try {
      // Create a file stream for that location
      FileOutputStream out = new FileOutputStream(stateFile);

      // Write the state to the file
      ObjectOutputStream obout = new ObjectOutputStream(out);
      // Objects are written as argHash then wsdlUriList, and readState must read them in that same
      // order.
      obout.writeObject(state.argHash);
      obout.writeObject(state.wsdlUriList);
      obout.close();
      out.close();
    } catch (IOException e) {
      logger.log(LogService.LOG_WARNING, WSOSGiMessages.getString("UIActivator.Warning__Unable_to_write_state_file."), e); //$NON-NLS-1$
    }
  }

  private UIState readState(BundleContext context) {
    String basePath = context.getDataFile("").getAbsolutePath(); //$NON-NLS-1$
    File stateFile = new File(basePath + File.separatorChar + "wsman.state"); //$NON-NLS-1$

    try {
      // Create a file stream for that location
      FileInputStream in = new FileInputStream(stateFile);

      // Read the state from the file
      ObjectInputStream obin = new ObjectInputStream(in);
      UIState state = new UIState();
      state.argHash = (Hashtable)obin.readObject();
      state.wsdlUriList = (Vector)obin.readObject();
      obin.close();
      in.close();
      return state;
    } catch (ClassNotFoundException cnf) {
      logger.log(LogService.LOG_WARNING, WSOSGiMessages.getString("UIActivator.Error__Unable_to_find_class_for_state_data."), cnf); //$NON-NLS-1$
    } catch (IOException e) {
      // do nothing
    }

    // A missing or unreadable file, or an unknown class, yields null, and start then builds fresh
    // defaults.
    return null;
  }

  private void readProperties(BundleContext context) {
    Properties props = new Properties();
    String basePath = context.getDataFile("").getAbsolutePath(); //$NON-NLS-1$

    // The default is set before loading, so a missing file or a missing baseURL key both leave
    // "/wsman".
    baseURL = "/wsman"; //$NON-NLS-1$

    try {
      File propertyFile = new File(basePath + File.separatorChar + "wsman.properties"); //$NON-NLS-1$
      FileInputStream in1 = new FileInputStream(propertyFile);
      props.load(in1);
      in1.close();
      baseURL = props.getProperty("baseURL", baseURL); //$NON-NLS-1$
    } catch (IOException e) {
      // do nothing
    }
  }

  /**
   * The returned HttpService is what the tracker later passes to removedService.
   */
  public Object addingService(ServiceReference reference) {
    HttpService http = (HttpService)context.getService(reference);
    registerUI(context, state, http);
    return http;
  }

  public void modifiedService(ServiceReference reference, Object service) {
    // Do nothing
  }

  public void removedService(ServiceReference reference, Object service) {
    unregisterUI((HttpService)service);
  }
}
