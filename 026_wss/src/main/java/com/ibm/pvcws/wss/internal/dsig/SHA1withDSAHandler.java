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

/**
 * Produces and checks DSA-SHA1 signatures as 40 raw bytes, r then s with 20 bytes each, converting
 * to and from the DER form that Signature works with.
 */
public class SHA1withDSAHandler implements SignatureHandler {
	
	/** class display name for messages */
    private static final String clsName
     = SHA1withDSAHandler.class.getName();

    public static final String ALGORITHM
     = "http://www.w3.org/2000/09/xmldsig#dsa-sha1";

    private static final String SIG_ALGO = "SHA1withDSA";

    /**
     * Shared by sign and verify; initSign and initVerify reset a pooled instance, so no key or
     * data carries over between calls.
     */
    private static final Stack _pool = new Stack();
    
    private static Signature getSignature()
     throws NoSuchAlgorithmException {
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
		// Signing accepts key type 1 only; any other type is reported with both type names.
		if (ktype != 1) {
			String emsg = Messages.getString("8205",
				new Object[] {clsName, WSSKey.toTypeString(ktype),
				WSSKey.toTypeString(1)});
			throw new WSSException(emsg);
		}
		
		byte[] data;
		// Copies only when the range is not the whole array; otherwise the caller's array is used
		// directly.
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
			byte[] sig_asn1 = sig.sign();
			
			// Decode r and s values from ASN.1
			byte[] rs = decodeRSfromASN1(sig_asn1);
			
			result = rs;
			
		} catch (Exception ex) {
			String emsg = Messages.getString("8201", clsName);
			throw new WSSException(emsg, ex);
			
		} finally {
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
		// Verification accepts key type 2 only.
		if (ktype != 2) {
			String emsg = Messages.getString("8205",
				new Object[] {clsName, WSSKey.toTypeString(ktype),
				WSSKey.toTypeString(2)});
			throw new WSSException(emsg);
		}
		
		byte[] data;
		if (offset != 0 || array.length != length) {
			data = new byte[length];
			System.arraycopy(array, offset, data, 0, length);
		} else
			data = array;

		byte[] rs;
		// Same slicing for the signature, which is expected in the 40-byte r and s form.
		if (sOffset != 0 || signature.length != sLength) {
			rs = new byte[sLength];
			System.arraycopy(signature, sOffset, rs, 0, sLength);
		} else
			rs = signature;

		Signature sig = null;
		boolean validated = false;

		try {
			sig = getSignature();
			sig.initVerify((PublicKey) key.getKey());
			sig.update(data);
			// Converted back into the DER SEQUENCE that Signature.verify expects.
			byte[] sig_asn1 = encodeRSinASN1(rs);
			validated = sig.verify(sig_asn1);
			
		} catch (Exception ex) {
			String emsg = Messages.getString("8202", clsName);
			throw new WSSException(emsg, ex);
			
		} finally {
			if (sig != null)
				releaseSignature(sig);
		}

		return validated;
	}

	
	/**
	   * Encodes r and s in ASN.1 format:
	   * <pre>
	   * The encoded signature has the following form:
	   * <code>Sig ::= SEQUENCE {
	   *    r INTEGER, s INTEGER
	   * }</code>
	   *
	   * Parameter raw contains r at the beginning as the first 20 bytes and s as the last 20 bytes.
	   * </pre>
	   *
	   * @param raw contains r and s
	   * @return ASN.1 encoded byte[] as above
	   */
	  private static byte[] encodeRSinASN1(byte[] raw) {
		// Leading zero bytes are dropped, keeping at least one, and a 0 byte goes back in front
		// when the top bit is set so each INTEGER stays positive. Example: r starting 00 85 gives
		// rstart 1 and origrlen 20, encoded as 02 14 00 85 ...
		int step = 20;
		int coefflen = step;
		
		if(raw.length != 2*step) System.err.println("DEBUG: r and s: "+raw.length+" Byte"); 
		//raw contains r and s as the first and the last 20 bytes
		int offset = raw.length/2;	// offset for s
		
		int rstart = 0;
		while (rstart < coefflen-1 && raw[rstart] == 0) rstart++;
		int sstart = offset;
		while (sstart < raw.length-1 && raw[sstart] == 0) sstart++;
		
		// The length counts the added sign byte, so it is at most 21.
		int  origrlen    =  (raw[rstart] < 0) ? coefflen-rstart+1 : coefflen-rstart;
		int  origslen    =  (raw[sstart] < 0) ? raw.length-sstart+1 : raw.length-sstart;
		
	    
		/* len = includes the amount of bytes needed for the DERencoding plus
		   the amount of bytes used for on rawbyte of r and on raw byte of s */
	    byte[] encoded = new byte[origrlen+origslen+6];
	    
	    encoded[0] = SEQUENCE_TAG;
	    // A single length byte suffices: the content is at most 21+21+4 = 46 bytes, below the 128
	    // limit of the short DER length form.
	    encoded[1] = (byte) (origrlen+origslen+4);
	    
	    // ASN.1 encode r:
	    encoded[2] = INTEGER_TAG;
	    encoded[3] = (byte) (origrlen);
	    	    
	    if(raw[rstart] < 0){ 
	    	encoded[4]=0;	    	// leading 0 
	    	System.arraycopy(raw, rstart, encoded, 5, coefflen-rstart);
	    } else {
			System.arraycopy(raw, rstart, encoded, 4, coefflen-rstart);
	    }
	    
	    // ASN.1 encode s:
	    encoded[4+origrlen] = INTEGER_TAG;
	    encoded[5+origrlen] = (byte) origslen;
	    
	    if(raw[sstart] < 0){ 	// Sign-Bit set?
	    	encoded[6+origrlen]=0;
	    	System.arraycopy(raw, sstart, encoded, 6+origrlen+1, raw.length-sstart);
	    } else {
	    	System.arraycopy(raw, sstart, encoded, 6+origrlen, raw.length-sstart);
	    }
	    
	    return encoded;
	  }
	  
	  /**
	   * Extracts r and s from the ASN.1 encoded sig Obj:
	   * <pre>
	   * The encoded signature has the following form:
	   * <code>Sig ::= SEQUENCE {
	   *    r INTEGER, s INTEGER
	   * }</code>
	   *
	   * Result contains r at the beginning as the first 20 bytes and s as the last 20 bytes.
	   * </pre>
	   *
	   * @param encoded ASN.1 encoded signature as above
	   * @return r and s as described above
	   */
	  private static byte[] decodeRSfromASN1(byte[] encoded) {
		int step = 20;

		// Index 3 holds r's length because the SEQUENCE length fits in one byte; s's length
		// follows r's tag, length and content, at rdest+5.
		byte rdest = encoded[3]; 
		byte sdest = encoded[rdest+5];
		byte[] raw = new byte[step*2];  

		// r
		if(rdest < step){ 
			for(int i=0; i < step-rdest; i++){ 
				raw[i] = 0;
			}
			System.arraycopy(encoded, 4, raw, step-rdest, rdest);	
		} else {
			// A 21-byte r carries a leading 0 sign byte, skipped by starting rdest-20 bytes
			// further in.
			System.arraycopy(encoded, 4 + (rdest - step), raw, 0, step);
		}
		
		// s
		if(sdest < step){	
			for(int i=0; i < step-sdest; i++){ 
					raw[step+i] = 0;
			}
			// s content begins at 4+rdest+2, after r and after s's own tag and length.
			System.arraycopy(encoded, 4+rdest+2, raw, step*2-sdest, sdest);
		} else {
			System.arraycopy(encoded, 4+rdest+2 +sdest-step, raw, step, step);
		}
		
	    return raw;
	  }
	  
	  private static final byte SEQUENCE_TAG         = 0x30;
	  private static final byte INTEGER_TAG          = 0x02;
}
