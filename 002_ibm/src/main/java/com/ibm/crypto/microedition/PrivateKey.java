/*
 * Marker type for private keys; it adds nothing to Key.
 */
package com.ibm.crypto.microedition;

public interface PrivateKey  extends Key  {
}
