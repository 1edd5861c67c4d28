/*
 * Tracks the Configuration Admin and MetaType services and offers them through static getters,
 * along with logging and localized message lookup. start stores the context, opens one tracker per
 * service type with this object as customizer for both, then loads the message bundle. stop closes
 * the trackers and clears all shared state. The getters succeed only while the tracker callbacks
 * hold a matching service.
 */
package com.ibm.eswe.preference.activator;

import com.ibm.osg.service.metatype.MetaTypeService;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class PreferencesBundle implements BundleActivator, ServiceTrackerCustomizer {
  /**
   * Static so the static log method can reach the bundle; it is null before start and after stop.
   */
  private static BundleContext bundleContext = null;
  private ServiceTracker caTracker = null;
  private ServiceTracker mtTracker = null;
  private ServiceReference caServiceRef = null;
  private ServiceReference mtServiceRef = null;

  private static ConfigurationAdmin caService = null;
  private static MetaTypeService mtService = null;

  private static final String BUNDLE_NAME = "com.ibm.eswe.preference.Messages";
  private static ResourceBundle resourceBundle = null;

  public void start(BundleContext context) throws Exception {
    PreferencesBundle.bundleContext = context;
    String caName = ConfigurationAdmin.class.getName();
    String mtName = MetaTypeService.class.getName();

    // Both trackers share this customizer, which tells the two services apart by type in
    // addingService.
    caTracker = new ServiceTracker(context, caName, this);
    caTracker.open();
    mtTracker = new ServiceTracker(context, mtName, this);
    mtTracker.open();

    // A missing message bundle is tolerated; getMessage then falls back to keys wrapped in
    // asterisks.
    try {
      resourceBundle = ResourceBundle.getBundle(BUNDLE_NAME);
    }
    catch (Throwable t) {
    }
  }

  public void stop(BundleContext context) throws Exception {
    mtTracker.close();
    caTracker.close();
    mtTracker = null;
    caTracker = null;
    caService = null;
    mtService = null;
    if (caServiceRef != null) {
      context.ungetService(caServiceRef);
    }
    if (mtServiceRef != null) {
      context.ungetService(mtServiceRef);
    }
    bundleContext = null;
    resourceBundle = null;
  }

  /**
   * Throws rather than returning null, so callers must handle the service being absent, for
   * example before its tracker has found it.
   */
  public static ConfigurationAdmin getConfigurationAdminService() throws ServiceUnavailableException {
    if (caService == null) {
      String msg = ConfigurationAdmin.class.getName();
      throw new ServiceUnavailableException(msg);
    }
    return caService;
  }

  public static MetaTypeService getMetaTypeServiceService() throws ServiceUnavailableException {
    if (mtService == null) {
      String msg = MetaTypeService.class.getName();
      throw new ServiceUnavailableException(msg);
    }
    return mtService;
  }

  public Object addingService(ServiceReference reference) {
    // A later service of the same type overwrites the stored reference and instance.
    Object service = bundleContext.getService(reference);
    if (service instanceof ConfigurationAdmin) {
      caServiceRef = reference;
      caService = (ConfigurationAdmin) service;
    }
    else if (service instanceof MetaTypeService) {
      mtServiceRef = reference;
      mtService = (MetaTypeService) service;
    }
    return service;
  }

  public void modifiedService(ServiceReference reference, Object service) {
  }

  /**
   * Clears only the stored fields matching the removed service's type.
   */
  public void removedService(ServiceReference reference, Object service) {
    if (service instanceof ConfigurationAdmin) {
      caService = null;
      caServiceRef = null;
    }
    else if (service instanceof MetaTypeService) {
      mtService = null;
      mtServiceRef = null;
    }
  }

  public static void log(int severity, int code, String message, Throwable e) {
    Status status = new Status(severity, bundleContext.getBundle().getSymbolicName(), 0, message, e);
    Platform.getLog(bundleContext.getBundle()).log(status);
  }

  public static String getMessage(String key) {
    if (resourceBundle != null) {
      try {
        return resourceBundle.getString(key);
      }
      catch (MissingResourceException e) {
        // A key absent from the bundle comes back wrapped in exclamation marks, so "title" gives
        // "!title!"; with no bundle loaded it gives "*title*".
        return new StringBuffer().append('!').append(key).append('!').toString();
      }
    }
    return new StringBuffer().append('*').append(key).append('*').toString();
  }
}
