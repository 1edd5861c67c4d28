package com.ibm.osg.service.cm;

import java.util.Dictionary;

import org.osgi.service.cm.ManagedService;
import org.osgi.service.cm.ManagedServiceFactory;

/**
 * One call back to a ManagedService or ManagedServiceFactory: type 0 updates, type 1 deletes.
 */
class CMEvent {
	final String pid;
	final ManagedService ms;
	final ManagedServiceFactory msf;
	final Dictionary props;
	/**
	 * deliver treats 0 as update and any other value as delete.
	 */
	final byte type;

	CMEvent(String pid, ManagedService ms, ManagedServiceFactory msf, Dictionary props, byte type) {
		this.pid = pid;
		this.ms = ms;
		this.msf = msf;
		this.props = props;
		this.type = type;
	}
}
