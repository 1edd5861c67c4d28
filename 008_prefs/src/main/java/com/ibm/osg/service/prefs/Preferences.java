package com.ibm.osg.service.prefs;

import com.ibm.pvc.persistence.PersistenceException;
import com.ibm.pvc.persistence.PersistenceNode;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import org.osgi.service.prefs.BackingStoreException;

/**
 * Implements the Preferences interface expected by OSGi.
 * 
 */
public class Preferences implements org.osgi.service.prefs.Preferences {

  /** Abstract handle to persistent preferences database */
  protected PersistenceNode node;

  /**
   * Used to fool the user into thinking they have a real root node to
   * deal with, when in fact our nodes are only rooted at a particular
   * bundle's "node" level.
   */
  protected String prependString;

  /** Service owning this node; used to check that it is still alive. */
  protected PreferencesService prefsService;

  /**
   * Creates a preference node with the given path.  The prependString is
   * used to hide the user's concept of the "root node", from the actual
   * node that's considered under the hood as the root.
   */
  protected Preferences(PersistenceNode node, String prependString, PreferencesService prefsService) {
    this.prependString = prependString;
    this.node = node;
    this.prefsService = prefsService;
  }

  /**
   * Inserts the specified value, associated with the specified key, into
   * this Preferences's database.
   */
  public void put(String key, String value) {
    prefsService.checkAlive();
    node.put(key, value);
  }

  /**
   * Returns the String value associated with the specified key in this
   * Preferences's database as a String or the default value if no such value.
   */
  public String get(String key, String defaultVal) {
    prefsService.checkAlive();
    return node.get(key, defaultVal);
  }

  /**
   * Removes the value for the specified key in this Preferences's database.
   */
  public void remove(String key) {
    prefsService.checkAlive();
    node.remove(key);
  }

  /**
   * Removes all key-values associate with this preferences node.
   *
   * @exception   BackingStoreException   Cannot access the backing store.
   */
  public void clear() throws BackingStoreException {
    prefsService.checkAlive();
    try {
      node.clear();
    } catch (PersistenceException e) {
      BackingStoreException e2 = newBackingStoreException(e);
      throw e2;
    }
  }

  /**
   * Inserts the specified value, associated with the specified key, into
   * this Preferences's database.
   */
  public void putInt(String key, int value) {
    prefsService.checkAlive();
    node.putInt(key, value);
  }

  /**
   * Returns the int value associated with the specified key in this Preferences's
   * database or the default value if no such value.
   */
  public int getInt(String key, int defaultVal) {
    prefsService.checkAlive();
    return node.getInt(key, defaultVal);
  }

  /**
   * Inserts the specified value, associated with the specified key, into
   * this Preferences's database.
   */
  public void putLong(String key, long value) {
    prefsService.checkAlive();
    node.putLong(key, value);
  }

  /**
   * Returns the long value associated with the specified key in this Preferences's
   * database or the default value if no such value.
   */
  public long getLong(String key, long defaultVal) {
    prefsService.checkAlive();
    return node.getLong(key, defaultVal);
  }

  /**
   * Inserts the specified value, associated with the specified key, into
   * this Preferences's database.
   */
  public void putFloat(String key, float value) {
    prefsService.checkAlive();
    // Floats are stored as their decimal string form, so getFloat can read back any value written
    // here.
    node.put(key, String.valueOf(value));
  }

  /**
   * Returns the float value associated with the specified key in this Preferences's
   * database or the default value if no such value.
   */
  public float getFloat(String key, float defaultVal) {
    prefsService.checkAlive();
    try {
      // The default is formatted to a string so the backing node returns it unchanged when the key
      // is missing; a stored value that is not a valid float also falls back to defaultVal instead
      // of throwing.
      return Float.parseFloat(node.get(key, String.valueOf(defaultVal)));
    } catch (NumberFormatException e) {
      return defaultVal;
    }
  }

  /**
   * Inserts the specified value, associated with the specified key, into
   * this Preferences's database.
   */
  public void putDouble(String key, double value) {
    prefsService.checkAlive();
    // Doubles are stored as their decimal string form, so getDouble can read back any value
    // written here.
    node.put(key, String.valueOf(value));
  }

  /**
   * Returns the double value associated with the specified key in this Preferences's
   * database or the default value if no such value.
   */
  public double getDouble(String key, double defaultVal) {
    prefsService.checkAlive();
    try {
      // Same round trip as getFloat: a missing key parses the formatted default, and an unparsable
      // stored value yields defaultVal.
      return Double.parseDouble(node.get(key, String.valueOf(defaultVal)));
    } catch (NumberFormatException e) {
      return defaultVal;
    }
  }

  /**
   * Inserts the specified boolean value, associated with the specified key,
   * into this Preferences's database.
   */
  public void putBoolean(String key, boolean value) {
    prefsService.checkAlive();
    node.putBoolean(key, value);
  }

  /**
   * Returns the boolean value associated with the specified key in this
   * Preferences's database or the default value if no such value.
   */
  public boolean getBoolean(String key, boolean defaultVal) {
    prefsService.checkAlive();
    return node.getBoolean(key, defaultVal);
  }

  /**
   * Inserts the specified value, associated with the specified key, into
   * this Preferences's database.
   */
  public void putByteArray(String key, byte[] value) {
    prefsService.checkAlive();
    node.putByteArray(key, value);
  }

  /**
   * Returns the byte array value associated with the specified key in this Preferences's
   * database or the default value if no such value.
   */
  public byte[] getByteArray(String key, byte[] defaultVal) {
    prefsService.checkAlive();
    return node.getByteArray(key, defaultVal);
  }

  /**
   * Returns all known keys within this specific node, in an array of strings.
   */
  public String[] keys() throws BackingStoreException {
    prefsService.checkAlive();
    try {
      // The node read runs with this bundle's own privileges, so the caller's permissions do not
      // restrict the backing store; any failure arrives wrapped and is rethrown as a
      // BackingStoreException carrying only its message.
      return (String[])AccessController
             .doPrivileged(new PrivilegedExceptionAction() {

                public Object run() throws Exception {
                  return node.keys();
                }
              });
    } catch (PrivilegedActionException e) {
      BackingStoreException bse = newBackingStoreException(e.getException());
      throw bse;
    }
  }

  /**
   * Returns the names of the child nodes of this preferences node as an
   * array of strings.
   */
  public String[] childrenNames() throws BackingStoreException {
    prefsService.checkAlive();
    try {
      return node.childrenNames();
    } catch (PersistenceException e) {
      BackingStoreException e2 = newBackingStoreException(e);
      throw e2;
    }
  }

  /**
   * Gets the parent node, or null if this is the bundle's root node.
   */
  public org.osgi.service.prefs.Preferences parent() {
    prefsService.checkAlive();
    // If we're at our very root, return null.
    if (isRootNode()) {
      return null;
    }
    // The parent keeps the same prependString, so it still knows where the bundle's root is.
    return new Preferences(node.parent(), prependString, prefsService);
  }

  /**
   * Returns the preferences node with the given path, relative to this node
   * or, for absolute paths, to the bundle's root node.
   */
  public org.osgi.service.prefs.Preferences node(final String path) {
    prefsService.checkAlive();
    // Absolute paths are redirected under the bundle's base node; relative paths go to the backing
    // node unchanged.
    final String expandedName = expandPath(path);
    PersistenceNode node = (PersistenceNode)AccessController
                           .doPrivileged(new PrivilegedAction() {

                             public Object run() {
                               return Preferences.this.node.node(expandedName);
                             }
                           });
    // The local variable hides the field, which is why the action above refers to
    // Preferences.this.node.
    return new Preferences(node, prependString, prefsService);
  }

  /**
   * Returns true if the named node exists.
   */
  public boolean nodeExists(final String path) throws BackingStoreException {
    prefsService.checkAlive();
    final String expandedPath = expandPath(path);
    try {
      return ((Boolean)AccessController.doPrivileged(
          new PrivilegedExceptionAction() {

            public Object run() throws Exception {
              // The result is boxed because a privileged action can only return an Object.
              return new Boolean(node.nodeExists(expandedPath));
            }
          })).booleanValue();
    } catch (PrivilegedActionException e) {
      BackingStoreException bse = newBackingStoreException(e.getException());
      throw bse;
    }
  }

  /**
   * Removes this preference node and all of its children.
   */
  public void removeNode() throws BackingStoreException {
    prefsService.checkAlive();
    // The bundle's base node cannot be removed; this is checked before any backing store access.
    if (isRootNode()) {
      throw new RuntimeException("Can not remove root node");
    }
    try {
      AccessController.doPrivileged(new PrivilegedExceptionAction() {

        public Object run() throws Exception {
          node.removeNode();
          return null;
        }
      });

    } catch (PrivilegedActionException e) {
      BackingStoreException bse = newBackingStoreException(e.getException());
      throw bse;
    }
  }

  /**
   * Returns this node's name, relative to its parent.  The root node has
   * the empty name.
   */
  public String name() {
    prefsService.checkAlive();
    if (isRootNode()) {
      // The bundle's base node is shown to the user as the root, which has the empty name.
      return "";
    } else {
      return node.name();
    }
  }

  /**
   * Returns this preference node's absolute path name.
   */
  public String absolutePath() {
    prefsService.checkAlive();
    // The real path is stripped of the bundle's prefix so the user sees paths rooted at "/".
    return collapsePath(node.absolutePath());
  }

  /**
   * Ensures that any future changes in this node are in fact stored
   * in the backing store.
   */
  public void flush() throws BackingStoreException {
    prefsService.checkAlive();
    try {
      AccessController.doPrivileged(new PrivilegedExceptionAction() {

        public Object run() throws Exception {
          node.flush();
          return null;
        }
      });
    } catch (PrivilegedActionException e) {
      BackingStoreException bse = newBackingStoreException(e.getException());
      throw bse;
    }
  }

  /**
   * Synchronizes this node with the backing store.
   */
  public void sync() throws BackingStoreException {
    prefsService.checkAlive();
    try {
      AccessController.doPrivileged(new PrivilegedExceptionAction() {

        public Object run() throws Exception {
          node.sync();
          return null;
        }
      });
    } catch (PrivilegedActionException e) {
      BackingStoreException bse = newBackingStoreException(e.getException());
      throw bse;
    }
  }

  /**
   * Maps a path given by the user to the real path; absolute paths are
   * placed under prependString, relative paths are left as they are.
   */
  protected String expandPath(String path) {
    // A relative path resolves against the current node, so it needs no prefix.
    if (!path.startsWith("/")) {
      return path;
    }
    // The user's "/" is exactly the bundle's base node; appending would give a trailing slash.
    if (path.equals("/")) {
      return prependString;
    }
    // Example: with prependString "/b/system", "/x/y" becomes "/b/system/x/y".
    return prependString + path;
  }

  /**
   * Maps a real path back to the path seen by the user.
   */
  protected String collapsePath(String path) {
    // The root's real path equals prependString, so stripping it would leave an empty string
    // instead of "/".
    if (isRootNode()) {
      return "/";
    }
    // Example: "/b/system/x" with prependString "/b/system" gives "/x".
    return path.substring(prependString.length());
  }

  /**
   * This is a helper method which helps us determine whether or not we're
   * currently at our assumed root node.  It's possible to go up too high
   * in the node tree-- we don't want that.
   */
  protected boolean isRootNode() {
    // The root is recognised by an exact match of the real absolute path against prependString.
    return node.absolutePath().equals(prependString);
  }

  /**
   * Helper method that takes an exception and converts them into a
   * well-formed BackingStoreException.  The preferences APIs dictate that
   * a BackingStoreException only takes a Message as a constructor. This
   * means we'll have to lose valuable information about the original
   * exception.
   *
   * @param e Exception which should be converted to a BackingStoreException.
   * @return BackingStoreException that 'maps' to 'e'.
   */
  protected BackingStoreException newBackingStoreException(Exception e) {
    // Only the message is kept; the cause and the stack trace of e are lost.
    return new BackingStoreException(e.getMessage());
  }
}
