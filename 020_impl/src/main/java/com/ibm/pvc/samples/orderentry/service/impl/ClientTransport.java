package com.ibm.pvc.samples.orderentry.service.impl;

import com.ibm.mqe.MQeException;
import com.ibm.mqe.MQeFields;
import com.ibm.mqe.MQeQueueManager;
import com.ibm.pvc.samples.orderentry.transport.mqe.BaseMQeTransport;

import java.util.Dictionary;

/**
 * This class provides initialization and configuration processing methods for the
 * OrderEntry application on the client side.
 */
public class ClientTransport extends BaseMQeTransport {

  // utility class to access Message Queue Environment (MQe) Queue Manager
  //    used to provide a Message Queue (MQ) infrastructure for this sample
  protected static MQeQM mqeqm = new MQeQM();

  // properties used by the OEService to provide external configuration
  private String ctServer;
  private String ctPort;

  // attributes used for client configuration and initialization
  private String ctFileDir;
  private String ctClientId;

  /**
   * Initializes the Application's transport layer for a client configuration.
   * 
   * @param dictionary: external properties used to configure the client
   */ 
  @SuppressWarnings("unchecked")
  public ClientTransport(Dictionary dictionary) {

    // A missing "oe.svr.addr" leaves ctServer null, but the port entry must be present: calling
    // toString() on a missing "oe.svr.port" throws NullPointerException and the transport is never
    // built.
    ctServer = (String) dictionary.get("oe.svr.addr");
    ctPort = dictionary.get("oe.svr.port").toString();
  }

  /**
   * Client-specific process for initialization.
   */
  protected void initialize() {
	serverAddress = getServer();
    if (debug)
      log("DEBUG -- serverAddress is " + serverAddress);
  }

  /* ------- Environment configuration information for MQe ---------- 
   *    QMgr = Queue Manager; 
   *    QM = Queue Manager;
   *    Q = Queue
   */

  /**
   * Configuration method that supplies the name of the client queue manager (QMgr).
   */
  public String getDefaultQueueManagerName() {
    // Returns null when no default queue manager is running or its name cannot be read; startUp
    // passes that value on, and open() then replaces it with the real name.
    String strName = null;
    MQeQueueManager qm = MQeQueueManager.getDefaultQueueManager();
    if (qm != null) {
      try {
        strName = qm.getName();
      } catch (MQeException e) {
        e.printStackTrace();
      }
    }
    return strName;
  }

  /** 
   * Configuration method that supplies the name of the target server queue manager (QMgr).
   */
  public String getTargetQueueManagerName() {
    // Must match the name the server uses for its queue manager; getServerQueueManagerName returns
    // the same literal, so change both together.
    return "OEServerQM";
  }

  /** 
   * Configuration method that supplies the name of the server queue manager (QMgr).
   */
  public String getServerQueueManagerName() {
    return "OEServerQM";
  }

  /** 
   * Configuration method that supplies the name for the order request queue.
   */
  public String getRequestQueueName() {
    return "OERequestQueue";
  }

  /** 
   * Configuration method that supplies the name for the order reply queue.
   */
  public String getReplyQueueName() {
    return "OEReplyQueue";
  }

  protected String getFileDir() {
    return ctFileDir;
  }

  protected MQeQueueManager getQueueManager() {
    return queueManager;
  }

  /**
   * Performs client-side MQe startup processing.
   * 
   * @exception Exception thrown by Message Queue Environment (MQe) objects
   */
  protected void startUp() throws Exception {
    // The queue names are set before open() and performInitialConfiguration(), because the queue
    // definitions and monitorQueue calls below read requestQ and replyQ.
    requestQ = getRequestQueueName();
    replyQ = getReplyQueueName();
    // Open a connection to the MQe transport.
    setLocalQMgrName(getDefaultQueueManagerName());
    // open() overwrites localQMgrName with the name of the queue manager held by the static mqeqm,
    // so the queues below are defined on that manager whatever name was set just above.
    open();

    // A server queue manager and it's associated objects, must be explicitly
    // identified, as they are not created by the default server queue manager.
    performInitialConfiguration();

    // Attach queue to listen for messages.
    monitorQueue(localQMgrName, requestQ);
    // Both queues are monitored on the local queue manager; the remote definitions made in
    // performInitialConfiguration share these queue names.
    monitorQueue(localQMgrName, replyQ);

    // The transport is now running.
    setRunning(true);
  }

  /**
   * Performs a ClientTransport-specific configuration which includes
   * the creation of local and remote routable resources, and local and remote queues.
   * 
   * @exception Exceptions thrown by the called configuration methods
   */
  public void performInitialConfiguration() throws Exception {

    // Create a local queue.
    if (debug)
      log("DEBUG -- Creating Request Queue");
    createLocalQueueDef(localQMgrName, requestQ, false);
    if (debug)
      log("DEBUG -- Creating Reply Queue");
    createLocalQueueDef(localQMgrName, replyQ, false);

    // Create a connection with the server queue manager.
    // Access parameters contains the server address.
    // This allows clients to reference servers by name,
    // and makes attributes like the address configurable. 
    if (debug)
      log("DEBUG -- Creating Connection");
    // The connection must exist before the home server queue below, which refers to it through the
    // server queue manager name.
    createConnectionDef(localQMgrName, getServerQueueManagerName(),
        serverAddress, null, null);

    // Assign the connection that we just defined
    // to the home server queue. This queue then
    // becomes the representation of the server
    // queue manager on the client.
    if (debug)
      log("DEBUG -- Creating Home Server Queue");
    createHomeServerQueueDef(localQMgrName, getServerQueueManagerName(),
        hsqName, 0);

    // Create remote queues with local names, remote identities, and home server.
    if (debug)
      log("DEBUG -- Creating remote Request");
    createRemoteQueueDef(localQMgrName, getServerQueueManagerName(),
        requestQ, false);
    if (debug)
      log("DEBUG -- Creating remote Reply Queue");
    createRemoteQueueDef(localQMgrName, getServerQueueManagerName(),
        replyQ, false);

  }

  /**
   *  Performs the MQe transport opening (initializing) processing.
   *  Processes the alias and channel manager configuration, obtains the
   *  MQe queue manager and starts the listener.
   * 
   *  @exception Exception on errors during open and initialization
   **/
  protected void open() throws Exception {

    if (debug)
      log("DEBUG -- ..Open a connection to the MQe queue manager: "
          + localQMgrName);

    try {
      // Set configuration parameters for ClientTransport
      if (debug)
        log(initFields.dumpToString("" + "#0 " + "\t " + "#1" + "\t "
            + "#2" + "\r\n"));
      // Alias and channel manager settings are applied from initFields before the queue manager is
      // fetched and before the listener is started.
      processAlias(initFields);
      processChannelManager(initFields);
      // Get the queue manager
      queueManager = mqeqm.getQueueManager();
      // using qm.getName() to assure that the configured manager is used
      localQMgrName = queueManager.getName();

      // initialize local environment by defining a listener for incoming
      // messages
      processListener(initFields);

      if (debug)
        log("DEBUG -- ..Started queue manager: " + localQMgrName);

    } catch (Exception e) {
      log("DEBUG -- ..Failed to open a connection to the MQe queue manager failed: "
          + e);
      // After any failure queueManager is null, so getQueueManager() reports no manager until a
      // later open() succeeds.
      queueManager = null;
      throw e;
    }

  }

  /**
   * Fields of Queue Manager startup parameters.
   * <p>
   * These fields include the alias specifications for the
   * EventLog, Network, FastNetwork, QueueManager, Trace, Admin,
   * MsgLog, FileRegistry, PrivateRegistry, DefaultChannel,
   * DefaultTransporter, ChannelAttrRules, AttributeKey_1 and AttributeKey_2,
   * plus the QueueManager and Registry sections read from the MQeQM.ini file.
   **/
  public MQeFields buildQmgrStartupParms(String qmName) throws Exception {
    try {
      //    Build fields for all service attributes
      MQeFields aliasFields = new MQeFields();
      aliasFields.putAscii("EventLog", Default_EventLog);
      aliasFields.putAscii("Network", Default_Network);
      aliasFields.putAscii("FastNetwork", Default_FastNetwork);
      aliasFields.putAscii("QueueManager", Default_QueueManager);
      aliasFields.putAscii("Trace", Default_Trace);
      aliasFields.putAscii("Admin", Default_Trace);
      aliasFields.putAscii("MsgLog", Default_MsgLog);
      aliasFields.putAscii("FileRegistry", Default_FileRegistry);
      aliasFields.putAscii("PrivateRegistry", Default_PrivateRegistry);
      aliasFields.putAscii("DefaultChannel", Default_DefaultChannel);
      aliasFields
          .putAscii("DefaultTransporter", Default_DefaultTransporter);
      aliasFields.putAscii("ChannelAttrRules", Default_ChannelAttrRules);
      aliasFields.putAscii("AttributeKey_1", Default_AttributeKey_1);
      aliasFields.putAscii("AttributeKey_2", Default_AttributeKey_2);

      // get the MQeQM.ini file contents
      MQeFields initFields = mqeqm.loadConfigFile(MQeQM.getIniFilePath());
      
      // This local initFields, freshly read from the MQeQM.ini file, shadows the inherited
      // initFields that open() passes to processAlias and processChannelManager.
      log("MQeQM.ini file: " +  MQeQM.getIniFilePath());
  		
  	  // Get the Queue Manager section from the INI file
	  MQeFields qmgrFields =  initFields.getFields("QueueManager");
      log("MQe Queue Manager name from INI file: " + qmgrFields.getAscii("Name"));
	  
	  //get registry location from the INI file
      MQeFields regInitFields = initFields.getFields("Registry");			
      log("MQe Registry location from INI file: " + regInitFields.getAscii("DirName"));

      //build the MQeFields used to start up a Queue Manager
      MQeFields qmStartupParms = new MQeFields();
      // The result holds three sections, the alias table plus the QueueManager and Registry
      // sections copied unchanged from the INI file.
      qmStartupParms.putFields(Section_Alias, aliasFields);
      qmStartupParms.putFields("QueueManager", qmgrFields);
      qmStartupParms.putFields("Registry", regInitFields);

      return qmStartupParms;
    } catch (Exception e) {
      // The failure is logged and rethrown, so the caller gets no partial parameters.
      log("DEBUG -- ..Queue manager startup parameters failed: " + e);
      throw e;
    }
  } //end of buildQmgrStartupParms(String s)

}
