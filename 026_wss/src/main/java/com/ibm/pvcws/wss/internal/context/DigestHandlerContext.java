package com.ibm.pvcws.wss.internal.context;

import java.util.Hashtable;

/**
 * This class represents the context handed to a digest handler: the
 * properties of the configured algorithm.
 */
public class DigestHandlerContext extends Context {

	private final Hashtable _props;

	public DigestHandlerContext(Context context, Hashtable props) {
		// This context has no configuration of its own; the algorithm properties are carried in
		// _props instead.
		super(context, null);

		_props = props;
	}

	public Hashtable getProperties() {
		return _props;
	}
}
