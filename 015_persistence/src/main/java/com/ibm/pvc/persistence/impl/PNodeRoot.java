package com.ibm.pvc.persistence.impl;

/*
 * The root node simply needs to keep track of what nodes
 * currently exist, keyed by their absolute path.
 */
class PNodeRoot extends PNodeAny {
	/**
	 * Lookups by absolute path must return the one live node for that path, so adding and removing
	 * go through this table.
	 */
	private java.util.Hashtable pNodes;			/* keys: thisAbsolutePath, values: PNodeAny */

	PNodeRoot(String path, String name) {
		super(path, null, name);
		pNodes = new java.util.Hashtable();
	}

	void addNode(PNodeAny node) {
		// Each access is synchronized on the table so that the object used for locking stays the
		// same.
		synchronized (pNodes) {
			pNodes.put((node).thisAbsolutePath, node);
		}
	}

	void deleteNode(String key) {
		synchronized (pNodes) {
			pNodes.remove(key);
		}
	}

	PNodeAny getNode(String key) {
		synchronized (pNodes) {
			return (PNodeAny) pNodes.get(key);
		}
	}

}
