/*
 * Signs and verifies with SHA1withRSA using a WSSKey given to setKey first. sign needs a type-3
 * key and verify a type-4 key, and any other key fails with fault 202. Unlike the DSA handler,
 * signature bytes pass to and from the library Signature unchanged.
 */
package com.ibm.pvcws.wss.dsig;

import com.ibm.crypto.microedition.Signature;
import com.ibm.pvcws.wss.WSSException;
import com.ibm.pvcws.wss.WSSKey;

public class SHA1withRSAHandler implements SignatureHandler {

	static String copyright() {
		return "\n\n(C) Copyright Example Corp. 2003, 2004.\n\n";
	}

	private static final String ALGORITHM = "http://www.w3.org/2000/09/xmldsig#rsa-sha1";

	// key used for the signature
	private WSSKey _key = null;

	public String getAlias() {
		return ALGORITHM;
	}

	public String getAlgorithm() {
		return ALGORITHM;
	}

	public void setKey(WSSKey key) throws WSSException {
		if (key == null) {
			throw new WSSException("FaultCode:202" + ", null is not allowed to the parameter.");
		} else if (key.getType() != 3 && key.getType() != 4) {
			// only RSA private (3) or public (4) keys are accepted
			throw new WSSException("FaultCode:202" + ", unexpected type of the key [" + key.getType() + "]");
		}
		_key = key;
	}

	public byte[] sign(byte[] source, int offset, int length) throws WSSException {
		if (_key == null) {
			throw new WSSException("FaultCode:202" + ", null is not allowed to the key for RSA-SHA1 signature.");
		} else if (_key.getType() != 3) {
			throw new WSSException("FaultCode:202" + ", unsupported type of the key [" + _key.getType() + "]");
		}
		byte[] target = null;
		// A slice covering the whole array is used directly, and any other slice is copied,
		// because update takes a whole array.
		if (offset == 0 && source.length == length) {
			target = source;
		} else {
			target = new byte[length];
			System.arraycopy(source, offset, target, 0, length);
		}
		try {
			// Lookup, initialisation and signing errors, including a key object the library
			// rejects, are all wrapped as fault 260.
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initSign(_key.getKey());
			signature.update(target);
			return signature.sign();
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new WSSException("FaultCode:260" + ", RSA-SHA1 signature failed.", ex);
		}
	}

	public boolean verify(byte[] target, int toffset, int tlength, byte[] value, int voffset, int vlength)
			throws WSSException {
		if (_key == null) {
			throw new WSSException("FaultCode:202" + ", null is not allowed to the key for RSA-SHA1 verification.");
		} else if (_key.getType() != 4) {
			throw new WSSException("FaultCode:202" + ", unsupported type of the key [" + _key.getType() + "]");
		}
		byte[] targetToVerify = null;
		if (toffset == 0 && target.length == tlength) {
			targetToVerify = target;
		} else {
			targetToVerify = new byte[tlength];
			System.arraycopy(target, toffset, targetToVerify, 0, tlength);
		}
		byte[] shouldBeSig = null;
		if (voffset == 0 && value.length == vlength) {
			shouldBeSig = value;
		} else {
			shouldBeSig = new byte[vlength];
			System.arraycopy(value, voffset, shouldBeSig, 0, vlength);
		}
		try {
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initVerify(_key.getKey());
			signature.update(targetToVerify);
			// A mismatch returns false, while an exception such as a malformed signature length
			// becomes fault 270.
			return signature.verify(shouldBeSig);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new WSSException("FaultCode:270" + ", RSA-SHA1 verification failed", ex);
		}
	}
}
