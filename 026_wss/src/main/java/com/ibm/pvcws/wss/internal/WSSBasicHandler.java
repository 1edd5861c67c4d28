/*
 * Declares a handler that exposes a single alias string.
 */
package com.ibm.pvcws.wss.internal;

public interface WSSBasicHandler{

    public String getAlias();

}	// end interface
