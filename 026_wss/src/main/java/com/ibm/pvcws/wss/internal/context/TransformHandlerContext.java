/*
 * Carries one transform step's inputs: a property table, the target element and two flags, on top
 * of the message, factory, pool and SOAP nodes that the super constructor copies from the parent
 * context.
 */
package com.ibm.pvcws.wss.internal.context;

import com.ibm.pvcws.internal.jaxrpc.soap.Elem;
import com.ibm.pvcws.wss.internal.config.Configuration;

import java.util.Hashtable;

/**
 * This class represents the context for transform operations.
 */
public class TransformHandlerContext extends Context {

	private final Hashtable _props;
	private final boolean _reqcopy;
	private final boolean _sinfo;

	/**
	 * Not final, since setTarget lets a handler swap in a replacement element.
	 */
	private Elem _target;

	public TransformHandlerContext(Context context, Configuration config,
			Hashtable cmap, Elem elem, boolean sinfo, boolean reqcopy) {
		super(context, config);

		_props = cmap;
		_target = elem;
		_sinfo = sinfo;
		_reqcopy = reqcopy;
	}

	public Hashtable getProperties() {
		return _props;
	}

	public Elem getTarget() {
		return _target;
	}

	public void setTarget(Elem target) {
		_target = target;
	}

	public boolean processSignedInfo() {
		return _sinfo;
	}

	public boolean elementShouldBeCopied() {
		return _reqcopy;
	}

}
