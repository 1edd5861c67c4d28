package com.ibm.pvc.osgiagent.ui;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Preference page for the OSGi Agent
 */
public class WctOsgiAgentPrefPage extends PreferencePage implements
		IWorkbenchPreferencePage {

	public static final String ID_RUNTIMEPREFS_PAGE = "com.ibm.eswe.osgiagentextension.WctOsgiAgentPrefPage";

	private WctOsgiAgentPrefsView prefsView;

	public void init(IWorkbench workbench) {
		// Do nothing
	}

	/**
	 * Handle the Restore Defaults button
	 */
	protected void performDefaults() {

		// The Restore Defaults button is hidden in createContents, so this runs only if invoked
		// directly.
		prefsView.fillAllFieldsWithValues();

	}

	public boolean performOk() {
		// Values are pushed to the view's target before the superclass completes the OK handling.
		prefsView.setValues();
		return super.performOk();
	}

	protected Control createContents(Composite parent) {
		// Must be called before the contents are built so the page omits Restore Defaults and
		// Apply.
		noDefaultAndApplyButton();
		prefsView = new WctOsgiAgentPrefsView(parent, SWT.NULL, this);
		return prefsView;
	}

	/**
	 * Called from prefs view. Allows the view to tell the page whether the OK
	 * button should be enabled or disabled.
	 * 
	 * @param valid
	 *            True to enable ok button, false to disable.
	 */
	public void enableOkButton(boolean valid) {
		// Invalid input disables OK so setValues cannot run with bad field values.
		setValid(valid);
	}

}
