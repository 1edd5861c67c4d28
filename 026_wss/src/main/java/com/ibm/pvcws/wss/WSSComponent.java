package com.ibm.pvcws.wss;

/**
 * Marker of the components of the WS-Security runtime that a configuration names by class
 * (generators, consumers, key information components, element selectors, authenticators).
 */
public interface WSSComponent {
}
