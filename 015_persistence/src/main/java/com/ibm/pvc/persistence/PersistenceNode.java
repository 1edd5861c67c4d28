/*
 * Declares a node addressed by path names, with child lookup, removal and typed put and get pairs
 * for string, int, long, boolean and byte array values. Every get takes a default value.
 */
package com.ibm.pvc.persistence;

/**
 * A node of the persistent tree: named child nodes and string keyed values, written to the store
 * by flush.
 */
public interface PersistenceNode {

	PersistenceNode node(String pathName);

	boolean nodeExists(String pathName) throws PersistenceException;

	/**
	 * This method and the others declaring PersistenceException fail with it when the store cannot
	 * be read or written.
	 */
	void removeNode() throws PersistenceException;

	String name();

	String absolutePath();

	PersistenceNode parent();

	String[] childrenNames() throws PersistenceException;

	String[] keys() throws PersistenceException;

	void remove(String key);

	void clear() throws PersistenceException;

	void put(String key, String value);

	String get(String key, String def);

	void putInt(String key, int value);

	int getInt(String key, int def);

	void putLong(String key, long value);

	long getLong(String key, long def);

	void putBoolean(String key, boolean value);

	boolean getBoolean(String key, boolean def);

	void putByteArray(String key, byte[] value);

	byte[] getByteArray(String key, byte[] def);

	void sync() throws PersistenceException;

	void flush() throws PersistenceException;
}
