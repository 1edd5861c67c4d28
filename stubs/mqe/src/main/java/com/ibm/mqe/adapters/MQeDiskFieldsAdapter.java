/* Stand-in for com.ibm.mqe.adapters.MQeDiskFieldsAdapter (MQe messaging): names the disk store, which MQeQueueManager keeps. */
package com.ibm.mqe.adapters;

public class MQeDiskFieldsAdapter {
}
