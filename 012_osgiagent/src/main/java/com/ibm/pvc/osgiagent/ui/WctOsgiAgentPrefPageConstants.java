/*
 * Holds the keys for agent account and device properties, the names of manifest headers, and the
 * message prefixes that the event receiver tests with startsWith to classify session events.
 */
package com.ibm.pvc.osgiagent.ui;

/**
 * Constants for the OSGi Agent account settings and session events
 */
public interface WctOsgiAgentPrefPageConstants {
    String keyAddr = "Addr";
    String keyAddrType = "AddrType";
    String keyPortNbr = "PortNbr";
    String keyConRef = "ConRef";
    String keyAccountID = "AccountID";
    String keyServerPW = "ServerPW";
    String keyServerNonce = "ServerNonce";
    String keyUserName = "UserName";
    String keyClientPW = "ClientPW";
    String keyClientNonce = "ClientNonce";
    String keyAuthPref = "AuthPref";
    String keyName = "Name";

    String keyDevId = "DevId";
    
    String ProjectName = "WCTMEEO";
    
    String BUNDLESYMBOLICNAME ="Bundle-SymbolicName" ;
    String BUNDLENAME = "Bundle-Name";
    String BUNDLEVERSIONNUMBER = "Bundle-Version";
   
	
	String BASEDIRECTORY	= "apps/eclipse/plugins/";
	
	//class variable to compute status of sync i.e.if it succeeded or not
	String SESSION_COMPLETE = "SESSION_COMPLETE";
	/**
	 * Every ERROR_ constant below starts with this value, so a startsWith test against it matches
	 * all of them.
	 */
	String SESSION_ERROR = "ERROR_";
	String DOWNLOADING_BUNDLE = "DOWNLOADING_BUNDLE";
	/**
	 * This and SESSION_TRANSPORT_ERROR are also checked on the preference-page path, where a match
	 * logs a connection error and marks the session as failed.
	 */
	String AUTH_FAILURE = "ERROR_Failed in receive:";
	String SESSION_TRANSPORT_ERROR = "ERROR_Failed in transport";
	String SESSION_TRANSPORT_E4 = "ERROR_E4";
	String SESSION_AUTH_FAILURE_E5 = "ERROR_E5";
	String SESSION_SYNC_HEADER_FAIL_E2 = "ERROR_E2";
	String SESSION_SYNC_HEADER_FAIL = "ERROR_Sync header failed";
	String SESSION_STARTED = "SESSION_STARTED";
	String INSTALLED_BUNDLE = "INSTALLED_BUNDLE";
	/**
	 * Same value as SYNC_SUCCESS_FILENAME in the activator.
	 */
	String SyncSucceedFileName = "_OSGisyncSuccessOnce";
}
