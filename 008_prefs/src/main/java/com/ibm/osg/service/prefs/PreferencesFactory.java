package com.ibm.osg.service.prefs;

import com.ibm.osg.util.LogTracker;
import com.ibm.pvc.persistence.PersistenceException;
import com.ibm.pvc.persistence.PersistenceManager;
import com.ibm.pvc.persistence.PersistenceNode;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.log.LogService;
import org.osgi.service.packageadmin.PackageAdmin;

/**
 * The preferences factory is registered in the Life-Cycle Manager as a service.
 */
public class PreferencesFactory implements ServiceFactory, BundleListener {

  /**
   * Bundle context for whom we are loading up prefs service for.
   */
  protected BundleContext context;
  protected PersistenceManager persistenceManager;

  /**
   * Root node of all preferences, which is obtained from the persistence
   * manager.
   */
  protected PersistenceNode rootNode;

  /**
   * Handle to the logging service.  Used internally in this class only to
   * report errors.
   */
  protected LogTracker log;

  /**
   * Constructor for PreferencesFactory.  Opens the root preferences node
   * and removes the nodes of bundles that no longer exist.
   */
  public PreferencesFactory(BundleContext context, PersistenceManager persistenceManager) throws PersistenceException {
    this.context = context;
    this.persistenceManager = persistenceManager;
    log = new LogTracker(context, System.out);
    // The listener is added before the stale-node scan, so an uninstall during construction is
    // still seen.
    context.addBundleListener(this);
    // All bundles share this one node; each bundle's preferences are a child named by its symbolic
    // name.
    rootNode = persistenceManager.getUserNode(PreferencesService.prefsNodeName);
    // Check for removed bundles...make sure that bundles still exist
    String bundleNodeNames[] = rootNode.childrenNames();
    ServiceReference ref = context.getServiceReference(PackageAdmin.class.getName());
    // Without a PackageAdmin reference the scan below is skipped.
    PackageAdmin pa = ref == null ? null : (PackageAdmin) context.getService ( ref );
    
    /*
     * It's possible for there not to be a package admin service, but in 
     * that case, we bail out.  We can live without removing batches of
     * stray preferences.
     */
    if (pa != null) {
      int nodeCount = bundleNodeNames.length;
      for (int i = 0; i < nodeCount; i++) {
        // A null result means that no installed bundle has this symbolic name, so the node belongs
        // to a removed bundle.
        if (pa.getBundles(bundleNodeNames[i], null) == null) {
          removeNode(bundleNodeNames[i]);
        }
      }
    }
  }
  

  /**
   * If PreferencesFactory has not already been called to associate an
   * instance of this preferences service for a particular bundle, must make
   * a new instance for that bundle being requested.
   *
   * @param   bundle    Bundle for which to create service
   * @param   registration For internal use only, the registration for the service
   * @return  This method should only return null if it is, in fact impossible
   * to create a service for that bundle.  If this occurs, it will be considered 
   * an error state.
   **/
  public Object getService(Bundle bundle, ServiceRegistration registration) {
    // A new service is created for each requesting bundle; its paths are built from that bundle's
    // symbolic name.
    return new PreferencesService(bundle, log, persistenceManager);
  }

  /**
   * The method is called to disassociate a service object (which we've already
   * constructed based on the bundle being passed in) for a given bundle.
   *
   * @param   bundle    The bundle of the preferences service to be released.
   * @param   service   The previously provided preferences service.
   * @param   registration The registration of the service.
   */
  public void ungetService(Bundle bundle, ServiceRegistration registration,
                          Object service) {
    ((PreferencesService)service).destroy();
  }

  /*
   * Destroy method is called when this factory really needs to be shutdown,
   * because the Preferences service is shutting down.  Nothing else is using
   * this cache, so this is the only chance we have to clean up and do what
   * we must.
   */
  protected void destroy() {
    // The bundle listener is removed so uninstall events no longer delete nodes after the service
    // stops.
    context.removeBundleListener(this);
    log.close();
  }

  /**
   * Removes the preferences of a bundle when it is uninstalled.
   */
  public void bundleChanged(BundleEvent event) {
    if (event.getType() == BundleEvent.UNINSTALLED) {
      String nodeName = event.getBundle().getSymbolicName();
      // A bundle without a symbolic name has no preferences node of its own, so there is nothing
      // to remove.
      // Other installed versions share the node named by the symbolic name, so it is kept for them.
      if (nodeName != null && !isOtherVersionInstalled(nodeName, event.getBundle())) {
        try {
          removeNode(nodeName);
        } catch (PersistenceException e) {
          // Log the problem along with its stack trace.
          log.log(LogService.LOG_ERROR, Text.REMOVE_NODE_ERROR_EXCEPTION, e);
        }
      }
    }
  }

  /*
   * Returns true if a bundle other than the given one, with the given
   * symbolic name, is still installed.
   */
  private boolean isOtherVersionInstalled(String symbolicName, Bundle removed) {
    Bundle[] bundles = context.getBundles();
    for (int i = 0; bundles != null && i < bundles.length; i++) {
      if (bundles[i].getBundleId() != removed.getBundleId()
          && bundles[i].getState() != Bundle.UNINSTALLED
          && symbolicName.equals(bundles[i].getSymbolicName())) {
        return true;
      }
    }
    return false;
  }

  /*
   * The purpose of this method is to decouple the uncertainty of the existence
   * of nodes for us.  The removeNode will get called on a node which originally
   * existed, but may have been destroyed in the meantime. API doesn't state
   * that this can happen, however.
   */
  protected void removeNode(String nodeName) throws PersistenceException {
    // An existence check avoids node() creating the very node that is about to be removed.
    if (rootNode.nodeExists(nodeName)) {
      PersistenceNode node = rootNode.node(nodeName);
      try {
        node.removeNode();
      } catch (IllegalStateException e) {
        // Ignore, it's still already been deleted.
        // Nothing we can do about it.
      }
      // now, flush the new data out to disk, otherwise we'll end up losing
      // our changes
      rootNode.flush();
    }
  }
}
