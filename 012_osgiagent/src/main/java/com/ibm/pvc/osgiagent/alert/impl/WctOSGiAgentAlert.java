/*
 * Owns the agent's single system-tray icon and turns integer alert codes into a tooltip, a
 * flashing icon and, for errors, a pop-up. getInstance builds the singleton lazily. The
 * constructor gets the workbench display, queues creation of a hidden tray item and loads the
 * shared images. update chooses text, images and a click listener for each code, queues the UI
 * work, and then makes the icon visible. The tray item, animation thread and pop-up fields are
 * only changed inside runnables on the display thread.
 */
package com.ibm.pvc.osgiagent.alert.impl;

import com.ibm.pvc.osgiagent.alert.popup.OSGiAgentPopUp;
import com.ibm.pvc.osgiagent.ui.Messages;

import org.eclipse.jface.action.ContributionItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Tray;
import org.eclipse.swt.widgets.TrayItem;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

public class WctOSGiAgentAlert extends ContributionItem {
	/**
	 * One instance is kept so that removeSelectionListener can find it and it can be attached
	 * again later.
	 */
	private SelectionListener statusBarListener = new StatusBarListener();
	private static WctOSGiAgentAlert oSGiAgentAlertInstance;
	private TrayItem statusBar = null;
	private static Display display = null;
	private OSGiAgentPopUp agentPopUp;
	private SystemTrayAnimationThread animationThread = null;
	private static boolean initSuccess = false;

	private WctOSGiAgentAlert() {
		// The instance is assigned before the early returns, so getInstance must use initSuccess
		// to discard a half-built object.
		oSGiAgentAlertInstance = this;

		// Make sure the workbench is running before getting the display
		if (!PlatformUI.isWorkbenchRunning()) return;
		IWorkbench isWorkbench = PlatformUI.getWorkbench();
		if (isWorkbench == null) return;
		display = isWorkbench.getDisplay();
		if (display == null) return;

		// The tray item is created later on the UI thread and stays hidden until an alert shows
		// it.
		display.asyncExec(new Runnable() {
			public void run() {
				Tray tray = display.getSystemTray();
				statusBar = new TrayItem(tray, SWT.NONE);
				statusBar.addSelectionListener(statusBarListener);
				statusBar.setVisible(false);
			}
		});

		SystemTrayImageUtils.createImages(display, statusBar);
		initSuccess = true;
	}

	/**
	 * Gets the Singleton instance of this class.
	 */
	public synchronized static WctOSGiAgentAlert getInstance() {
		if (oSGiAgentAlertInstance == null) {
			oSGiAgentAlertInstance = new WctOSGiAgentAlert();
		}
		// If the workbench was not running, getInstance returns null and clears the field, so a
		// later call tries construction again.
		if (!initSuccess) {
			oSGiAgentAlertInstance = null;
		}
		return oSGiAgentAlertInstance;
	}

	/**
	 * Show or hide the status bar icon depending on the value of the parameter
	 * 
	 * @param b
	 *            Whether to show the status bar icon.
	 */
	public void setStatusBarVisible(final boolean b) {
		// Captures the pop-up that exists now, so the queued runnable hides that pop-up.
		final OSGiAgentPopUp popup = agentPopUp;
		display.asyncExec(new Runnable() {
			public void run() {
				statusBar.setVisible(b);
				if (!b) {
					if (animationThread != null) {
						// The interrupt wakes the thread from its sleep, and end() also blocks any
						// image updates already queued.
						animationThread.interrupt();
						animationThread.end();
						animationThread = null;
					}
					if (popup != null)
						popup.hideDisplay();
				}
			}
		});
	}

	private void initializePopUp() {
		display.syncExec(new Runnable() {
			public void run() {
				if (agentPopUp != null) {
					agentPopUp.dispose();
				}
				// Called from update's UI runnable, syncExec runs this at once on the same thread.
				// The pop-up is parented to the active shell.
				agentPopUp = new OSGiAgentPopUp(Display.getCurrent().getActiveShell());
			}
		});
	}

	public synchronized void update(int alertType) throws InvalidAlertCodeException {
		String tooltip = null;
		Image currentImage = null;
		boolean addListener = false;
		boolean displayPopup = false;
		String popupMessage = null;
		SelectionListener okListener = null;

		// The three error codes (restart, sync problem, auth error) get the click-here tooltip,
		// the error image, a click listener and a pop-up with an OK action. Syncing and
		// downloading only change the tooltip and image.
		if (alertType == WctOSGiAgentAlertConstants.AGENT_ALERT_NEED_RESTART) {
			tooltip = Messages.getString("WctOsgi.ClickHere"); //$NON-NLS-1$
			currentImage = SystemTrayImageUtils.geterrorImage();
			addListener = true;
			popupMessage = Messages.getString("WctOsgi.NeedRestart"); //$NON-NLS-1$
			okListener = new RestartProblemListener();
			displayPopup = true;
		}
		else if (alertType == WctOSGiAgentAlertConstants.AGENT_ALERT_SYNC_PROBLEM) {
			tooltip = Messages.getString("WctOsgi.ClickHere"); //$NON-NLS-1$
			currentImage = SystemTrayImageUtils.geterrorImage();
			addListener = true;
			popupMessage = Messages.getString("WctOsgi.ConnectionProblem"); //$NON-NLS-1$
			okListener = new ConnectionProblemListener();
			displayPopup = true;
		}
		else if (alertType == WctOSGiAgentAlertConstants.AGENT_ALERT_SYNCING) {
			tooltip = Messages.getString("WctOsgi.CheckingForUpdates"); //$NON-NLS-1$
			currentImage = SystemTrayImageUtils.getProductImage();
		}
		else if (alertType == WctOSGiAgentAlertConstants.AGENT_ALERT_DOWNLOADING) {
			tooltip = Messages.getString("WctOsgi.DownloadingUpdates"); //$NON-NLS-1$
			currentImage = SystemTrayImageUtils.getProductImage();
		}
		else if (alertType == WctOSGiAgentAlertConstants.AGENT_ALERT_AUTH_ERROR) {
			tooltip = Messages.getString("WctOsgi.ClickHere"); //$NON-NLS-1$
			currentImage = SystemTrayImageUtils.geterrorImage();
			addListener = true;
			popupMessage = Messages.getString("WctOsgi.AuthError"); //$NON-NLS-1$
			okListener = new ConnectionProblemListener();
			displayPopup = true;
		}
		else {
			// Any other code, such as AGENT_DEFAULT (4), throws before any UI work is queued.
			throw new InvalidAlertCodeException();
		}

		final boolean addListenera = addListener;
		final boolean displayPopupa = displayPopup;
		final String tooltipa = tooltip;
		final String popupMessagea = popupMessage;
		final SelectionListener okListenera = okListener;
		final Image currentImagea = currentImage;

		display.asyncExec(new Runnable() {
			public void run() {
				// The listener is removed first, so it is attached at most once. For non-error
				// alerts it stays removed and clicks do nothing.
				statusBar.removeSelectionListener(statusBarListener);
				statusBar.setToolTipText(tooltipa);

				// Alternates the product image with the alert image. For syncing and downloading
				// both images are the product image.
				setSystemTrayImages(SystemTrayImageUtils.getProductImage(), currentImagea);

				if (addListenera)
					statusBar.addSelectionListener(statusBarListener);
				if (displayPopupa) {
					initializePopUp();
					if (popupMessagea != null)
						agentPopUp.setMessage(popupMessagea);
					agentPopUp.displayPopup(false);
					if (okListenera != null)
						agentPopUp.addOkListener(okListenera);
				}
			}
		});

		// asyncExec runs runnables in order, so the icon becomes visible after the runnable above
		// has updated it.
		setStatusBarVisible(true);
	}

	/**
	 * Rotates between the two specified images
	 */
	private synchronized void setSystemTrayImages(Image imageA, Image imageB) {
		// The previous thread is stopped before it is replaced, so only one thread flashes the
		// icon.
		if (animationThread != null) {
			animationThread.interrupt();
			animationThread.end();
		}
		animationThread = new SystemTrayAnimationThread(statusBar, imageA, imageB);
		animationThread.start();
	}

	public void sendAlert(int alertType) throws InvalidAlertCodeException {
		final int alertTypea = alertType;
		update(alertTypea);
	}

	public Widget getStatusLabel() {
		return statusBar;
	}

	private class StatusBarListener implements SelectionListener {
		StatusBarListener() {
		}

		public void widgetDefaultSelected(SelectionEvent selectionEvent) {
			// This listener is attached only for error alerts, and those create agentPopUp before
			// attaching it.
			agentPopUp.open();
			agentPopUp.displayPopup(true);
		}

		public void widgetSelected(SelectionEvent selectionEvent) {
			widgetDefaultSelected(selectionEvent);
		}
	}
}
