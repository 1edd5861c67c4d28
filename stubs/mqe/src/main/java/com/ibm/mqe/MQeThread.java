/* Stand-in for com.ibm.mqe.MQeThread (MQe messaging): a named thread. */
package com.ibm.mqe;

public class MQeThread extends Thread {

    public MQeThread(String name) {
        super(name);
    }
}
