package com.ibm.pvc.persistence;

/**
 * A Persistence Manager is the main (logical) entry point to the
 * persistence service.  It provides access to the root of the system
 * and user trees.
 *
 */
public abstract class PersistenceManager{

	/**
	 * Persistence root directory (system property)
	 */
	public static final java.lang.String ROOT_DIR_PROPERTY = "com.ibm.pvc.persistence.root";

	private final static String DEFAULT_ROOT_DIR = "persdata";

	/**
	 * System property for the PersistenceManagerFactory class name
	 */
	public static final java.lang.String FACTORY_CLASS_PROPERTY = "com.ibm.pvc.persistence.factoryclass";

	private final static String DEFAULT_FACTORY_CLASS = "com.ibm.pvc.persistence.impl.PMgrFactory";

	private static PersistenceManagerFactory factory = null;

	/**
	 * This class exists only to have subclasses which implement getSystemNode
	 * and getUserNode.  It cannot be instantiated.
	 */
	protected PersistenceManager() {
	};

	/**
	* Returns the PersistenceManager for the root named by the
	* com.ibm.pvc.persistence.root property (default "persdata").
	* If no PersistenceManagers exists for the root specified,
	* one is created.
	*
	* @exception PersistenceException if the PersistenceManager does not exist
	* and cannot be created.
	*/
	public static PersistenceManager getPersistenceManager() throws PersistenceException {
		// The root directory comes from the system property when it is set and falls back to
		// "persdata"; the lookup runs privileged so callers need no property permission of their
		// own.
		return getPersistenceManager((String)java.security.AccessController.doPrivileged(new com.ibm.osg.security.action.GetProperty(PersistenceManager.ROOT_DIR_PROPERTY, DEFAULT_ROOT_DIR)));
	}


	/**
	* Returns the PersistenceManager for the specified root.  If no
	* Persistence Manager exists for the root specified, one is
	* created.
	*
	* @exception PersistenceException if the PersistenceManager does not exist
	* and cannot be created.
	*/
	public static synchronized PersistenceManager getPersistenceManager(java.lang.String root) throws PersistenceException {
		// Every call goes through the shared factory, which counts uses per root, so each
		// successful call should be matched by one releasePersistenceManager call.
		return getFactory().getPersistenceManager(root);
	}

	/**
	* Get the persistence manager factory, creating one if needed.
	*/
	private static synchronized PersistenceManagerFactory getFactory() {
		// The factory is created lazily and recreated here after releasePersistenceManager has
		// discarded it.
		if (factory == null) {
			String fname = (String)java.security.AccessController.doPrivileged(new com.ibm.osg.security.action.GetProperty(PersistenceManager.FACTORY_CLASS_PROPERTY, DEFAULT_FACTORY_CLASS));
			try {
				// The class named by the property must have a public no-argument constructor and
				// implement PersistenceManagerFactory, or this fails.
				factory = (PersistenceManagerFactory)Class.forName(fname).newInstance();
			} catch (Exception e) {
				e.printStackTrace();
				// A factory that cannot be created is reported as an unchecked exception, not a
				// PersistenceException, and factory stays null so the next call tries again.
				throw new java.lang.RuntimeException("Unable create PersistenceManagerFactory: " + fname);
			}
		}
		return factory;
	}

	/**
	 * Release a persistence manager
	 * 
	 * @param pMgr
	 */
	public static synchronized void releasePersistenceManager(PersistenceManager pMgr) {
		getFactory().releasePersistenceManager(pMgr);
		// Once the factory holds no managers at all it is dropped, so the next lookup reads the
		// factory class property afresh.
		if (getFactory().noPersistenceManagers()) {
			// Discard the factory
			factory = null;
		}
	}

	/**
	 * Returns the root of the system tree.
	 */
	public abstract PersistenceNode getSystemNode();

	/**
	 * Returns the root of the user tree.
	 */
	public abstract PersistenceNode getUserNode(String username);

	/**
	 * Return a list of all users who have trees within the persistence store.
	 */
	public abstract String[] getUsers();

}
