/*
 * Stand-in for com.ibm.syncml4j.Transport of the SyncML DM toolkit (outside the project, served by
 * no registry): the message transport a DM session drives. Only the members its implementers and
 * callers use.
 */
package com.ibm.syncml4j;

import java.io.IOException;

public interface Transport {
    String getAttribute(String name);

    void setAttribute(String name, String value);

    void open() throws IOException;

    void close() throws IOException;

    byte[] readMessage(byte[] buffer, int limit) throws IOException;

    int readMessageSize();

    void sendMessage(byte[] buffer, int offset, int length) throws IOException;

    boolean isSecure();
}
