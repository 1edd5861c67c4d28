/* Stand-in for com.ibm.mqe.administration.MQeConnectionAdminMsg (MQe messaging): the network address of another queue manager. */
package com.ibm.mqe.administration;

import com.ibm.mqe.MQeAdminMsg;
import com.ibm.mqe.MQeFields;

public class MQeConnectionAdminMsg extends MQeAdminMsg {

    public MQeConnectionAdminMsg() throws Exception {
    }

    public void setName(String queueManager) {
        putAscii(NAME, queueManager);
    }

    /** adapter is the address, "Network://host:port"; the others are not used by this stand-in. */
    public void create(String adapter, String parameters, String options, String channel, String description) {
        MQeFields params = new MQeFields();
        params.putAscii("address", adapter);
        params.putAscii("description", description);
        request(ACTION_CREATE, params);
    }
}
