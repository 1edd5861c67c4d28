/*
 * Stand-in for com.ibm.mqe.MQeQueueManager (MQe messaging, which no registry serves). A queue
 * manager defined in a registry folder (see MQeQueueManagerConfigure) keeps its definitions in
 * <registry>/<name>.reg and every message it holds as a file in its queue store, so both survive
 * a restart. Resources are defined by admin messages put on its AdminQ:
 *  - local queues: messages put there are kept until got, and told to the queue's listeners;
 *  - connections (the address "Network://host:port" of another queue manager): messages put for
 *    that queue manager wait in the transmission list until they are sent there over TCP
 *    (at once, and again on each triggerTransmission());
 *  - store-and-forward queues: messages for the queue managers added to one are kept for them,
 *    who fetch them through a home-server queue (on triggerTransmission());
 *  - listeners: a TCP port where other queue managers put and fetch messages;
 *  - remote queue definitions and queue manager settings are recorded only.
 * A message for a queue manager with neither a connection nor a store-and-forward queue is
 * refused with code 121.
 */
package com.ibm.mqe;

import com.ibm.mqe.administration.MQeCommunicationsListenerAdminMsg;
import com.ibm.mqe.administration.MQeConnectionAdminMsg;
import com.ibm.mqe.administration.MQeHomeServerQueueAdminMsg;
import com.ibm.mqe.administration.MQeQueueAdminMsg;
import com.ibm.mqe.administration.MQeQueueManagerAdminMsg;
import com.ibm.mqe.administration.MQeRemoteQueueAdminMsg;
import com.ibm.mqe.administration.MQeStoreAndForwardQueueAdminMsg;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class MQeQueueManager {

    static final String DEAD_LETTER_QUEUE = "DeadLetterQ";
    private static final String XMIT = "XMIT";
    private static final String SFQ = "SFQ.";

    private static MQeQueueManager defaultQueueManager;

    private String name;
    private String registryDir;
    private MQeFields registry;
    private File store;
    private final Map<String, List<Item>> queues = new HashMap<String, List<Item>>();
    private final List<Object[]> listeners = new ArrayList<Object[]>();
    private final Map<String, ServerSocket> sockets = new HashMap<String, ServerSocket>();
    private final Object sending = new Object();
    private ExecutorService events;

    /** A message held by the queue manager: for queue manager qm, queue queue. */
    private static class Item {
        String qm;
        String queue;
        MQeMsgObject msg;
        File file;
    }

    public MQeQueueManager() {
    }

    /** Opens and starts the queue manager defined in the registry folder. */
    public MQeQueueManager(String name, String registryDir) throws Exception {
        open(name, registryDir);
    }

    /** The first queue manager started in this JVM, or null. */
    public static MQeQueueManager getDefaultQueueManager() {
        return defaultQueueManager;
    }

    /** Starts the queue manager named by the QueueManager and Registry sections; code 113 when it is not defined. */
    public void activate(MQeFields init) throws Exception {
        open(init.getFields("QueueManager").getAscii("Name"), init.getFields("Registry").getAscii("DirName"));
    }

    public String getName() throws MQeException {
        return name;
    }

    private synchronized void open(String qmName, String dir) throws Exception {
        File file = new File(dir, qmName + ".reg");
        if (!file.isFile()) {
            throw new MQeException(113, "Queue manager " + qmName + " is not configured in " + dir);
        }
        registry = loadRegistry(file);
        name = qmName;
        registryDir = dir;
        store = new File(registry.getAscii("store"));
        File[] buckets = store.listFiles();
        for (int i = 0; buckets != null && i < buckets.length; i++) {
            File[] files = buckets[i].listFiles();
            Arrays.sort(files);
            for (int k = 0; k < files.length; k++) {
                DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(files[k])));
                try {
                    Item item = new Item();
                    item.qm = in.readUTF();
                    item.queue = in.readUTF();
                    item.msg = (MQeMsgObject) MQeFields.read(in);
                    item.file = files[k];
                    bucket(buckets[i].getName()).add(item);
                } finally {
                    in.close();
                }
            }
        }
        events = Executors.newSingleThreadExecutor(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "MQe listeners " + name);
                t.setDaemon(true);
                return t;
            }
        });
        for (Enumeration e = section(registry, "run").fields(); e.hasMoreElements();) {
            startListener((String) e.nextElement());
        }
        synchronized (MQeQueueManager.class) {
            if (defaultQueueManager == null) {
                defaultQueueManager = this;
            }
        }
    }

    public synchronized void addMessageListener(MQeMessageListenerInterface listener, String queue, MQeFields filter)
        throws Exception {
        localQueue(name, queue);
        listeners.add(new Object[] {queue, listener, filter});
    }

    /**
     * This stub ignores attribute and confirmId, so a message is never secured and is delivered at
     * once; in MQe an attribute can encode a message, for example by encrypting it, and a non-zero
     * confirmId makes the put assured, which holds the message back until confirmPutMessage is
     * called.
     */
    public void putMessage(String qm, String queue, MQeMsgObject msg, MQeAttribute attribute, long confirmId)
        throws Exception {
        msg.stamp(name);
        if (qm == null || qm.equals(name)) {
            localQueue(qm, queue);
            if (queue.equals("AdminQ") && msg instanceof MQeAdminMsg) {
                admin((MQeAdminMsg) msg);
            } else {
                hold(queue, name, queue, msg);
            }
        } else if (section(registry, "conn").contains(qm)) {
            hold(XMIT, qm, queue, msg);
            new Thread("MQe transmit " + name) {
                public void run() {
                    transmit();
                }
            }.start();
        } else if (storeAndForward(qm)) {
            hold(SFQ + qm, qm, queue, msg);
        } else {
            throw new MQeException(121, "No route from queue manager " + name + " to " + qm);
        }
    }

    /** Removes and returns the first message of a local queue that matches the filter, or null. */
    public synchronized MQeMsgObject getMessage(String qm, String queue, MQeFields filter, MQeAttribute attribute,
        long confirmId) throws Exception {
        localQueue(qm, queue);
        for (Iterator<Item> i = bucket(queue).iterator(); i.hasNext();) {
            Item item = i.next();
            if (item.msg.matches(filter)) {
                i.remove();
                item.file.delete();
                return item.msg;
            }
        }
        return null;
    }

    /** getMessage, waiting up to timeout milliseconds for a matching message. */
    public synchronized MQeMsgObject waitForMessage(String qm, String queue, MQeFields filter, MQeAttribute attribute,
        long confirmId, int timeout) throws Exception {
        long end = System.currentTimeMillis() + timeout;
        MQeMsgObject msg;
        while ((msg = getMessage(qm, queue, filter, attribute, confirmId)) == null) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            wait(left);
        }
        return msg;
    }

    public synchronized MQeEnumeration browseMessages(String qm, String queue, MQeFields filter, MQeAttribute attribute,
        boolean lock) throws Exception {
        localQueue(qm, queue);
        List<MQeMsgObject> found = new ArrayList<MQeMsgObject>();
        for (Item item : bucket(queue)) {
            if (item.msg.matches(filter)) {
                found.add(item.msg);
            }
        }
        return new MQeEnumeration(found);
    }

    public void deleteMessage(String qm, String queue, MQeFields uid) throws Exception {
        if (getMessage(qm, queue, uid, null, 0) == null) {
            throw new MQeException(124, "No such message on " + qm + ":" + queue);
        }
    }

    /** Sends the messages waiting for other queue managers and fetches those held for this one. */
    public void triggerTransmission() throws Exception {
        transmit();
        MQeFields homes = section(registry, "home");
        for (Enumeration e = homes.fields(); e.hasMoreElements();) {
            String server = (String) e.nextElement();
            Socket socket = connect(server);
            if (socket == null) {
                continue;
            }
            try {
                DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
                DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                out.writeUTF("PULL");
                out.writeUTF(name);
                out.flush();
                for (int n = in.readInt(); n > 0; n--) {
                    String queue = in.readUTF();
                    MQeMsgObject msg = (MQeMsgObject) MQeFields.read(in);
                    try {
                        putMessage(name, queue, msg, null, 0);
                    } catch (MQeException x) {
                        putMessage(name, DEAD_LETTER_QUEUE, msg, null, 0);
                    }
                }
                out.writeUTF("OK");
                out.flush();
            } catch (IOException x) {
                throw new MQeException(122, "Cannot fetch messages from " + server + ": " + x);
            } finally {
                socket.close();
            }
        }
    }

    /** Sends the transmission list in order; what cannot be sent now stays for the next try. */
    private void transmit() {
        synchronized (sending) {
            List<Item> items;
            synchronized (this) {
                items = new ArrayList<Item>(bucket(XMIT));
            }
            List<String> down = new ArrayList<String>();
            for (Item item : items) {
                if (down.contains(item.qm)) {
                    continue;
                }
                Socket socket = null;
                try {
                    socket = connect(item.qm);
                    if (socket == null) {
                        down.add(item.qm);
                        continue;
                    }
                    DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
                    out.writeUTF("PUT");
                    out.writeUTF(item.qm);
                    out.writeUTF(item.queue);
                    item.msg.write(out);
                    out.flush();
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    int rc = in.readInt();
                    String reason = in.readUTF();
                    if (rc != 0) {
                        System.err.println("MQe: " + item.qm + ":" + item.queue + " refused a message (" + reason
                            + "), it goes to " + DEAD_LETTER_QUEUE);
                        if (section(registry, "local").contains(DEAD_LETTER_QUEUE)) {
                            hold(DEAD_LETTER_QUEUE, name, DEAD_LETTER_QUEUE, item.msg);
                        }
                    }
                    synchronized (this) {
                        bucket(XMIT).remove(item);
                        item.file.delete();
                    }
                } catch (Exception e) {
                    down.add(item.qm);
                } finally {
                    try {
                        if (socket != null) {
                            socket.close();
                        }
                    } catch (IOException e) {
                        // closed anyway
                    }
                }
            }
        }
    }

    /** A socket to the address of the connection to a queue manager, or null when it cannot be reached. */
    private Socket connect(String qm) throws MQeException {
        String address = section(registry, "conn").getAscii(qm);
        String hostPort = address.substring(address.indexOf("://") + 3);
        int colon = hostPort.lastIndexOf(':');
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(hostPort.substring(0, colon), Integer.parseInt(hostPort.substring(colon + 1))), 5000);
            socket.setSoTimeout(30000);
            return socket;
        } catch (Exception e) {
            try {
                socket.close();
            } catch (IOException x) {
                // not open
            }
            return null;
        }
    }

    private void startListener(final String listener) throws Exception {
        if (sockets.containsKey(listener)) {
            return;
        }
        final ServerSocket server = new ServerSocket(section(registry, "listen").getInt(listener));
        sockets.put(listener, server);
        Thread accept = new Thread("MQe listener " + listener + " of " + name) {
            public void run() {
                while (true) {
                    try {
                        final Socket socket = server.accept();
                        new Thread("MQe connection " + name) {
                            public void run() {
                                serve(socket);
                            }
                        }.start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        };
        accept.setDaemon(true);
        accept.start();
    }

    /** Answers one request of another queue manager: PUT a message here, or PULL those held for it. */
    private void serve(Socket socket) {
        try {
            socket.setSoTimeout(30000);
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            String op = in.readUTF();
            if (op.equals("PUT")) {
                String qm = in.readUTF();
                String queue = in.readUTF();
                MQeMsgObject msg = (MQeMsgObject) MQeFields.read(in);
                try {
                    putMessage(qm, queue, msg, null, 0);
                    out.writeInt(0);
                    out.writeUTF("");
                } catch (MQeException e) {
                    out.writeInt(e.code());
                    out.writeUTF(String.valueOf(e.getMessage()));
                }
                out.flush();
            } else if (op.equals("PULL")) {
                List<Item> items;
                synchronized (this) {
                    items = new ArrayList<Item>(bucket(SFQ + in.readUTF()));
                }
                out.writeInt(items.size());
                for (Item item : items) {
                    out.writeUTF(item.queue);
                    item.msg.write(out);
                }
                out.flush();
                if (in.readUTF().equals("OK")) {
                    synchronized (this) {
                        for (Item item : items) {
                            bucket(SFQ + item.qm).remove(item);
                            item.file.delete();
                        }
                    }
                }
            }
        } catch (Exception e) {
            System.err.println("MQe: connection to " + name + " failed: " + e);
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                // closed anyway
            }
        }
    }

    /** Performs an admin request and puts it, with its result, on its reply queue. */
    private void admin(MQeAdminMsg msg) throws Exception {
        try {
            synchronized (this) {
                String key = msg.owner() == null ? msg.name() : msg.owner() + ":" + msg.name();
                MQeFields params = msg.params();
                if (msg instanceof MQeQueueAdminMsg) {
                    section(registry, "local").putAscii(msg.name(), key);
                } else if (msg instanceof MQeRemoteQueueAdminMsg) {
                    section(registry, "remote").putAscii(key, key);
                } else if (msg instanceof MQeHomeServerQueueAdminMsg) {
                    section(registry, "home").putAscii(msg.owner(), msg.name());
                } else if (msg instanceof MQeStoreAndForwardQueueAdminMsg) {
                    MQeFields sfq = section(registry, "sfq");
                    if (msg.action() == MQeAdminMsg.ACTION_CREATE && !sfq.contains(key)) {
                        sfq.putAsciiArray(key, new String[0]);
                    } else if (msg.action() == MQeAdminMsg.ACTION_ADD_QMGR) {
                        List<String> targets = new ArrayList<String>(Arrays.asList(sfq.getAsciiArray(key)));
                        if (!targets.contains(params.getAscii("qmgr"))) {
                            targets.add(params.getAscii("qmgr"));
                        }
                        sfq.putAsciiArray(key, targets.toArray(new String[targets.size()]));
                    }
                } else if (msg instanceof MQeConnectionAdminMsg) {
                    section(registry, "conn").putAscii(msg.name(), params.getAscii("address"));
                } else if (msg instanceof MQeCommunicationsListenerAdminMsg) {
                    if (msg.action() == MQeAdminMsg.ACTION_START) {
                        startListener(msg.name());
                        section(registry, "run").putAscii(msg.name(), msg.name());
                    } else {
                        section(registry, "listen").putInt(msg.name(), params.getInt("port"));
                    }
                } else if (msg instanceof MQeQueueManagerAdminMsg) {
                    section(registry, "settings").putFields(msg.name(), params);
                } else {
                    throw new MQeException(125, "Unknown admin request " + msg.getClass().getName());
                }
                saveRegistry(registryDir, registry);
            }
            msg.result(0, 0, null, null);
        } catch (MQeException e) {
            msg.result(1, e.code(), e.getMessage(), MQeAdminMsg.NAME);
        } catch (Exception e) {
            msg.result(1, 500, e.toString(), MQeAdminMsg.NAME);
        }
        if (msg.contains(MQeAdminMsg.REPLY_QUEUE)) {
            String replyQm = msg.contains(MQeAdminMsg.REPLY_QMGR) ? msg.getAscii(MQeAdminMsg.REPLY_QMGR) : name;
            putMessage(replyQm, msg.getAscii(MQeAdminMsg.REPLY_QUEUE), msg, null, 0);
        }
    }

    private boolean storeAndForward(String qm) throws MQeException {
        MQeFields sfq = section(registry, "sfq");
        for (Enumeration e = sfq.fields(); e.hasMoreElements();) {
            if (Arrays.asList(sfq.getAsciiArray((String) e.nextElement())).contains(qm)) {
                return true;
            }
        }
        return false;
    }

    private void localQueue(String qm, String queue) throws MQeException {
        if (name == null) {
            throw new MQeException(113, "Queue manager not started");
        }
        if (qm != null && !qm.equals(name)) {
            throw new MQeException(120, "Queue " + qm + ":" + queue + " is not a local queue of " + name);
        }
        if (!section(registry, "local").contains(queue)) {
            throw new MQeException(120, "No queue " + queue + " on queue manager " + name);
        }
    }

    /** Keeps a message (on disk and in memory) and tells the listeners of a local queue. */
    private void hold(String bucket, String qm, final String queue, MQeMsgObject msg) throws Exception {
        Item item = new Item();
        item.qm = qm;
        item.queue = queue;
        item.msg = msg;
        File dir = new File(store, bucket.replaceAll("[^A-Za-z0-9_.-]", "_"));
        dir.mkdirs();
        item.file = new File(dir, msg.uidName() + ".msg");
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(item.file)));
        try {
            out.writeUTF(qm);
            out.writeUTF(queue);
            msg.write(out);
        } finally {
            out.close();
        }
        synchronized (this) {
            bucket(bucket).add(item);
            notifyAll();
            if (bucket.equals(queue)) {
                final MQeFields uid = msg.getMsgUIDFields();
                for (final Object[] l : listeners) {
                    if (l[0].equals(queue) && msg.matches((MQeFields) l[2])) {
                        events.execute(new Runnable() {
                            public void run() {
                                ((MQeMessageListenerInterface) l[1]).messageArrived(new MQeMessageEvent(name, queue, uid));
                            }
                        });
                    }
                }
            }
        }
    }

    private List<Item> bucket(String bucket) {
        String key = bucket.replaceAll("[^A-Za-z0-9_.-]", "_");
        List<Item> list = queues.get(key);
        if (list == null) {
            list = new ArrayList<Item>();
            queues.put(key, list);
        }
        return list;
    }

    static MQeFields section(MQeFields registry, String section) throws MQeException {
        if (!registry.contains(section)) {
            registry.putFields(section, new MQeFields());
        }
        return registry.getFields(section);
    }

    static void saveRegistry(String dir, MQeFields registry) throws Exception {
        new File(dir).mkdirs();
        File file = new File(dir, registry.getAscii("name") + ".reg");
        File temp = new File(dir, registry.getAscii("name") + ".new");
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
        try {
            registry.write(out);
        } finally {
            out.close();
        }
        file.delete();
        if (!temp.renameTo(file)) {
            throw new IOException("Cannot write " + file);
        }
    }

    private static MQeFields loadRegistry(File file) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            return MQeFields.read(in);
        } finally {
            in.close();
        }
    }
}
