/* Stand-in for com.ibm.mqe.administration.MQeCommunicationsListenerAdminMsg (MQe messaging): a TCP listener other queue managers connect to. */
package com.ibm.mqe.administration;

import com.ibm.mqe.MQeAdminMsg;
import com.ibm.mqe.MQeFields;

public class MQeCommunicationsListenerAdminMsg extends MQeAdminMsg {

    public MQeCommunicationsListenerAdminMsg() throws Exception {
    }

    public void setName(String listener) {
        putAscii(NAME, listener);
    }

    public void create(String network, int port) {
        MQeFields params = new MQeFields();
        params.putAscii("network", network);
        params.putInt("port", port);
        request(ACTION_CREATE, params);
    }

    public void start() {
        request(ACTION_START, null);
    }
}
