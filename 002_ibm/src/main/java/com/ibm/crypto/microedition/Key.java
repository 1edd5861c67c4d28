/*
 * Common key contract: algorithm name, encoding format name and encoded bytes.
 */
package com.ibm.crypto.microedition;

public interface Key
{
    String getAlgorithm();
    String getFormat();
    byte[] getEncoded();
}
