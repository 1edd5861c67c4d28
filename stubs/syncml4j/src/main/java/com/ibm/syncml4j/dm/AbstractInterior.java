/*
 * Stand-in for com.ibm.syncml4j.dm.AbstractInterior of the SyncML DM toolkit (outside the project,
 * served by no registry): an interior node of the DM tree; its callers use the type only.
 */
package com.ibm.syncml4j.dm;

public abstract class AbstractInterior {
}
