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
public abstract class Context extends com.ibm.pvcws.wss.Context {
	public static String copyright() {
		return "\n\n(C) Copyright IBM Corp. 2003, 2006.\n\n";
	}

	/**
	 * Shared by every context derived from this one through the copying constructor, so all of
	 * them see the same message, factory and pool.
	 */
	private final MessageContext _context;
	private final WSSFactory _factory;
	private final ObjectPool _pool;

	// fields initialized once message is loaded
	private Envelope _envelope;
	/**
	 * These stay null until initialize is called; getters return null before then.
	 */
	private Header _header;
	private Body _body;
	private Elem _security;
	private NonceManager _nmanager;

	public Context(MessageContext context, WSSFactory factory,
			Configuration config, ObjectPool pool, Hashtable cmap) {
		super(config, cmap);

		_context = context;
		_factory = factory;
		_pool = pool;
	}

	/**
	 * Copies the message fields by reference, so a derived context only sees nodes that were
	 * loaded before it was built. Calling initialize afterwards on the parent does not reach it.
	 */
	protected Context(Context context, Configuration config) {
		super(context, config);

		_context = context._context;
		_factory = context._factory;
		_pool = context._pool;

		_envelope = context._envelope;
		_header = context._header;
		_body = context._body;
		_security = context._security;
		_nmanager = context._nmanager;
	}

	/**
	 * Replaces all five message fields at once, and may be called again to overwrite them.
	 */
	protected void initialize(NonceManager nmanager, Envelope envelope,
			Header header, Body body, Elem security) {
		_envelope = envelope;
		_header = header;
		_body = body;
		_security = security;
		_nmanager = nmanager;
	}

	/**
	 * Gets the message context
	 * 
	 * @return Returns the message context.
	 */
	public MessageContext getMessageContext() {
		return _context;
	}

	/**
	 * Gets the Wss-centric factory object.
	 * 
	 * @return Returned factory object.
	 */
	public WSSFactory getFactory() {
		return _factory;
	}

	/**
	 * Gets the object pool.
	 * 
	 * @return Returned object pool.
	 */
	public ObjectPool getObjectPool() {
		return _pool;
	}

	/**
	 * Gets the SOAP envelope node.
	 * 
	 * @return Returned SOAP envelope node.
	 */
	public Envelope getSOAPEnvelope() {
		return _envelope;
	}

	/**
	 * Gets the SOAP header node.
	 * 
	 * @return Returned SOAP header node.
	 */
	public Header getSOAPHeader() {
		return _header;
	}

	/**
	 * Gets the SOAP body node.
	 * 
	 * @return Returned SOAP body node.
	 */
	public Body getSOAPBody() {
		return _body;
	}

	/**
	 * Gets the security header node.
	 * 
	 * @return Returned security header node.
	 */
	public Elem getSecurityHeader() {
		return _security;
	}

	/**
	 * Gets the nonce manager handling duplicate token detection.
	 * 
	 * @return Returned nonce manager.
	 */
	public NonceManager getNonceManager() {
		return _nmanager;
	}
}
