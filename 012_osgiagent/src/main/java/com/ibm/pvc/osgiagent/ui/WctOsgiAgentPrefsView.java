/*
 * Builds an SWT form that shows and edits the agent's settings through OSGiAgentService.
 * fillAllFieldsWithValues reads the agent into the fields, modifyText validates on every edit and
 * reports to the owning page, and setValues writes the fields back. Each of these looks the agent
 * up anew through WctOsgiAgentUiActivator.
 */
package com.ibm.pvc.osgiagent.ui;

import com.ibm.pvc.osgiagent.core.OSGiAgentService;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * The agent settings shown on the agent preference page: the device id, the default account's
 * server address, user name and password, and the polling settings. Without an agent the form is
 * disabled and says so.
 */
public class WctOsgiAgentPrefsView extends Composite implements ModifyListener {

	/**
	 * 24-hour HH:mm: 00:00 to 23:59 match, while 24:00 and 9:30 do not.
	 */
	private static final String TIME = "([01][0-9]|2[0-3]):[0-5][0-9]";

	private WctOsgiAgentPrefPage page;

	private Text deviceId, accountId, serverUrl, userName, password, interval, startTime, endTime;

	private Button pollingEnabled;

	public WctOsgiAgentPrefsView(Composite parent, int style, WctOsgiAgentPrefPage page) {
		super(parent, style);
		this.page = page;
		// Two columns, so each createField call fills one row with its label and text; the check
		// box spans both columns.
		setLayout(new GridLayout(2, false));
		deviceId = createField("WctOsgi.DeviceID", SWT.READ_ONLY);
		accountId = createField("WctOsgi.AccountID", SWT.READ_ONLY);
		serverUrl = createField("WctOsgi.ServerURL", SWT.NONE);
		userName = createField("WctOsgi.DeviceUserName", SWT.NONE);
		password = createField("WctOsgi.Password", SWT.PASSWORD);
		pollingEnabled = new Button(this, SWT.CHECK);
		pollingEnabled.setText(Messages.getString("WctOsgi.PollingEnable"));
		pollingEnabled.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		interval = createField("WctOsgi.PollingIntervalLabel", SWT.NONE);
		startTime = createField("WctOsgi.PollingStartTimeLabel", SWT.NONE);
		endTime = createField("WctOsgi.PollingEndTimeLabel", SWT.NONE);
		// The modify listener is already attached, so each setText in the fill fires modifyText
		// and the filled form ends up validated.
		fillAllFieldsWithValues();
	}

	private Text createField(String key, int style) {
		new Label(this, SWT.NONE).setText(Messages.getString(key));
		Text text = new Text(this, SWT.BORDER | style);
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		text.addModifyListener(this);
		return text;
	}

	/**
	 * Fills the form from the agent's current settings.
	 */
	public void fillAllFieldsWithValues() {
		OSGiAgentService agent = WctOsgiAgentUiActivator.getAgentSvc();
		Control[] children = getChildren();
		// Every child, labels and check box included, is enabled only when an agent exists, so a
		// later call with an agent present turns the form back on.
		for (int i = 0; i < children.length; i++)
			children[i].setEnabled(agent != null);
		if (agent == null) {
			page.setMessage(Messages.getString("WctOsgi.NoAgent"));
			return;
		}
		// The fields show the default account, whose settings may be null; value turns that into
		// empty text.
		String account = agent.getDefaultAccountID();
		Hashtable accountInfo = agent.getAccountInfo(account);
		deviceId.setText(String.valueOf(agent.getDeviceInfo().get(WctOsgiAgentPrefPageConstants.keyDevId)));
		accountId.setText(account);
		serverUrl.setText(value(accountInfo, WctOsgiAgentPrefPageConstants.keyAddr));
		userName.setText(value(accountInfo, WctOsgiAgentPrefPageConstants.keyUserName));
		password.setText(value(accountInfo, WctOsgiAgentPrefPageConstants.keyClientPW));
		pollingEnabled.setSelection(agent.getPollingEnabled());
		interval.setText(String.valueOf(agent.getPollingInterval()));
		startTime.setText(agent.getPollingStartTime());
		endTime.setText(agent.getPollingEndTime());
	}

	/**
	 * A null table and a missing key both give an empty string, so setText never receives null.
	 */
	private static String value(Hashtable table, String key) {
		Object value = (table == null) ? null : table.get(key);
		return (value == null) ? "" : value.toString();
	}

	/**
	 * Checks the fields and lets the page accept them only when they are valid.
	 */
	public void modifyText(ModifyEvent e) {
		String error = null;
		try {
			// An empty server address is allowed; only a non-empty one must parse as a URL.
			if (serverUrl.getText().length() > 0)
				new URL(serverUrl.getText());
		} catch (MalformedURLException ex) {
			error = Messages.getString("WctOsgi.InvalidURL");
		}
		// The interval and time checks run after the URL check and overwrite its message, so the
		// last failing check is the one reported. The interval allows one to six digits with no
		// leading zero, which is 1 to 999999.
		if (!interval.getText().matches("[1-9][0-9]{0,5}"))
			error = Messages.getString("WctOsgi.InvalidInterval");
		else if (!startTime.getText().matches(TIME) || !endTime.getText().matches(TIME))
			error = Messages.getString("WctOsgi.InvalidTime");
		page.setErrorMessage(error);
		page.enableOkButton(error == null);
	}

	/**
	 * Writes the form back to the agent.
	 */
	public void setValues() {
		OSGiAgentService agent = WctOsgiAgentUiActivator.getAgentSvc();
		// Without an agent, nothing is written.
		if (agent == null)
			return;
		agent.setPollingEnabled(pollingEnabled.getSelection());
		// Text that passed the interval pattern in modifyText is at most six digits and parses as
		// an int; for example, 15 is stored as 15 minutes.
		agent.setPollingInterval(Integer.parseInt(interval.getText()));
		agent.setPollingStartTime(startTime.getText());
		agent.setPollingEndTime(endTime.getText());
		// A new table carries only the three keys the form edits, and it is stored for the account
		// shown in the read-only account field.
		Hashtable accountInfo = new Hashtable();
		accountInfo.put(WctOsgiAgentPrefPageConstants.keyAddr, serverUrl.getText());
		accountInfo.put(WctOsgiAgentPrefPageConstants.keyUserName, userName.getText());
		accountInfo.put(WctOsgiAgentPrefPageConstants.keyClientPW, password.getText());
		agent.setAccountInfo(accountId.getText(), accountInfo);
	}
}
