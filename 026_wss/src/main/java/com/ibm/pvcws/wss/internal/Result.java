package com.ibm.pvcws.wss.internal;

/**
 * Marker of a result kept in the ObjectPool (a verified or decrypted part, a key, a login).
 */
public interface Result {
}
