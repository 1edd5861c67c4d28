package com.ibm.pvcws.wss.internal.config;

import java.util.Hashtable;

/**
 * A signature reference: the signed part, its digest method and transforms.
 */
public interface SigningReferenceConfig extends Configuration {
	ReferencePartConfig getReference();

	AlgorithmConfig getDigestMethod();

	/**
	 * One AlgorithmConfig for each transform of the reference.
	 */
	AlgorithmConfig[] getTransforms();

	boolean referenceShouldBeCopied();

	Hashtable getProperties();
}
