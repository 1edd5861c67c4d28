/*
 * Holds the raw content bytes and encoding type of a binary security token parameter on top of the
 * shared security-token parameter state, leaving the value type to subclasses; clear resets both
 * added fields after the parent's.
 */
package com.ibm.pvcws.wss.util;

import com.ibm.pvcws.wss.WSSConstants;
import com.ibm.pvcws.wss.param.BSTParameter;

import javax.xml.namespace.QName;

abstract public class BSTParamImpl extends STParamImpl implements BSTParameter {
	private byte[] _content;
	private QName _encoding;


	public BSTParamImpl(WSSConstants constants) {
		super(constants);
	}

	public QName getBaseQName() {
		return _constants.QNAME_BST;
	}

	public boolean isValid() {
		if (! super.isValid())
			return false;
		// An empty array fails just like null, so content with zero bytes is never valid, and the
		// encoding must also be set.
		if (_content == null || _content.length == 0)
			return false;
		if (_encoding == null)
			return false;
		return true;
	}

	public void clear() {
		super.clear();

		_content = null;
		_encoding = null;
	}

	public byte[] getContent() {
		return _content;
	}

	public void setContent(byte[] content) {
		_content = content;
	}

	public QName getEncoidngType() {
		return _encoding;
	}
	
	public void setEncoidngType(QName encoding) {
		_encoding = encoding;
	}

	public abstract QName getValueType();
}
