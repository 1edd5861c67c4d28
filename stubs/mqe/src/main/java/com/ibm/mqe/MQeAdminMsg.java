/*
 * Stand-in for com.ibm.mqe.MQeAdminMsg (MQe messaging, which no registry serves): a request to
 * a queue manager's AdminQ to define or change one of its resources. The queue manager performs
 * it and puts the same message, with its return code and reason, on the reply queue named by
 * field \u00b5 of queue manager \u00b6 (field \u00b0, the request id, stays on it).
 */
package com.ibm.mqe;

public class MQeAdminMsg extends MQeMsgObject {

    public static final int ACTION_CREATE = 1;
    public static final int ACTION_UPDATE = 2;
    public static final int ACTION_START = 3;
    public static final int ACTION_ADD_QMGR = 4;

    protected static final String ACTION = "adm.action";
    protected static final String NAME = "adm.name";
    protected static final String OWNER = "adm.owner";
    protected static final String PARAMS = "adm.params";
    static final String TARGET = "adm.target";
    static final String RC = "adm.rc";
    static final String REASON = "adm.reason";
    static final String ERRORS = "adm.errors";
    static final String REPLY_QUEUE = "\u00b5";
    static final String REPLY_QMGR = "\u00b6";

    public MQeAdminMsg() throws Exception {
    }

    public void setTargetQMgr(String name) {
        putAscii(TARGET, name);
    }

    /** 0 when the request was performed. */
    public int getRC() throws MQeException {
        return contains(RC) ? getInt(RC) : 0;
    }

    /** "Code=NNN;text" when the request failed. */
    public String getReason() throws MQeException {
        return contains(REASON) ? getAscii(REASON) : "";
    }

    public MQeFields getErrorFields() throws MQeException {
        return contains(ERRORS) ? getFields(ERRORS) : new MQeFields();
    }

    protected void request(int action, MQeFields params) {
        putInt(ACTION, action);
        putFields(PARAMS, params == null ? new MQeFields() : params);
    }

    int action() throws MQeException {
        return getInt(ACTION);
    }

    String name() throws MQeException {
        return getAscii(NAME);
    }

    String owner() throws MQeException {
        return contains(OWNER) ? getAscii(OWNER) : null;
    }

    MQeFields params() throws MQeException {
        return contains(PARAMS) ? getFields(PARAMS) : new MQeFields();
    }

    void result(int rc, int code, String text, String field) {
        putInt(RC, rc);
        if (rc != 0) {
            putAscii(REASON, "Code=" + code + ";" + text);
            MQeFields errors = new MQeFields();
            if (field != null) {
                errors.putAscii(field, text);
            }
            putFields(ERRORS, errors);
        }
    }
}
