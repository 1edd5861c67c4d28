/*
 * Native calls to signal the stop semaphore and wait on it.
 */
package com.ibm.pvc.wct.mgmtservice.com;

public class StopSem {

    public native int signalStopSem() throws Error, Exception;
    public native int waitStopSem() throws Error, Exception;
}
