package com.ibm.pvcws.internal.jaxrpc.exception;

/**
 * A string that is not a valid qualified name.
 */
public class InvalidQNameException extends Exception {

    /**
     * This is a checked exception, so callers must declare or catch it.
     */
    public InvalidQNameException(String msg) {
        super(msg);
    }
}
