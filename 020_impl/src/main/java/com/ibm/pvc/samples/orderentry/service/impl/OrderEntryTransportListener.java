package com.ibm.pvc.samples.orderentry.service.impl;

import com.ibm.pvc.samples.orderentry.common.OEMessage;
import com.ibm.pvc.samples.orderentry.common.Order;
import com.ibm.pvc.samples.orderentry.messages.base.IMessage;
import com.ibm.pvc.samples.orderentry.transport.ITransportListener;
import com.ibm.pvc.samples.orderentry.transport.mqe.BaseMQeTransport;

import java.util.Date;
import java.util.Dictionary;

/**
 * Listens for messages arriving over the MQe transport and updates the order
 * database accordingly. Its run method starts the transport and is meant to be
 * run in a separate thread.
 */
public class OrderEntryTransportListener implements ITransportListener, Runnable
{

	// Configuration information
	protected BaseMQeTransport transport;
	protected OrderEntryDatabase database;
	private String tlPort;
	private String tlServer;

	private QueueManagerMonitor queueManagerMonitor;


	/**
	 * Initializes the listener with the given database and configuration
	 * @param db the database to store states
	 * @param config the configuration holding the server address and port
	 */
	public OrderEntryTransportListener(OrderEntryDatabase db, Dictionary config)
	{
		//Read the server address and port
		String tlPort = config.get("oe.svr.port").toString();
		String tlServer = (String) config.get("oe.svr.addr");

		setTransport(new ClientTransport(config));
		getTransport().setServer(tlServer, tlPort);
		this.database = db;
	}

	/**
	 * Start the MQe transport and the queue manager monitor
	 * 
	 */
	public void run()
	{
		try
		{
			//Start the transport listener
			startTransport();

			// set the Queue Manager trigger loop to check for incoming messages 
			queueManagerMonitor = new QueueManagerMonitor( ((ClientTransport)this.transport).getQueueManager() );

		}
		catch (Exception e)
		{
			e.printStackTrace();
			// On failure the transport is stopped and cleared, so getTransport returns null
			// afterwards.
			shutdown();
		}
	}

	/**
	 * Clean up the listener and make it no longer usable
	 */
	public void shutdown()
	{
		if (getTransport() != null)
		{
			getTransport().stop();
			// Clearing the reference makes a second shutdown call a no-op for the transport.
			setTransport(null);
		}

		// halt the trigger of the Queue Manager
		if(queueManagerMonitor != null)
			queueManagerMonitor.stop();
	}

	/**
	 * Register this listener with the transport and start it
	 */
	private void startTransport() throws Exception
	{
		// The listener registers before start so no message arriving at startup is missed.
		this.getTransport().addTransportListener(this);
		this.getTransport().start();
	}

	/**
	 * Gets a reference to the MQE transport
	 * @return the base transport for MQe 
	 */
	public BaseMQeTransport getTransport()
	{
		return transport;
	}

	/**
	 * Sets the MQE transport
	 * @param transport the base transport for MQe 
	 */
	private void setTransport(BaseMQeTransport transport)
	{
		this.transport = transport;
	}

	/**
	 * Process a received message.
	 * The messages can be order responses or indications that
	 * the order has been shipped.
	 * 
	 * @param message the message received from the server
	 */
	public void messageArrived(IMessage message)
	{
		// The message is logged before the cast; a message that is not an OEMessage throws here.
		log("DEBUG -- RESPONSE RECEIVED [" + message.getDisplayString() + "]");

		//Cast the message to one of our message types
		OEMessage oeMessage = (OEMessage) message;
		OEMessage responseMessage = null;

		//Process the message based on the message type
		switch (oeMessage.getMessageReasonCode())
		{

		// Code 2 is an accepted order whose status comes from the server message.
		case 2 :
			//Order was accepted, so record its status
			setOrderStatus(oeMessage.getOrderId(), oeMessage.getStatus());
			break;

		// Code 3 means shipped, so the status is set locally regardless of message content.
		case 3 :
			//Order has been shipped, so change its status
			setOrderStatus(oeMessage.getOrderId(), Order.SHIPPED);
			break;

		// Other reason codes are ignored.
		default :
		}
	}

	/**
	 * Set the order status to what is passed in.
	 * 
	 * @param responseOrderId the id to find the order with
	 * @param status the status to update the order with
	 */
	private void setOrderStatus(String responseOrderId, String status)
	{
		database.setOrderStatus(responseOrderId, status);
	}

	/**
	 * Log a timestamped message to standard output.
	 * 
	 * @param message message to log.
	 */
	protected void log(String message)
	{
		System.out.println(new Date().toString() + ": " + message);
	}

}
