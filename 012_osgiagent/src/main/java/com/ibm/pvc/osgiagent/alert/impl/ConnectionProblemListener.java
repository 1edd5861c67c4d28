/*
 * When selected, hides the agent's tray alert and opens a preference dialog that holds only the
 * agent preference page.
 */
package com.ibm.pvc.osgiagent.alert.impl;

import com.ibm.pvc.osgiagent.ui.WctOsgiAgentPrefPage;

import org.eclipse.jface.preference.IPreferencePage;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferenceNode;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class ConnectionProblemListener implements SelectionListener {
	public ConnectionProblemListener() {
	}

	public void widgetSelected(SelectionEvent selectionEvent) {
		// Hiding the icon also stops its animation thread and hides any pop-up, so the alert does
		// not stay active behind the dialog.
		WctOSGiAgentAlert.getInstance().setStatusBarVisible(false);
		IPreferencePage prefPage = new WctOsgiAgentPrefPage();

		PreferenceManager prefManager = new PreferenceManager();
		prefManager.addToRoot(new PreferenceNode("1", prefPage));
		Display display = PlatformUI.getWorkbench().getDisplay();
		// A new shell on the workbench display is the dialog's parent, so the dialog does not
		// depend on any window being active.
		Shell shell = new Shell(display);
		PreferenceDialog dlg = new PreferenceDialog(shell, prefManager);
		// create() builds the dialog's controls, and the title-area message can only be set after
		// that.
		dlg.create();
		dlg.setMessage(prefPage.getTitle());
		dlg.open();
	}

	public void widgetDefaultSelected(SelectionEvent selectionEvent) {
		// Default selection, such as Enter or a double-click, acts the same as a plain selection.
		widgetSelected(selectionEvent);
	}
}
