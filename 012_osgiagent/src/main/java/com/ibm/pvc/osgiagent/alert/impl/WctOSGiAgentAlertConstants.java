/*
 * Integer alert codes that update accepts, numbered 0 to 5, plus string alert ids. AGENT_DEFAULT
 * is not matched by update and makes it throw InvalidAlertCodeException.
 */
package com.ibm.pvc.osgiagent.alert.impl;

public class WctOSGiAgentAlertConstants {
	public static int AGENT_ALERT_SYNCING = 0;
	public static int AGENT_ALERT_DOWNLOADING = 1;
	public static int AGENT_ALERT_NEED_RESTART = 2;
	public static int AGENT_ALERT_SYNC_PROBLEM = 3;
	public static int AGENT_DEFAULT = 4;
	public static int AGENT_ALERT_AUTH_ERROR = 5;

	public static String AGENT_RESTART_ALERT_ID = "alert.restartosgiagent";
	public static String AGENT_AUTH_ERROR_ALERT_ID = "alert.autherrorosgiagent";
	public static String AGENT_SYNC_ERROR_ALERT_ID = "alert.syncerrorosgiagent";
}
