/*
 * Started from ComPlugin.stop with the system bundle's context, so it counts bundles across the
 * whole framework. The thread runs until the process ends, signalling the stopping semaphore once
 * at startup and again for each observed drop in the count.
 */
package com.ibm.pvc.wct.mgmtservice.com;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Daemon thread that polls the framework once a second and signals the
 * stopping semaphore each time the number of active or stopping bundles drops.
 */
public class pluginDaemon extends Thread {

    private BundleContext bc;
    private int numActiveBundles = 0;
    private StoppingSem stopSem = null;

    pluginDaemon(BundleContext bc, StoppingSem stopSem) {
        super();
        this.stopSem = stopSem;
        // Daemon status lets the JVM exit without waiting for this endless loop.
        setDaemon(true);
        this.bc = bc;
        start();
    }
    
    
    public void run() {

        numActiveBundles = enumStoppingState();

        int currentStoppingState = 0;

        try {
            stopSem.signalStoppingSem();

            while (true) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {}
                currentStoppingState = enumStoppingState();
                // Only drops signal: a count going from 40 to 38 signals and stores 38, while a
                // later rise to 39 leaves the baseline at 38.
                if (currentStoppingState < numActiveBundles) {
                    stopSem.signalStoppingSem();
                    numActiveBundles = currentStoppingState;
                }
            }
        } catch (Exception e) {
            // A failing native signal ends the polling loop.
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
    }

    private int enumStoppingState() {
        int numInStoppingState = 0;
        Bundle[] bundles = bc.getBundles();
        for (int i = 0; i < bundles.length; i++) {
            int state = bundles[i].getState();
            if ((state == Bundle.ACTIVE) || (state == Bundle.STOPPING)) {
                ++numInStoppingState;
            }
        }
        System.out.println("Active bundles = " + numInStoppingState);
        return numInStoppingState;
    }
}
