/*
 * Configures and runs an MQe queue manager as a message transport for order-entry messages:
 * callers queue envelopes with send, and a worker thread created by start drains msgQueue while
 * running stays true. Subclasses supply queue and queue manager names and the file directory, and
 * must give queueManager a value, for example in startUp. Admin methods build an MQe admin
 * message, prime it with reply routing and a unique id, put it on AdminQ and block on AdminReplyQ
 * for the matching reply, treating "already exists" reason codes as success. Incoming messages,
 * whether found by browsing or announced through messageArrived, are passed to every registered
 * ITransportListener and then removed from their queue.
 */
package com.ibm.pvc.samples.orderentry.transport.mqe;

import com.ibm.mqe.MQe;
import com.ibm.mqe.MQeAdminMsg;
import com.ibm.mqe.MQeAttribute;
import com.ibm.mqe.MQeEnumeration;
import com.ibm.mqe.MQeException;
import com.ibm.mqe.MQeFields;
import com.ibm.mqe.MQeMessageEvent;
import com.ibm.mqe.MQeMessageListenerInterface;
import com.ibm.mqe.MQeMsgObject;
import com.ibm.mqe.MQeQueueManager;
import com.ibm.mqe.MQeQueueManagerConfigure;
import com.ibm.mqe.administration.MQeCommunicationsListenerAdminMsg;
import com.ibm.mqe.administration.MQeConnectionAdminMsg;
import com.ibm.mqe.administration.MQeHomeServerQueueAdminMsg;
import com.ibm.mqe.administration.MQeQueueAdminMsg;
import com.ibm.mqe.administration.MQeQueueManagerAdminMsg;
import com.ibm.mqe.administration.MQeRemoteQueueAdminMsg;
import com.ibm.pvc.samples.orderentry.messages.base.IMessage;
import com.ibm.pvc.samples.orderentry.messages.base.IMessageEnvelope;
import com.ibm.pvc.samples.orderentry.transport.ITransport;
import com.ibm.pvc.samples.orderentry.transport.ITransportListener;

import java.io.File;
import java.io.PrintStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This class is responsible for micro-mq messaging
 * Initialising and shutting down the micro-mq queue manager
 * sending and receiving messages
 * Classes that extend this must provide the following methods:
 *      getRequestQueueName()
 *      getDefaultQueueManagerName()
 *      getTargetQueueManagerName()
 *      getServerQueueManagerName()
 *      getReplyQueueName()
 *      getFileDir()
 * This class can then send and recieve messages to and from the above queues.
 */ 

public abstract class BaseMQeTransport extends MQe implements ITransport, MQeMessageListenerInterface
{
    /**
     * When true, each step of setup, admin and messaging writes a DEBUG line through log; errors
     * are logged either way.
     */
    protected boolean debug = false; 

    /**
     * Set only by setLocalQMgrName, which also rebuilds initFields; directory paths under
     * getFileDir() are built from it.
     */
    protected String localQMgrName;
    /**
     * Starts as null and no method here assigns it, yet every put, get, browse, listener and admin
     * call goes through it, so a subclass must set it before any of them runs.
     */
    protected MQeQueueManager queueManager = null;
    /**
     * Startup sections (Alias, QueueManager, Registry) made by buildQmgrStartupParms;
     * createLocalQueueManager needs them, so setLocalQMgrName must be called first.
     */
    protected MQeFields initFields;

    protected String requestQ;
    protected String replyQ;

    protected String hsqName = "SFQ1";
    /**
     * All logging goes to standard output unless a subclass overrides getLogger.
     */
    private PrintStream logger = System.out;

    /**
     * Cleared by stop; the worker thread receives this transport and can read the flag through
     * isRunning.
     */
    protected boolean running = false;
    protected Thread workerThread = null;
    /**
     * Envelopes waiting to be sent; send appends to it under the lock on this, and isBusy reports
     * true while it is not empty.
     */
    protected Vector msgQueue = new Vector();

    // Constants defining the class names of the micro-mq Admin and run time objects
    // These Constants are the default values used during the setup of the different runtime MicroMQ
    // classes used during the startup of the MicroMQ Queue Manager


    protected String Default_EventLog = "examples.log.LogToDiskFile";
    /**
     * These class names become the values of the Alias section built by buildQmgrStartupParms,
     * keyed by the names that follow "Default_".
     */
    protected String Default_Network = "com.ibm.mqe.adapters.MQeTcpipHttpAdapter";
    protected String Default_FastNetwork = "com.ibm.mqe.adapters.MQeTcpipHistoryAdapter";
    protected String Default_QueueManager = "com.ibm.mqe.MQeQueueManager";
    protected String Default_Trace = "com.ibm.pvc.samples.transport.mqe.MQeTrace";
    protected String Default_MsgLog = "com.ibm.mqe.adapters.MQeDiskFieldsAdapter";
    protected String Default_FileRegistry = "com.ibm.mqe.registry.MQeFileSession";
    protected String Default_PrivateRegistry = "com.ibm.mqe.registry.MQepublicSession";
    protected String Default_DefaultChannel = "com.ibm.mqe.MQeChannel";
    protected String Default_DefaultTransporter = "com.ibm.mqe.MQeTransporter";
    protected String Default_ChannelAttrRules = "com.ibm.mqe.MQeAttributeRule";
    protected String Default_AttributeKey_1 = "com.ibm.mqe.MQeKey";
    protected String Default_AttributeKey_2 = "com.ibm.mqe.attributes.MQeSharedKey";

    protected int Default_MaxChannels = 0;

    /**
     * Registry session class written as LocalRegType in the Registry section of the startup
     * fields.
     */
    protected String Default_LocalRegType = "com.ibm.mqe.registry.MQeFileSession";


    /**
     * Key of the alias section both written by buildQmgrStartupParms and read by processAlias.
     */
    protected String Section_Alias = "Alias";
    // Timeout in milliseconds when waiting for admin replies
    protected int waitFor = 10000;
    /**
     * Null until one of the setServer methods runs; getServer turns null into an empty string.
     */
    protected String serverAddress = null;

    /**
     * Listeners notified by processMsg in insertion order; 20 is only the starting capacity.
     */
    protected Vector transportListeners = new Vector(20);

    /**
     * Use this method to start up the worker thread
     */
    public void start() throws Exception
    {
        // The order is fixed: initialize, then startUp, then the worker thread that sends the
        // pending messages while the transport runs.
        initialize();
        startUp();
        // createThread can be overridden to supply a different worker; the default passes this
        // transport to the thread.
        workerThread = createThread();
        workerThread.start();
    }

    public void stop()
    {
        // Only clears the flag; the worker thread is neither interrupted nor joined here.
        setRunning(false);
    }

    protected boolean isRunning()
    {
        return running;
    }

    public void setServer(String host, String port)
    {
        serverAddress = "Network://" + host + ":" + port;
    }

    public void setServer(String serverAddress)
    {
        this.serverAddress = serverAddress;
    }

    public String getServer()
    {
        // Callers get an empty string rather than null when no server has been set.
        String rc = "";

        if (serverAddress != null)
        {
            rc = serverAddress;
        }

        return rc;
    }

    public void send(IMessageEnvelope e)
    {
        // Messages are only queued here; the worker thread sends them and removes them from
        // msgQueue.
        addPendingMsg(e);
    }

    public void addTransportListener(ITransportListener listener)
    {
        Vector v = getTransportListeners();
        // Uses the same lock as addPendingMsg, so listener and message additions on this object
        // are serialised against each other.
        synchronized(this)
        {      
            v.addElement(listener);
        }
    }

    public boolean isBusy()
    {
        Vector v = getPendingMsgs();
        // True while at least one envelope is still in msgQueue.
        return !v.isEmpty();
    }

    /**
     * You should overide this method to do start up processing. You can initialise queue managers etc here.
     */
    protected void startUp() throws Exception 
    {
    }

    protected Thread createThread()
    {
        return new PendingMessageThread(this, "Transport Thread");
    }

    /**
     * Empty hooks; subclasses override them, and start calls initialize before startUp.
     */
    protected void open() throws Exception {}

    protected void initialize() {}

    protected Vector getTransportListeners()
    {
        return transportListeners;
    }

    protected Vector getPendingMsgs()
    {
        return msgQueue;
    }

    protected PrintStream getLogger()
    {
        return logger;
    }

    protected void log(String message)
    {
        // Each line is the current date text, a colon and the message, for example "<date>: DEBUG
        // -- ...".
        getLogger().println(new Date().toString() + ": " + message);
    }

    protected void setRunning(boolean b)
    {
        running = b;
    }

    // -----------------------------------------------------------------
    //
    // Setup and start up steps for the MicroMQ Queue Manager
    //
    // -----------------------------------------------------------------

    /**
     * performInitialConfiguration
     */
    public void performInitialConfiguration() throws Exception
    {
    }

    public void processChannelManager(MQeFields params) throws Exception
    {
    }

    public void processAlias(MQeFields params) throws Exception
    {

        // Use the MQe default alias processor to add alias to the Registry
        if (params.contains(Section_Alias))
        {
            // Every field name in the Alias section is registered as an alias for its trimmed
            // ASCII value, so an entry "Network" with value " X " maps Network to "X".
            MQeFields fields = params.getFields(Section_Alias);
            Enumeration e = fields.fields();
            while (e.hasMoreElements())
            {
                String alias = (String)e.nextElement();
                MQe.alias(alias,fields.getAscii(alias).trim());
            }
        }
    }

    public void processListener(MQeFields params) throws Exception
    {
    }

    public abstract String getDefaultQueueManagerName();

    public abstract String getTargetQueueManagerName();

    public abstract String getServerQueueManagerName();

    public abstract String getRequestQueueName();

    public abstract String getReplyQueueName();

    /**
     *  E.g. - location for MicroMQ queues and queue managers
     */
    protected abstract String getFileDir();

    public void createConnectionDef(String queueManager, String connectionName, String host, String port, String transport)
        throws Exception
    {

        // Add the remote connection to the local system
        if (debug)
        {
            log("DEBUG -- ..Setup an admin message to add connection to " + connectionName + " from " + queueManager);
        }

        MQeConnectionAdminMsg msg = new MQeConnectionAdminMsg();
        // The match fields returned by primeAdminMsg are not kept here; processAdminMsg rebuilds
        // them from the message id.
        primeAdminMsg(queueManager,msg);

        msg.setName(connectionName);
        // "DefaultChannel" is one of the aliases placed in the startup fields, and the last
        // argument is only a description.
        msg.create(host, port, transport,
                "DefaultChannel", "Route to: "+connectionName);

        // Blocks until the admin reply arrives or waitFor milliseconds pass, and throws unless the
        // reply succeeded or was an accepted "already exists" case.
        processAdminMsg(queueManager,msg);

        if (debug)
        {
            log("DEBUG -- ..Add connection Successful");
        }

    }

    public void createListener(String listenerName, String address, int port)
        throws Exception
    {

        MQeCommunicationsListenerAdminMsg msg = new MQeCommunicationsListenerAdminMsg();

        // Targets the running queue manager by name, so queueManager must already be set.
        primeAdminMsg(queueManager.getName(),msg);
        String addr = address;
        int listenerPort = port;
        msg.setName(listenerName);

        msg.create(addr,listenerPort);

        processAdminMsg(queueManager.getName(),msg);

        if (debug)
        {
            log("DEBUG -- Listener " + listenerName + " created on port " + listenerPort);
        }

        // Starting the listener is a separate admin message sent only after the create request has
        // been answered.
        MQeCommunicationsListenerAdminMsg msg2 = new MQeCommunicationsListenerAdminMsg();

        primeAdminMsg(queueManager.getName(),msg2);
        msg2.setName(listenerName);

        msg2.start();
        processAdminMsg(queueManager.getName(),msg2);
    
        if (debug)
        {
            log("DEBUG -- Listener " + listenerName + " has been created and started");
        }
    }

    public void processMsg(MQeMsgObject msg, String qmgr, String queue)
    {
        if (debug)
        {
            log("DEBUG -- Process a new request message that has arrived on "
                + qmgr + "/" + queue);
        }

        try
        {
            // Each message goes to every listener in order; the cast to IMessage means the MQe
            // message object must also implement IMessage.
            Enumeration e = getTransportListeners().elements();
            while(e.hasMoreElements())
            {
                ITransportListener l = (ITransportListener)e.nextElement();
                l.messageArrived((IMessage)msg);
            }
        } catch (Exception e)
        {
            // An exception from one listener stops the remaining listeners from seeing this
            // message, but the removal below still runs.
            log("DEBUG -- processMsg() failed to send a reply message: "+ e);
            e.printStackTrace();
        }

        try
        {
            // The UID fields select exactly this message, so it is removed from the queue after
            // listeners have seen it, even when they failed.
            getMessage (qmgr, queue, msg.getMsgUIDFields());
        } catch (Exception e){
            log("DEBUG -- Failed to remove the request message from the queue: "+e);
        }

    }

    public void monitorQueue (String qmgrName, String queueName)
    {
        try
        {
          // Check if this is a local or remote queue monitor
          if (this.queueManager.getName().equals(qmgrName)) {
           // Local queue on this queue manager startup message listeners
           queueManager.addMessageListener (this, queueName, null);
           if (debug)
           {
            log("DEBUG -- Started queue monitor for queue: "+queueName);
           }
          }

          // Specifying null processes all messages currently on the queue
          if (debug)
          {
                log("DEBUG -- Process any messages currently on queue: "+queueName);
          }


           // A null filter processes every message already on the queue, covering messages that
           // arrived before the listener was added.
           this.processMessages(qmgrName,queueName,null);

           if (debug)
           {
                log("DEBUG -- Displayed messages on queue: "+queueName);
           }
        }
        catch (Exception e)
        {
            log("EXCEPTION -- Error browsing queue: "+queueName+" "+e.toString());
        }

    }


    public void messageArrived(MQeMessageEvent e)
    {
        try{
          if (debug)
          {
            log("DEBUG -- Message arrived from: "+e.getQueueManagerName()+"/"+e.getQueueName()+": "+e.toString());
          }

          // The event's fields act as the browse filter, so only the message that triggered the
          // event is processed.
          MQeFields msgfields = e.getMsgFields();

          processMessages(e.getQueueManagerName(),e.getQueueName(),msgfields);

        } catch (Exception mqe){
            log("DEBUG -- MessageArrived: "+mqe);
        }
    }

    // -----------------------------------------------------------------
    //
    // Standard MicroMQ Administration Methods
    //
    // -----------------------------------------------------------------
    /**
     * Empty an existing queue
     */
    public void emptyQueue(String qm, String queue)
    {

        try {
          int count = 0;
          // Every message is browsed first and each result is then passed to deleteMessage as its
          // selector; count is only used for the debug line.
          MQeEnumeration qEnum = queueManager.browseMessages(qm, queue, null, null, true);
          while (qEnum.hasMoreElements()) {
            MQeFields message = (MQeFields)qEnum.nextElement();

            queueManager.deleteMessage(qm, queue, message);
            count++;
          }

          if (debug)
          {
            log("DEBUG -- Queue: "+qm+":"+queue+" emptied of "+count+" items");
          }

        } catch (Exception qe)
        {
            // Failures are logged and swallowed, so callers cannot tell a partial empty from a
            // full one.
            log("DEBUG -- Empty queue"+qm+":"+queue+" failed:"+qe);
        }

    }

    /**
     * createLocalQueueManager
     */
    public void createLocalQueueManager() throws Exception
    {
        MQeQueueManagerConfigure qMgrConfigure = null;

        // Create the sub-directory where the local QM will store it's files and registry
        String queueManagerDir = getFileDir() + File.separator + localQMgrName + File.separator + "QM";
        String queueDir = queueManagerDir + File.separator + "queues" + File.separator;
        File qmDirectory = new File(queueManagerDir);

        if (!qmDirectory.exists())
        {
            if (debug)
            {
                log("DEBUG -- ..Creating Queue Manager queue directory");
            }

            // mkdirs also creates missing parents such as the per-queue-manager folder.
            qmDirectory.mkdirs();
        }

        try
        {
            //  Create an instance of MQeQueueManagerConfigure using the message log adapter and queue directory
            qMgrConfigure = new MQeQueueManagerConfigure(initFields,Default_MsgLog +":" + queueDir);

            qMgrConfigure.setDescription("DEBUG -- Queue manager "+localQMgrName);
            qMgrConfigure.setChnlAttributeRuleName(Default_ChannelAttrRules);

            // The queue manager is defined before its default admin, admin reply and system
            // queues; the admin queues are what processAdminMsg later puts to and waits on.
            qMgrConfigure.defineQueueManager();

            qMgrConfigure.defineDefaultAdminQueue();
            qMgrConfigure.defineDefaultAdminReplyQueue();
            qMgrConfigure.defineDefaultSystemQueue();


        } catch (Exception e)
        {
            log("DEBUG -- ..Error creating queue manager - deleting it");
            e.printStackTrace();
            // throws the exp
            deleteLocalQueueManager();
            throw e;
        } finally
        {
            if (qMgrConfigure != null)
            {
                // The configure object is closed on success and on failure.
                qMgrConfigure.close();
            }
        }

    }

    /**
     * createLocalQueueDef
     */
    public void createLocalQueueDef(String localQMgr, String localQueName, boolean persistent) throws Exception
    {
        MQeFields lt_qm_params = null;

        if (debug)
        {
            log("DEBUG -- ..Setup an admin message to create local queue "+localQueName+" on "+ localQMgr);
        }

        MQeQueueAdminMsg msg = new MQeQueueAdminMsg();
        lt_qm_params = new MQeFields();
        primeAdminMsg(localQMgr,msg);

        msg.setName(localQueName);
        lt_qm_params.putUnicode("qd", "Queue "+localQueName+" on queue manager "+localQMgrName);
        // The "qm" field holds byte 2 for a persistent queue and byte 1 otherwise.
        lt_qm_params.putByte("qm",persistent ? (byte) 2 : (byte) 1);

        // The queue is created by admin message to localQMgr, so that queue manager must be
        // running and reachable.
        msg.create(lt_qm_params);
        processAdminMsg(localQMgr, msg);

        if (debug)
        {
            log("DEBUG -- ..Queue creation Successful");
        }
    }

    /**
     * createRemoteQueueDef
     */
    public void createRemoteQueueDef(String localQMgr, String remoteQMgr, String remoteQueName, boolean persistent) throws Exception
    {
        MQeFields lt_qm_params = null;

        if (debug)
        {
            log("DEBUG -- ..Setup an admin message to create remote queue "+remoteQMgr+":"+remoteQueName+" on QM "+ localQMgr);
        }

        MQeRemoteQueueAdminMsg msg = new MQeRemoteQueueAdminMsg();
        lt_qm_params = new MQeFields();
        primeAdminMsg(localQMgr,msg);

        // The definition is named by remote queue manager and queue, and is created on localQMgr.
        msg.setName(remoteQMgr,remoteQueName);
        lt_qm_params.putUnicode("qd", "Queue "+remoteQueName+" on queue manager "+remoteQMgr);
        lt_qm_params.putByte("qm",persistent ? (byte) 2 : (byte) 1);

        msg.create(lt_qm_params);
        processAdminMsg(localQMgr, msg);

        if (debug)
        {
            log("DEBUG -- ..Queue creation Successful");
        }
    }

    /**
     * This will delete the queue manager directory without logging on to the queue manager
     * or deleting any files that it may or may not be using.
     */
    public void deleteLocalQueueManager()
    {
        if (debug)
        {
            log("DEBUG -- ..Quick delete of queue manager: "+localQMgrName);
        }

        // Uses the same path as createLocalQueueManager, so both address the same QM directory.
        File qmDirectory = new File(getFileDir() + File.separator + localQMgrName + File.separator + "QM");
        qmDirectory.delete();
    }

    /**
     * Update the queue manager with the given fields
     */
    public void updateLocalQueueManager( String localQMgr, MQeFields params) throws Exception
    {
        if (debug)
        {
            log("DEBUG -- ..Setup an admin message to update queue manager"+localQMgrName);
        }

        MQeQueueManagerAdminMsg msg = new MQeQueueManagerAdminMsg();
        primeAdminMsg(localQMgr,msg);

        msg.setName(localQMgr);
        // The supplied fields are sent unchanged as the update, and the reply is checked like any
        // other admin request.
        msg.update(params);
        processAdminMsg(localQMgr, msg);

        if (debug)
        {
            log("DEBUG -- ..Queue manager update Successful");
        }
    }

    /**
     * sendMessage
     */
    public void sendMessage (String localQMgr, String localQueName, MQeMsgObject messageObj) throws Exception
    {
        // A null attribute sends the message without any extra attribute.
        sendSecureMessage( localQMgr, localQueName, messageObj, null);
    }

    /**
     * sendSecureMessage
     */
    public void sendSecureMessage ( String localQMgr, String targetQueName, MQeMsgObject messageObj, MQeAttribute objAttr) throws Exception
    {
        if (debug)
        {
            log("DEBUG -- Send message to: "+localQMgr+":"+targetQueName);
        }

        queueManager.putMessage(localQMgr, targetQueName, messageObj, objAttr, 0);
    }


    /**
     * getMessage
     */
    public MQeMsgObject getMessage (String localQMgr, String localQueName, MQeFields initFields) throws Exception
    {
        // Same as getSecureMessage with no attribute, so it also returns null when the get fails.
        return getSecureMessage(localQMgr, localQueName, initFields, null);
    }


    public MQeMsgObject getSecureMessage(String localQMgr, String localQueName, MQeFields initFields, MQeAttribute objAttr) throws Exception
    {
        MQeMsgObject gtnmsg = null;

        try
        {
            // get the message
            gtnmsg = queueManager.getMessage(localQMgr, localQueName, initFields, objAttr, 0 );
        }
        catch (Exception qe)
        {
            log("EXCEPTION -- Error sending message: "+localQMgr+":"+localQueName+" "+qe.toString());
            qe.printStackTrace();
        }

        return gtnmsg;

    }

    public void processMessages(String qmgr, String queue, MQeFields mqefields)
    {

        try
        {
          // With false the enumeration yields whole message objects, which is why each element is
          // cast to MQeMsgObject.
          MQeEnumeration qEnum = queueManager.browseMessages(qmgr, queue, mqefields, null, false);

          while (qEnum.hasMoreElements())
          {
            MQeMsgObject next = (MQeMsgObject)qEnum.nextElement();
            // processMsg notifies listeners and then removes the message, so the queue shrinks as
            // the browse proceeds.
            processMsg(next,qmgr,queue);
          }
        }
        catch (Exception e) {
            log("DEBUG -- Browse failed: "+e);
        }
    }


    /**
     * Build a very simple path to the queue manager
     */
    public MQeFields primeAdminMsg(String qmgr, MQeAdminMsg msg) throws Exception
    {

        MQeFields errorMsg = null;

        // Specify the target queue manager for the message
        msg.setTargetQMgr(qmgr);
        // Specify the admin reply queue for the message to use to
        // response to the message.
        msg.putInt("\u00b7",1);
        msg.putAscii("\u00b5", "AdminReplyQ");
        msg.putAscii("\u00b6", qmgr);
        msg.putArrayOfByte("\u00b0",Long.toHexString( MQe.uniqueValue() ).getBytes() );

        // Copy the id of the admin message into a new MQeFields structure
        // that will be used to match the response message with the request
        // message that was put
        errorMsg = new MQeFields();
        // The returned fields carry only that id, which is enough for waitForMessage to pick out
        // this request's reply.
        errorMsg.putArrayOfByte("\u00b0",msg.getArrayOfByte("\u00b0"));
        return errorMsg;

    }

    /**
     * Send the admin message and waits for a response
     */
    protected void processAdminMsg(String qmgr, MQeAdminMsg msg) throws Exception
    {
        MQeFields errorFields = null;

        // Copy the id of the admin message into a new MQeFields structure
        // that will be used to match the response message with the request
        // message that was put
        errorFields = new MQeFields();
        // Reads the id that primeAdminMsg stored, so primeAdminMsg must have been called on msg
        // before this.
        errorFields.putArrayOfByte("\u00b0",msg.getArrayOfByte("\u00b0"));

        // Put admin request to AdminQ
        if (debug)
        {
            log("DEBUG -- ..Put admin message to QM/queue: "+qmgr+"/"+"AdminQ" );
        }
        // The request goes to AdminQ on the target queue manager, one of the default queues
        // defined at creation.
        queueManager.putMessage(qmgr,"AdminQ", msg, null, 0);

        // Get response from admin request

        MQeAdminMsg replyMsg = (MQeAdminMsg)waitForReply(qmgr,"AdminReplyQ", errorFields);
        checkAdminReply((MQeAdminMsg)replyMsg);

    }

    /**
     * Read the response and throw an exception if it failed
     */
    public boolean checkAdminReply(MQeAdminMsg replyMsg) throws Exception
    {

        boolean responseOK = true;

        if (replyMsg == null)
        {
            log("DEBUG -- ..No response received to the request");
            // Missing replies always fail, whatever the caller asked for.
            throw(new MQeException("EXCEPTION -- No response message received"));
        }

        // A zero return code is success; any other code is examined through the reason text.
        if (replyMsg.getRC() != 0)
        {
            responseOK = false;
            String reason = replyMsg.getReason();

            // Check the reason code to see if it was an acceptable condition
            if (reason.startsWith("Code="))
            {
                int reasonCode = 0;
                int subStart = "Code=".length();
                int subEnd = 0;

                // Check the position of the string where we expect to find the reason code
                if ((subEnd = reason.indexOf(';', subStart)) != -1)
                {
                    try
                    {
                        reasonCode = Integer.parseInt(reason.substring(subStart, subEnd));
                    }
                    catch (NumberFormatException nfe)
                    {
                        reasonCode = 0;
                    }
                }

                // The listed codes, named in their log lines as already-existing queue managers,
                // connections, aliases, registry entries or queues, are accepted, so setup can
                // safely be repeated.
                switch (reasonCode)
                {
                    // "Already exists" conditions are considered acceptable
                    // and are only logged.
                    case 103:
                        responseOK = true;
                        if(debug)
                        {
                            log(" MQe Response from Queue Manager: QMgr_AlreadyExists");
                        }
                        break;

                    case 230:
                        responseOK = true;
                        if(debug)
                        {
                            log(" MQe Response from Queue Manager: Con_AlreadyExists");
                        }
                        break;

                    case 231:
                        responseOK = true;
                        if(debug)
                        {
                            log(" MQe Response from Queue Manager: Con_AliasAlreadyExists ");
                        }
                        break;

                    case 302:
                        responseOK = true;
                        if(debug)
                        {
                            log(" MQe Response from Queue Manager: Reg_AlreadyExists");
                        }
                        break;

                    case 105:
                        responseOK = true;
                        if(debug)
                        {
                            log(" MQe Response from Queue Manager: QMgr_QExists");
                        }
                        break;


                    default:
                        break;
                }
            }

            // Still thought it was an error then throw an exception
            if (!responseOK)
            {


                // Return code 2 carries the fields in error, which are logged before the exception
                // is thrown.
                if (replyMsg.getRC() == 2)
                {
                    // Log the fields reported in error
                    MQeFields fieldFields = replyMsg.getErrorFields();

                    Enumeration e = fieldFields.fields();
                    String field = null;
                    String[] fieldValue = null;

                    while (e.hasMoreElements())
                    {
                        field = (String)e.nextElement();

                        // One type code is read as an array of ASCII strings; any other type is
                        // read as a single ASCII value, so each value logs on its own line.
                        if (fieldFields.dataType(field) == '\u00ca')
                        {
                            fieldValue = fieldFields.getAsciiArray(field);
                        } else
                        {
                            fieldValue = new String[1];
                            fieldValue[0] = fieldFields.getAscii(field);
                        }

                        for (int i=0; i<fieldValue.length; i++)
                        {
                           log("DEBUG -- Field in error: "+field+"  "+fieldValue[i]);
                        }

                    }

                }
                // The reason text from the reply becomes the exception message.
                throw(new MQeException(replyMsg.getReason()));
            }
        }

        // Returns true on every path that does not throw, so the result never signals failure.
        return true;
    }

    /**
     * request the response associated with a request message using the message id
     */
    public MQeMsgObject waitForReply(String qmgr, String queue, MQeFields err) throws Exception
    {
        MQeMsgObject replyMessage = null;

        if(debug) {
            log("DEBUG -- ..Wait for a response message on: "+qmgr+":"+queue);
        }

        // Waits up to waitFor milliseconds (10000 by default) for a message matching err,
        // returning null if none arrives.
        replyMessage = queueManager.waitForMessage(qmgr, queue, err, null, 0, waitFor);

    return replyMessage;

    }

    /**
     * setLocalQMgrName
     */
    public void setLocalQMgrName( String localQueManager ) throws Exception
    {
        // Null or empty names throw, and leave the previous name and initFields unchanged.
        if (localQueManager != null && localQueManager.length() >= 1 )
        {
          localQMgrName = localQueManager;
          // initFields is rebuilt on each call, so the registry path always follows the current
          // name.
          initFields = buildQmgrStartupParms(localQMgrName);
        }
        else
        {
          throw (new Exception("EXCEPTION -- Queue manager name not specified"));
        }
    }

    /**
     * getLocalQMgrName
     */
    public String getLocalQMgrName( )
    {
      return localQMgrName;
    }

    /**
     * buildQmgrStartupParms
     */
    public MQeFields buildQmgrStartupParms( String localQueMgr ) throws Exception
    {
        MQeFields alias = new MQeFields();

        MQeFields names = null;
        MQeFields registry = null;
         MQeFields initFields = null;

        try
        {
            // build the alias list
            alias.putAscii("EventLog", Default_EventLog);
            alias.putAscii("Network", Default_Network);
            alias.putAscii("FastNetwork", Default_FastNetwork);
            alias.putAscii("QueueManager", Default_QueueManager);
            alias.putAscii("Trace", Default_Trace);
            alias.putAscii("Admin", Default_Trace);
            alias.putAscii("MsgLog", Default_MsgLog);
            alias.putAscii("FileRegistry", Default_FileRegistry);
            alias.putAscii("PrivateRegistry", Default_PrivateRegistry);
            alias.putAscii("DefaultChannel", Default_DefaultChannel);
            alias.putAscii("DefaultTransporter", Default_DefaultTransporter);
            alias.putAscii("ChannelAttrRules", Default_ChannelAttrRules);
            alias.putAscii("AttributeKey_1", Default_AttributeKey_1);
            alias.putAscii("AttributeKey_2", Default_AttributeKey_2);

            names = new MQeFields();

            // The QueueManager section holds only the name; the same name appears in the registry
            // directory below.
            names.putAscii("Name", localQueMgr);

            registry = new MQeFields();
            registry.putAscii("LocalRegType" , Default_LocalRegType);
            // With getFileDir() "data" and name "QM1" the registry lives in data/QM1/QM/Registry/,
            // inside the directory createLocalQueueManager creates.
            registry.putAscii("DirName", getFileDir() + File.separator + localQueMgr + File.separator + "QM" + File.separator + "Registry" + File.separator);

            initFields = new MQeFields();

            // Three sections are stored: Alias, QueueManager and Registry;
            // MQeQueueManagerConfigure receives them in createLocalQueueManager.
            initFields.putFields( Section_Alias, alias );
            initFields.putFields( "QueueManager", names );
            initFields.putFields( "Registry", registry );


        } catch ( Exception e )
        {
            log("DEBUG -- ..Queue manager startup parameters failed: "+e);
            // Failures are logged and rethrown, so setLocalQMgrName fails as well.
            throw e;
        }

        return initFields;
    }

    public void addPendingMsg(IMessageEnvelope e)
    {
        Vector v = getPendingMsgs();
        // Locks on this, the same monitor used by addTransportListener.
        synchronized(this)
        {      
            v.addElement(e);
        }
    }
    /**
     * Create a home server queue definition.
     */
    public void createHomeServerQueueDef( String localQMgr, String remoteQMgr, String remoteQueName, long idleTime )
    throws Exception {

        MQeFields lt_qm_params = null;

        if (debug)
        {
            log("DEBUG -- ..Setup an admin message to create home server queue "+remoteQMgr+":"+remoteQueName+" on QM "+ localQMgr);
        }

        MQeHomeServerQueueAdminMsg msg = new MQeHomeServerQueueAdminMsg();
        lt_qm_params = new MQeFields();
        primeAdminMsg(localQMgr,msg);

        msg.setName(remoteQMgr,remoteQueName);
        lt_qm_params.putUnicode("qd", "HomeServer queue "+remoteQueName+" on queue manager "+remoteQMgr);
        // "qti" carries the caller's idleTime as a long; no range check is made here.
        lt_qm_params.putLong("qti", idleTime);

        // As with the other definitions, the reply must be success or an accepted "already exists"
        // code, otherwise this throws.
        msg.create(lt_qm_params);
        processAdminMsg(localQMgr, msg);

        if (debug)
        {
            log("DEBUG -- ..Queue creation Successful");
        }
    }
}
