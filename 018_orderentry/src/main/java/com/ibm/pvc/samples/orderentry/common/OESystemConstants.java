/*
 * Names the system properties that configure the order entry system, and gives default values for
 * them along with default queue manager and queue names.
 */
package com.ibm.pvc.samples.orderentry.common;

/**
 * Constants used when configuring the system.
 *
 */
public interface OESystemConstants {
  //
  // System Properties
  //
  public static final String OESYSTEM_CLIENTID = "oe.clientid";

  public static final String OESYSTEM_FILEDIR = "oe.file.dir";

  public static final String OESYSTEM_SERVERADDR = "oe.svr.addr";

  public static final String OESYSTEM_SERVERPORT = "oe.svr.port";
  
  public static final String OESYSTEM_CLEARDB = "oe.db.clear";

  //
  // Defaults config values
  //
  public static final String DEFAULT_CLIENTID = "DefaultClientID";
  /**
   * A single dot names the current working directory as a relative path.
   */
  public static final String DEFAULT_FILEDIR = ".";  
  public static final String DEFAULT_SERVERADDR = "localhost";
  /**
   * The port is held as a string like the other defaults, so it has to be parsed before use as a
   * number.
   */
  public static final String DEFAULT_SERVERPORT = "8082";
  /**
   * The string "true" rather than a boolean, matching the string property values.
   */
  public static final String DEFAULT_CLEARDB = "true";
  
  public static final String DEFAULT_CLIENTQM = "OEClientQM";
  public static final String DEFAULT_SERVERQM = "OEServerQM";
  public static final String DEFAULT_REQUESTQUEUE = "OERequestQueue";
  public static final String DEFAULT_REPLYQUEUE = "OEReplyQueue";  
  
}
