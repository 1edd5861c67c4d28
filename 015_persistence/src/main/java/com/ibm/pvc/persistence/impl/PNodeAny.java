package com.ibm.pvc.persistence.impl;

import com.ibm.pvc.persistence.PersistenceException;
import com.ibm.pvc.persistence.PersistenceNode;
import com.ibm.pvc.util.DeleteFileObject;

import java.io.File;

/**
 * This class handles returning the
 * children of the user or system root node, and
 * is essentially where all the recursion takes place.
 *
 * @see PersistenceNode
 */
class PNodeAny extends PNodeImpl {
	PNodeAny(String path, PNodeImpl parent, String name) {
		super(path, parent, name);
	}

	/*
	 * Recursively flush all of our dirty preferences to disk and write out all of the
	 * meta data along the way.
	 */
	void flushRecursively() throws PersistenceException {
		// Children are flushed before this node, so a whole subtree is written bottom up.
		PersistenceNode[] kids = (PersistenceNode[]) null;
		PersistenceNode kidnode = null;

		/* Get this node's children and flush them each */
		kids = children();
		for (int i = 0; i < kids.length; i++) {
			kidnode = kids[i];
			((PNodeAny) kidnode).flushRecursively();
		}

		/* Write out this node's properties */
		try {
			// After a write the in-memory tables are reloaded from disk, so they match what was
			// just stored.
			if (storeUserPrefs(false)) {
				userDirtyPreferences.clear();
				userDiskPreferences.clear();
				loadAllProps(nodeFile, nextDirectoryNum, kids_name2dir, kids_dir2name, userDiskPreferences);
			}
		} catch (java.io.IOException ioe) {
			// The original IOException is not attached, only the node path.
			throw new PersistenceException("PNodeAny: flushRecursively: Error flushing node " + thisAbsolutePath);
		}
		// Removed children are deleted last, after this node's metadata has been written.
		flushRemovedNodes();
	}

	/*
	 * This function does a selective save based on userDirtyPreferences.  Disk
	 * values without a dirty entry are kept, dirty values replace them, and
	 * entries marked removed are left out.  Dirty entries that override disk
	 * entries are removed from userDirtyPreferences along the way.
	 * Returns false without writing if nothing is dirty and force is not set.
	 */
	boolean storeUserPrefs(boolean force) throws java.io.IOException {

		/* Nothing to do? */
		if (force == false && userDirtyPreferences.isEmpty()) {
			return false;
		}

		/*
		 * Generate our final properties object
		 */
		java.util.Properties root = new java.util.Properties();
		Object keyobj = null;			/* key */
		Object myprop = null;			/* local value from dirty hashtable */
		String key = (String) null;			/* key */
		Object val = null;

		/* First pass merges disk entries with their dirty values & drops removed entries */
		for (java.util.Enumeration enum2 = userDiskPreferences.keys(); enum2.hasMoreElements();) {
			key = (String) enum2.nextElement();

			myprop = userDirtyPreferences.get(key);
			if (myprop == null) {
				// A disk entry with no dirty value is kept as it is.
				root.put(key, userDiskPreferences.get(key));
			} else {
				/* apparently this is a dirty key, so remove it */
				userDirtyPreferences.remove(key);

				/* Is it still set or marked removed? */
				if (!myprop.equals(void.class)) {
					root.put(key, myprop);
				}
			}
		}

		/* Second pass, add keys that aren't in our disk props */
		for (java.util.Enumeration enum1 = userDirtyPreferences.keys(); enum1.hasMoreElements();) {
			keyobj = enum1.nextElement();
			key = keyobj.toString();
			val = userDirtyPreferences.get(key);

			if (!val.equals(void.class)) {
				root.put(key, val);
			}
		}

		/*
		 * Now regenerate all the meta data and actually write out the properties.
		 */
		storeAllProps(nodeFile, nextDirectoryNum, kids_name2dir, kids_dir2name, root);

		return true;
	}

	/*
	 * Deletes the files of the children listed in kids_removed below this
	 * node's directory.  Names whose deletion succeeds are taken off the list.
	 */
	private void flushRemovedNodes() {
		java.util.Enumeration enum1 = (java.util.Enumeration) null;
		String keyStr = (String) null;

		if ((kids_removed.isEmpty()) == false) {
			String subtreeRoot = (String) null;

			try {
				// An empty relative path expands to this node's own directory.
				subtreeRoot = encodePath(expandPath(""));
			} catch (java.io.FileNotFoundException fe) {
				/*
				 * This should not ever happen, since we always fully expand the
				 * current path.
				 */
				throw new RuntimeException("Programming error - problem translating current node path " + fe.getMessage());
			}

			for (enum1 = kids_removed.elements(); enum1.hasMoreElements();) {
				keyStr = (String) enum1.nextElement();

				java.io.File delObj = null;
				delObj = new java.io.File(subtreeRoot + File.separator + keyStr);

				// A name whose files fail to delete stays on the list and is tried again on the
				// next flush.
				if (DeleteFileObject.deleteFileObject(delObj) == true) {
					kids_removed.remove(keyStr);
				}
			}
		}
	}

}
