/*
 * Hands out one shared manager per root directory, creating the directory when it is missing. It
 * counts the requests for each manager so that release drops the manager once its count returns to
 * zero. The three tables are static, so all factory instances share them; they are created
 * together on first use and reset to null together after the last release.
 */
package com.ibm.pvc.persistence.impl;

import com.ibm.pvc.persistence.PersistenceException;
import com.ibm.pvc.persistence.PersistenceManager;
import com.ibm.pvc.persistence.PersistenceManagerFactory;

import java.io.File;

public class PMgrFactory implements PersistenceManagerFactory {

	/**
	 * Use counts are kept as decimal strings: "1" after the first request for a root, then "2"
	 * after a second request for the same root.
	 */
	private static java.util.Hashtable PMManagers = null; /* rootDir -> PersistenceManager */
	private static java.util.Hashtable rootDirs = null; /* PManager -> rootDir */
	private static java.util.Hashtable useCount = null; /* PManager -> useCount */

	public PersistenceManager getPersistenceManager(java.lang.String rootDir) throws PersistenceException {
		File file = new File(rootDir);
	
		/* create the root if it does not exist yet */
		if (!file.exists()) {
			if (!file.mkdirs()) {
				throw new PersistenceException("Unable to create " + file.getPath());
			}
		}
	
		/* reject roots that are not directories */
		if (!file.isDirectory()) {
			throw new PersistenceException("The specified root is not a valid directory: " + file.getPath());
		}
	
		PersistenceManager pMgr = null;
	
		if (PMManagers == null) {
			PMManagers = new java.util.Hashtable();
			rootDirs = new java.util.Hashtable();
			useCount = new java.util.Hashtable();
		} else {
			// Managers are keyed by file.getPath(), so two spellings of one directory, such as
			// "persdata" and "./persdata", get separate managers.
			pMgr = (PersistenceManager) PMManagers.get(file.getPath());
		}
	
		if (pMgr == null) {
			String rootDirName = file.getPath();
			pMgr = new PMgrImpl(rootDirName);
	
			PMManagers.put(rootDirName, pMgr);
			rootDirs.put(pMgr, rootDirName);
			useCount.put(pMgr, "1");
		} else {
			int count = Integer.parseInt((String) useCount.get(pMgr));
	
			count++;
	
			useCount.put(pMgr, Integer.toString(count));
		}
		return pMgr;
	}
	
	/**
	 * pMgr must be a manager returned here that has not yet been fully released. At a count of 1
	 * all three of its entries are removed; otherwise the count drops by one.
	 */
	public void releasePersistenceManager(PersistenceManager pMgr) {
		String pMan = (String) rootDirs.get(pMgr);
		int count = Integer.parseInt((String) useCount.get(pMgr));
	
		if (count == 1) {
			rootDirs.remove(pMgr);
			PMManagers.remove(pMan);
			useCount.remove(pMgr);
		} else {
			count--;
			useCount.put(pMgr, Integer.toString(count));
		}
		// Emptying the tables also clears PNodeImpl's statics, and noPersistenceManagers then
		// returns true.
		if (PMManagers.isEmpty()) {
			PMManagers = null;
			rootDirs = null;
			useCount = null;
			PNodeImpl.clearStatics();
		}
	}
	
	public boolean noPersistenceManagers() {
		return PMManagers == null;
	}

}
