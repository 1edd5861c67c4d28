package com.ibm.pvcws.wss;

/**
 * Marker of every configuration object a context carries.
 */
public interface Configuration {
}
