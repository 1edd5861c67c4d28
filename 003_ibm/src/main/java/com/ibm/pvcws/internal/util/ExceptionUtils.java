package com.ibm.pvcws.internal.util;

import com.ibm.pvcws.internal.jaxrpc.security.MessageContext;

/**
 * Hands an exception from service code to the fault builder through the current thread's
 * MessageContext.
 */
public class ExceptionUtils {

    public static final String EXCEPTION_PROPERTY="com.ibm.pvcws.exception";

    /** Leave an exception in the current thread's MessageContext (null removes it). */
    public static void setExceptionInMsgCtx(Exception e) {
        MessageContext mc=MessageContext.getCurrentThreadsContext();
        // If this thread has no context, one is created and registered so that the exception is
        // not lost.
        if (mc==null) {
            mc=MessageContext.getInstance();
            MessageContext.setCurrentThreadsContext(mc);
        }
        mc.setProperty(EXCEPTION_PROPERTY, e);
    }

    /** @return the exception left in the current thread's MessageContext, or null */
    public static Exception getExceptionFromMsgCtx() {
        MessageContext mc=MessageContext.getCurrentThreadsContext();
        if (mc==null)
            return null;
        Object o=mc.getProperty(EXCEPTION_PROPERTY);
        // A value under the key that is not an Exception is treated as absent.
        return (o instanceof Exception) ? (Exception) o : null;
    }
}
