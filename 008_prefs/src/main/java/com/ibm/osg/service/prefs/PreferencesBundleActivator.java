package com.ibm.osg.service.prefs;

import com.ibm.osg.security.action.GetProperty;
import com.ibm.pvc.persistence.PersistenceException;
import com.ibm.pvc.persistence.PersistenceManager;

import java.io.File;
import java.net.URL;
import java.security.AccessController;
import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;

/**
 * The PreferencesBundleActivator starts up the preferences service
 * for OSGi.  The preferences service is used to store/retrieve preferences
 * for bundles that are installed in a framework.
 */
public class PreferencesBundleActivator implements BundleActivator {

  /**
   * Registration of the preferences service factory.
   */
  protected ServiceRegistration prefsReg;
  protected String prefsClazz = "org.osgi.service.prefs.PreferencesService";
  protected PreferencesFactory preferencesFactory;
  protected PersistenceManager persistenceManager;

  /**
   * Starts up the preferences bundle.  The preferences bundle implemented by
   * us asks the Life-Cycle Manager to register the preferences factory and
   * make it available as a service.  Until the preferences factory is actually
   * called, the preference instances for each bundle isn't actually
   * constructed and given to the bundle.
   */
  public void start(BundleContext context) throws Exception {
    persistenceManager = getPM(context);
    preferencesFactory = new PreferencesFactory(context, persistenceManager);
    // The factory is registered so that each requesting bundle gets its own PreferencesService
    // through getService. The ranking puts it before another framework's own PreferencesService.
    Hashtable props = new Hashtable();
    props.put(Constants.SERVICE_RANKING, new Integer(1));
    prefsReg = context.registerService(prefsClazz, preferencesFactory, props);
  }

  /**
   * Stops the preferences bundle.  We have to be polite and unregister our
   * services so that other people who are still using our preferences know
   * that we're not available anymore.
   */
  public void stop(BundleContext context) throws Exception {
    // The service is unregistered before the factory is destroyed, so no new services are handed
    // out while the teardown runs.
    prefsReg.unregister();
    preferencesFactory.destroy();
    preferencesFactory = null;
    // The persistence manager is released last, after the factory no longer uses it.
    PersistenceManager.releasePersistenceManager(persistenceManager);
    persistenceManager = null;
  }

  private PersistenceManager getPM(BundleContext context) throws PersistenceException {
    // First try to get an instance of a PM under the osgi.instance.area,
    // if it is set.
    String dir = (String)AccessController.doPrivileged(new GetProperty("osgi.instance.area", null));
    // The bundle's symbolic name is used as the folder name, so preferences are kept per bundle
    // under the instance area.
    if (dir != null) {
      String bundle = context.getBundle().getSymbolicName();
      try {
        // The location is built as a URL and then only its file part is used; any failure, such as
        // a malformed URL, falls through to the data file.
        return PersistenceManager.getPersistenceManager(new URL(dir +
          File.separator +
          ".metadata" + File.separator +
          ".plugins" + File.separator +
          bundle + File.separator
          ).getFile());
      } catch (Exception e) {
        // on any failure, fall through
      }
    }
    // since no instance area is usable, fall back to trying Bundle.getDataFile
    File dataFile = context.getDataFile("");
    // getDataFile returns null when the framework has no file system support.
    if (dataFile == null) {
      // no data area either, so use the default PM
      return PersistenceManager.getPersistenceManager();
    }
    try {
      return PersistenceManager.getPersistenceManager(dataFile.getPath());
    } catch (PersistenceException e) {
      // If the data area cannot hold the store, the default manager is used instead of failing the
      // start.
      return PersistenceManager.getPersistenceManager();
    }
  }
}
