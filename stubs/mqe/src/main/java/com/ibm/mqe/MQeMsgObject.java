/*
 * Stand-in for com.ibm.mqe.MQeMsgObject (MQe messaging, which no registry serves): a message is
 * fields; the queue manager stamps the origin queue manager and a unique time on the first put,
 * and these two fields identify the message.
 */
package com.ibm.mqe;

public class MQeMsgObject extends MQeFields {

    static final String ORIGIN = "\u00a4OQM";
    static final String TIME = "\u00a4UTM";

    public MQeMsgObject() throws Exception {
    }

    public MQeFields getMsgUIDFields() throws MQeException {
        MQeFields uid = new MQeFields();
        uid.putAscii(ORIGIN, getAscii(ORIGIN));
        uid.putLong(TIME, getLong(TIME));
        return uid;
    }

    void stamp(String queueManager) {
        if (!contains(TIME)) {
            putAscii(ORIGIN, queueManager);
            putLong(TIME, MQe.uniqueValue());
        }
    }

    /** A name for the message that can be a file name and sorts in put order. */
    String uidName() throws MQeException {
        return getLong(TIME) + "-" + getAscii(ORIGIN).replaceAll("[^A-Za-z0-9_.-]", "_");
    }
}
