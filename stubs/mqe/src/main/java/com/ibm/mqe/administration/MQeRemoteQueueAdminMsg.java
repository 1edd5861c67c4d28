/* Stand-in for com.ibm.mqe.administration.MQeRemoteQueueAdminMsg (MQe messaging): defines a remote queue definition (queue of another queue manager). */
package com.ibm.mqe.administration;

import com.ibm.mqe.MQeAdminMsg;
import com.ibm.mqe.MQeFields;

public class MQeRemoteQueueAdminMsg extends MQeAdminMsg {

    public MQeRemoteQueueAdminMsg() throws Exception {
    }

    public void setName(String queueManager, String queue) {
        putAscii(OWNER, queueManager);
        putAscii(NAME, queue);
    }

    public void create(MQeFields params) {
        request(ACTION_CREATE, params);
    }
}
