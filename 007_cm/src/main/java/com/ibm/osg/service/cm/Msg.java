package com.ibm.osg.service.cm;

import com.ibm.pvc.msg.MessageFormat;

import java.util.Locale;

/**
 * The messages of the Configuration Admin bundle (ExternalMessages.properties).
 */
public class Msg {
	/**
	 * Messages are looked up in the VM's default locale when the class loads.
	 */
	static final MessageFormat formatter = new MessageFormat("com.ibm.osg.service.cm.ExternalMessages", Locale.getDefault(), Msg.class); //$NON-NLS-1$

	private Msg() {
	}
}
