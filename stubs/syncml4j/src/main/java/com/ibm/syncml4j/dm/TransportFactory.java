/*
 * Stand-in for com.ibm.syncml4j.dm.TransportFactory of the SyncML DM toolkit (outside the project,
 * served by no registry): makes the transport for a DM-tree node.
 */
package com.ibm.syncml4j.dm;

import com.ibm.syncml4j.Transport;

public interface TransportFactory {
    Transport createTransport(AbstractInterior nodeContext);
}
