/* Stand-in for com.ibm.mqe.MQeMessageEvent (MQe messaging): which message arrived where. */
package com.ibm.mqe;

public class MQeMessageEvent {

    private final String queueManager;
    private final String queue;
    private final MQeFields uid;

    MQeMessageEvent(String queueManager, String queue, MQeFields uid) {
        this.queueManager = queueManager;
        this.queue = queue;
        this.uid = uid;
    }

    public String getQueueManagerName() {
        return queueManager;
    }

    public String getQueueName() {
        return queue;
    }

    /** The unique-id fields of the message that arrived (a filter that matches it alone). */
    public MQeFields getMsgFields() {
        return uid;
    }

    public String toString() {
        return "MQeMessageEvent " + queueManager + ":" + queue;
    }
}
