package com.ibm.pvc.samples.orderentry.transport.mqe;

import com.ibm.mqe.MQeAttribute;
import com.ibm.mqe.MQeException;
import com.ibm.mqe.MQeFields;
import com.ibm.mqe.MQeMsgObject;
import com.ibm.mqe.MQeQueueManager;
import com.ibm.mqe.administration.MQeStoreAndForwardQueueAdminMsg;
import com.ibm.pvc.samples.orderentry.messages.base.IMessage;

public abstract class MQeServerTransport extends BaseMQeTransport {

	public static final String Section_ChannelManager = "ChannelManager";
	public static final String Section_Listener = "Listener";

	protected String Default_Network = "Network";
	protected int Default_TimeInterval = 300;

	/**
	 * Override to handle a failed send: the target queue manager is added to
	 * the store and forward queue, then a copy of the message is resent.
	 *
	 * @param targetQMgrName <code>String</code> with the name of the target queue manager.
	 * @param targetQName <code>String</code> with the name of the target queue name.
	 * @param aMessage <code>IMessage</code> instance to be sent.
	 * @param opAttribute <code>MQeAttribute</code> used for the send.
	 */
	public void sendSecureMessage(String targetQMgrName, String targetQName, MQeMsgObject aMessage, MQeAttribute opAttribute) throws Exception {
		// Only an MQeException triggers the store and forward retry; other exceptions pass
		// straight to the caller.
		try {
			super.sendSecureMessage(targetQMgrName, targetQName, aMessage, opAttribute);
		} catch (MQeException mqe) {
			try {
				addTargetQMgrToSFQ(getDefaultQueueManagerName(), getDefaultQueueManagerName(), hsqName, targetQMgrName);
			} catch (Exception e) {
				log ("DEBUG -- Error adding \"" + targetQMgrName + "\" to Store and Forward queue \"" + hsqName + "\": " + mqe.getMessage());
				e.printStackTrace();
				// If the target cannot be added, the original send failure is rethrown, not the
				// admin error.
				throw mqe;
			}

			// The retry sends a copy, so aMessage must implement IMessage. A second failure is not
			// caught here.
			MQeMsgObject msgObj = (MQeMsgObject) ((IMessage) aMessage).createCopy();
			super.sendSecureMessage(targetQMgrName, targetQName, msgObj, opAttribute);
        }
    }

	/**
	 * Creates the following resources:<br>
	 * <ul><li>The local Queue Manager</li>
	 * <li>Queue Definition for the request Queue</li>
	 * <li>Queue Definition for the reply Queue</li>
	 * <li>Default Store and Forward Queue</li>
	 * <li>Listener</li>
	 * <li>Adds the target Queue Manager to the list of targets on the SFQ definition</li></ul>
	 */
	public void performInitialConfiguration() throws Exception {
		//----------------------------
		// Start the queue manager
		//----------------------------
		try {
			// Nothing below runs unless the queue manager is created and opened first.
			createLocalQueueManager();
			open();

			//----------------------------
			// Create the local queue headers
			//----------------------------
			createLocalQueueDef(localQMgrName, requestQ, false);
			createLocalQueueDef(localQMgrName, replyQ, false);

			//----------------------------
			// Create default Store and Forward Queue
			//----------------------------
			createSFQDef(localQMgrName, localQMgrName, hsqName);

			//----------------------------
			// Create listener
			//----------------------------
			createListener("Listener1", Default_Network, getListenerPort());

			//----------------------------
			// Add a target queue manager to the SFQ
			//----------------------------
			addTargetQMgrToSFQ(getDefaultQueueManagerName(), getDefaultQueueManagerName(), hsqName, getTargetQueueManagerName());
		} catch (Exception ex) {
			// The failure is printed, and rethrown to the caller after the cleanup below.
			ex.printStackTrace();

			//----------------------------
			// Try to delete the local queue manager to leave the system in a state
			// where another attempt to configure the transport can be tried.
			//----------------------------
			deleteLocalQueueManager();
			throw ex;
		}
		return;
	}

	/**
	 * Override to provide the transport listener configuration parameters.
	 *
	 * @return a <code>MQeFields</code> instance containing the
	 *         configuration parameters
	 */
	public MQeFields buildQmgrStartupParms(String queueManagerName) throws Exception {
		try {
			MQeFields results = super.buildQmgrStartupParms(queueManagerName);

			/* Channel Manager single field required - MaxChannels */
			MQeFields channelManagerFields = new MQeFields();
			// The channel manager section carries only MaxChannels.
			channelManagerFields.putInt("MaxChannels", Default_MaxChannels);

			/* Listener Fields */
			MQeFields listenerFields = new MQeFields();
			listenerFields.putAscii("Listen", getDefaultListener());
			listenerFields.putAscii("Network", Default_Network);
			listenerFields.putInt("TimeInterval", Default_TimeInterval);

			/* Add into initFields (server side, so the listener is configured) */
			results.putFields(Section_ChannelManager, channelManagerFields);
			// The section keys are the public constants, so readers of these fields must use the
			// same names.
			results.putFields(Section_Listener, listenerFields);

			return results;
		} catch (Exception ex) {
			log("DEBUG -- ..Queue manager startup parameters failed: " + ex);
			throw ex;
		}
	}

	/**
	 * Creates a Store and Forward Queue definition through an administration message.
	 *
	 * @param fromQM The Queue Manager name to send the administration message to.
	 * @param toQM The Queue Manager which owns the SFQ Definition.
	 * @param sfqName The name of the SFQ definition.
	 */
	protected void createSFQDef(String fromQM, String toQM, String sfqName) throws Exception {
		log("DEBUG -- ..Setup an admin message to create SFQ " + toQM + ":" + sfqName + " on QM " + fromQM);
		MQeStoreAndForwardQueueAdminMsg sfqdCreate = new MQeStoreAndForwardQueueAdminMsg();
		MQeFields attributes = new MQeFields();

		primeAdminMsg(fromQM, sfqdCreate);
		// Names the owning queue manager and the SFQ on which the create acts.
		sfqdCreate.setName(toQM, sfqName);   // (owner, name)
		attributes.putUnicode("qd", "Queue " + sfqName + " on queue manager " + toQM);

		sfqdCreate.create(attributes);
		// The admin message is delivered through fromQM, which may differ from the owning manager
		// toQM.
		processAdminMsg(fromQM, sfqdCreate);
		log("DEBUG -- ..Queue creation Successful");
	}

	/**
	 * Adds a target Queue Manager to an existing SFQ Definition.
	 *
	 * @param fromQM The Queue Manager name to send the administration message to.
	 * @param toQM The Queue Manager which contains the SFQ Definition.
	 * @param sfqName The name of the SFQ definition.
	 * @param targetQM The name of the target queue manager to add to the SFQ definition.
	 */
	protected void addTargetQMgrToSFQ(String fromQM, String toQM, String sfqName, String targetQM) throws Exception {
		log("DEBUG -- ..Setup an admin message to add targetQM: " + targetQM + " to SFQ " + toQM + ":" + sfqName + " on QM " + fromQM);
		MQeStoreAndForwardQueueAdminMsg sfqdAdd = new MQeStoreAndForwardQueueAdminMsg();
		MQeFields attributes = new MQeFields();

		primeAdminMsg(fromQM, sfqdAdd);
		sfqdAdd.setName(toQM, sfqName);   // (owner, name)
		sfqdAdd.addQueueManager(targetQM);

		processAdminMsg(fromQM, sfqdAdd);
		log("DEBUG -- ..Queue creation Successful");
	}

	/**
	 * Starts up the transport.
	 */
	protected void startUp() throws Exception {
		// Save off the QM name and queue names.
		localQMgrName = this.getDefaultQueueManagerName();
		// The names are captured before open(), since open() and the monitors below use them.
		requestQ = this.getRequestQueueName();
		replyQ = this.getReplyQueueName();

		try {
			//----------------------------
			// Start the queue manager
			//----------------------------
			this.setLocalQMgrName(localQMgrName);
			open();
		} catch (Exception e) { // an initial-install condition
			// Code 113 is the not-configured case logged in open(). Only that code triggers the
			// one-time configuration. Other MQeExceptions are rethrown.
			if (MQeException.class.isInstance(e)) {
				if (((MQeException)e).code() == 113)
					performInitialConfiguration();  // initial run-once configuration
				else
					throw e;
			} else
				e.printStackTrace();
		}

		//----------------------------
		// Start monitors on both request and reply queues.
		//----------------------------
		monitorQueue(localQMgrName, requestQ);
		// Monitoring starts even if the open failed with an exception that is not an MQeException.
		monitorQueue(localQMgrName, replyQ);
		// Running is set only after both monitors start. The pending message thread loops while it
		// stays true.
		setRunning(true);

		return;
	}

	/**
	 * Starts the queue manager.
	 * The definitions must exist prior to starting the queue manager.
	 */
	protected void open() throws Exception {

		//----------------------------
		// Start the queue manager
		//----------------------------
		if (debug) log("DEBUG -- ..Start queue manager: " + localQMgrName);
		try {
			//----------------------------
			// Refuse to start a second queue manager
			//----------------------------
			if (queueManager != null) {
				// A non-null queueManager means a manager is already open.
				throw new Exception("EXCEPTION -- Queue manager already running");
			} else {

				//----------------------------
				// Start queue manager with configuration (server side.)
				//----------------------------
				if (debug) log(initFields.dumpToString("#0 \t #1\t #2\r\n"));
				// Alias and channel manager settings are processed from initFields before the
				// manager is activated with them.
				processAlias(initFields);
				processChannelManager(initFields);
				queueManager = new MQeQueueManager();

				//----------------------------
				// Start if the qmgr successfully created.
				//----------------------------
				if (queueManager != null) {
					queueManager.activate(initFields);
				}

				//----------------------------
				// Get queue manager name and listen.
				//----------------------------
				localQMgrName = queueManager.getName();
				// The listener starts only after activation has set the manager's name.
				processListener(initFields);
				if (debug) log("DEBUG -- ..Started queue manager: " + localQMgrName);
			}
		} catch (Exception e) {
			if (MQeException.class.isInstance(e)) {
				if (((MQeException)e).code() == 113) {
					log("DEBUG -- Queue manager not configured. Configuring the queue manager now.");
				} else {
					log("DEBUG -- ..Start of queue manager failed: " + e);
				}
			}
			// On any failure the field is cleared, so the guard above allows a later retry.
			queueManager = null;
			throw e;
		}
		return;
	}


	/**
	 * Returns the port number for the queue manager to listen to.
	 *
	 * @return <code>int</code> value of the listener port number.
	 */
	protected abstract int getListenerPort();

	/**
	 * Returns a string representation of the default listener.
	 *
	 * @return <code>String</code> of the default listener.
	 */
	protected abstract String getDefaultListener();

}
