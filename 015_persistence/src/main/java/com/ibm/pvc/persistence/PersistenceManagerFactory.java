package com.ibm.pvc.persistence;

/**
 * Creates and counts the PersistenceManagers handed out by PersistenceManager.
 */
public interface PersistenceManagerFactory {

	PersistenceManager getPersistenceManager(String rootDir) throws PersistenceException;

	void releasePersistenceManager(PersistenceManager pMgr);

	/**
	 * True when no manager that was handed out remains unreleased.
	 */
	boolean noPersistenceManagers();
}
