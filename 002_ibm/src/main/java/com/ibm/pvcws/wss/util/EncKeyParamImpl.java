/*
 * Extends the reference-list parameter with what is needed to encrypt a data key: the encryption
 * handler and the key-encryption key. isValid adds to the parent's checks that the handler, the
 * inherited data-encryption key and the key-encryption key are all set. clear resets the two added
 * fields after the parent's.
 */
package com.ibm.pvcws.wss.util;

import com.ibm.pvcws.wss.WSSConstants;
import com.ibm.pvcws.wss.WSSKey;
import com.ibm.pvcws.wss.enc.EncryptionHandler;
import com.ibm.pvcws.wss.param.EncKeyParameter;

import javax.xml.namespace.QName;

public class EncKeyParamImpl extends RefListParamImpl implements EncKeyParameter {

	// parameters for key encryption
	private EncryptionHandler _handler;
	private WSSKey _keyEncKey;

	static String copyright() {
		return "\n\n(C) Copyright Sample Software Ltd. 2003, 2004.\n\n";
	}

	protected EncKeyParamImpl(WSSConstants constants) {
		super(constants);
	}

	public QName getBaseQName() {
		return WSSConstants.QNAME_ENC_KEY;
	}

	public boolean isValid() {
		if (! super.isValid())
			return false;
		if (_handler == null)
			return false;
		if (super.getDataEncKey() == null)
			return false;
		if (_keyEncKey == null)
			return false;
		return true;
	}

	public void clear() {
		super.clear();
		_handler = null;
		_keyEncKey = null;
	}

	public EncryptionHandler getHandler() {
		return _handler;
	}
	
	/**
	 * This reads the algorithm from the handler, so it throws NullPointerException when no handler
	 * has been set.
	 */
	public String getAlgorithm() {
		return _handler.getAlgorithm();
	}

	public WSSKey getKeyEncKey() {
		return _keyEncKey;
	}

	public void setHandler(EncryptionHandler handler) {
		_handler = handler;
	}

	public void setKeyEncKey(WSSKey keyEncKey) {
		_keyEncKey = keyEncKey;
	}

}
