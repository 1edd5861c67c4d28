package com.ibm.pvc.osgiagent.core;

/**
 * Receives the agent's session events. A receiver registers itself under this interface name; the
 * agent calls every registered receiver.
 */
public interface EventService {
    /**
     * Called once per session event; the message begins with the event kind.
     */
    void eventCallBack(OSGiEventObject e);

    /** Called when the agent shuts down. */
    void eventShutDown();
}
