package com.ibm.crypto.microedition.spec;

/**
 * Tag interface for algorithm-specific parameters.
 */
public
interface AlgorithmParameterSpec {
}
