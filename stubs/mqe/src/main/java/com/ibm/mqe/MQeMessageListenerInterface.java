/* Stand-in for com.ibm.mqe.MQeMessageListenerInterface (MQe messaging): told of each message put on a queue. */
package com.ibm.mqe;

public interface MQeMessageListenerInterface {
    void messageArrived(MQeMessageEvent event);
}
