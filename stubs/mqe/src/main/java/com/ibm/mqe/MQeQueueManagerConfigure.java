/*
 * Stand-in for com.ibm.mqe.MQeQueueManagerConfigure (MQe messaging, which no registry serves):
 * defines a queue manager in its registry folder (QueueManager.Name, Registry.DirName of the
 * init fields), with its queue store folder (the part after ':' of the store argument) and its
 * default queues, so that MQeQueueManager can open it.
 */
package com.ibm.mqe;

public class MQeQueueManagerConfigure {

    private final MQeFields registry = new MQeFields();
    private final String registryDir;

    public MQeQueueManagerConfigure(MQeFields init, String queueStore) throws Exception {
        registry.putAscii("name", init.getFields("QueueManager").getAscii("Name"));
        registry.putAscii("store", queueStore.substring(queueStore.indexOf(':') + 1));
        registryDir = init.getFields("Registry").getAscii("DirName");
    }

    public void setDescription(String description) {
        registry.putUnicode("description", description);
    }

    public void setChnlAttributeRuleName(String rule) {
        registry.putAscii("rule", rule);
    }

    public void defineQueueManager() throws Exception {
        MQeQueueManager.saveRegistry(registryDir, registry);
    }

    public void defineDefaultAdminQueue() throws Exception {
        defineQueue("AdminQ");
    }

    public void defineDefaultAdminReplyQueue() throws Exception {
        defineQueue("AdminReplyQ");
    }

    public void defineDefaultDeadLetterQueue() throws Exception {
        defineQueue(MQeQueueManager.DEAD_LETTER_QUEUE);
    }

    public void defineDefaultSystemQueue() throws Exception {
        defineQueue("SYSTEM.DEFAULT.LOCAL.QUEUE");
    }

    private void defineQueue(String queue) throws Exception {
        MQeQueueManager.section(registry, "local").putAscii(queue, queue);
        MQeQueueManager.saveRegistry(registryDir, registry);
    }

    public void close() {
    }
}
