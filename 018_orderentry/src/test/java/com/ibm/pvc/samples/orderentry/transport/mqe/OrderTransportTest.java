/*
 * Runs two MQe transports in one JVM. The server listens on a fixed TCP port and answers each
 * order with a changed copy. The client's startUp builds a local queue manager whose queue and
 * connection definitions point at that server. Each transport registers itself as its own
 * listener, so arrivals reach messageArrived. Further tests cover a port clash at server start and
 * how checkAdminReply judges admin replies. The After method stops whatever was started.
 */
package com.ibm.pvc.samples.orderentry.transport.mqe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.mqe.MQeAdminMsg;
import com.ibm.mqe.MQeQueueManager;
import com.ibm.pvc.samples.orderentry.common.OEMessage;
import com.ibm.pvc.samples.orderentry.messages.base.IMessage;
import com.ibm.pvc.samples.orderentry.messages.base.impl.BaseMessageEnvelope;
import com.ibm.pvc.samples.orderentry.transport.ITransportListener;

import java.io.File;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** An order travels from a client transport to a server transport over TCP, and its answer comes back. */
public class OrderTransportTest {

    /**
     * The server's listener and the client's connection definition must use the same port for
     * orders to reach the server.
     */
    static final int PORT = 8263;

    /**
     * Gives each test fresh directories for the queue manager files.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Server server;
    private Client client;

    /**
     * The null checks cover the tests that never assign these fields.
     */
    @After
    public void stop() {
        if (client != null) client.stop();
        if (server != null) server.stop();
    }

    /** Answers each order with reason code 2 and status C, like the order server does. */
    static class Server extends MQeServerTransport implements ITransportListener {
        final String dir;

        Server(String dir) {
            this.dir = dir;
            addTransportListener(this);
        }

        public void messageArrived(IMessage m) {
            // Replying with a copy keeps the order's other fields, such as the order id that the
            // test checks on the reply.
            OEMessage reply = (OEMessage) m.createCopy();
            reply.setMessageReasonCode((short) 2);
            reply.setStatus("C");
            // The reply goes to the queue manager and queue named as the order's reply-to, which
            // here are the client's local manager and reply queue.
            send(new BaseMessageEnvelope(m.getReplyToQueueManagerName(), m.getReplyToQueueName(), reply));
        }

        public String getDefaultQueueManagerName() { return "OEServerQM"; }
        public String getTargetQueueManagerName() { return "OEClientQM"; }
        public String getServerQueueManagerName() { return "OEServerQM"; }
        public String getRequestQueueName() { return "OERequestQueue"; }
        public String getReplyQueueName() { return "OEReplyQueue"; }
        protected String getFileDir() { return dir; }
        protected int getListenerPort() { return PORT; }
        protected String getDefaultListener() { return "Listener1"; }
    }

    /** A client set up the way the order-entry service sets up its queue manager. */
    static class Client extends BaseMQeTransport implements ITransportListener {
        final String dir;
        /**
         * This is a synchronized list, filled by messageArrived and read by the test's polling
         * loop.
         */
        final List<IMessage> received = new Vector<IMessage>();

        Client(String dir) {
            this.dir = dir;
            addTransportListener(this);
        }

        /**
         * The queue manager is created and activated first, then each definition is added against
         * localQMgrName. Monitoring of the reply queue starts only once that queue is defined.
         */
        protected void startUp() throws Exception {
            requestQ = getRequestQueueName();
            replyQ = getReplyQueueName();
            // This name differs from the OEClientQM the server targets; replies still arrive
            // because they follow the reply-to names set on the order.
            setLocalQMgrName("TestClientQM");
            createLocalQueueManager();
            queueManager = new MQeQueueManager();
            queueManager.activate(initFields);
            createLocalQueueDef(localQMgrName, replyQ, false);
            // Points at the server's listener on the loopback address at PORT.
            createConnectionDef(localQMgrName, "OEServerQM", "Network://127.0.0.1:" + PORT, null, null);
            createHomeServerQueueDef(localQMgrName, "OEServerQM", hsqName, 0);
            createRemoteQueueDef(localQMgrName, "OEServerQM", requestQ, false);
            monitorQueue(localQMgrName, replyQ);
            setRunning(true);
        }

        public void messageArrived(IMessage m) { received.add(m); }

        /**
         * Returns the name set in startUp, so it is meaningful only after start.
         */
        public String getDefaultQueueManagerName() { return localQMgrName; }
        public String getTargetQueueManagerName() { return "OEServerQM"; }
        public String getServerQueueManagerName() { return "OEServerQM"; }
        public String getRequestQueueName() { return "OERequestQueue"; }
        public String getReplyQueueName() { return "OEReplyQueue"; }
        protected String getFileDir() { return dir; }
    }

    @Test
    public void orderIsSentAndConfirmed() throws Exception {
        server = new Server(folder.newFolder("server").getPath());
        server.start();
        client = new Client(folder.newFolder("client").getPath());
        client.start();

        OEMessage order = new OEMessage();
        // Reason code 1 marks the request; the server's reply carries 2.
        order.setMessageReasonCode((short) 1);
        order.setMessageID("ID001");
        order.setOrderId("123456");
        order.setCustId("111111");
        order.setCans("50");
        order.setBottles("100");
        order.setReplyToQueueManagerName(client.getDefaultQueueManagerName());
        order.setReplyToQueueName(client.getReplyQueueName());
        client.send(new BaseMessageEnvelope("OEServerQM", "OERequestQueue", order));

        // Waits up to 100 rounds of 100 ms, about 10 seconds. Each round asks the queue manager to
        // transmit pending messages.
        for (int i = 0; i < 100 && client.received.isEmpty(); i++) {
            Thread.sleep(100);
            client.queueManager.triggerTransmission();
        }
        assertEquals(1, client.received.size());
        OEMessage reply = (OEMessage) client.received.get(0);
        assertEquals(2, reply.getMessageReasonCode());
        assertEquals("C", reply.getStatus());
        assertEquals("123456", reply.getOrderId());
        assertTrue("sent messages leave the pending list", !client.isBusy());
        // The server keeps its registry file under its file directory, named after its queue
        // manager.
        assertTrue(new File(folder.getRoot(), "server/OEServerQM/QM/Registry/OEServerQM.reg").isFile());
    }

    @Test
    public void serverStartFailsWhenItsListenerPortIsTaken() throws Exception {
        // Port 0 binds any free port, and the socket stays open so the server's listener cannot
        // take it.
        final java.net.ServerSocket taken = new java.net.ServerSocket(0);
        try {
            new Server(folder.newFolder("server").getPath()) {
                protected int getListenerPort() { return taken.getLocalPort(); }
            }.start();
            fail("the server started without its listener");
        } catch (Exception expected) {
        } finally {
            // Closing in finally releases the port whether or not start threw.
            taken.close();
        }
    }

    @Test
    public void adminReplyAcceptsOnlyTheAlreadyExistsCodes() throws Exception {
        Client c = new Client(folder.getRoot().getPath());
        // getReason reads the test's reason field at call time, so each assignment below changes
        // what this reply reports.
        MQeAdminMsg reply = new MQeAdminMsg() {
            public int getRC() { return 1; }
            public String getReason() { return reason; }
        };
        // With RC 1, code 230 is one of the accepted codes, so checkAdminReply returns true.
        reason = "Code=230;Connection exists";
        assertTrue(c.checkAdminReply(reply));
        // Another code makes checkAdminReply throw, with the reason as the exception message.
        reason = "Code=120;No such queue";
        try {
            c.checkAdminReply(reply);
            fail("a failed admin request must throw");
        } catch (Exception expected) {
            assertEquals("Code=120;No such queue", expected.getMessage());
        }
        try {
            // A null reply also throws, with some message.
            c.checkAdminReply(null);
            fail("no reply must throw");
        } catch (Exception expected) {
            assertNotNull(expected.getMessage());
        }
    }

    /**
     * Shared with the anonymous reply in the admin test; a field declared at the end is still
     * visible throughout the class.
     */
    private String reason;
}
