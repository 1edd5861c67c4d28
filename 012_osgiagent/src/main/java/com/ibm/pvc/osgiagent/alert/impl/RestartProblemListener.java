package com.ibm.pvc.osgiagent.alert.impl;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.ui.PlatformUI;

public class RestartProblemListener implements SelectionListener {
	public RestartProblemListener() {
	}

	/**
	 * Hides the tray icon and restarts the workbench, so the bundles the agent installed are used.
	 */
	public void widgetSelected(SelectionEvent selectionEvent) {
		// The icon is hidden first; restart comes last because it closes the workbench.
		WctOSGiAgentAlert.getInstance().setStatusBarVisible(false);
		PlatformUI.getWorkbench().restart();
	}

	public void widgetDefaultSelected(SelectionEvent selectionEvent) {
		// Default selection behaves the same as a plain selection.
		widgetSelected(selectionEvent);
	}
}
