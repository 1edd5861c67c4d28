/* Stand-in for com.ibm.mqe.administration.MQeQueueManagerAdminMsg (MQe messaging): updates the queue manager's own settings. */
package com.ibm.mqe.administration;

import com.ibm.mqe.MQeAdminMsg;
import com.ibm.mqe.MQeFields;

public class MQeQueueManagerAdminMsg extends MQeAdminMsg {

    public MQeQueueManagerAdminMsg() throws Exception {
    }

    public void setName(String queueManager) {
        putAscii(NAME, queueManager);
    }

    public void update(MQeFields params) {
        request(ACTION_UPDATE, params);
    }
}
