/*
 * Stand-in for com.ibm.mqe.administration.MQeStoreAndForwardQueueAdminMsg (MQe messaging):
 * defines a store-and-forward queue, which holds the messages for the queue managers added to it
 * until they fetch them through their home-server queue.
 */
package com.ibm.mqe.administration;

import com.ibm.mqe.MQeAdminMsg;
import com.ibm.mqe.MQeFields;

public class MQeStoreAndForwardQueueAdminMsg extends MQeAdminMsg {

    public MQeStoreAndForwardQueueAdminMsg() throws Exception {
    }

    public void setName(String owner, String queue) {
        putAscii(OWNER, owner);
        putAscii(NAME, queue);
    }

    public void create(MQeFields params) {
        request(ACTION_CREATE, params);
    }

    public void addQueueManager(String queueManager) {
        MQeFields params = new MQeFields();
        params.putAscii("qmgr", queueManager);
        request(ACTION_ADD_QMGR, params);
    }
}
