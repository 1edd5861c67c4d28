package com.ibm.pvc.persistence;

/**
 * Thrown when the persistent store cannot be read or written.
 */
public class PersistenceException extends Exception {

	/**
	 * Carries only a message; no cause is kept.
	 */
	public PersistenceException(String message) {
		super(message);
	}
}
