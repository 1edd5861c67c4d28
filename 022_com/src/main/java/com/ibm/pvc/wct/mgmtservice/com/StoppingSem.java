/*
 * Native call that pluginDaemon uses to signal the stopping semaphore.
 */
package com.ibm.pvc.wct.mgmtservice.com;

public class StoppingSem {
    
    public native int signalStoppingSem() throws Error, Exception;

}
