package com.ibm.pvcws.wss.internal.config;

import java.util.Hashtable;

/**
 * A key locator: its class, key store and key entries.
 */
public interface KeyLocatorConfig extends Configuration {
	String getClassName();

	KeyStoreConfig getKeyStore();

	KeyInformationConfig[] getKeyInformationList();

	/**
	 * The key store a key locator reads.
	 */
	public interface KeyStoreConfig extends Configuration {
		String getType();

		String getPath();

		/**
		 * The password of the key store itself, apart from the key password each key information
		 * entry carries.
		 */
		String getPassword();
	}

	/**
	 * One key entry of a key store.
	 */
	public interface KeyInformationConfig extends Configuration {
		String getAlias();

		String getKeyPass();

		String getName();
	}

	Hashtable getProperties();
}
