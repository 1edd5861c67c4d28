package com.ibm.pvcws.internal.jaxrpc.exception;

import javax.xml.namespace.QName;

/**
 * A failure to be reported as a SOAP fault: fault code, fault string (the message) and the
 * exception that caused it.
 */
public class SOAPException extends Exception {

    /**
     * Null for the constructors that take no fault code.
     */
    private QName _faultCode=null;
    private Exception _cause=null;

    public SOAPException() {
        super();
    }

    public SOAPException(String msg) {
        super(msg);
    }

    public SOAPException(String msg, Exception cause) {
        super(msg);
        _cause=cause;
    }

    public SOAPException(QName faultCode, String msg) {
        super(msg);
        _faultCode=faultCode;
    }

    public SOAPException(QName faultCode, String msg, Exception cause) {
        super(msg);
        _faultCode=faultCode;
        _cause=cause;
    }

    public QName getFaultCode() {
        return _faultCode;
    }

    public Exception getCauseException() {
        return _cause;
    }

    /**
     * Returns the constructor's cause, so printStackTrace shows it as "Caused by". A value given
     * to initCause is not returned here.
     */
    public Throwable getCause() {
        return _cause;
    }
}
