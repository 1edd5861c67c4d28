package com.ibm.crypto.microedition.spec;

/**
 * A (transparent) specification of the key material
 * that constitutes a cryptographic key.
 */
public interface KeySpec
{
}
