package com.ibm.osg.service.prefs;

import com.ibm.osg.util.LogTracker;
import com.ibm.pvc.persistence.PersistenceException;
import com.ibm.pvc.persistence.PersistenceManager;
import com.ibm.pvc.persistence.PersistenceNode;

import java.security.AccessController;
import java.security.PrivilegedAction;

import org.osgi.framework.Bundle;
import org.osgi.service.log.LogService;

/**
 * This is a specialized version of the Preferences -- it provides a set of
 * routines that are used by a Preferences service for OSGi.
 *
 * Most of these routines are used by the PreferencesFactory, or by the
 * Preferences object.  A user of PreferencesService would never see
 * this class directly... but would rather get a reference to an object that
 * implements {@link org.osgi.service.prefs.Preferences org.osgi.service.prefs.Preferences}.
 */
public class PreferencesService implements org.osgi.service.prefs.PreferencesService {

  /**
   * PreferencesService has a handle to subnode off of the persistent
   * store.  Since one root node is shared among all preferences.
   */
  protected PersistenceNode rootNode;
  protected String bundlePath;
  protected String systemPath;
  protected String userPathPrefix;
  protected LogTracker log;
  protected boolean alive;
  
  protected static final String prefsNodeName = "com.ibm.osg.service.prefs";

  /** Constructor for Preferences service */
  protected PreferencesService(Bundle bundle, LogTracker log, final PersistenceManager persistenceManager) {
    this.log = log;
    // Fetch the root node with this bundle's own privileges.
    this.rootNode = (PersistenceNode)AccessController.doPrivileged(new PrivilegedAction() {
      public Object run() {
        return persistenceManager.getUserNode(prefsNodeName);
      }
    });
    StringBuffer path = new StringBuffer(256);
    path.append('/');
    path.append(bundle.getSymbolicName());
    bundlePath = path.toString();
    // The length is saved so the "/system" suffix can be cut off before "/user" is appended.
    int baseIndex = path.length();
    
    path.append("/system");
    systemPath = path.toString();
    path.setLength(baseIndex);
    path.append("/user"); 
    // Example: for the bundle "a.b", bundlePath is "/a.b", systemPath is "/a.b/system" and
    // userPathPrefix is "/a.b/user".
    userPathPrefix = path.toString();
    alive = true;
  }

  /**
   * Returns a system-based preference node for this particular
   * bundle.  The purpose of system-based preferences are to provide a
   * a pool of values that are shared among all users.
   */
  public org.osgi.service.prefs.Preferences getSystemPreferences() {
    checkAlive();
    PersistenceNode node = node(systemPath);
    // The node's own absolute path becomes the prefix, making this node the root the user sees.
    return new Preferences(node, node.absolutePath(), this);
  }

  /**
   * Returns a user-based preference node for this particular bundle
   * and the given user name.  The purpose of user-based preferences
   * are to provide a pool of values that a specific user can refer to.
   */
  public org.osgi.service.prefs.Preferences getUserPreferences(String userName) {
    checkAlive();
    // Each user has a child node under the bundle's user prefix.
    PersistenceNode node = node(userPathPrefix + "/" + userName);
    return new Preferences(node, node.absolutePath(), this);
  }

  /**
   * Returns the names of all user preference nodes for this bundle, or
   * null if they can not be read.
   */
  public String [] getUsers() {
    checkAlive();
    PersistenceNode node = node(userPathPrefix);
    try {
      return node.childrenNames();
    } catch (PersistenceException e) {
      log.log(LogService.LOG_ERROR, Text.NAMES_READ_EXCEPTION, e);
      // Null, not an empty array, tells the caller the names could not be read.
      return null;
    }
  }

  /**
   * Cleans up this PreferencesService, called at the time this service
   * is being unregistered.
   */
  protected void destroy() {
    // The flag is cleared before the flush, so calls made through Preferences objects fail from
    // here on.
    alive = false;
    try {
      // The whole bundle subtree is flushed so unsaved changes are written when the service is
      // released.
      node(bundlePath).flush();
    } catch (PersistenceException e) {
      log.log(LogService.LOG_ERROR, Text.REMOVE_NODE_ERROR_EXCEPTION, e);
    }
  }

  /**
   * Throws an IllegalStateException once this service has been destroyed.
   */
  protected void checkAlive() {
    if (!alive) {
      throw new IllegalStateException("The preferences service has been unregistered");
    }
  }

  /** Return a Preferences node for the specified path.  All paths are relative
   * to the root preferences node, below which each bundle has its own node
   * (ie. /&lt;bundleSymbolicName>/).
   */
  protected PersistenceNode node(final String path) {
    return (PersistenceNode)AccessController
           .doPrivileged(new PrivilegedAction() {

             public Object run() {
               return rootNode.node(path);
             }
           });
  }
}
