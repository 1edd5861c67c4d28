/*
 * Stand-in for com.ibm.tivoli.agentext.CoreTivoli.OSGiAgentExtConfig, the device-management
 * agent's extension API (outside the project, served by no registry). Only the member its callers
 * use: the agent reads this table to build its device id and model extension.
 */
package com.ibm.tivoli.agentext.CoreTivoli;

import java.util.Hashtable;

public interface OSGiAgentExtConfig {
    Hashtable getAgentExtConfig() throws Exception;
}
