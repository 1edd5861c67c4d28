/*
 * Preference page built on ConfigAdminPreferencePage for the order entry service's configuration,
 * which swaps in a validating text editor for the oe.svr.addr attribute. Both the page's isValid
 * and the editor's isValid accept the value only if InetAddress.getByName resolves it, and show
 * the CONFIG_INVALID_SERVER message otherwise.
 */
package com.ibm.pvc.samples.orderentry.richapp.preferences;

import com.ibm.eswe.preference.ConfigAdminPreferencePage;
import com.ibm.pvc.samples.orderentry.common.Messages;

import java.net.InetAddress;
import java.util.List;

import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.StringFieldEditor;
import org.osgi.service.metatype.AttributeDefinition;

/**
 * This class validates valid server address and provides 
 * server-address field editor.
 * 
 */
public class OrderEntryPreferencesPage extends ConfigAdminPreferencePage {
	StringFieldEditor editor = null; // used for validation
	static Class serviceClass = null;

	public OrderEntryPreferencesPage() throws ClassNotFoundException {
		super("com.ibm.pvc.samples.orderentry.service", serviceClassName());
	}

	/**
	 * Looks up the service class by name once and caches it in serviceClass, so later pages skip
	 * the lookup; a missing class is rethrown as NoClassDefFoundError, so the declared
	 * ClassNotFoundException never leaves this method.
	 */
	private static String serviceClassName() throws ClassNotFoundException {
		Class theClass = serviceClass;
		if (theClass == null) {
			String classname = "com.ibm.pvc.samples.orderentry.service.OrderEntryService";
			try {
				theClass = Class.forName(classname);
			} catch (ClassNotFoundException e) {
				//Essentially this should never happen.
				throw new NoClassDefFoundError(e.getMessage());
			}
			serviceClass = theClass;
		}
		return theClass.getName();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.preference.IPreferencePage#isValid()
	 */
	public boolean isValid() {
		setValid(true);

		// Scans the attribute definitions for oe.svr.addr; the first match decides the result, and
		// if no definition has that ID the method returns false.
		List attributeDef = store.getProperties();
		for (int i = 0; i < attributeDef.size(); i++) {
			if (((AttributeDefinition) attributeDef.get(i)).getID().equals("oe.svr.addr")) {
				try {
					// getByName takes a host name or a literal IP and may do a DNS lookup; any
					// Throwable from it counts as an invalid address.
					InetAddress.getByName(store.getString("oe.svr.addr"));
				} catch (Throwable e) {
					setErrorMessage(Messages.getString("CONFIG_INVALID_SERVER"));
					return super.isValid();
				}
				return true;
			}
		}
		return false;
	}

	protected FieldEditor getStringFieldEditor(AttributeDefinition ad) {
		// if the field is for server address, return validated string-editor
		if (ad.getID().equals("oe.svr.addr")) {
			editor = new OrderEntryStringEditor(this, ad);
			return editor;
		}
		return super.getStringFieldEditor(ad);
	}

	static class OrderEntryStringEditor extends StringFieldEditor {
		final OrderEntryPreferencesPage page;
		public OrderEntryStringEditor(OrderEntryPreferencesPage page, AttributeDefinition ad) {
			super(ad.getID(), ad.getName(), page.getFieldEditorParent());

			this.page = page;
		}

		public boolean isValid() {
			page.setValid(true);
			try {
				InetAddress.getByName(getStringValue());
				clearErrorMessage();
			} catch (Throwable e) {
				showErrorMessage(Messages.getString("CONFIG_INVALID_SERVER"));
				return false;
			}
			return true;
		}
	}
}
