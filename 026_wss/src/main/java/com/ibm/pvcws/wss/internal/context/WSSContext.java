package com.ibm.pvcws.wss.internal.context;

import com.ibm.pvcws.internal.jaxrpc.security.MessageContext;
import com.ibm.pvcws.internal.jaxrpc.soap.Body;
import com.ibm.pvcws.internal.jaxrpc.soap.Elem;
import com.ibm.pvcws.internal.jaxrpc.soap.Envelope;
import com.ibm.pvcws.internal.jaxrpc.soap.Header;
import com.ibm.pvcws.wss.internal.NonceManager;
import com.ibm.pvcws.wss.internal.ObjectPool;
import com.ibm.pvcws.wss.internal.config.Configuration;
import com.ibm.pvcws.wss.internal.util.WSSFactory;

import java.util.Hashtable;

/**
 * This class represents the context objects responsible for encryption,
 * decryption, signature, verification, etc.
 */
public class WSSContext extends Context {
	/**
	 * Context constructor.
	 * 
	 * @param context  MessageContext object
	 * @param factory  Wss-centric factory object
	 * @param config Configuration object
	 * @param pool Object pool
	 * @param cmap Context properties
	 */
	public WSSContext(MessageContext context, WSSFactory factory,
			Configuration config, ObjectPool pool, Hashtable cmap) {
		// This is the root context; its message fields stay null until initialize is called.
		super(context, factory, config, pool, cmap);
	}

	/**
	 * Constructs a context derived from the given context.
	 * @param context Context object
	 * @param config Configuration object
	 */
	public WSSContext(Context context, Configuration config) {
		// The derived context copies whatever message nodes the given context holds at this
		// moment.
		super(context, config);
	}

	/**
	 * Initializes the context object with the given parameters.
	 * 
	 * @param nmanager Nonce manager
	 * @param envelope SOAP envelope node.
	 * @param header SOAP header node.
	 * @param body SOAP body node.
	 * @param security security header node.
	 */
	public void initialize(NonceManager nmanager, Envelope envelope,
			Header header, Body body, Elem security) {
		// This is made public so the owner of the root context can load the message once the
		// envelope has been parsed.
		super.initialize(nmanager, envelope, header, body, security);
	}
}
