/*
 * Takes session events from the agent through the EventService callback and turns them into log
 * entries, alert status-bar states and changes to the install menu. Each event first goes through
 * the preference-page path, which logs connection errors and successes and handles polling
 * messages. eventCallBack then checks message prefixes in a fixed order to choose one alert
 * update. The three boolean flags live on the one shared instance and carry state from one event
 * to the next.
 */
package com.ibm.pvc.osgiagent.ui;

import com.ibm.pvc.osgiagent.alert.impl.WctOSGiAgentAlert;
import com.ibm.pvc.osgiagent.alert.impl.WctOSGiAgentAlertConstants;
import com.ibm.pvc.osgiagent.core.EventService;
import com.ibm.pvc.osgiagent.core.OSGiEventObject;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.activities.IActivityManager;
import org.eclipse.ui.activities.IWorkbenchActivitySupport;

/**
 * Handles all communications with the OSGi Agent related to preference page updates and alerts
 */

public class WctOSGiAgentEventReciever implements EventService {
	/**
	 * Set by transport and authentication errors, and cleared only by SESSION_STARTED; while it is
	 * true, the success log and the hiding of the status bar are suppressed.
	 */
	private boolean OSGiSessionError = false;

	/**
	 * Once an installed-bundle event sets this, nothing shown clears it, so every later event
	 * takes only the first branch of eventCallBack.
	 */
	private boolean fileDownloaded = false;

	private static EventService eventService = null;

	/**
	 * Makes the success message log once per run of clean sessions; an error resets it.
	 */
	private boolean logNotifiedOnce = false;

	private static String InstallActivityId = "com.ibm.pvc.wct.platform.install";

	private WctOSGiAgentEventReciever() {
		// Use factory method
	}

	/**
	 * Creates the single instance on the first call and returns that same object afterwards.
	 */
	public static EventService getInstance() {
		if (eventService == null)
			eventService = new WctOSGiAgentEventReciever();
		return eventService;
	}

	public void eventShutDown() {
		WctOSGiAgentAlert alert = WctOSGiAgentAlert.getInstance();
		if (alert != null)
			alert.setStatusBarVisible(false);
	}

	public static ILog getLogHandle() {
		return Platform.getLog(WctOsgiAgentUiActivator.getBundleContext()
				.getBundle());
	}

	public static void OSGiAgentExtensionLog(IStatus statusCode) {
		getLogHandle().log(statusCode);
	}

	private void eventCallBackForPreferencePage(OSGiEventObject e) {
		// checkIfPollingEnabledChanged returns true for any polling message, so such an event ends
		// this method early, but eventCallBack still tests it against the other prefixes.
		if (checkIfPollingEnabledChanged(e))
			return;

		String str = e.toString();

		if (e.getMessage()
				.startsWith(WctOsgiAgentPrefPageConstants.AUTH_FAILURE)
				|| e.getMessage()
						.startsWith(
								WctOsgiAgentPrefPageConstants.SESSION_TRANSPORT_ERROR)) {
			String unknownErrorMessage = Messages
					.getString("WctOsgi.ErrorConnectingtoDMS");
			OSGiAgentExtensionLog(new Status(IStatus.ERROR,
					WctOsgiAgentUiActivator.getSymbolicName(), 0,
					unknownErrorMessage, null));
			// Cleared here so that the next clean completion after the error logs success again.
			logNotifiedOnce = false;
			OSGiSessionError = true;
		}

		// This check tests e.toString(), while the others test getMessage().
		if (str
				.startsWith(WctOsgiAgentPrefPageConstants.SESSION_COMPLETE)
				&& !OSGiSessionError && !logNotifiedOnce) {
			String connectSuccess = Messages.getString("WctOsgi.ConnectSuccess");
			OSGiAgentExtensionLog(new Status(IStatus.INFO,
					WctOsgiAgentUiActivator.getSymbolicName(), 0,
					connectSuccess, null));
			logNotifiedOnce = true;
		}
	}

	/**
	 * When polling is enabled to remove/add the install menu from the menu bar
	 * 
	 * @param disable
	 */

	public static boolean disableInstallUpdateMenu(boolean disable) {
		// Every path returns true, including these early exits when no workbench or activity
		// support is available.
		if (!PlatformUI.isWorkbenchRunning())
			return true;

		IWorkbench workbench = PlatformUI.getWorkbench();
		if (workbench == null)
			return true;

		IWorkbenchActivitySupport activitySupport = workbench
				.getActivitySupport();
		if (activitySupport == null)
			return true;

		IActivityManager activityManager = activitySupport.getActivityManager();
		if (activityManager == null)
			return true;

		// Copies the enabled ids so the set can be edited and then handed back whole.
		Set activities = new HashSet(activityManager.getEnabledActivityIds());
		if (activities == null)
			return true;

		if (disable) {
			// The enabled set is replaced only when remove or add actually changed it, which
			// avoids a redundant update.
			if (activities.remove(InstallActivityId))
				activitySupport.setEnabledActivityIds(activities); // Remove update/install menu
		} else {
			if (activities.add(InstallActivityId))
				activitySupport.setEnabledActivityIds(activities);// Add Install menu
		}
		return true;
	}

	private boolean checkIfPollingEnabledChanged(OSGiEventObject ob) {
		// The match ignores case, so "Polling Enabled Value: TRUE" hides the install menu and any
		// other ending shows it.
		String objStr = ob.getMessage().toLowerCase();
		if (objStr.startsWith("polling enabled value:")) {
			if (objStr.endsWith("true"))
				return disableInstallUpdateMenu(true);
			else
				return disableInstallUpdateMenu(false);
		}
		return false;
	}

	/**
	 * Synchronized so that concurrent events cannot interleave their reads and writes of the
	 * shared flags.
	 */
	public synchronized void eventCallBack(OSGiEventObject e) {
		eventCallBackForPreferencePage(e); // update prefpage
		// Send updates
		WctOSGiAgentAlert alert = WctOSGiAgentAlert.getInstance();
		try {

			if (fileDownloaded) {
				if (e.getMessage().startsWith(
						WctOsgiAgentPrefPageConstants.SESSION_COMPLETE)
						&& alert != null)
					alert
							.update(WctOSGiAgentAlertConstants.AGENT_ALERT_NEED_RESTART);

			} else if (!OSGiSessionError
					&& e
							.getMessage()
							.startsWith(
									WctOsgiAgentPrefPageConstants.SESSION_COMPLETE)) {

				// A clean completion with no error recorded hides the status bar.
				if (alert != null)
					alert.setStatusBarVisible(false);

			} else if (e
					.getMessage()
					.startsWith(WctOsgiAgentPrefPageConstants.SESSION_STARTED)) {
				// A new session clears the error left by earlier sessions.
				OSGiSessionError = false;

				if (alert != null)
					alert
							.update(WctOSGiAgentAlertConstants.AGENT_ALERT_SYNCING);

			} else if (e
					.getMessage()
					.startsWith(
							WctOsgiAgentPrefPageConstants.SESSION_TRANSPORT_ERROR)
					|| e
							.getMessage()
							.startsWith(
									WctOsgiAgentPrefPageConstants.SESSION_TRANSPORT_E4)) {
				OSGiSessionError = true;

				if (alert != null)
					alert
							.update(WctOSGiAgentAlertConstants.AGENT_ALERT_SYNC_PROBLEM);

			} else if (e
					.getMessage()
					.startsWith(
							WctOsgiAgentPrefPageConstants.INSTALLED_BUNDLE)) {
				// An installed bundle switches all later completions to the restart alert.
				fileDownloaded = true;

				if (alert != null)
					alert
							.update(WctOSGiAgentAlertConstants.AGENT_ALERT_DOWNLOADING);

			} else if (e
					.getMessage()
					.startsWith(WctOsgiAgentPrefPageConstants.AUTH_FAILURE)
					|| e
							.getMessage()
							.startsWith(
									WctOsgiAgentPrefPageConstants.SESSION_AUTH_FAILURE_E5)
					|| e
							.getMessage()
							.startsWith(
									WctOsgiAgentPrefPageConstants.SESSION_SYNC_HEADER_FAIL)
					|| e
							.getMessage()
							.startsWith(
									WctOsgiAgentPrefPageConstants.SESSION_SYNC_HEADER_FAIL_E2)) {
				OSGiSessionError = true;

				if (alert != null)
					alert
							.update(WctOSGiAgentAlertConstants.AGENT_ALERT_AUTH_ERROR);

			}
		}

		catch (Exception ex) {
			// Any exception thrown during alert handling is printed and swallowed, so the agent's
			// callback never fails.
			System.out.println(ex);
			ex.printStackTrace();
		}
	}
}
