/* Stand-in for com.ibm.mqe.administration.MQeHomeServerQueueAdminMsg (MQe messaging): defines a home-server queue: the messages held for this queue manager on the store-and-forward queue of queue manager qm are fetched from it. */
package com.ibm.mqe.administration;

import com.ibm.mqe.MQeAdminMsg;
import com.ibm.mqe.MQeFields;

public class MQeHomeServerQueueAdminMsg extends MQeAdminMsg {

    public MQeHomeServerQueueAdminMsg() throws Exception {
    }

    public void setName(String queueManager, String queue) {
        putAscii(OWNER, queueManager);
        putAscii(NAME, queue);
    }

    public void create(MQeFields params) {
        request(ACTION_CREATE, params);
    }
}
