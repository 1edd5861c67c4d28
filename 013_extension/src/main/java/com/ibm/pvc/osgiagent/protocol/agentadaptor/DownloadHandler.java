package com.ibm.pvc.osgiagent.protocol.agentadaptor;

import com.ibm.pvc.internal.osgiagent.core.impl.OSGiAgentBundleActivator;
import com.ibm.pvc.osgiagent.core.impl.LogTracker;

import java.io.InterruptedIOException;

/**
 * Downloads a file for the agent; one subclass per URL scheme, in the package
 * com.ibm.pvc.osgiagent.protocol.agentadaptor.&lt;scheme&gt;.
 */
public abstract class DownloadHandler {
    /**
     * Read once when the class loads, so the agent activator must have started before that or this
     * stays null.
     */
    protected static LogTracker log = OSGiAgentBundleActivator.log;

    /** Bytes of the file transferred so far. */
    protected long xferByteCount = 0;

    /**
     * @param url where the file is
     * @param filePath where it is saved; a partial file there is resumed
     * @param timeout timeout in seconds
     */
    public abstract void download(String url, String filePath, int timeout) throws Exception, InterruptedIOException;
}
