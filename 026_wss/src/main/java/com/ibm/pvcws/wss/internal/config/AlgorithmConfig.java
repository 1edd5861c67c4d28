package com.ibm.pvcws.wss.internal.config;

import java.util.Hashtable;

/**
 * An algorithm named by its URI, with its properties.
 */
public interface AlgorithmConfig extends Configuration {
	/**
	 * The algorithm URI as configured, such as a digest or signature method.
	 */
	String getAlgorithm();

	Hashtable getProperties();
}
