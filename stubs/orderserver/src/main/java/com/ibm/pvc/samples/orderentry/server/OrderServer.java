/*
 * Stand-in for the order server of the order-entry sample, which the code base does not hold
 * (a program of another machine). It runs the code's own MQeServerTransport: queue manager
 * OEServerQM with the queues OERequestQueue and OEReplyQueue, the store-and-forward queue SFQ1
 * and a TCP listener. Each order request (reason code 1) is confirmed at once (reason code 2,
 * status C) and shipped some seconds later (reason code 3), both sent to the reply queue the
 * request names; the client fetches them from SFQ1 through its home-server queue.
 *   java -jar com.ibm.pvc.orderserver.jar [port (8082)] [folder (.)] [seconds to shipping (10)]
 * The queue manager is kept in the folder; it keeps the port it was first made with.
 */
package com.ibm.pvc.samples.orderentry.server;

import com.ibm.pvc.samples.orderentry.common.OEMessage;
import com.ibm.pvc.samples.orderentry.common.OESystemConstants;
import com.ibm.pvc.samples.orderentry.common.OEMsgConstants;
import com.ibm.pvc.samples.orderentry.common.Order;
import com.ibm.pvc.samples.orderentry.messages.base.IMessage;
import com.ibm.pvc.samples.orderentry.messages.base.impl.BaseMessageEnvelope;
import com.ibm.pvc.samples.orderentry.transport.ITransportListener;
import com.ibm.pvc.samples.orderentry.transport.mqe.MQeServerTransport;

import java.util.Timer;
import java.util.TimerTask;

public class OrderServer extends MQeServerTransport implements ITransportListener {

    private final int port;
    private final String folder;
    private final long shipDelay;
    private final Timer shipping = new Timer("Order shipping", true);

    public OrderServer(int port, String folder, long shipDelay) {
        this.port = port;
        this.folder = folder;
        this.shipDelay = shipDelay;
        addTransportListener(this);
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args.length > 0 ? args[0] : OESystemConstants.DEFAULT_SERVERPORT);
        String folder = args.length > 1 ? args[1] : ".";
        long delay = args.length > 2 ? Long.parseLong(args[2]) : 10;
        new OrderServer(port, folder, delay * 1000).start();
        System.out.println("Order server " + OESystemConstants.DEFAULT_SERVERQM + " listens on port " + port);
    }

    public void messageArrived(IMessage message) {
        final OEMessage order = (OEMessage) message;
        if (order.getMessageReasonCode() != OEMsgConstants.CUST_DATA_REQ_CODE) {
            return;
        }
        log("Order " + order.getOrderId() + " of customer " + order.getCustId() + ": " + order.getCans() + " cans, "
            + order.getBottles() + " bottles");
        answer(order, OEMsgConstants.CUST_DATA_RESP_CODE);
        shipping.schedule(new TimerTask() {
            public void run() {
                answer(order, OEMsgConstants.ORDER_SHIPPED);
            }
        }, shipDelay);
    }

    private void answer(OEMessage order, short reason) {
        OEMessage reply = (OEMessage) order.createCopy();
        reply.setMessageReasonCode(reason);
        reply.setStatus(reason == OEMsgConstants.ORDER_SHIPPED ? Order.SHIPPED : Order.CONFIRMED);
        send(new BaseMessageEnvelope(order.getReplyToQueueManagerName(), order.getReplyToQueueName(), reply));
    }

    public String getDefaultQueueManagerName() {
        return OESystemConstants.DEFAULT_SERVERQM;
    }

    public String getTargetQueueManagerName() {
        return OESystemConstants.DEFAULT_CLIENTQM;
    }

    public String getServerQueueManagerName() {
        return OESystemConstants.DEFAULT_SERVERQM;
    }

    public String getRequestQueueName() {
        return OESystemConstants.DEFAULT_REQUESTQUEUE;
    }

    public String getReplyQueueName() {
        return OESystemConstants.DEFAULT_REPLYQUEUE;
    }

    protected String getFileDir() {
        return folder;
    }

    protected int getListenerPort() {
        return port;
    }

    protected String getDefaultListener() {
        return "Listener1";
    }
}
