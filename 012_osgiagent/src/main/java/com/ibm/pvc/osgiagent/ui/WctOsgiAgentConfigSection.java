/*
 * Writes the agent's device ID, default-account details and polling settings as labelled lines
 * into the about dialog's configuration summary, and writes nothing if no agent service has been
 * tracked yet.
 */
package com.ibm.pvc.osgiagent.ui;

import com.ibm.pvc.osgiagent.core.OSGiAgentService;

import java.io.PrintWriter;
import java.util.Hashtable;

import org.eclipse.ui.about.ISystemSummarySection;

/**
 * Returns Agent Configuration Information for Configuration section of about dialog
 */
public class WctOsgiAgentConfigSection implements ISystemSummarySection {

	public void write(PrintWriter writer) {
		OSGiAgentService agent = WctOsgiAgentUiActivator.getAgentSvc();
		if (agent == null)
			return;
		Hashtable deviceInfo = agent.getDeviceInfo();
		// Only the device and polling labels get an "=" appended here; the account, user name and
		// server labels are printed as the bundle text gives them.
		writer.print(Messages.getString("WctOsgi.DeviceID") + "=");
		writer.println(deviceInfo.get("DevId"));
		String accountID = agent.getDefaultAccountID();
		// The account is looked up by the default account ID, and its table is read with the same
		// "UserName" and "Addr" keys as keyUserName and keyAddr.
		Hashtable accountInfo = agent.getAccountInfo(accountID);
		writer.print(Messages.getString("WctOsgi.AccountID"));
		writer.println(accountID);
		writer.print(Messages.getString("WctOsgi.DeviceUserName"));
		writer.println(accountInfo.get("UserName"));
		writer.print(Messages.getString("WctOsgi.ServerURL"));
		writer.println(accountInfo.get("Addr"));
		writer.print(Messages.getString("WctOsgi.PollingEnable") + "=");
		writer.println(agent.getPollingEnabled());
		writer.print(Messages.getString("WctOsgi.PollingIntervalLabel") + "=");
		writer.println(agent.getPollingInterval());
		writer.print(Messages.getString("WctOsgi.PollingStartTimeLabel") + "=");
		writer.println(agent.getPollingStartTime());
		writer.print(Messages.getString("WctOsgi.PollingEndTimeLabel") + "=");
		writer.println(agent.getPollingEndTime());
	}
}
