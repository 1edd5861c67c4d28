/*
 * Stand-in for com.ibm.mqe.MQeException (MQe messaging, which no registry serves). Codes used:
 * 113 queue manager not configured, 120 no such queue, 121 no route to the queue manager,
 * 122 network failure, 123 no such field, 124 no matching message.
 */
package com.ibm.mqe;

public class MQeException extends Exception {

    private final int code;

    public MQeException(String text) {
        this(0, text);
    }

    public MQeException(int code, String text) {
        super(text);
        this.code = code;
    }

    public int code() {
        return code;
    }
}
