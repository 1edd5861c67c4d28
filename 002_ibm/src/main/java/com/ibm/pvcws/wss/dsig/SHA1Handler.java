/*
 * Computes SHA-1 digests over a slice of a byte array, and checks a supplied digest by recomputing
 * it and comparing the bytes with WSSUtils.equals.
 */
package com.ibm.pvcws.wss.dsig;

import com.ibm.crypto.microedition.MessageDigest;
import com.ibm.pvcws.wss.WSSException;
import com.ibm.pvcws.wss.util.WSSUtils;

public class SHA1Handler implements DigestHandler {

	private static final String ALGORITHM = "http://www.w3.org/2000/09/xmldsig#sha1";

	public String getAlias() {
		return ALGORITHM;
	}

	public String getAlgorithm() {
		return ALGORITHM;
	}

	public byte[] digest(byte[] source, int offset, int length)
			throws WSSException {
		try {
			// A new MessageDigest is obtained on each call, so the handler keeps no state between
			// calls. Any failure, including an offset or length outside the array in the copy
			// below, is rethrown as fault 260.
			MessageDigest digest = MessageDigest.getInstance("SHA");
			byte[] range = new byte[length];
			System.arraycopy(source, offset, range, 0, length);
			return digest.digest(range);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new WSSException("FaultCode:260" + ", SHA1 signature failed.",
					ex);
		}
	}

	public boolean verify(byte[] target, int toffset, int tlength, byte[] value,
			int voffset, int vlength) throws WSSException {
		byte[] digest = digest(target, toffset, tlength);
		// verify reuses digest, so its failures surface as fault 260. The whole 20-byte result is
		// compared with value[voffset..voffset+vlength), and unequal lengths never match.
		return WSSUtils.equals(digest, 0, digest.length, value, voffset, vlength);
	}
}
