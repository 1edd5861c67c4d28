/* Stand-in for com.ibm.mqe.administration.MQeQueueAdminMsg (MQe messaging): defines a local queue (name, params qd, qm). */
package com.ibm.mqe.administration;

import com.ibm.mqe.MQeAdminMsg;
import com.ibm.mqe.MQeFields;

public class MQeQueueAdminMsg extends MQeAdminMsg {

    public MQeQueueAdminMsg() throws Exception {
    }

    public void setName(String queue) {
        putAscii(NAME, queue);
    }

    public void create(MQeFields params) {
        request(ACTION_CREATE, params);
    }
}
