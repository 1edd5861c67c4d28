package com.ibm.pvcws.internal.jaxrpc.security;

import com.ibm.pvcws.internal.jaxrpc.soap.Message;

import java.util.Hashtable;

/**
 * The message being handled, its direction and side, and the properties that the runtime,
 * services and handlers hand to each other. Each thread has its current context.
 */
public class MessageContext {

    /**
     * Holds each thread's current context; setCurrentThreadsContext(null) clears it.
     */
    private static final ThreadLocal current=new ThreadLocal();

    private Hashtable _properties=new Hashtable();
    private Message _message=null;
    /**
     * A new context starts as a client-side request.
     */
    private boolean _request=true;
    private boolean _server=false;

    protected MessageContext() {
    }

    /** @return a new, empty context */
    public static MessageContext getInstance() {
        return new MessageContext();
    }

    /** @return the current thread's context, or null */
    public static MessageContext getCurrentThreadsContext() {
        return (MessageContext) current.get();
    }

    public static void setCurrentThreadsContext(MessageContext mc) {
        current.set(mc);
    }

    public Object getProperty(String name) {
        return _properties.get(name);
    }

    /** A null value removes the property. */
    public void setProperty(String name, Object value) {
        // Hashtable takes no null values, so null removes the entry instead; a null name throws
        // NullPointerException.
        if (value==null)
            _properties.remove(name);
        else
            _properties.put(name, value);
    }

    /**
     * This is the live table, so a change made through it does not go through the null-removal
     * rule of setProperty.
     */
    public Hashtable getProperties() {
        return _properties;
    }

    public Message getMessage() {
        return _message;
    }

    public void setMessage(Message message) {
        _message=message;
    }

    public boolean isRequest() {
        return _request;
    }

    public void setRequest(boolean request) {
        _request=request;
    }

    public boolean isServer() {
        return _server;
    }

    public void setServer(boolean server) {
        _server=server;
    }
}
