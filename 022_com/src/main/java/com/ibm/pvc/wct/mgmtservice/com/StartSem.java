/*
 * Native start-semaphore calls; ComPlugin signals on agent arrival, reads at stop.
 */
package com.ibm.pvc.wct.mgmtservice.com;

public class StartSem {
    
    public native int getStartSemValue() throws Error, Exception;
    public native int signalStartSem() throws Error, Exception;

}
