package com.ibm.pvcws.wss.internal;

/**
 * Marker of a request kept in the ObjectPool (a part to sign, a timestamp to add).
 */
public interface Request {
}
