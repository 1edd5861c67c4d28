/*
 * Signs byte ranges with RSA over SHA-1 under the XML-DSig rsa-sha1 URI and verifies such
 * signatures, taking keys wrapped in WSSKey. Both sign and verify first check the key and its
 * type, then copy the input slice only when it is not the whole array. They then borrow a
 * Signature from a static pool shared across instances, use it once, and give it back in a finally
 * block. The algorithm takes no parameters, so both marshal methods return null and params is
 * ignored.
 */
package com.ibm.pvcws.wss.internal.dsig;

import com.ibm.pvcws.internal.jaxrpc.soap.Elem;
import com.ibm.pvcws.internal.trace.Messages;
import com.ibm.pvcws.wss.WSSException;
import com.ibm.pvcws.wss.internal.context.Context;
import com.ibm.pvcws.wss.internal.util.WSSKey;

import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Stack;

public class SHA1withRSAHandler implements SignatureHandler {
	
	/** class display name for messages */
    private static final String clsName
     = SHA1withRSAHandler.class.getName();

    public static final String ALGORITHM
     = "http://www.w3.org/2000/09/xmldsig#rsa-sha1";

    private static final String SIG_ALGO = "SHA1withRSA";

    /**
     * Holds idle Signature objects for reuse. Each use calls initSign or initVerify first, which
     * resets the state the previous borrower left.
     */
    private static final Stack _pool = new Stack();
    
    private static Signature getSignature()
     throws NoSuchAlgorithmException {
    	// The empty check and the pop run under one lock, so concurrent callers cannot both pop
    	// the last entry.
    	synchronized (_pool) {
    		if (_pool.empty() == false)
    			return (Signature) _pool.pop();
    	}
    	return Signature.getInstance(SIG_ALGO);
    }

    private static void releaseSignature(Signature sig) {
    	// return the signature object to the pool for reuse
    	_pool.push(sig);
    }
	
	/* (non-Javadoc)
	 * @see com.ibm.pvcws.wss.internal.dsig.SignatureHandler#getAlias()
	 */
	public String getAlias() {
		return ALGORITHM;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.pvcws.wss.internal.dsig.SignatureHandler#getAlgorithm()
	 */
	public String getAlgorithm() {
		return ALGORITHM;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.pvcws.wss.internal.dsig.SignatureHandler#marshalParameter(com.ibm.pvcws.internal.jaxrpc.soap.Elem, com.ibm.pvcws.wss.internal.context.Context)
	 */
	public AlgorithmParameterSpec marshalParameter(Elem elem, Context ctx)
		throws WSSException {
		// No input parameters for this algorithm
		return null;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.pvcws.wss.internal.dsig.SignatureHandler#unmarshalParameter(com.ibm.pvcws.internal.jaxrpc.soap.Elem, com.ibm.pvcws.wss.internal.context.Context)
	 */
	public AlgorithmParameterSpec unmarshalParameter(Elem elem, Context ctx)
		throws WSSException {
		// No input parameters for this algorithm
		return null;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.pvcws.wss.internal.dsig.SignatureHandler#sign(com.ibm.pvcws.wss.internal.util.WSSKey, java.security.spec.AlgorithmParameterSpec, byte[], int, int)
	 */
	public byte[] sign(WSSKey key, AlgorithmParameterSpec params,
 		byte[] array, int offset, int length)
		throws WSSException {

		if (key == null) {
			String emsg = Messages.getString("8203", clsName);
			throw new WSSException(emsg);
		}
		
		int ktype = key.getType();
		// Signing accepts only a key whose type is 3. Any other type fails with a message naming
		// the actual and the expected type.
		if (ktype != 3) {
			String emsg = Messages.getString("8205",
				new Object[] {clsName, WSSKey.toTypeString(ktype),
				WSSKey.toTypeString(3)});
			throw new WSSException(emsg);
		}
		
		byte[] data;
		// Example: offset 0 and length 128 on a 128-byte array use the array as is, while offset
		// 16 and length 64 copy those 64 bytes into a new array.
		if (offset != 0 || array.length != length) {
			data = new byte[length];
			System.arraycopy(array, offset, data, 0, length);
		} else
			data = array;

		Signature sig = null;
		byte[] result = null;

		try {
			sig = getSignature();
			sig.initSign((PrivateKey) key.getKey());
			sig.update(data);
			// The provider's signature bytes are returned unchanged.
			result = sig.sign();
			
		} catch (Exception ex) {
			String emsg = Messages.getString("8201", clsName);
			throw new WSSException(emsg, ex);
			
		} finally {
			// sig is null only if getSignature threw, so a borrowed object returns to the pool
			// even after a failed sign.
			if (sig != null)
				releaseSignature(sig);
		}

		return result;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.pvcws.wss.internal.dsig.SignatureHandler#verify(com.ibm.pvcws.wss.internal.util.WSSKey, java.security.spec.AlgorithmParameterSpec, byte[], int, int, byte[], int, int)
	 */
	public boolean verify(WSSKey key, AlgorithmParameterSpec params,
 		byte[] array, int offset, int length,
 		byte[] signature, int sOffset, int sLength)
		throws WSSException {

		if (key == null) {
			String emsg = Messages.getString("8204", clsName);
			throw new WSSException(emsg);
		}
		
		int ktype = key.getType();
		// Verifying requires key type 4, a different value from the one sign demands.
		if (ktype != 4) {
			String emsg = Messages.getString("8205",
				new Object[] {clsName, WSSKey.toTypeString(ktype),
				WSSKey.toTypeString(4)});
			throw new WSSException(emsg);
		}
		
		byte[] data;
		if (offset != 0 || array.length != length) {
			data = new byte[length];
			System.arraycopy(array, offset, data, 0, length);
		} else
			data = array;

		byte[] sig;
		// The signature slice is cut out the same way as the data, so signer.verify sees exactly
		// sLength bytes.
		if (sOffset != 0 || signature.length != sLength) {
			sig = new byte[sLength];
			System.arraycopy(signature, sOffset, sig, 0, sLength);
		} else
			sig = signature;

		Signature signer = null;
		boolean validated = false;

		try {
			signer = getSignature();
			signer.initVerify((PublicKey) key.getKey());
			signer.update(data);
			// A signature that does not match yields false, while a provider error such as a badly
			// encoded signature becomes a WSSException.
			validated = signer.verify(sig);
			
		} catch (Exception ex) {
			String emsg = Messages.getString("8202", clsName);
			throw new WSSException(emsg, ex);
			
		} finally {
			if (signer != null)
				releaseSignature(signer);
		}

		return validated;
	}
	
}
