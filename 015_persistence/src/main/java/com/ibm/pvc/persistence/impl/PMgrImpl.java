package com.ibm.pvc.persistence.impl;

import com.ibm.pvc.persistence.PersistenceManager;
import com.ibm.pvc.persistence.PersistenceNode;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 * The persistence manager of one root directory: the system tree lives in "system", each user
 * tree in a numbered directory under "user".
 */
public class PMgrImpl extends PersistenceManager {

	private final String root;
	private final PNodeRoot systemNode;
	private final Hashtable userNodes = new Hashtable(); /* user name -> PNodeRoot */

	public PMgrImpl(String rootDirName) {
		// Always ends in a separator, so "/data" and "/data/" give the same paths, such as
		// /data/system/.
		root = rootDirName.endsWith(File.separator) ? rootDirName : rootDirName + File.separator;
		// Built at once, so the node statics exist when the manager is released.
		systemNode = new PNodeRoot("", root + "system" + File.separator);
	}

	public PersistenceNode getSystemNode() {
		return systemNode;
	}

	public synchronized PersistenceNode getUserNode(String username) {
		// One node per user, so every caller shares the same unflushed values.
		PNodeRoot node = (PNodeRoot) userNodes.get(username);
		if (node == null) {
			// Each user node gets the same user directory; the user name keeps the trees apart.
			node = new PNodeRoot(username, root + "user" + File.separator);
			userNodes.put(username, node);
		}
		return node;
	}

	public String[] getUsers() {
		Properties n2d = new Properties();
		try {
			// Four separate sets: the parsed file is cached with them.
			systemNode.loadAllProps(new File(root + "user" + File.separator + "ndprops.pm"), new Properties(), n2d, new Properties(), new Properties());
		} catch (IOException e) {
			// no user tree yet
		}
		// One entry for each user name in the table; the order follows the table, not the names.
		String[] result = new String[n2d.size()];
		int i = 0;
		for (Enumeration e = n2d.keys(); e.hasMoreElements();) {
			result[i++] = (String) e.nextElement();
		}
		return result;
	}
}
