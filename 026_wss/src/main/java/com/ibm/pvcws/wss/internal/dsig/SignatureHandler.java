package com.ibm.pvcws.wss.internal.dsig;

import com.ibm.pvcws.internal.jaxrpc.soap.Elem;
import com.ibm.pvcws.wss.WSSException;
import com.ibm.pvcws.wss.internal.WSSBasicHandler;
import com.ibm.pvcws.wss.internal.context.Context;
import com.ibm.pvcws.wss.internal.util.WSSKey;

import java.security.spec.AlgorithmParameterSpec;

/**
 * A signature algorithm of XML Signature.
 */
public interface SignatureHandler extends WSSBasicHandler {

	/**
	 * Returns the algorithm URI.
	 */
	public String getAlgorithm();

	/**
	 * Writes the parameters of the algorithm into the given method element.
	 */
	public AlgorithmParameterSpec marshalParameter(Elem elem, Context ctx) throws WSSException;

	/**
	 * Reads the parameters of the algorithm from the given method element.
	 */
	public AlgorithmParameterSpec unmarshalParameter(Elem elem, Context ctx) throws WSSException;

	/**
	 * Signs length bytes of array starting at offset with key. params are those returned by the
	 * parameter methods; the test passes null for SHA1withDSA.
	 */
	public byte[] sign(WSSKey key, AlgorithmParameterSpec params, byte[] array, int offset,
			int length) throws WSSException;

	/**
	 * Returns whether sLength bytes of signature starting at sOffset are a signature by key over
	 * the range of array. The test verifies with the public half of the signing pair.
	 */
	public boolean verify(WSSKey key, AlgorithmParameterSpec params, byte[] array, int offset,
			int length, byte[] signature, int sOffset, int sLength) throws WSSException;
}
