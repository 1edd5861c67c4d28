/*
 * Computes SHA-1 digests under the XML-DSig sha1 URI and checks a stored digest by computing a
 * fresh one. MessageDigest objects sit in a static pool shared by all instances: digest() borrows
 * one through getDigest, hashes the range once, and returns it through releaseDigest in a finally
 * block, and verify() builds on digest().
 */
package com.ibm.pvcws.wss.internal.dsig;

import com.ibm.pvcws.internal.jaxrpc.soap.Elem;
import com.ibm.pvcws.internal.trace.Messages;
import com.ibm.pvcws.wss.WSSException;
import com.ibm.pvcws.wss.internal.context.Context;
import com.ibm.pvcws.wss.internal.util.WSSUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Stack;

public class SHA1Handler implements DigestHandler {
	
	/** class display name for messages */
    private static final String clsName
     = SHA1Handler.class.getName();

    public static final String ALGORITHM
     = "http://www.w3.org/2000/09/xmldsig#sha1";

    private static final String MD_ALGO = "SHA";

    private static final Stack _pool = new Stack();
    
    private static MessageDigest getDigest()
     throws NoSuchAlgorithmException {
    	// The empty check and the pop share one lock, so two threads cannot both see one entry and
    	// then race to pop it.
    	synchronized (_pool) {
    		if (_pool.empty() == false)
    			return (MessageDigest) _pool.pop();
    	}
    	// An empty pool means a new instance is made outside the lock; a NoSuchAlgorithmException
    	// here is wrapped by digest().
    	return MessageDigest.getInstance(MD_ALGO);
    }

    private static void releaseDigest(MessageDigest md) {
    	// return the digest to the pool for reuse
    	_pool.push(md);
    }
	
	/* (non-Javadoc)
	 * @see com.ibm.pvcws.wss.internal.dsig.DigestHandler#getAlias()
	 */
	public String getAlias() {
		return ALGORITHM;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.pvcws.wss.internal.dsig.DigestHandler#getAlgorithm()
	 */
	public String getAlgorithm() {
		return ALGORITHM;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.pvcws.wss.internal.dsig.DigestHandler#marshalParameter(com.ibm.pvcws.internal.jaxrpc.soap.Elem, com.ibm.pvcws.wss.internal.context.Context)
	 */
	public AlgorithmParameterSpec marshalParameter(Elem elem, Context ctx)
		throws WSSException {
		// No input parameters for this algorithm
		return null;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.pvcws.wss.internal.dsig.DigestHandler#unmarshalParameter(com.ibm.pvcws.internal.jaxrpc.soap.Elem, com.ibm.pvcws.wss.internal.context.Context)
	 */
	public AlgorithmParameterSpec unmarshalParameter(Elem elem, Context ctx)
		throws WSSException {
		// No input parameters for this algorithm
		return null;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.pvcws.wss.internal.dsig.DigestHandler#digest(java.security.spec.AlgorithmParameterSpec, byte[], int, int)
	 */
	public byte[] digest(AlgorithmParameterSpec params,
 		byte[] array, int offset, int length)
		throws WSSException {

		MessageDigest md = null;
		byte[] result = null;

		try {
			md = getDigest();
			md.update(array, offset, length);
			// digest() also resets the MessageDigest, so the instance goes back to the pool with
			// no leftover input.
			result = md.digest();
			
		} catch (Exception ex) {
			// Any failure, such as a missing algorithm or an offset and length outside the array,
			// surfaces as a WSSException that wraps the cause.
			String emsg = Messages.getString("8200", clsName);
			throw new WSSException(emsg, ex);
			
		} finally {
			// md is null only when getDigest threw, so whatever was borrowed returns to the pool
			// even if hashing failed.
			if (md != null)
				releaseDigest(md);
		}

		return result;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.pvcws.wss.internal.dsig.DigestHandler#verify(java.security.spec.AlgorithmParameterSpec, byte[], int, int, byte[], int, int)
	 */
	public boolean verify(AlgorithmParameterSpec params,
  		byte[] array, int offset, int length,
 		byte[] digest, int dOffset, int dLength)
		throws WSSException {

		// The 20-byte SHA-1 result is matched against digest[dOffset..dOffset+dLength) by
		// WSSUtils.equals.
		byte[] dig = digest(params, array, offset, length);
		return WSSUtils.equals(dig, 0, dig.length, digest, dOffset, dLength);
	}
	
}
