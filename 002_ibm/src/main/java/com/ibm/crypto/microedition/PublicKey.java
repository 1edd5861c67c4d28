/*
 * Marker type for public keys; it adds nothing to Key.
 */
package com.ibm.crypto.microedition;

public interface PublicKey  extends Key  {
}
